package co.mellevel.lib.ad.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import co.mellevel.lib.host.VpnUtils;

public class AdConfigUtils {

  /**
   * Ad settings (network app ids, the ad config file name) come from the manifest's meta-data;
   * a missing key gives "".
   */
  public static String getConfigString(Context context, String key) {
    return VpnUtils.getMetaDataString(context, key, "");
  }

  public static boolean isAppInstalled(Context context, String packageName) {
    try {
      // Flag 0: only the package's presence is checked.
      context.getPackageManager().getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Opens the user's mail app addressed to the feedback email.
   */
  public static void sendFeedback(Context context, String email) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
    // NEW_TASK lets this start from a Context that is not an activity, such as the application.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
}
