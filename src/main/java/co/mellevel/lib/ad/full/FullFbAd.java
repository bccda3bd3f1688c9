/*
 * Fits a Facebook interstitial into BaseAd's load cycle: the SDK's loaded, error and closed
 * callbacks map to onLoaded, onFailed and onClosed.
 */
package co.mellevel.lib.ad.full;

import android.content.Context;

import com.facebook.ads.InterstitialAd;

import co.mellevel.lib.ad.base.BaseAd;

/**
 * Facebook interstitial. With autoReload, the next one is fetched as soon as one is dismissed.
 */
public class FullFbAd extends BaseAd {
  private final boolean autoReload;

  public FullFbAd(Context context, String id, boolean autoReload) {
    super(context, id, "full_fb");
    this.autoReload = autoReload;
  }

  @Override protected void onLoad() {
    InterstitialAd ad = new InterstitialAd(context, getId());
    // The listener is set before loadAd, so this load's loaded or error callback reaches BaseAd
    // and clears its loading flag.
    ad.setAdListener(new InterstitialAd.AdListener() {
      @Override public void onAdLoaded(InterstitialAd loaded) {
        onLoaded();
      }

      @Override public void onError(InterstitialAd failed, String message) {
        onFailed();
      }

      // onClosed marks the ad as used up and fetches the next one only with autoReload.
      @Override public void onAdClosed(InterstitialAd shown) {
        onClosed(autoReload);
      }
    });
    ad.loadAd();
  }
}
