/*
 * Loads a MobVista native ad for a unit id and turns the SDK's answer into the base ad's
 * filled-and-loaded or failed state.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;

import com.mobvista.msdk.out.MvNativeHandler;

/**
 * MobVista native ad.
 */
public class NativeMvAd extends BaseNativeAd {

  public NativeMvAd(Context context, String unitId) {
    super(context, unitId, "native_mv");
  }

  @Override protected void onLoad() {
    MvNativeHandler handler = new MvNativeHandler(context, getId());
    handler.setAdListener(new MvNativeHandler.AdListener() {
      @Override public void onAdLoaded(String[] content) {
        fill(content);
        onLoaded();
      }

      @Override public void onError(String message) {
        onFailed();
      }
    });
    // The listener is attached before load is called, so the result always has a listener to
    // reach.
    handler.load();
  }
}
