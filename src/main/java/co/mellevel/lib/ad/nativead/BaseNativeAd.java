package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.image.ImageLoader;

/**
 * An ad the host draws itself from these fields. A subclass fills them when its load succeeds;
 * pictures given only as URLs are fetched when a host asks for them.
 */
public abstract class BaseNativeAd extends BaseAd {
  public String title;
  public String description;
  public String callToAction;
  public String iconUrl;
  public String imageUrl;
  public Bitmap iconBitmap;
  public Bitmap imageBitmap;
  public float rating;

  /**
   * The views whose click listener this ad set, so unregisterView can clear them.
   */
  private final List<View> registeredViews = new ArrayList<>();

  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // The subclass acts first, then the click is logged and the listener told.
      handleClick(v);
      notifyClicked();
    }
  };

  protected BaseNativeAd(Context context, String id, String type) {
    super(context, id, type);
  }

  /**
   * What a click does besides telling the listener; a network's SDK opens its own ads.
   */
  protected void handleClick(View v) {
  }

  public void registerViewForInteraction(View view) {
    // The whole view is the only clickable one.
    registerViewForInteraction(view, Collections.singletonList(view));
  }

  public void registerViewForInteraction(View view, List<View> clickableViews) {
    // Earlier registrations stay. Call unregisterView before reusing the views for another ad.
    for (View v : clickableViews) {
      v.setOnClickListener(clickListener);
      registeredViews.add(v);
    }
  }

  public void unregisterView() {
    for (View v : registeredViews) {
      v.setOnClickListener(null);
    }
    registeredViews.clear();
  }

  public void setIconLoadListener(final IconLoadListener listener) {
    // A null URL or a failed decode never calls the listener. A decoded icon is also kept in
    // iconBitmap.
    ImageLoader.fetch(context, iconUrl, new ImageLoader.BitmapCallback() {
      @Override public void onBitmap(Bitmap bitmap) {
        iconBitmap = bitmap;
        listener.onIconLoaded(BaseNativeAd.this, bitmap);
      }
    });
  }

  public void setImageLoadListener(final ImageLoadListener listener) {
    ImageLoader.fetch(context, imageUrl, new ImageLoader.BitmapCallback() {
      @Override public void onBitmap(Bitmap bitmap) {
        imageBitmap = bitmap;
        listener.onImageLoaded(BaseNativeAd.this, bitmap);
      }
    });
  }

  /**
   * Drops the shown content and fetches the next ad.
   */
  public void reload() {
    // Clearing loadedTime first keeps load from being skipped.
    destroy();
    load();
  }

  /**
   * Subclasses fill the fields again on their next load.
   */
  protected void fill(String title, String description, String callToAction, String iconUrl,
      String imageUrl) {
    this.title = title;
    this.description = description;
    this.callToAction = callToAction;
    this.iconUrl = iconUrl;
    this.imageUrl = imageUrl;
    // Cleared so the previous ad's pictures are not shown with the new text.
    iconBitmap = null;
    imageBitmap = null;
  }

  /**
   * Network SDKs give title, description, call to action, icon URL and image URL in this order.
   */
  protected void fill(String[] content) {
    // Needs at least five entries; any more are ignored.
    fill(content[0], content[1], content[2], content[3], content[4]);
  }
}
