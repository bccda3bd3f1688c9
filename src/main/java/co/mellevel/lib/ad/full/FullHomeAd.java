package co.mellevel.lib.ad.full;

import android.content.Context;

import co.mellevel.lib.ad.nativead.NativeHomeAd;

/**
 * The in-house ad of the full-screen placements: filled like NativeHomeAd, told apart by type
 * (native slots pass it over, full-screen slots take it).
 */
public class FullHomeAd extends NativeHomeAd {

  public FullHomeAd(Context context, String id) {
    // Only the type differs from NativeHomeAd.
    super(context, id, "full_home");
  }
}
