package co.mellevel.lib.ad.base;

import android.content.Context;

import co.mellevel.lib.stat.StatLogger;

/**
 * One ad unit of a network or of the in-house list, as ad_config.json names it. AdManager builds
 * it once per id; a subclass fetches the content in onLoad and reports onLoaded or onFailed.
 */
public abstract class BaseAd {
  protected final Context context;
  private final String id;
  private final String type;
  private String placementName;
  private int cacheMinutes = -1;
  /**
   * Zero means no ad is held. Otherwise it is the wall-clock time of the load.
   */
  private long loadedTime;
  private boolean loading;
  private AdListener listener;

  protected BaseAd(Context context, String id, String type) {
    this.context = context;
    this.id = id;
    this.type = type;
  }

  public static void release(BaseAd ad) {
    ad.destroy();
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public void setCacheMinutes(int minutes) {
    cacheMinutes = minutes;
  }

  public void setPlacementName(String name) {
    placementName = name;
  }

  public void setAdListener(AdListener l) {
    listener = l;
  }

  /**
   * Does nothing while a load runs or a fresh ad is held.
   */
  public void load() {
    if (loading || isLoaded()) return;
    loading = true;
    onLoad();
  }

  protected abstract void onLoad();

  protected void onLoaded() {
    loading = false;
    // For example, with 30 cached minutes the ad stays ready for 1,800,000 ms.
    loadedTime = System.currentTimeMillis();
  }

  protected void onFailed() {
    // A failed ad can be loaded again at once.
    loading = false;
  }

  public boolean isLoading() {
    return loading;
  }

  /**
   * A loaded ad stays ready for its "cached_mins"; -1 keeps it until it is destroyed.
   */
  public boolean isLoaded() {
    return loadedTime > 0
        && (cacheMinutes < 0 || System.currentTimeMillis() - loadedTime < cacheMinutes * 60000L);
  }

  public void destroy() {
    loadedTime = 0;
    // The listener and placement stay, so the ad can be loaded again.
    loading = false;
  }

  protected void notifyClicked() {
    // placementName is null if it was never set.
    StatLogger.logEvent(context, "sdk200_ad_click", placementName, id);
    if (listener != null) listener.onAdClicked();
  }

  /**
   * A full-screen ad was dismissed: it is used up, and with reload the next one is fetched.
   */
  protected void onClosed(boolean reload) {
    // Clearing first lets the reload get past the isLoaded check.
    destroy();
    if (listener != null) listener.onAdClosed();
    if (reload) load();
  }
}
