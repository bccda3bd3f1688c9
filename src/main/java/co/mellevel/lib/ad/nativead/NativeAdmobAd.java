package co.mellevel.lib.ad.nativead;

import android.content.Context;

import com.google.android.gms.ads.AdLoader;

/**
 * AdMob native ad, drawn by the host from its fields. The configured minimum width and height
 * are for AdMob's own rendered format, which the hosts here do not use.
 */
public class NativeAdmobAd extends BaseNativeAd {

  public NativeAdmobAd(Context context, String id, int minWidth, int minHeight) {
    this(context, id, "native_admob");
  }

  /**
   * Lets subclasses reuse this load under their own type name.
   */
  protected NativeAdmobAd(Context context, String id, String type) {
    super(context, id, type);
  }

  @Override protected void onLoad() {
    new AdLoader(context, getId()).loadAd(new AdLoader.Listener() {
      @Override public void onAdLoaded(String[] content) {
        // Fields are filled before onLoaded, so listeners told of the load can read them.
        fill(content);
        onLoaded();
      }

      @Override public void onError() {
        onFailed();
      }
    });
  }
}
