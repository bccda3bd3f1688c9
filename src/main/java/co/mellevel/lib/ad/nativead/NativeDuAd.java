/*
 * Loads a DU native ad by its numeric placement id. It passes any JSON array of extra ids set
 * beforehand, and turns the SDK's content into the base ad's fields and its loaded or failed
 * state.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;

import com.duapps.ad.DuNativeAd;

import org.json.JSONArray;

/**
 * DU native ad; its numeric placement id tells hosts it is a DU ad.
 */
public class NativeDuAd extends BaseNativeAd {
  private final int placementId;
  /**
   * Read only when onLoad runs, so setFbIds must be called before loading to take effect; it is
   * null if never set.
   */
  private JSONArray fbIds;

  public NativeDuAd(Context context, int placementId) {
    super(context, String.valueOf(placementId), "native_du");
    this.placementId = placementId;
  }

  public void setFbIds(JSONArray ids) {
    fbIds = ids;
  }

  public int getPlacementId() {
    return placementId;
  }

  @Override protected void onLoad() {
    DuNativeAd ad = new DuNativeAd(context, placementId, fbIds);
    ad.setAdListener(new DuNativeAd.AdListener() {
      @Override public void onAdLoaded(String[] content) {
        fill(content);
        onLoaded();
      }

      @Override public void onError(String message) {
        onFailed();
      }
    });
    ad.load();
  }
}
