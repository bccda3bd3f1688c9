package co.mellevel.lib.ad.nativead;

import android.content.Context;

import com.facebook.ads.NativeAd;

/**
 * Facebook native ad. With retryOnError, a failed request is made once more before the load
 * counts as failed.
 */
public class NativeFbAd extends BaseNativeAd {
  private final boolean retryOnError;
  private NativeAd nativeAd;

  public NativeFbAd(Context context, String id, boolean retryOnError) {
    super(context, id, "native_fb");
    this.retryOnError = retryOnError;
  }

  @Override protected void onLoad() {
    // retryOnError decides only whether the first request may be retried.
    request(retryOnError);
  }

  /**
   * The retry passes false, so one load makes at most two requests.
   */
  private void request(final boolean retry) {
    NativeAd ad = new NativeAd(context, getId());
    ad.setAdListener(new NativeAd.AdListener() {
      @Override public void onAdLoaded(NativeAd loaded) {
        nativeAd = loaded;
        String[] content = loaded.getContent();
        fill(content);
        onLoaded();
      }

      @Override public void onError(NativeAd failed, String message) {
        if (retry) {
          // A fresh NativeAd is made for the retry; the failed one is left behind.
          request(false);
        } else {
          onFailed();
        }
      }
    });
    ad.loadAd();
  }

  /**
   * Null until an ad has loaded; hosts hand it to the AdChoices badge.
   */
  public NativeAd getNativeAd() {
    return nativeAd;
  }

  @Override public void destroy() {
    super.destroy();
    // Dropped so getNativeAd gives null after destroy.
    nativeAd = null;
  }
}
