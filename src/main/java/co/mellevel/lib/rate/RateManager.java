package co.mellevel.lib.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Whether the user has rated the app, per scene: the rating prompt shows until then, and the ads
 * that would take its place wait for it.
 */
public class RateManager {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("rate_prefs", Context.MODE_PRIVATE);
    }

    public static boolean isRated(Context context, String scene) {
        // One key per scene, e.g. scene "home" reads "rated_home"; unset means not rated.
        return prefs(context).getBoolean("rated_" + scene, false);
    }

    /**
     * Package-private: only the prompt itself marks a scene rated.
     */
    static void setRated(Context context, String scene) {
        // apply writes in the background; the new value is readable at once.
        prefs(context).edit().putBoolean("rated_" + scene, true).apply();
    }

    /**
     * The prompt for the scene, or null once the user has rated.
     */
    public static RateFragment getRateFragment(Context context, String scene) {
        if (isRated(context, scene)) return null;
        RateFragment fragment = new RateFragment();
        Bundle args = new Bundle();
        args.putString("scene", scene);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A full-screen ad is only for users who have rated already.
     */
    public static boolean shouldLoadFullAd(Context context, String scene) {
        return isRated(context, scene);
    }

    /**
     * Until the user has rated, the rating prompt takes the native ad's place.
     */
    public static boolean shouldSkipNativeAd(Context context, String scene) {
        return !isRated(context, scene);
    }
}
