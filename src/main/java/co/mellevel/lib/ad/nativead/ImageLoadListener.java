/*
 * Callback that hands back a native ad together with its loaded main image bitmap.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface ImageLoadListener {
  void onImageLoaded(BaseNativeAd ad, Bitmap bitmap);
}
