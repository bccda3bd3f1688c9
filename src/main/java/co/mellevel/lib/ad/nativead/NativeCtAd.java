package co.mellevel.lib.ad.nativead;

import android.content.Context;

import com.cloudtech.ads.core.CTAdvanceNative;
import com.cloudtech.ads.core.CTService;

/**
 * CloudTech native ad: the SDK hands a ready view, which hosts put in place of their own layout.
 */
public class NativeCtAd extends BaseNativeAd {
  private CTAdvanceNative adView;

  public NativeCtAd(Context context, String slotId) {
    super(context, slotId, "native_ct");
  }

  @Override protected void onLoad() {
    CTService.getAdvanceNative(context, getId(), new CTService.AdListener() {
      @Override public void onAdLoaded(CTAdvanceNative ad) {
        // Kept before onLoaded, so a host calling getAdView from its load callback gets the SDK
        // view.
        adView = ad;
        String[] content = ad.getContent();
        fill(content);
        onLoaded();
      }

      @Override public void onError(String message) {
        onFailed();
      }
    });
  }

  /**
   * Null until an ad has loaded.
   */
  public CTAdvanceNative getAdView() {
    return adView;
  }
}
