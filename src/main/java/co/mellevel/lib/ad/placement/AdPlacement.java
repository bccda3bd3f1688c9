package co.mellevel.lib.ad.placement;

import java.util.List;

import co.mellevel.lib.ad.base.BaseAd;

/**
 * A slot of the app and the ads configured for it, in config order.
 */
public class AdPlacement {
  private String name;
  /**
   * False until setEnabled(true) is called.
   */
  private boolean enabled;
  private List<BaseAd> ads;

  public void setName(String name) {
    this.name = name;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setAds(List<BaseAd> ads) {
    // Kept as given, not copied: getAds returns this same list.
    this.ads = ads;
  }

  public List<BaseAd> getAds() {
    return ads;
  }
}
