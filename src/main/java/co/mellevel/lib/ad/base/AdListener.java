package co.mellevel.lib.ad.base;

/**
 * Callbacks of one ad; hosts override the ones they need and call super.
 */
public class AdListener {

  /**
   * Called after the click is logged.
   */
  public void onAdClicked() {
  }

  /**
   * Called after the ad is released and before any reload.
   */
  public void onAdClosed() {
  }
}
