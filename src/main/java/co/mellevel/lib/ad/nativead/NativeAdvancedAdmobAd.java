/*
 * Draws a loaded AdMob ad into a host container. attachTo clears the container and uses this
 * library's two stock layouts, while inflateAdView lets a host pass its own pair of layouts. The
 * ad's fields are read at call time, and they decide both the layout and which picture is fetched.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.image.ImageLoader;

/**
 * AdMob advanced native ad: it draws itself, as an app-install ad (with an icon) or as a content
 * ad (with a picture), into the host's container.
 */
public class NativeAdvancedAdmobAd extends NativeAdmobAd {

  public NativeAdvancedAdmobAd(Context context, String id) {
    super(context, id, "native_advanced_admob");
  }

  public void attachTo(ViewGroup container) {
    container.removeAllViews();
    inflateAdView(container, R.layout.layout_server_admob_ad_install,
        R.layout.layout_server_admob_ad_content);
  }

  /**
   * Both layouts must hold the ad_headline, ad_body and ad_call_to_action TextViews. The install
   * layout also needs ad_icon and the content layout ad_image, or the lookups and casts fail.
   */
  public void inflateAdView(ViewGroup parent, int installLayoutRes, int contentLayoutRes) {
    // A non-empty icon URL picks the install layout and loads only the icon. Otherwise the content
    // layout is used and only imageUrl is loaded.
    boolean install = !TextUtils.isEmpty(iconUrl);
    // Inflated without attaching, so the view is filled first and added to the parent exactly
    // once, below.
    View adView = LayoutInflater.from(parent.getContext())
        .inflate(install ? installLayoutRes : contentLayoutRes, parent, false);
    ((TextView) adView.findViewById(R.id.ad_headline)).setText(title);
    ((TextView) adView.findViewById(R.id.ad_body)).setText(description);
    ((TextView) adView.findViewById(R.id.ad_call_to_action)).setText(callToAction);
    if (install) {
      ImageLoader.load(context, iconUrl, (ImageView) adView.findViewById(R.id.ad_icon),
          R.drawable.native_ad_load_icon);
    } else {
      ImageLoader.load(context, imageUrl, (ImageView) adView.findViewById(R.id.ad_image),
          R.drawable.native_ad_load_image);
    }
    parent.addView(adView);
    // Only the filled view, already added to the parent, is registered.
    registerViewForInteraction(adView);
  }
}
