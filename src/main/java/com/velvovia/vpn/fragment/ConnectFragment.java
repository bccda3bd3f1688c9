/*
 * Drives the home-screen connect button through the shared VpnAgent. A tap opens the disconnect
 * screen, refuses while a P2P task runs, or connects to VpnState.currentNode. Every visual change
 * goes through setStatusText, which resets the tick, shimmer and shake state and then applies the
 * look for connected, connecting, scanning or any other status. Connecting also starts a 20-second
 * progress animator whose natural end counts as a failed attempt. The anonymous
 * VpnConnectionListener maps agent callbacks onto those states, keeps success and failure counters
 * in PrefsManager, and opens ConnectedActivity on success. Permission requests go out through
 * startVpnAuth and come back in onActivityResult, and counted failures can raise a RetryDialog
 * whose callbacks retry, change server, send feedback or diagnose.
 */
package com.velvovia.vpn.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.VpnConnectionListener;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.ad.util.AdConfigUtils;
import co.mellevel.lib.helper.ActivityHelper;
import co.mellevel.lib.user.UserManager;
import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.stat.util.DebugUtil;
import co.mellevel.lib.vip.control.VipPrefs;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ConnectedActivity;
import com.velvovia.vpn.app.DisconnectActivity;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.app.PrivacyPolicyActivity;
import com.velvovia.vpn.core.VpnState;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.dialog.RetryDialog;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.ApproveToast;
import com.velvovia.vpn.util.PrefsManager;
import com.velvovia.vpn.util.ProgressAnimators;
import com.velvovia.vpn.util.ToastUtil;
import com.velvovia.vpn.view.SectorProgressView;
import com.velvovia.vpn.view.ShakeLayout;
import com.velvovia.vpn.view.TickImageView;

import java.util.Locale;

/**
 * Home-screen connect control. It renders VpnAgent state through setStatusText, whose string
 * resource id doubles as the UI state, and listens for VPN events only between onResume and
 * onPause.
 */
public class ConnectFragment extends Fragment {
    private View rootView;
    private TextView statusText;
    private TextView errorText;
    private ViewStub policyStub;
    private Context context;
    private Handler handler;
    private AnimationSet connectingAnimation;
    /**
     * While scanning, its tag holds the bounce ValueAnimator so that the next setStatusText call
     * can cancel it.
     */
    private TickImageView tickView;
    private ImageView vipCrownView;
    private AlertDialog dialog;
    private ApproveToast toast;
    /**
     * True while the privacy-policy stub is visible. It stops onReady from auto-connecting, and
     * the first connectNode call clears it.
     */
    private boolean policyShown = false;
    /**
     * Set by openConnectedPage only after it has applied the connected state. The next connected
     * status, normally the one from onResume on return from ConnectedActivity, therefore plays the
     * tick animation once, and onResume then clears the flag.
     */
    private boolean tickPending = false;
    /**
     * Lets the body of onDisconnected run once per attempt; it becomes true at the end of that
     * body and only onConnected and the progress-timeout path set it back to false.
     */
    private boolean connectFailed = false;
    /**
     * True after the user taps while connected or cancels a connecting attempt; onDisconnected
     * uses it to pick the analytics event and to keep the retry dialog away.
     */
    private boolean userDisconnecting;
    private ProgressListener progressListener;
    /**
     * Animates progressView's percent from 0 to 100 over 20000 ms, about five percent per second.
     * The connecting status starts it; the connected status and the default branch cancel it.
     */
    private ObjectAnimator progressAnimator;
    private VpnAgent vpnAgent = VpnAgent.getInstance();
    private ShakeLayout shakeLayout;
    private ShimmerFrameLayout shimmerLayout;
    private SectorProgressView progressView;
    /**
     * False for the first 5 seconds after each onConnecting; onConnectClick cancels a connecting
     * attempt only once it is true.
     */
    private boolean timeoutPassed = false;

