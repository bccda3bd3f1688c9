/*
 * Reads a string from this app's own manifest application meta-data, falling back to a
 * caller-given default.
 */
package co.mellevel.lib.host;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class VpnUtils {

    /**
     * Reads a string from the manifest's application meta-data, or gives the default.
     */
    public static String getMetaDataString(Context context, String key, String defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data. A present key whose
            // value is not a string comes back null, not the default.
            if (info.metaData != null && info.metaData.containsKey(key)) {
                return info.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
}
