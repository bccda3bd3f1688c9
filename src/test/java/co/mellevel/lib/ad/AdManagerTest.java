/*
 * Checks how AdManager builds placements from its ad config. It uses the shipped config, and also
 * rule configs supplied through TestAssets with the install time written to preferences. It covers
 * the in-house ad as each shipped slot's last entry and fallback, a filled network ad coming
 * before it, and the choice of ids by install age, mix ratio and placement ratio. It also covers
 * one cached ad shared by id and the log line written when no config is present.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.NativeFbAd;
import co.mellevel.lib.ad.nativead.NativeHomeAd;
import co.mellevel.lib.stat.config.TestAssets;

import com.facebook.ads.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
  private final Context app = RuntimeEnvironment.getApplication();

  // fresh: a fresh id; mix/nomix: mix ratios 100 and 0; odd: a type no ad has; half1/half2: 50 % each;
  // shared/skipped: one id that c takes and d skips
  private static final String RULES = "{ad_placement: {a: {config: [fresh, mix, nomix, odd]},"
      + " b: {config: [half1, half2]}, c: {config: [shared]}, d: {config: [skipped]}}, id_config: {"
      + "shared: {type: native_fb, id: s}, skipped: {type: native_fb, id: s, placement_ratio: -1},"
      + "fresh: {type: native_fb, id: f_old, fresh_id: f_new},"
      + "mix: {type: native_mv, id: m_old, mix_id: m_mix, mix_fresh_id: m_mix_new, mix_ratio: 100},"
      + "nomix: {type: native_admob, id: n_old, mix_id: n_mix, mix_ratio: 0},"
      + "odd: {type: native_unknown, id: odd},"
      + "half1: {type: native_fb, id: h1, placement_ratio: 50},"
      + "half2: {type: native_fb, id: h2, placement_ratio: 50}}}";

  /**
   * Writes a first-launch time the given number of hours back, supplies the given asset texts, and
   * re-initialises AdManager so that it reads both.
   */
  private void initInstalledHoursAgo(long hours, String... assets) throws Exception {
    // commit writes synchronously, so the time is stored before init runs.
    app.getSharedPreferences("app.prefs", Context.MODE_PRIVATE).edit()
        .putLong("first_launch_time", System.currentTimeMillis() - hours * 3600000L).commit();
    TestAssets.use(assets);
    AdManager.init(app);
  }

  @Test
  public void everySlotOfTheShippedConfigFallsBackToItsInHouseAd() {
    // AppContext.onCreate has built the placements from assets/ad_config.json.
    for (String name : new String[]{"splash", "vpn_connected_native", "vpn_connected_full",
        "vpn_connected_return", "vpn_disconnected", "app_exit"}) {
      // Each shipped slot must hold at least one network ad ahead of the in-house ad that ends the
      // list.
      List<BaseAd> ads = AdManager.getPlacement(name).getAds();
      assertTrue(name, ads.size() > 1 && ads.get(ads.size() - 1) instanceof NativeHomeAd);
      for (BaseAd ad : ads) {
        BaseAd.release(ad); // ads are shared by id across tests too
      }
      // No fill has been handed to the network stubs for this load, so getAd has only the in-house
      // ad to return.
      AdManager.loadAd(app, name, new String[0]);
      assertTrue(name, AdManager.getAd(app, name) instanceof NativeHomeAd);
    }
  }

  @Test
  public void aNetworkAdThatFillsComesBeforeTheInHouseAd() {
    // Gives the Facebook stub one ad for that unit id, so the network ad fills and is returned
    // ahead of the in-house one.
    NativeAd.handAd("fb_native_connected", "Title", "Body", "Open", "", "");
    AdManager.loadAd(app, "vpn_connected_native", new String[0]);
    BaseAd ad = AdManager.getAd(app, "vpn_connected_native");
    assertTrue(ad instanceof NativeFbAd);
    assertEquals("Title", ((NativeFbAd) ad).title);
  }

  @Test
  public void configRules() throws Exception {
    initInstalledHoursAgo(95, "ad_config.json", RULES);
    // At 95 hours the fresh ids still apply: fresh gives f_new, and mix at ratio 100 gives
    // m_mix_new. nomix at ratio 0 keeps n_old, and odd is dropped because its type matches no ad.
    assertEquals(Arrays.asList("f_new", "m_mix_new", "n_old"), AdManager.getAdIds("a"));
    List<String> half = AdManager.getAdIds("b");
    // half1 and half2 each have a placement ratio of 50, so a single one is kept on each init, and
    // either one may be the one.
    assertTrue(half.toString(), half.equals(Arrays.asList("h1")) || half.equals(Arrays.asList("h2")));
    // c and d both name id s, and c's placement holds the very object that adCache keeps for s.
    assertSame(AdManager.getPlacement("c").getAds().get(0), AdManager.adCache.get("s"));

    initInstalledHoursAgo(97, "ad_config.json", RULES);
    // At 97 hours the fresh ids no longer apply, so fresh falls back to f_old and mix to m_mix;
    // the cut-off lies between 95 and 97 hours.
    assertEquals(Arrays.asList("f_old", "m_mix", "n_old"), AdManager.getAdIds("a"));
  }

  @Test
  public void missingConfigIsLogged() throws Exception {
    // No asset text is given, so no placement is built.
    initInstalledHoursAgo(1);
    assertNull(AdManager.getPlacement("splash"));
    // The first StatLogger entry records that the remote config was empty.
    assertEquals("sdk101_remote_config_json_empty", ShadowLog.getLogsForTag("StatLogger").get(0).msg);
  }
}
