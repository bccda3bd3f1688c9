/*
 * Checks the native ad slots on the exit screen, the disconnect dialog and the connected result
 * fragment. The tests expect each slot to be filled by the in-house ad, with its headline, link
 * and images. The app_exit placement's ads are released before each test so none starts with one
 * loaded, and the VIP purchase is cleared after each test. awaitImages() waits for an ad's bitmaps
 * from its worker thread. host() puts a fragment into a bare FragmentActivity so it can be tested
 * alone.
 */
package com.velvovia.vpn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.TestBackend;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.stat.config.JsonAssetLoader;
import co.mellevel.lib.stat.config.TestAssets;
import co.mellevel.lib.user.UserManager;

import com.android.billingclient.api.BillingClient;
import com.cloudtech.ads.core.CTService;
import com.google.android.gms.ads.AdLoader;
import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.ads.AdStateHelper;
import com.velvovia.vpn.ads.NativeAdLoadingView;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.DisconnectActivity;
import com.velvovia.vpn.app.ExitActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdSlotTest {
    /**
     * The in-house ad's store link. A click on the exit slot must start an activity whose data is
     * exactly this.
     */
    private static final String LINK = "market://details?id=com.example.litevpn";

    @Before
    public void noAdLoadedYet() {
        // Ads are shared by id, across placements and across tests.
        for (BaseAd ad : AdManager.getPlacement("app_exit").getAds()) {
            BaseAd.release(ad);
        }
    }

    @After
    public void unpaid() {
        BillingClient.setPurchased(UserManager.SKU_VIP, false);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(View root, int id) {
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * Runs the main looper until the placement's ad has its picture and icon: they load on a worker thread.
     */
    private static BaseNativeAd awaitImages(String placement) {
        // The cast expects the placement to hold a native ad. The variable is final so the
        // anonymous Condition can read it.
        final BaseNativeAd ad = (BaseNativeAd) AdManager.getAd(AppContext.getInstance(), placement);
        TestBackend.waitFor("the ad's images", new TestBackend.Condition() {
            @Override
            public boolean holds() {
                return ad.imageBitmap != null && ad.iconBitmap != null;
            }
        });
        return ad;
    }

    private static Fragment host(Fragment fragment) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow attaches the fragment synchronously, so its view exists by the time host
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void exitSlotShowsTheLoadingViewThenTheInHouseAdAndAClickShowsProgress() {
        ActivityController<ExitActivity> controller = Robolectric.buildActivity(ExitActivity.class).setup();
        Activity activity = controller.get();
        View slot = ((ExitActivity) activity).getSupportFragmentManager().findFragmentById(R.id.native_ad_fragment).getView();
        ViewGroup adLayout = (ViewGroup) slot.findViewById(R.id.layout_ad);
        // Before any ad has loaded, the layout's last child is the loading view and the slot is
        // visible.
        assertTrue(adLayout.getChildAt(adLayout.getChildCount() - 1) instanceof NativeAdLoadingView);
        assertEquals(View.VISIBLE, slot.getVisibility());

        // The first start asked for the ad; the next one shows it.
        controller.pause().stop().start();
        assertEquals("Lite VPN", text(slot, co.mellevel.lib.vip.R.id.ad_headline));
        assertEquals("A second VPN for networks that block this one.", text(slot, co.mellevel.lib.vip.R.id.ad_body));
        assertEquals("Install", text(slot, co.mellevel.lib.vip.R.id.ad_call_to_action));
        BaseNativeAd ad = awaitImages("app_exit");
        assertSame(ad.iconBitmap, bitmap(slot, co.mellevel.lib.vip.R.id.ad_icon));

        // showing is set before the click so the test can see the click clear it. The click also
        // swaps the call-to-action for a progress bar and opens LINK.
        AdStateHelper.showing = true;
        adLayout.performClick();
        assertEquals(View.VISIBLE, slot.findViewById(R.id.action_progress).getVisibility());
        assertEquals(View.INVISIBLE, slot.findViewById(co.mellevel.lib.vip.R.id.ad_call_to_action).getVisibility());
        assertFalse(AdStateHelper.showing);
        assertEquals(LINK, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void vipUserSeesNoAdOnTheDisconnectDialog() {
        // With the VIP purchase set, the ad fragment's view is gone and the title layout stays
        // visible.
        BillingClient.setPurchased(UserManager.SKU_VIP, true);
        DisconnectActivity activity = Robolectric.setupActivity(DisconnectActivity.class);
        assertEquals(View.GONE, activity.getSupportFragmentManager()
                .findFragmentById(R.id.disconnect_native_ad_fragment).getView().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disconnect_title_layout).getVisibility());
    }

    @Test
    public void connectedSlotShowsTheInHouseAdAndAClickShowsProgress() {
        // The placement is loaded before the fragment is created, so the fragment finds an ad and
        // fills its name and action text at once.
        AdManager.loadAd(AppContext.getInstance(), "vpn_connected_native", new String[0]);
        View view = host(new ConnectResultFragment()).getView();
        assertEquals("Lite VPN", text(view, R.id.connect_app_name_tv));
        assertEquals("Install", text(view, R.id.connect_action_tv));
        // The asset picture and icon arrive after the ad is shown.
        BaseNativeAd ad = awaitImages("vpn_connected_native");
        assertSame(ad.imageBitmap, bitmap(view, R.id.connect_ad_pic_iv));
        assertSame(ad.iconBitmap, bitmap(view, R.id.connect_ad_icon_iv));

        // Clicking the picture shows the progress bar and hides the install layout.
        view.findViewById(R.id.connect_ad_pic_layout).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.connect_progress_bar).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.connect_install_layout).getVisibility());
    }

    @Test
    public void theInHouseAdTakesTheSlotOfACtOrAdmobAdvancedAdOnALaterStart() throws Exception {
        // Each placement lists a network ad first and the in-house ad second. CTService and
        // AdLoader each hand their network a single ad, so the first loads fill both placements
        // with network ads.
        TestAssets.use("ad_config.json", "{ad_placement: {vpn_connected_native: {config: [ct, home]},"
                + " app_exit: {config: [advanced, home]}}, id_config: {ct: {type: native_ct, id: ct_c},"
                + " advanced: {type: native_advanced_admob, id: admob_e}, home: {type: native_home, id: litevpn}}}");
        // Both AdManager and the JSON asset loader are initialized again so they read the replaced
        // ad_config.json.
        AdManager.init(AppContext.getInstance());
        JsonAssetLoader.init(AppContext.getInstance());
        CTService.handAd("ct_c", "CT", "", "Go", "", "");
        AdLoader.handAd("admob_e", "Admob", "", "Go", "", "");
        String[] placements = {"vpn_connected_native", "app_exit"};
        for (String placement : placements) {
            AdManager.loadAd(AppContext.getInstance(), placement, new String[0]);
        }
        // Both screens start while the network ads are the loaded ones.
        ActivityController<FragmentActivity> connected = Robolectric.buildActivity(FragmentActivity.class).setup();
        Fragment result = new ConnectResultFragment();
        connected.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, result).commitNow();
        ActivityController<ExitActivity> exit = Robolectric.buildActivity(ExitActivity.class).setup();

        // Neither network has another ad, so the in-house one loads.
        for (String placement : placements) {
            // The shown ad is released and the placement loaded again, so each placement moves on
            // to its in-house source. The restarts below let each slot pick the new ad up.
            BaseAd.release(AdManager.getAd(AppContext.getInstance(), placement));
            AdManager.loadAd(AppContext.getInstance(), placement, new String[0]);
        }
        connected.pause().stop().start();
        exit.pause().stop().start();
        assertEquals("Lite VPN", text(result.getView(), R.id.connect_app_name_tv));
        View slot = exit.get().getSupportFragmentManager().findFragmentById(R.id.native_ad_fragment).getView();
        assertEquals("Lite VPN", text(slot, co.mellevel.lib.vip.R.id.ad_headline));
    }

    @Test
    public void fbCardForwardsAClickToItsListener() {
        // A one-element array lets the anonymous listener set a flag that the test can read, since
        // a captured local must be final.
        final boolean[] clicked = {false};
        FbCardFragment card = new FbCardFragment();
        card.setClickListener(new FbCardFragment.CardClickListener() {
            @Override
            public void onCardClick() {
                clicked[0] = true;
            }
        });
        host(card).getView().performClick();
        assertTrue(clicked[0]);
    }
}
