package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;

import co.mellevel.lib.stat.config.JsonAssetLoader;

/**
 * The maker's own ad: the id names an app of the in-house list (assets/house_apps.json), and a
 * click opens that app's link. It fills as long as the list holds the app.
 */
public class NativeHomeAd extends BaseNativeAd {
  /**
   * Asset name without ".json"; JsonAssetLoader adds it.
   */
  public static final String HOUSE_APPS = "house_apps";
  private String url;

  public NativeHomeAd(Context context, String id) {
    this(context, id, "native_home");
  }

  protected NativeHomeAd(Context context, String id, String type) {
    super(context, id, type);
  }

  @Override protected void onLoad() {
    JSONObject list = JsonAssetLoader.load(HOUSE_APPS);
    JSONObject app = list == null ? null : list.optJSONObject("apps").optJSONObject(getId());
    // A missing list or app fails the load, so no empty card is drawn.
    if (app == null) {
      onFailed();
      return;
    }
    fill(app.optString("appName"), app.optString("contentText"), app.optString("buttonText"),
        app.optString("iconUrl"), app.optString("picUrl"));
    // Set only on success, before onLoaded, so a click after load has a link.
    url = app.optString("url");
    onLoaded();
  }

  @Override protected void handleClick(View v) {
    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }
}