    public boolean isPolicyShown() {
        return policyShown;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Cached once and used for dialogs, toasts and intents; it also serves as the host
        // activity for the MainActivity cast in onActivityResult.
        context = getContext();
        // Created on the UI thread, so every delayed status change runs there, and onDestroy can
        // drop all of them in one call.
        handler = new Handler();

        rootView = inflater.inflate(R.layout.fragment_connect, null);
        shakeLayout = (ShakeLayout) rootView.findViewById(R.id.connect_shake_layout);
        shakeLayout.setOnClickListener(clickListener);
        shakeLayout.setAutoShakeTime(5);

        shimmerLayout = (ShimmerFrameLayout) rootView.findViewById(R.id.connect_shimmer_layout);
        shimmerLayout.setRepeatDelay(1000);
        shimmerLayout.setDuration(1000);

        tickView = (TickImageView) rootView.findViewById(R.id.connect_tick_iv);
        vipCrownView = (ImageView) rootView.findViewById(R.id.connect_vip_crown_iv);
        statusText = (TextView) rootView.findViewById(R.id.connect_status_tv);
        errorText = (TextView) rootView.findViewById(R.id.connect_error_tv);
        policyStub = (ViewStub) rootView.findViewById(R.id.connect_stub_policy);
        // The tick flies 60dp right and 60dp up while shrinking about its centre to zero and
        // fading out, all within 600 ms.
        int translation = AppUtils.dpToPx(60);
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        TranslateAnimation translateAnim = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, translation,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -translation);
        connectingAnimation = new AnimationSet(true);
        connectingAnimation.setDuration(600);
        connectingAnimation.addAnimation(scaleAnim);
        connectingAnimation.addAnimation(translateAnim);
        connectingAnimation.addAnimation(new AlphaAnimation(1f, 0f));
        connectingAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation set does not keep its end state, so without hiding the view the
                // tick would snap back into place when it finished.
                tickView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        progressView = (SectorProgressView) rootView.findViewById(R.id.connect_progress_view);
        // The sector starts empty and hidden; the animator listener below shows it only while a
        // run is in progress.
        progressView.setPercent(0f);
        progressView.setStartAngle(0f);
        progressView.setFgColor(getResources().getColor(R.color.connecting_progress_fg));
        progressView.setBgColor(getResources().getColor(R.color.connecting_progress_bg));
        progressView.setVisibility(View.GONE);
        // ObjectAnimator drives the "percent" property through setPercent on the view, the same
        // value that getPercent reads back in onAnimationEnd.
        progressAnimator = ObjectAnimator.ofFloat(progressView, "percent", 0, 100f).setDuration(20000);
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                progressView.setVisibility(View.VISIBLE);
                if (progressListener != null) {
                    progressListener.onProgressStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator.cancel also arrives here after onAnimationCancel, so the percent check
                // below tells a run that reached 100 apart from one cancelled at, say, 40.
                progressView.setVisibility(View.GONE);
                // The progress ran out without a connection: count it as a failure and stop
                if (progressView.getPercent() >= 99f) {
                    if (!VpnAgent.getInstance().isConnected()) {
                        // A persisted failure count above zero is what later makes onDisconnected
                        // offer the RetryDialog and recordRetry log the retry.
                        int count = PrefsManager.getInstance().getConnectFailCount();
                        PrefsManager.getInstance().setConnectFailCount(++count);
                        // Cleared so that the direct onDisconnected call below is not swallowed by
                        // its own connectFailed guard.
                        connectFailed = false;
                        VpnAgent.getInstance().disconnect();
                        if (vpnListener != null) {
                            vpnListener.onDisconnected(null);
                        }
                    }
                }
                if (progressListener != null) {
                    progressListener.onProgressEnd();
                }
                // Runs after every end, whether the run finished or was cancelled, replacing the
                // current node with the result of AppUtils.refreshNode.
                VpnState.currentNode = AppUtils.refreshNode(VpnState.currentNode);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                progressView.setVisibility(View.GONE);
                if (progressListener != null) {
                    progressListener.onProgressCancel();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // onDestroy turns this VipPrefs flag off, so the policy line appears only in fragment
        // instances created while the flag is still set.
        if (VipPrefs.getInstance().shouldShowPolicy()) {
            showPrivacyPolicy();
        }

        return rootView;
    }

    /**
     * Making the ViewStub visible inflates it, which is why policy_tv can be looked up from
     * rootView only after this line.
     */
    public void showPrivacyPolicy() {
        policyStub.setVisibility(View.VISIBLE);
        String tip = getString(R.string.privacy_policy_line);
        SpannableString spannableString = new SpannableString(tip);
        // The resource text must contain "Privacy"; with an index of -1 the setSpan call below
        // would throw.
        final int index = tip.indexOf("Privacy");
        spannableString.setSpan(new UnderlineSpan(), index, tip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only the last 14 characters of the line react to taps and open PrivacyPolicyActivity.
        spannableString.setSpan(new PolicySpan(), tip.length() - 14, tip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, co.mellevel.lib.vip.R.color.white_80)), 0, tip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView policyText = (TextView) rootView.findViewById(R.id.policy_tv);
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpan.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        policyText.setText(spannableString);
        policyShown = true;
    }

    private class PolicySpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (VipPrefs.getInstance().shouldShowPolicy()) {
            VipPrefs.getInstance().setShowPolicy(false);
        }
        // Drops the pending scanning fallback, the timeoutPassed timer and the delayed
        // connected-page status together.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Events that arrive while paused are missed. onResume rebuilds the status from VpnAgent
        // state instead.
        VpnAgent.getInstance().removeListener(vpnListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        VpnAgent.getInstance().addListener(vpnListener);
        // Removes any approve toast left over from an earlier permission request.
        cancelToast();
        refreshCrownVisibility();
        errorText.setVisibility(View.GONE);
        // Rebuilds the status from the agent, in order of precedence. Connected comes first; then,
        // with the server ready, connecting or touch-to-connect; then scanning if the network is
        // up; otherwise the retry state with the error line.
        if (VpnAgent.getInstance().isConnected()) {
            setStatusText(R.string.check_status_connected);
        } else if (VpnAgent.getInstance().isServerReady()) {
            if (VpnAgent.getInstance().isConnecting()) {
                setStatusText(R.string.check_status_connecting);
            } else {
                setStatusText(R.string.check_status_touch_to_connect);
            }
        } else if (AppUtils.isNetworkAvailable(context)) {
            setStatusText(R.string.check_status_scaning);
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.base_slide_bottom_in));
            setStatusText(R.string.check_status_retry);
        }
        // Cleared after the status is set, so a pending tick plays on this resume only.
        tickPending = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10019: VPN permission request, REQUEST_NETWORK: server selection after a timeout
        if (requestCode == 10019) {
            if (resultCode == Activity.RESULT_OK) {
                vpnAgent.logEvent("vpn_4_vpn_auth_succ");
                // While MainActivity shows its splash, the granted permission does not start a
                // connection here.
                if (isActivityIdle()) {
                    startConnect();
                }
            } else {
                // The reauthorize dialog appears at most once, because showReauthorizeDialog
                // records in PrefsManager that it was shown.
                if (resultCode == Activity.RESULT_CANCELED && !PrefsManager.getInstance().isReauthorizeShown()) {
                    showReauthorizeDialog();
                }
                setStatusText(R.string.check_status_retry);
                vpnAgent.logEvent("vpn_4_vpn_auth_cancel");
            }
        } else if (requestCode == MainActivity.REQUEST_NETWORK) {
            if (resultCode == Activity.RESULT_OK) {
                ((MainActivity) context).onNetworkSelected();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    public void startConnect() {
        connectNode(VpnState.currentNode);
    }

    private void connectNode(VpnNode node) {
        // A connect request while already connected does nothing.
        if (vpnAgent.isConnected()) {
            return;
        }

        // When the locale test matches, only the notice dialog appears and no connection is
        // attempted.
        if (isChineseLocale()) {
            showAvoidDialog();
        } else {
            // The first connect attempt hides the policy line for the rest of this view's life.
            if (policyShown) {
                policyStub.setVisibility(View.GONE);
                policyShown = false;
            }
            userDisconnecting = false;
            // Logged before the attempt, so the event reports how many counted failures preceded
            // this tap.
            recordRetry();
            if (!AppUtils.isNetworkAvailable(context)) {
                errorText.setVisibility(View.VISIBLE);
                errorText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.base_slide_bottom_in));
                setStatusText(R.string.check_status_retry);
            } else {
                errorText.setVisibility(View.GONE);
                // The status is chosen after connect() is issued. If the server list is not ready
                // yet, the scanning state is shown, and onReady calls startConnect again while
                // that text is still up.
                vpnAgent.connect(node);
                if (vpnAgent.isServerReady()) {
                    setStatusText(R.string.check_status_connecting);
                } else {
                    setStatusText(R.string.check_status_scaning);
                }
            }
        }
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public void recordRetry() {
        // The count rises only in the progress-timeout path and is reset by onConnected, so
        // nothing is logged after a success.
        int n = PrefsManager.getInstance().getConnectFailCount();
        if (n > 0) {
            VpnAgent.getInstance().logEventWithParam("vpn_4_connect_fail_retry", "clickFailTimes", String.valueOf(n));
        }
    }

    private boolean isChineseLocale() {
        boolean ret = false;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Requires a default locale with language zh and country CN, compared case-insensitively,
        // plus a country code from AppUtils of "CN" or "??".
        if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(country) && "zh".equals(language.toLowerCase()) && "cn".equals(country.toLowerCase())) {
            String zone = AppUtils.getCountryCode(getContext());
            if (zone.equals("CN") || zone.equals("??")) {
                ret = true;
            }
        }
        return ret;
    }

