package co.mellevel.lib.stat.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Turns JSON text into a model, whose fields are named as the keys. Gives null for no text or
 * text that does not fit the model.
 */
public class JsonParser {
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> modelClass) {
        try {
            // Null or empty text gives null from Gson without an exception.
            return gson.fromJson(json, modelClass);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
