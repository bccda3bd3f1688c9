/*
 * Builds the side-menu panel: six entries share one click listener, which closes the host drawer
 * and, unless the VPN is connecting, posts a matching Runnable on a Handler 200 ms later to open a
 * screen and log stat events. The Handler is made in onCreate and shared by click handling and the
 * cleanup in onDestroy. onResume shows or hides the VIP entry and the invite bonus badge from user
 * and app state on each return to the foreground. The host passes in the drawer through
 * setDrawerLayout; until then taps still work but close nothing.
 */
package com.velvovia.vpn.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.user.UserManager;
import co.mellevel.lib.vip.activity.VipMainActivity;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.app.SettingActivity;
import com.velvovia.vpn.app.ShareActivity;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.PrefsManager;
import com.velvovia.vpn.util.ToastUtil;

public class MenuFragment extends Fragment {
    /**
     * Same view as the VIP menu entry, kept so onResume can hide it; GONE also takes it out of the
     * layout and out of reach of taps.
     */
    private View vipView;
    /**
     * Badge next to the invite entry, visible only while AppUtils.canInvite() held at the last
     * resume.
     */
    private View inviteBonusView;
    /**
     * Null until setDrawerLayout is called, and onClick checks for that, so the menu also works
     * outside a drawer.
     */
    private DrawerLayout drawerLayout;
    /**
     * Created in onCreate, so it posts to the looper of the main thread that runs fragment
     * callbacks.
     */
    private Handler handler;
    private FragmentActivity activity;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is cached here, while the runnables below call getActivity() at run time.
        // Runnables still pending are removed in onDestroy, before detach.
        activity = getActivity();
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        // A tap still waiting out its 200 ms would run with no activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the root's layout_* attributes from XML are not applied; the
        // fragment manager attaches the returned view itself.
        View mainView = inflater.inflate(R.layout.activity_main_settings, null);

        mainView.findViewById(R.id.menu_vip_tv).setOnClickListener(menuClickListener);
        mainView.findViewById(R.id.menu_diagnose_tv).setOnClickListener(menuClickListener);
        mainView.findViewById(R.id.menu_help_tv).setOnClickListener(menuClickListener);
        mainView.findViewById(R.id.menu_invite_layout).setOnClickListener(menuClickListener);
        mainView.findViewById(R.id.menu_like_tv).setOnClickListener(menuClickListener);
        mainView.findViewById(R.id.menu_setting_tv).setOnClickListener(menuClickListener);

        vipView = mainView.findViewById(R.id.menu_vip_tv);
        inviteBonusView = mainView.findViewById(R.id.menu_invite_bonus_tv);

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a change in VIP entry availability made on another screen
        // shows as soon as the user comes back.
        vipView.setVisibility(UserManager.isVipEntryEnabled() ? View.VISIBLE : View.GONE);
        inviteBonusView.setVisibility(AppUtils.canInvite() ? View.VISIBLE : View.GONE);
    }

    /**
     * Call this before the user can tap; the last layout passed is the one closed on each tap.
     */
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * Each Runnable is built once with the listener and reused, so postDelayed and
     * removeCallbacksAndMessages in onClick act on the same instances.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        private Runnable settingRunnable = new Runnable() {
            @Override
            public void run() {
                // The screen is started from the cached activity, while the stat event uses
                // getActivity() at run time.
                activity.startActivity(new Intent(activity, SettingActivity.class));
                StatLogger.logEvent(getActivity(), "stat_5_1_0_setting", "action", "settings");
            }
        };

        private Runnable likeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // getString needs the fragment attached; any exception from building or
                    // starting the page intent is caught and printed, so the tap does nothing
                    // instead of crashing.
                    startActivity(AppUtils.getFacebookPageIntent(activity, getString(R.string.facebook_page_id)));
                    StatLogger.logEvent(getActivity(), "stat_5_1_0_setting", "action", "like");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        private Runnable inviteRunnable = new Runnable() {
            @Override
            public void run() {
                // canInvite is checked again when the Runnable runs, so the branch follows the
                // state at that moment, not the one the badge showed at resume.
                if (AppUtils.canInvite()) {
                    AppUtils.sendInvite(activity, AppUtils.getInviteLink(activity));
                    // Set right after sendInvite returns, with no check of its outcome.
                    PrefsManager.getInstance().setInvited(true);
                    StatLogger.logEvent(getActivity(), "stat_5_1_0_setting", "action", "invite");
                } else {
                    // When inviting isn't available the in-app share screen opens instead, and two
                    // events are logged: one for the share screen, one for the menu action.
                    startActivity(new Intent(getActivity(), ShareActivity.class));
                    StatLogger.logEvent(getActivity(), "stat_4_2_0_share", "action", "open_share");
                    StatLogger.logEvent(getActivity(), "stat_5_1_0_setting", "action", "share");
                }
            }
        };

        private Runnable vipRunnable = new Runnable() {
            @Override
            public void run() {
                // Unlike the other entries, this one logs no stat event; it passes "menu" under
                // the "from" extra as the entry point.
                getActivity().startActivity(new Intent(getActivity(), VipMainActivity.class).putExtra("from", "menu"));
            }
        };

        private Runnable helpRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ACFeedbackActivity.class);
                // Only a signed-in user hands id and token to the feedback screen, with
                // email_required taken from VIP status; with no current user the screen opens with
                // no extras.
                if (UserManager.currentUser != null) {
                    intent.putExtra("user_id", UserManager.currentUser.userId);
                    intent.putExtra("token", UserManager.currentUser.token);
                    intent.putExtra("email_required", UserManager.isVip());
                }
                startActivity(intent);
                StatLogger.logEvent(getActivity(), "stat_5_1_0_setting", "action", "help");
            }
        };

        private Runnable diagnoseRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, VpnDiagnoseActivity.class));
                // Two events are logged: one for the diagnose screen with its scene, one for the
                // menu action.
                StatLogger.logEvent(activity, "stat_4_7_0_diagnose", "scene", "menu");
                StatLogger.logEvent(getActivity(), "stat_5_1_0_setting", "action", "diag");
            }
        };

        @Override
        public void onClick(View v) {
            if (drawerLayout != null) drawerLayout.closeDrawers();

            // While a connection is in progress no action runs; the tap only closes the drawer and
            // shows a toast.
            if (VpnAgent.getInstance().isConnecting()) {
                ToastUtil.showToast(getContext(), getString(R.string.connecting_click));
            } else {
                // A second tap within the 200 ms replaces the first, so a screen opens only once.
                handler.removeCallbacksAndMessages(null);
                // An id not matched below posts nothing, though any pending action was already
                // cleared.
                if (v.getId() == R.id.menu_setting_tv) {
                    // The 200 ms delay gives the drawer time to start closing before the new
                    // screen opens.
                    handler.postDelayed(settingRunnable, 200);
                } else if (v.getId() == R.id.menu_like_tv) {
                    handler.postDelayed(likeRunnable, 200);
                } else if (v.getId() == R.id.menu_vip_tv) {
                    handler.postDelayed(vipRunnable, 200);
                } else if (v.getId() == R.id.menu_help_tv) {
                    handler.postDelayed(helpRunnable, 200);
                } else if (v.getId() == R.id.menu_diagnose_tv) {
                    handler.postDelayed(diagnoseRunnable, 200);
                } else if (v.getId() == R.id.menu_invite_layout) {
                    handler.postDelayed(inviteRunnable, 200);
                }
            }
        }
    };
}
