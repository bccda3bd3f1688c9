/*
 * Builds ad placements from a JSON asset and hands out their ads. initWithPrefs records the
 * first-launch time, starts the ad SDKs whose config keys are present and sets Firebase Analytics
 * user properties. It then calls loadPlacements, which turns each ad_placement entry into an
 * AdPlacement holding BaseAd objects made from id_config entries. Ads live in the static adCache
 * keyed by id, so a rebuild, or a second placement with the same id, reuses the same object. The
 * static accessors read the placements map that init stores, and getInstance runs init when no
 * instance exists yet.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.full.FullAdmobAd;
import co.mellevel.lib.ad.full.FullFbAd;
import co.mellevel.lib.ad.full.FullHomeAd;
import co.mellevel.lib.ad.nativead.NativeAdmobAd;
import co.mellevel.lib.ad.nativead.NativeAdvancedAdmobAd;
import co.mellevel.lib.ad.nativead.NativeCtAd;
import co.mellevel.lib.ad.nativead.NativeDuAd;
import co.mellevel.lib.ad.nativead.NativeFbAd;
import co.mellevel.lib.ad.nativead.NativeHomeAd;
import co.mellevel.lib.ad.nativead.NativeMvAd;
import co.mellevel.lib.ad.placement.AdPlacement;
import co.mellevel.lib.ad.util.AdConfigUtils;
import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.stat.config.JsonAssetLoader;
import co.mellevel.lib.stat.util.AppInfo;

import com.cloudtech.ads.core.CTService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

  private static AdManager instance;
  public static boolean isInitialized = false;

  /**
   * Set by loadPlacements to newUser or oldUser from the same 96-hour test; it holds newUser until
   * then.
   */
  public static String userType = "newUser";

  public static void init(Context context) {
    initWithPrefs(context, null, null);
  }

  /**
   * 初始化接口
   */
  public static void initWithPrefs(Context context, String prefName, String firstLaunchTimeKey) {

    // The pref name and key are static and loadPlacements reads them again, so they must be set
    // before the placements are built; an empty argument keeps the previous value.
    if (!TextUtils.isEmpty(prefName)) {
      prefsName = prefName;
    }

    if (!TextUtils.isEmpty(firstLaunchTimeKey)) {
      firstLaunchKey = firstLaunchTimeKey;
    }

    if (instance == null) {
      instance = new AdManager();
    }

    final Context app = context.getApplicationContext();

    // 初始化MobVistaSDK
    final String mobVistaAppId = AdConfigUtils.getConfigString(app, "mob_vista_app_id");
    final String mobVistaApiKey = AdConfigUtils.getConfigString(app, "mob_vista_api_key");
    if (!TextUtils.isEmpty(mobVistaAppId) && !TextUtils.isEmpty(mobVistaApiKey)) {
      // The SDK init runs on its own thread, which gets a Looper first; Looper.loop then blocks,
      // keeping the thread alive to handle messages posted to that looper.
      new Thread(new Runnable() {
        @Override public void run() {
          Looper.prepare();
          MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
          Map<String, String> map = sdk.getMVConfigurationMap(mobVistaAppId, mobVistaApiKey);
          sdk.init(map, app);
          Looper.loop();
        }
      }).start();
    }

    // 初始化CloudTech SDK
    String cloudTechSlotId = AdConfigUtils.getConfigString(app, "ct_native_slot_id");
    if (!TextUtils.isEmpty(cloudTechSlotId)) {
      CTService.init(app, cloudTechSlotId);
    }

    // The first launch time is written only when the key is missing (read as 0) and is never
    // updated afterwards; apply updates the in-memory prefs at once, so loadPlacements below reads
    // the same value.
    SharedPreferences sharedPreferences = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    long userInstallTime = sharedPreferences.getLong(firstLaunchKey, 0);
    if (userInstallTime == 0) {
      userInstallTime = System.currentTimeMillis();
      app.getSharedPreferences(prefsName,Context.MODE_PRIVATE)
          .edit()
          .putLong(firstLaunchKey, userInstallTime)
          .apply();
    }
    // users within 96 hours of the first launch count as fresh
    boolean isFreshUser = (System.currentTimeMillis() - userInstallTime < 96 * DateUtils.HOUR_IN_MILLIS);
    // Example: a first launch 100 hours ago sets ad_user to old, and one 10 hours ago sets fresh.
    if (isFreshUser) {
      FirebaseAnalytics.getInstance(app).setUserProperty("ad_user", "fresh");
    } else {
      FirebaseAnalytics.getInstance(app).setUserProperty("ad_user", "old");
    }
    FirebaseAnalytics.getInstance(app).setUserProperty("version_code", String.valueOf(AppInfo.getVersionCode(app)));
    FirebaseAnalytics.getInstance(app).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
    // Each init call rebuilds the map, but ads already in adCache are reused by id.
    placements = instance.loadPlacements(app);
  }

  static AdManager getInstance(Context context) {
    if (instance == null) init(context);
    return instance;
  }

  // random value in [0, 100) used for mix and placement ratios
  private static int randomSeed = 0;
  static {
    randomSeed = new Random(System.currentTimeMillis()).nextInt(100);
  }

  private static JSONObject adConfig;
  private static String prefsName = "app.prefs";
  private static String firstLaunchKey = "first_launch_time";

  /**
   * Reads the static adConfig, so the result is valid only after loadPlacements has loaded the
   * asset.
   */
  private ArrayList<String> getPlacementNames() {
    return parseKeys(adConfig.optJSONObject("ad_placement"));
  }

  /**
   * Works out the fresh-user flag again from the stored launch time and builds one AdPlacement per
   * ad_placement key. It returns an empty map when the asset, or either of its two sections, is
   * missing.
   */
  HashMap<String, AdPlacement> loadPlacements(Context context) {
    SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    long installTime = sp.getLong(firstLaunchKey, 0);
    // If no launch time was ever stored, installTime is 0 and the user counts as old.
    boolean isFreshUser = (System.currentTimeMillis() - installTime < 96 * DateUtils.HOUR_IN_MILLIS);
    userType = isFreshUser ? "newUser" : "oldUser";

    HashMap<String, AdPlacement> placements = new HashMap<>();

    String filename = AdConfigUtils.getConfigString(context, "key_ad_config");
    if (TextUtils.isEmpty(filename)) {
      filename = "ad_config";
    }

    adConfig = JsonAssetLoader.load(filename + ".json");

    if (adConfig == null) {
      StatLogger.logEvent(context, "sdk101_remote_config_json_empty");
      return placements;
    }

    JSONObject adPlacements = adConfig.optJSONObject("ad_placement");
    JSONObject idConfigs = adConfig.optJSONObject("id_config");

    if (adPlacements == null || idConfigs == null) {
      return placements;
    }

    // The ids that placements built so far have taken; a later placement that skips one leaves it.
    HashSet<String> takenIds = new HashSet<>();
    for (String placementKey : getPlacementNames()) {
      JSONObject placementConfig = adPlacements.optJSONObject(placementKey);
      if (placementConfig == null) continue;
      ArrayList<BaseAd> ads = new ArrayList<>();
      AdPlacement placement = new AdPlacement();
      placement.setName(placementKey);
      placement.setEnabled(placementConfig.optBoolean("enable", true));
      try {
        JSONArray configs = placementConfig.optJSONArray("config");
        boolean isAutoReload = placementConfig.optBoolean("auto_reload", false);
        // A missing or empty config list skips the placement entirely, so it is absent from the
        // map rather than present with no ads.
        if (configs == null || configs.length() == 0) {
          continue;
        }
        // ratio is the running sum of the placement_ratio values below 100, and only one such
        // entry can be taken per placement; entries at 100 are always kept.
        int ratio = 0;
        boolean takenPlacementRatio = false;
        for (int index = 0; index < configs.length(); index++) {
          // This local adConfig shadows the static field of the same name: inside the loop it is
          // one id_config entry, not the whole asset. Names in config that have no id_config entry
          // are skipped.
          JSONObject adConfig = idConfigs.optJSONObject(configs.getString(index));
          if (adConfig == null) {
            continue;
          }
          String adType = adConfig.optString("type");
          String rawId = adConfig.optString("id");
          String freshRawId = adConfig.optString("fresh_id");
          int minWidth = adConfig.optInt("width", 300);
          int minHeight = adConfig.optInt("height", 300);
          String mixId = adConfig.optString("mix_id");
          String freshMixId = adConfig.optString("mix_fresh_id");
          int mixRatio = adConfig.optInt("mix_ratio", 0);
          int ttlMinute = adConfig.optInt("cached_mins", -1);

          // Mix ids replace the plain ones when the process seed is below mix_ratio. With
          // mix_ratio 30, a seed of 12 uses mix_id, plus mix_fresh_id or else mix_id for fresh
          // users, while a seed of 45 keeps id and fresh_id. The default ratio of 0 never mixes.
          if (randomSeed < mixRatio && !TextUtils.isEmpty(mixId)) {
            rawId = mixId;
            if (!TextUtils.isEmpty(freshMixId)) {
              freshRawId = freshMixId;
            } else {
              freshRawId = mixId;
            }
          }

          // Fresh users get the fresh id when one is set; everyone else, and fresh users without
          // one, get the plain id.
          String id = isFreshUser && !TextUtils.isEmpty(freshRawId) ? freshRawId : rawId;

          // ratio
          int perc = adConfig.optInt("placement_ratio", 100);
          if (perc != 100) {
            // Once one ratio entry is taken, the remaining ratio entries are skipped without
            // touching the cache.
            if (takenPlacementRatio) continue;

            ratio += perc;
            // randomSeed is fixed for the process, so with ratios 30 and 40 a seed of 50 skips the
            // first entry (50 > 30) and takes the second (50 <= 70); a skipped id has any cached
            // ad removed and released, unless a placement has taken it.
            if (randomSeed > ratio) {
              if (takenIds.contains(id)) continue;
              BaseAd baseAd = adCache.remove(id);
              if (baseAd != null) BaseAd.release(baseAd);
              continue;
            }

            // A seed equal to the running sum takes the entry, since the skip test is strictly
            // greater: with ratios 30 and 40, a seed of 30 takes the first.
            takenPlacementRatio = true;
          }

          BaseAd ad = null;
          // Each known type first looks up adCache by id and builds a new ad only on a miss, so
          // the same id in two placements yields one shared object. An unknown or missing type
          // leaves ad null, and the entry is dropped.
          switch (adType) {
            case "native_admob":
              ad = getCachedAd(id);
              if (ad == null) {
                ad = new NativeAdmobAd(context, id, minWidth, minHeight);
                adCache.put(id, ad);
              }
              break;
            case "native_mv":
              ad = getCachedAd(id);
              if (ad == null) {
                ad = new NativeMvAd(context, id);
                adCache.put(id, ad);
              }
              break;
            case "native_ct":
              ad = getCachedAd(id);
              if (ad == null) {
                ad = new NativeCtAd(context, id);
                adCache.put(id, ad);
              }
              break;
            case "native_fb":
              ad = getCachedAd(id);
              if (ad == null) {
                // need_retry_for_error and fbids, like width and height above, are read only when
                // a new ad is built; a cached ad keeps the settings it was made with.
                boolean isNeedRetry = adConfig.optBoolean("need_retry_for_error", true);
                ad = new NativeFbAd(context, id, isNeedRetry);
                adCache.put(id, ad);
              }
              break;
            case "native_du":
              ad = getCachedAd(id);
              if (ad == null) {
                // Integer.valueOf throws NumberFormatException on a non-numeric id; the catch
                // below then ends this placement's loop and keeps the ads built before it.
                ad = new NativeDuAd(context, Integer.valueOf(id));
                ((NativeDuAd) ad).setFbIds(adConfig.optJSONArray("fbids"));
                adCache.put(id, ad);
              }
              break;
            case "native_home":
              ad = getCachedAd(id);
              if (ad == null) {
                ad = new NativeHomeAd(context, id);
                adCache.put(id, ad);
              }
              break;
            case "full_home":
              ad = getCachedAd(id);
              if (ad == null) {
                ad = new FullHomeAd(context, id);
                adCache.put(id, ad);
              }
              break;
            case "native_advanced_admob":
              ad = getCachedAd(id);
              if (ad == null) {
                ad = new NativeAdvancedAdmobAd(context, id);
                adCache.put(id, ad);
              }
              break;
            case "full_fb":
              ad = getCachedAd(id);
              if (ad == null) {
                ad = new FullFbAd(context, id, isAutoReload);
                adCache.put(id, ad);
              }
              break;
            case "full_admob":
              ad = getCachedAd(id);
              if (ad == null) {
                ad = new FullAdmobAd(context, id, isAutoReload);
                adCache.put(id, ad);
              }
              break;
          }

          if (ad != null) {
            ad.setCacheMinutes(ttlMinute);
            // Because this runs for cached ads too, a shared ad ends up with the name of the last
            // placement that used it.
            ad.setPlacementName(placementKey);
            ads.add(ad);
            takenIds.add(id);
          }
        }
      } catch (Exception e) {
        // Any JSON or parse failure logs one event and stops reading this placement's config; the
        // ads gathered so far are still stored below.
        StatLogger.logEvent(context, "sdk100_ad_config_json_exception");
      }
      placement.setAds(ads);
      placements.put(placementKey, placement);
    }

    return placements;
  }

  /**
   * The placements of ad_config.json by name, built by init.
   */
  private static HashMap<String, AdPlacement> placements;

  /**
   * Null until init has run, or when ad_config.json lacks the name.
   */
  public static AdPlacement getPlacement(String placementName) {
    return placements == null ? null : placements.get(placementName);
  }

  /**
   * Runs init on first use through getInstance, and returns null for placements whose enable flag
   * is false (the default is true).
   */
  private static AdPlacement getEnabledPlacement(Context context, String placementName) {
    getInstance(context);
    AdPlacement placement = getPlacement(placementName);
    return placement != null && placement.isEnabled() ? placement : null;
  }

  /**
   * The placement's first ready ad in config order, or null. The flags also look in a disabled
   * placement, and take an ad that is still loading.
   */
  public static BaseAd findAd(Context context, String placementName, boolean includeDisabled,
      boolean includeLoading) {
    getInstance(context);
    AdPlacement placement = getPlacement(placementName);
    if (placement == null || !(placement.isEnabled() || includeDisabled)) return null;
    for (BaseAd ad : placement.getAds()) {
      if (ad.isLoaded() || (includeLoading && ad.isLoading())) return ad;
    }
    return null;
  }

  public static BaseAd getAd(Context context, String placementName) {
    return findAd(context, placementName, false, false);
  }

  /**
   * Loads the placement's network ads, then its in-house ads once no network ad is loaded or on
   * its way; extraTypes lets in-house ads of those types load alongside the networks at once.
   */
  public static void loadAd(Context context, String placementName, String[] extraTypes) {
    AdPlacement placement = getEnabledPlacement(context, placementName);
    if (placement == null) return;
    // extraTypes must be non-null; an empty array holds every NativeHomeAd back until no network
    // ad is loading or loaded.
    List<String> allowedTypes = Arrays.asList(extraTypes);
    boolean networkPending = false;
    for (BaseAd ad : placement.getAds()) {
      // Only NativeHomeAd instances are held back; every other ad loads in this first pass.
      if (ad instanceof NativeHomeAd) continue;
      ad.load();
      // networkPending is read after each load call, so an ad that has started loading or is
      // already loaded counts. For example, one network ad still loading keeps every NativeHomeAd
      // idle unless its type is in extraTypes.
      networkPending |= ad.isLoading() || ad.isLoaded();
    }
    for (BaseAd ad : placement.getAds()) {
      if (ad instanceof NativeHomeAd && (!networkPending || allowedTypes.contains(ad.getType()))) {
        ad.load();
      }
    }
  }

  /**
   * Loads only the placement's ads of one type or one id: callers give either.
   */
  public static void preloadAd(Context context, String placementName, String typeOrId) {
    AdPlacement placement = getEnabledPlacement(context, placementName);
    if (placement == null) return;
    for (BaseAd ad : placement.getAds()) {
      // typeOrId must be non-null, and the match is exact against either the type or the id.
      if (typeOrId.equals(ad.getType()) || typeOrId.equals(ad.getId())) ad.load();
    }
  }

  /**
   * A placement whose screen went by without showing an ad.
   */
  public static void onPlacementSkipped(Context context, String placementName) {
    // Only logs one stat event tagged with the placement name; no ad state changes.
    StatLogger.logEvent(context, "sdk102_placement_skipped", "placement", placementName);
  }

  /**
   * The ids the placement's ads were built with, in config order.
   */
  public static List<String> getAdIds(String placementName) {
    AdPlacement placement = getPlacement(placementName);
    // Null when the placement is unknown or init has not run; an empty list when the placement has
    // no ads.
    if (placement == null) return null;
    List<String> ids = new ArrayList<>();
    for (BaseAd ad : placement.getAds()) {
      ids.add(ad.getId());
    }
    return ids;
  }

  /**
   * Shared by all placements and kept across rebuilds; entries leave only through a ratio skip in
   * loadPlacements, which also releases them.
   */
  static HashMap<String, BaseAd> adCache = new HashMap<>();
  private BaseAd getCachedAd(String id) {
    return adCache.get(id);
  }

  /**
   * A null object gives an empty list; the key order is whatever the JSONObject's iterator yields.
   */
  private ArrayList<String> parseKeys(JSONObject json) {
    ArrayList<String> keys = new ArrayList<>();
    if (json != null) {
      Iterator iterator = json.keys();
      while (iterator.hasNext()) {
        keys.add((String) iterator.next());
      }
    }

    return keys;
  }
}
