package co.mellevel.lib.stat.config;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads JSON files shipped in the app's assets. Callers pass no Context, so the application
 * hands its own in at start-up.
 */
public class JsonAssetLoader {
    private static Context assetContext;
    /**
     * Keyed by the name as passed, so "x" and "x.json" are cached apart.
     */
    private static final Map<String, String> cached = new HashMap<>();

    public static void init(Context context) {
        assetContext = context;
        // A new context drops texts read through the old one.
        cached.clear();
    }

    /**
     * Callers name the file with or without ".json". Gives null when it is missing or not JSON.
     */
    public static JSONObject load(String name) {
        try {
            // Not cached: every call reads the file again.
            return new JSONObject(read(name));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The file's text, for a parser; null when it is missing. With cache, the text read once is
     * kept for the later loads.
     */
    public static synchronized String load(String name, boolean cache) {
        // A cached text is returned even when this call passes cache false.
        String text = cached.get(name);
        if (text == null) {
            try {
                text = read(name);
            } catch (Exception e) {
                return null;
            }
            if (cache) {
                cached.put(name, text);
            }
        }
        return text;
    }

    private static String read(String name) throws Exception {
        // e.g. "house_apps" opens house_apps.json.
        String fileName = name.endsWith(".json") ? name : name + ".json";
        InputStream in = assetContext.getAssets().open(fileName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoded only after all bytes are in, so multibyte characters split across reads stay
        // whole.
        return out.toString("UTF-8");
    }
}