    public void showAvoidDialog() {
        // Built lazily once and reused, and show is skipped while it is already up, so repeated
        // taps never stack dialogs.
        if (dialog == null) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.text_dlg_note);
            builder.setMessage(R.string.text_dlg_avoid_msg);
            builder.setPositiveButton(R.string.text_dlg_avoid_positive, listener);
            dialog = builder.create();
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void showToastApprove() {
        // Only configured below Lollipop and while the fragment is visible, with a 60-second
        // duration, anchored at the top centre.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && isVisible()) {
            cancelToast();
            toast = new ApproveToast(getActivity());
            toast.setDuration(60000L);
            toast.setView(getActivity().getLayoutInflater().inflate(R.layout.layout_toast_approve, null));
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.setAnimationStyle(android.R.style.Animation_Toast);
        }
    }

    private void startVpnAuth(Intent i) {
        // A null intent means there is nothing to request, which is what VpnService.prepare
        // returns once the app already holds VPN permission.
        if (i != null) {
            try {
                startActivityForResult(i, 10019);
                showToastApprove();
            } catch (Exception e) {
                DebugUtil.logException(e);
                Toast.makeText(context, R.string.reauthorize_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showReauthorizeDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calls VpnService.prepare again at tap time, so a permission granted in the
                // meantime leads to no request.
                startVpnAuth(VpnService.prepare(context));
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_tip);
        builder.setMessage(R.string.reauthorize_message);
        builder.setPositiveButton(R.string.dialog_reauthority_msg, listener);
        builder.setNegativeButton(R.string.dialog_feedback_no, null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setView(LayoutInflater.from(context).inflate(R.layout.layout_reauthority_dialog, null));
        }
        builder.show();
        // Recorded as soon as the dialog is shown, whichever button the user later presses.
        PrefsManager.getInstance().setReauthorizeShown(true);
    }

    public interface ProgressListener {
        void onProgressStart();

        void onProgressCancel();

        void onProgressEnd();
    }

    public void refreshCrownVisibility() {
        vipCrownView.setVisibility(UserManager.isVip() ? View.VISIBLE : View.GONE);
    }

    private void setStatusText(@StringRes final int resId) {
        // Stops the scanning bounce before any other state takes over the tick view.
        if (tickView.getTag() instanceof ValueAnimator) {
            ((ValueAnimator) tickView.getTag()).cancel();
            tickView.setTag(null);
        }
        // Every call first resets shimmer, view animation, visibility and tick progress, so each
        // branch below starts from the same neutral tick view.
        shimmerLayout.stopShimmerAnimation();
        tickView.clearAnimation();
        tickView.setVisibility(View.VISIBLE);
        tickView.setTickProgress(-1f);
        statusText.setText(resId);
        switch (resId) {
            case R.string.check_status_connected:
                tickView.setImageDrawable(null);
                shakeLayout.setShakeEnabled(false);
                shakeLayout.setClickable(true);
                progressAnimator.cancel();
                // A pending tick draws itself over 1200 ms; otherwise the full tick appears at
                // once.
                if (tickPending) {
                    tickView.startTickAnimation(1200L);
                    tickPending = false;
                } else {
                    tickView.setTickProgress(100f);
                }
                break;
            case R.string.check_status_connecting:
                tickView.setImageResource(R.drawable.ic_status_connect);
                // The connect icon flies out, the progress sector and shimmer take over, and the
                // button stays clickable so onConnectClick can cancel.
                tickView.startAnimation(connectingAnimation);
                shakeLayout.setShakeEnabled(false);
                shakeLayout.setClickable(true);
                // Each entry into the connecting state restarts the 20-second run from zero.
                progressAnimator.start();
                shimmerLayout.startShimmerAnimation();
                break;
            case R.string.check_status_scaning:
                tickView.setImageResource(R.drawable.ic_status_scanning);
                Animator animator = ProgressAnimators.startBounceAnimation(tickView, AppUtils.dpToPx(12), true);
                tickView.setTag(animator);
                shakeLayout.setShakeEnabled(false);
                // Taps are ignored while scanning, because no server is available to connect to
                // yet.
                shakeLayout.setClickable(false);
                // Fall back to "touch to connect" if still scanning after 10 seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Fires only if the text still reads scanning. For example, scanning at 0
                        // s followed by connecting at 3 s means that at 10 s the texts differ and
                        // nothing changes.
                        if (isAdded() && AppContext.getInstance().getString(resId).equals(statusText.getText().toString())) {
                            setStatusText(R.string.check_status_touch_to_connect);
                        }
                    }
                }, 10000);
                break;
            default:
                // Covers retry and touch-to-connect: shake invites a tap. Cancelling the animator
                // also runs onAnimationEnd with percent below 99, so no failure is counted.
                tickView.setImageResource(R.drawable.ic_status_connect);
                shakeLayout.setShakeEnabled(true);
                shakeLayout.setClickable(true);
                progressAnimator.cancel();
                break;
        }
    }

    private boolean isActivityIdle() {
        FragmentActivity activity = getActivity();
        MainActivity mainActivity = null;
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }
        // True when the host is not MainActivity or its splash is not showing.
        return mainActivity == null || !mainActivity.isSplashShowing();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Connected: the tap leads to the disconnect screen rather than disconnecting here.
            if (VpnAgent.getInstance().isConnected()) {
                userDisconnecting = true;
                startActivity(new Intent(context, DisconnectActivity.class));
            } else if (AppUtils.isP2pRunning()) {
                Toast.makeText(context, R.string.error_p2p_running, Toast.LENGTH_LONG).show();
            } else {
                onConnectClick();
            }
        }
    };

    private VpnConnectionListener vpnListener = new VpnConnectionListener() {
        private int retryCount = 0;

        @Override
        public boolean onNodeChanged(VpnNode nodeInfo) {
            // Only non-null nodes replace the current node, and the return value tells the caller
            // whether it was taken.
            if (nodeInfo != null) {
                VpnState.currentNode = nodeInfo;
                return true;
            }
            return false;
        }

        @Override
        public void onError(int error, String msg) {
            setStatusText(R.string.check_status_retry);
        }

        @Override
        public boolean onRetry(int status, String msg) {
            retryCount++;
            // Accepts every retry the agent proposes.
            return true;
        }

        @Override
        public void onStatsUpdate(long downBytes, long upBytes) {
            refreshCrownVisibility();
        }

        @Override
        public void onRequestPermission(Intent intent) {
            // Touch-to-connect is shown while the system dialog is up; a refusal later switches to
            // retry in onActivityResult.
            startVpnAuth(intent);
            setStatusText(R.string.check_status_touch_to_connect);
            vpnAgent.logEvent("vpn_4_vpn_auth_show");
        }

        @Override
        public void onDisconnected(VpnNode broken) {
            if (!connectFailed) {
                setStatusText(R.string.check_status_touch_to_connect);
                // The retry dialog appears only after a failure counted by the progress timeout
                // and never after a user-initiated stop.
                if (PrefsManager.getInstance().getConnectFailCount() > 0 && !userDisconnecting && isAdded()) {
                    RetryDialog.showRetryDialog(context, timeoutCallback);
                }

                // A connected time of zero or less means onConnected never ran for this attempt,
                // because onConnecting resets it to zero.
                if (AppContext.getInstance().getConnectedTime() <= 0) {
                    if (userDisconnecting) {
                        vpnAgent.logEvent("vpn_4_connect_cancel");
                    } else {
                        vpnAgent.logEvent("vpn_4_connect_fail");
                        vpnAgent.logEvent("vpn_4_connect_start");
                    }
                } else if (userDisconnecting) {
                    vpnAgent.logEvent("vpn_5_disconnect");
                }
                refreshMenu();
                // Blocks further onDisconnected handling until onConnected or the progress timeout
                // clears it again.
                connectFailed = true;
            }
        }

        @Override
        public void onReady() {
            // Auto-connects only when the user is still waiting in the scanning state, and only if
            // neither the splash nor the policy line is showing.
            if (statusText.getText().equals(getString(R.string.check_status_scaning))) {
                if (isActivityIdle() && !policyShown) {
                    startConnect();
                }
            }
        }

        @Override
        public void onConnecting(VpnNode node) {
            retryCount = 0;
            if (node != null) {
                VpnState.currentNode = node;
                refreshMenu();
            }
            // Resetting to zero lets onDisconnected tell a drop during connecting from a
            // disconnect after success.
            AppContext.getInstance().setConnectedTime(0L);
            connectStartTime = System.currentTimeMillis();
            // Skips re-entry when already connecting, so the fly-out and the 20-second progress
            // run are not restarted.
            if (!statusText.getText().equals(getString(R.string.check_status_connecting))) {
                setStatusText(R.string.check_status_connecting);
            }

            // A click during the first 5 seconds of connecting does not cancel it
            timeoutPassed = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timeoutPassed = true;
                }
            }, 5000);

            // Assumes the host is MainActivity and that it is attached when the callback arrives.
            MainActivity activity = (MainActivity) getActivity();
            activity.setAdShowing(true);
        }

        @Override
        public void onConnected(VpnNode node) {
            if (node != null) {
                VpnState.currentNode = node;
                refreshMenu();
            }
            PrefsManager prefsManager = PrefsManager.getInstance();
            // The daily connect count starts over when the stored day start is not today.
            if (!AppUtils.isToday(prefsManager.getDayStartTime())) {
                prefsManager.setDayStartTime(System.currentTimeMillis());
                prefsManager.setDailyConnectCount(0);
            }
            prefsManager.setTimeoutCount(0);
            prefsManager.setErrorCount(0);
            prefsManager.setRetryCount(0);
            prefsManager.setConnectSuccessCount(prefsManager.getConnectSuccessCount() + 1);
            // With the failure count back at zero, neither the retry dialog nor retry logging
            // fires until a new timeout is counted.
            prefsManager.setConnectFailCount(0);
            ActivityHelper.setTargetActivity(MainActivity.class);
            AppContext.getInstance().setConnectedTime(System.currentTimeMillis());

            openConnectedPage();
            // Re-arms onDisconnected for the next disconnect.
            connectFailed = false;
        }
    };

    private void refreshMenu() {
        // getActivity is null while detached, and then the menu refresh is skipped.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Wall-clock time of the latest onConnecting callback.
     */
    private long connectStartTime;


    private RetryDialog.TimeoutCallback timeoutCallback = new RetryDialog.TimeoutCallback() {
        @Override
        public void onRetry(int count) {
            // Retries the current node whatever count the dialog reports.
            connectNode(VpnState.currentNode);
        }

        @Override
        public void onChangeServer() {
            // startActivityForResult needs an attached fragment, hence the isAdded guard.
            if (isAdded()) {
                Intent intent = new Intent(context, NetworkActivity.class);
                intent.putExtra("timeout", true);
                startActivityForResult(intent, MainActivity.REQUEST_NETWORK);
            }
        }

        @Override
        public void onFeedback() {
            AdConfigUtils.sendFeedback(context, AppUtils.getFeedbackEmail());
            StatLogger.logEvent(context, "stat_1_0_0_user_feedback", "connect_timeout");
        }

        @Override
        public void onDiagnose() {
            if (isAdded()) {
                startActivity(new Intent(context, VpnDiagnoseActivity.class));
            }
        }
    };

    private void openConnectedPage() {
        startActivity(new Intent(getActivity(), ConnectedActivity.class));
        // The connected status is applied 200 ms after ConnectedActivity starts, and only then is
        // tickPending set, so the visible tick animation waits for the return to this screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setStatusText(R.string.check_status_connected);
                tickPending = true;
            }
        }, 200);
    }

    private void onConnectClick() {
        userDisconnecting = false;
        // While connecting, a tap within the first 5 seconds only shows a toast; after that it
        // disconnects and marks the stop as user-initiated.
        if (VpnAgent.getInstance().isConnecting()) {
            if (timeoutPassed) {
                VpnAgent.getInstance().disconnect();
                setStatusText(R.string.check_status_touch_to_connect);
                userDisconnecting = true;
            } else {
                ToastUtil.showToast(getContext(), R.string.connecting_click);
            }
        } else {
            // Clears the connected node before a fresh attempt on VpnState.currentNode.
            VpnState.connectedNode = null;
            startConnect();
        }
    }
}
