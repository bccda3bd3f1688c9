package co.mellevel.lib.stat.config;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads JSON files shipped in the app's assets. Callers pass no Context, so the application
 * hands its own in at start-up.
 */
public class JsonAssetLoader {
    private static Context assetContext;

    public static void init(Context context) {
        assetContext = context;
    }

    /**
     * Callers name the file with or without ".json". Gives null when it is missing or not JSON.
     */
    public static JSONObject load(String name) {
        String fileName = name.endsWith(".json") ? name : name + ".json";
        try {
            InputStream in = assetContext.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
