/*
 * Fits an AdMob interstitial into BaseAd's load cycle: the SDK's loaded, error and closed
 * callbacks map to onLoaded, onFailed and onClosed.
 */
package co.mellevel.lib.ad.full;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

import co.mellevel.lib.ad.base.BaseAd;

/**
 * AdMob interstitial. With autoReload, the next one is fetched as soon as one is closed.
 */
public class FullAdmobAd extends BaseAd {
  private final boolean autoReload;

  public FullAdmobAd(Context context, String id, boolean autoReload) {
    super(context, id, "full_admob");
    this.autoReload = autoReload;
  }

  /**
   * BaseAd.load calls this only when no load runs and no fresh ad is held, so each call builds one
   * new InterstitialAd.
   */
  @Override protected void onLoad() {
    new InterstitialAd(context, getId()).loadAd(new InterstitialAd.Listener() {
      @Override public void onAdLoaded() {
        onLoaded();
      }

      @Override public void onError() {
        onFailed();
      }

      // onClosed destroys the used ad, then loads the next one only when autoReload is true.
      @Override public void onAdClosed() {
        onClosed(autoReload);
      }
    });
  }
}
