/*
 * Callback that hands back a native ad together with its loaded icon bitmap.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface IconLoadListener {
  void onIconLoaded(BaseNativeAd ad, Bitmap bitmap);
}
