/*
 * Writes the given name and text pairs as entries of a temporary zip and loads that zip as an
 * AssetManager. It then gives JsonAssetLoader.init a context whose getAssets returns it, so later
 * asset loads see only these files. The arguments come in pairs, name then text. Called with none,
 * the assets are empty.
 */
package co.mellevel.lib.stat.config;

import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Points JsonAssetLoader at assets that hold only the given files (name, text, name, text...).
 */
public class TestAssets {

    public static void use(String... namesAndTexts) throws IOException {
        File zip = File.createTempFile("assets", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                // Entries go under "assets/" because that is where an APK keeps the files that
                // AssetManager.open finds by bare name.
                out.putNextEntry(new ZipEntry("assets/" + namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        // The try block has closed the zip by now, so ApkAssets reads a complete archive.
        final AssetManager assets = new AssetManager.Builder()
                .addApkAssets(ApkAssets.loadFromPath(zip.getPath())).build();
        // Every other context call still goes to the Robolectric application. Only getAssets is
        // replaced.
        JsonAssetLoader.init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
    }
}
