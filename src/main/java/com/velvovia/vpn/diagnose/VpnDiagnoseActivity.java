/*
 * Runs a timed, staged VPN diagnosis screen. A Handler message chain from 0 to 5 walks the UI
 * through network, DNS, connection, security and speed-test stages, each with a fixed delay
 * matched by a progress-bar animation, while DiagnoseHelper runs the checks started in
 * registerListeners. VPN callbacks (the connection listener, the activate receiver and the
 * permission result) can shorten a stage, restart the connection, or divert to showError, which
 * clears pending messages and marks the later stages failed. The fields currentStep, diagnosing,
 * failed and progressAnimator are shared by the chain and these callbacks. Message 6 closes the
 * report dialog after the report button uploads.
 */
package com.velvovia.vpn.diagnose;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnConnectionListener;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.host.TaskExecutor;
import co.mellevel.lib.net.NetworkCheckTask;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.stat.StatLogger;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.ToastUtil;
import com.wang.avi.AVLoadingIndicatorView;

/**
 * Also serves as the click listener for the report button, wired in initViews.
 */
public class VpnDiagnoseActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set by handler messages 0 to 5 in declaration order; callbacks read it to decide whether to
     * shorten, restart or ignore an event.
     */
    private enum DiagnoseStep {
        NETWORK, DNS, CONNECTION, SECURITY, SPEED_TEST, DONE
    }

    /**
     * True from creation until message 5 or showError; while true, back press asks through
     * stopDialog instead of leaving.
     */
    private boolean diagnosing = true;
    /**
     * Set only by showError; afterwards onConnected disconnects any new connection instead of
     * continuing the diagnosis.
     */
    private boolean failed = false;
    private Context context;

    private VpnAgent vpnAgent;
    private VpnStateListener vpnStateListener;
    private DiagnoseStep currentStep = DiagnoseStep.NETWORK;
    private DiagnoseHelper diagnoseHelper;

    private TextView itemText;
    private TextView reportButton;
    private ProgressDialog reportDialog;
    private ProgressBar progressBar;
    /**
     * Replaced rather than reconfigured whenever a new start or target value is needed, so this
     * field always holds the animator that later steps restart and showError cancels.
     */
    private ObjectAnimator progressAnimator;
    private ImageView networkIndicator;
    private ImageView dnsIndicator;
    private ImageView connectionIndicator;
    private ImageView securityIndicator;
    private ImageView vpnTestIndicator;
    private ImageView networkImage;
    private ImageView dnsImage;
    private ImageView connectionImage;
    private ImageView securityImage;
    private ImageView vpnTestImage;
    private AVLoadingIndicatorView networkLoading;
    private AVLoadingIndicatorView dnsLoading;
    private AVLoadingIndicatorView connectionLoading;
    private AVLoadingIndicatorView securityLoading;
    private AVLoadingIndicatorView vpnTestLoading;
    private AlertDialog stopDialog;

    // Each message advances the diagnosis by one step; 6 finishes the report
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Returns false, so Handler also runs its own handleMessage after this callback.
            switch (message.what) {
                // Posted 1000 ms after initViews; the 5000 ms animation and the 5000 ms delay
                // match, so the bar reaches 100 just as message 1 arrives.
                case 0:
                    currentStep = DiagnoseStep.NETWORK;
                    networkIndicator.setVisibility(View.GONE);
                    networkLoading.setVisibility(View.VISIBLE);
                    itemText.setText(getString(R.string.checking_network));
                    progressBar.setProgress(0);
                    progressAnimator.setDuration(5000);
                    progressAnimator.start();
                    handler.sendEmptyMessageDelayed(1, 5000);
                    break;
                case 1:
                    currentStep = DiagnoseStep.DNS;
                    networkIndicator.setVisibility(View.VISIBLE);
                    networkLoading.setVisibility(View.GONE);
                    networkImage.setVisibility(View.VISIBLE);
                    dnsLoading.setVisibility(View.VISIBLE);
                    dnsIndicator.setVisibility(View.INVISIBLE);
                    itemText.setText(getString(R.string.checking_dns));
                    progressBar.setProgress(0);
                    // Restarts the existing animator without setting a duration, so it keeps the
                    // last one set, 5000 ms in the normal run from case 0.
                    progressAnimator.start();
                    handler.sendEmptyMessageDelayed(2, 5000);
                    break;
                case 2:
                    currentStep = DiagnoseStep.CONNECTION;
                    // Rebuilt because startVpnService may have swapped in an animator targeting 0
                    // over 100 ms; onActivityResult resumes the chain here, so the bar must run 0
                    // to 100 again.
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100);
                    progressAnimator.setInterpolator(new LinearInterpolator());

                    dnsLoading.setVisibility(View.GONE);
                    dnsImage.setVisibility(View.VISIBLE);
                    dnsIndicator.setVisibility(View.VISIBLE);
                    connectionLoading.setVisibility(View.VISIBLE);
                    connectionIndicator.setVisibility(View.GONE);
                    itemText.setText(getString(R.string.checking_connection));
                    progressBar.setProgress(0);
                    progressAnimator.setDuration(14000);
                    progressAnimator.start();
                    // Waits up to 14000 ms for a connection; onConnected cuts the remainder to
                    // 1000 ms when it arrives during this stage.
                    handler.sendEmptyMessageDelayed(3, 14000);
                    break;
                case 3:
                    currentStep = DiagnoseStep.SECURITY;
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100);
                    progressAnimator.setInterpolator(new LinearInterpolator());

                    connectionIndicator.setVisibility(View.VISIBLE);
                    connectionLoading.setVisibility(View.GONE);
                    securityLoading.setVisibility(View.VISIBLE);
                    connectionImage.setVisibility(View.VISIBLE);
                    securityIndicator.setVisibility(View.GONE);
                    itemText.setText(getString(R.string.checking_security));
                    progressBar.setProgress(0);
                    // An existing connection passes this stage in 2000 ms; otherwise 8000 ms gives
                    // the connection more time before case 4 checks it.
                    if (VpnAgent.getInstance().isConnected()) {
                        progressAnimator.setDuration(2000);
                        progressAnimator.start();
                        handler.sendEmptyMessageDelayed(4, 2000);
                    } else {
                        progressAnimator.setDuration(8000);
                        progressAnimator.start();
                        handler.sendEmptyMessageDelayed(4, 8000);
                    }
                    break;
                case 4:
                    currentStep = DiagnoseStep.SPEED_TEST;
                    // Still not connected after the security wait means failure: the attempt is
                    // dropped and the error state shown, so the speed-test stage runs only when
                    // connected.
                    if (VpnAgent.getInstance().isConnected()) {
                        securityLoading.setVisibility(View.GONE);
                        securityImage.setVisibility(View.VISIBLE);
                        securityIndicator.setVisibility(View.VISIBLE);
                        vpnTestLoading.setVisibility(View.VISIBLE);
                        vpnTestIndicator.setVisibility(View.GONE);
                        itemText.setText(getString(R.string.checking_vpn_test));
                        progressBar.setProgress(0);
                        progressAnimator.setDuration(10000);
                        progressAnimator.start();
                        // A 10000 ms ceiling; speed-test progress or error reports shorten the
                        // rest to 1000 ms.
                        handler.sendEmptyMessageDelayed(5, 10000);
                    } else {
                        vpnAgent.disconnect();
                        showError();
                    }
                    break;
                case 5:
                    currentStep = DiagnoseStep.DONE;
                    vpnTestLoading.setVisibility(View.GONE);
                    vpnTestIndicator.setVisibility(View.VISIBLE);
                    vpnTestImage.setVisibility(View.VISIBLE);

                    progressBar.setVisibility(View.INVISIBLE);
                    itemText.setText(getString(R.string.good));
                    // Scale keyframes run from 1.0 up to 1.5 over 500 ms and stay at 1.5;
                    // showError sets the scale back to 1.0.
                    PropertyValuesHolder bounceX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                            Keyframe.ofFloat(0.0f, 1.0f), Keyframe.ofFloat(0.1f, 1.2f),
                            Keyframe.ofFloat(0.2f, 1.3f), Keyframe.ofFloat(0.3f, 1.4f),
                            Keyframe.ofFloat(0.4f, 1.2f), Keyframe.ofFloat(0.5f, 1.1f),
                            Keyframe.ofFloat(0.6f, 1.2f), Keyframe.ofFloat(0.7f, 1.3f),
                            Keyframe.ofFloat(0.8f, 1.4f), Keyframe.ofFloat(0.9f, 1.5f),
                            Keyframe.ofFloat(1.0f, 1.5f));

                    PropertyValuesHolder bounceY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                            Keyframe.ofFloat(0.0f, 1.0f), Keyframe.ofFloat(0.1f, 1.2f),
                            Keyframe.ofFloat(0.2f, 1.3f), Keyframe.ofFloat(0.3f, 1.4f),
                            Keyframe.ofFloat(0.4f, 1.2f), Keyframe.ofFloat(0.5f, 1.1f),
                            Keyframe.ofFloat(0.6f, 1.2f), Keyframe.ofFloat(0.7f, 1.3f),
                            Keyframe.ofFloat(0.8f, 1.4f), Keyframe.ofFloat(0.9f, 1.5f),
                            Keyframe.ofFloat(1.0f, 1.5f));

                    ObjectAnimator.ofPropertyValuesHolder(itemText, bounceX, bounceY)
                            .setDuration(500)
                            .start();

                    // Reporting becomes possible once diagnosis ends, here or in showError.
                    reportButton.setEnabled(true);
                    diagnosing = false;
                    StatLogger.logEvent(context, "stat_4_7_0_diagnose", "result", "done");
                    break;
                // Arrives 2000 ms after a report click; the button then stays disabled with the
                // reported label.
                case 6:
                    reportDialog.cancel();
                    reportButton.setText(getString(R.string.reported));
                    reportButton.setEnabled(false);
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        vpnAgent = VpnAgent.getInstance();
        // setContentView must precede initViews for findViewById, and registerListeners comes last
        // because its callbacks touch the views.
        diagnoseHelper = new DiagnoseHelper(context);
        vpnStateListener = new VpnStateListener();
        setContentView(R.layout.activity_vpn_diagnose);
        initViews();
        registerListeners();
    }

    @Override
    public void onBackPressed() {
        if (diagnosing) {
            stopDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.diagnoseProgressBar);
        itemText = (TextView) findViewById(R.id.diagnoseItemTV);

        networkLoading = (AVLoadingIndicatorView) findViewById(R.id.networkAvloading);
        dnsLoading = (AVLoadingIndicatorView) findViewById(R.id.dnsAvloading);
        connectionLoading = (AVLoadingIndicatorView) findViewById(R.id.connectionAvloading);
        securityLoading = (AVLoadingIndicatorView) findViewById(R.id.securityAvloading);
        vpnTestLoading = (AVLoadingIndicatorView) findViewById(R.id.vpnTestAvloading);
        networkIndicator = (ImageView) findViewById(R.id.networkIndicatorImg);
        dnsIndicator = (ImageView) findViewById(R.id.dnsIndicatorImg);
        connectionIndicator = (ImageView) findViewById(R.id.connectionIndicatorImg);
        securityIndicator = (ImageView) findViewById(R.id.securityIndicatorImg);
        vpnTestIndicator = (ImageView) findViewById(R.id.vpnTestIndicatorImg);

        networkImage = (ImageView) findViewById(R.id.networkImg);
        dnsImage = (ImageView) findViewById(R.id.dnsImg);
        connectionImage = (ImageView) findViewById(R.id.connectionImg);
        securityImage = (ImageView) findViewById(R.id.securityImg);
        vpnTestImage = (ImageView) findViewById(R.id.vpnTestImg);

        reportButton = (TextView) findViewById(R.id.reportBtn);
        reportButton.setOnClickListener(this);
        reportDialog = new ProgressDialog(context);
        reportDialog.setMessage(getString(R.string.reporting));
        reportDialog.setCanceledOnTouchOutside(false);
        reportDialog.setCancelable(false);
        // First animator, reused by messages 0 and 1.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100);
        progressAnimator.setInterpolator(new LinearInterpolator());
        // Starts the step chain after 1000 ms.
        handler.sendEmptyMessageDelayed(0, 1000);
        // OK finishes the activity, and onDestroy then clears the handler and uploads; Cancel only
        // dismisses, and the chain keeps running since its messages were never paused.
        stopDialog = new AlertDialog.Builder(context)
                .setMessage(getString(R.string.stop_vpn_diagnose))
                .setPositiveButton(co.mellevel.lib.vip.R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        // Closed only through its two buttons.
        stopDialog.setCancelable(false);
        stopDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Hides every loading spinner and shows every indicator; used by showError and before opening
     * the VPN permission screen.
     */
    private void resetIndicators() {
        networkLoading.setVisibility(View.GONE);
        networkIndicator.setVisibility(View.VISIBLE);
        dnsLoading.setVisibility(View.GONE);
        dnsIndicator.setVisibility(View.VISIBLE);
        connectionLoading.setVisibility(View.GONE);
        connectionIndicator.setVisibility(View.VISIBLE);
        securityLoading.setVisibility(View.GONE);
        securityIndicator.setVisibility(View.VISIBLE);
        vpnTestLoading.setVisibility(View.GONE);
        vpnTestIndicator.setVisibility(View.VISIBLE);
    }

    private void showError() {
        failed = true;
        diagnosing = false;
        // This removes pending step messages and the delayed startVpnService runnable from
        // onConnected. A pending message 6 is sent again, so the report dialog still closes.
        boolean reporting = handler.hasMessages(6);
        handler.removeCallbacksAndMessages(null);
        if (reporting) {
            handler.sendEmptyMessage(6);
        }
        // After the reset, only the connection, security and speed-test images switch to the error
        // icon; the network and DNS images keep their state.
        reportButton.setEnabled(true);
        resetIndicators();

        connectionImage.setVisibility(View.VISIBLE);
        securityImage.setVisibility(View.VISIBLE);
        vpnTestImage.setVisibility(View.VISIBLE);

        connectionImage.setImageResource(R.drawable.ic_diagnose_error);
        securityImage.setImageResource(R.drawable.ic_diagnose_error);
        vpnTestImage.setImageResource(R.drawable.ic_diagnose_error);

        // The animator is cancelled before zeroing the bar, otherwise it would keep writing
        // progress.
        progressAnimator.cancel();
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_diagnose_connection_error);
        assert drawable != null;
        // setCompoundDrawables draws nothing useful without bounds, so the intrinsic size is
        // applied first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        itemText.setCompoundDrawables(drawable, null, null, null);
        itemText.setText(getString(R.string.connection_error));
        itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        itemText.setPadding(0, AppUtils.dpToPx(20), 0, 0);
        // Undoes any bounce left by message 5.
        itemText.setScaleX(1.0f);
        itemText.setScaleY(1.0f);
        StatLogger.logEvent(context, "stat_4_7_0_diagnose", "result", "error");
    }

    private void registerListeners() {
        vpnAgent.addListener(vpnStateListener);
        VpnActivateReceiver.register(this, vpnActivateListener);
        // Starts a NetworkCheckTask only when none is running, avoiding a duplicate.
        if (!NetworkCheckTask.isRunning()) {
            TaskExecutor.getInstance().execute(new NetworkCheckTask(context));
        }

        // The three helper checks run alongside the timed UI chain; the chain's delays do not wait
        // on their results.
        diagnoseHelper.startNetworkCheck();
        diagnoseHelper.startDnsCheck();
        diagnoseHelper.startServerCheck();
    }

    /**
     * Codes 3/2 and 18/17 set or clear one helper flag each; code 19 starts the VPN service and
     * then notifies the helper; other codes are ignored.
     */
    private VpnActivateReceiver.ActivateListener vpnActivateListener = new VpnActivateReceiver.ActivateListener() {
        @Override
        public void onActivate(int code) {
            if (code == 3) {
                diagnoseHelper.vpnActive = true;
            } else if (code == 2) {
                diagnoseHelper.vpnActive = false;
            } else if (code == 18) {
                diagnoseHelper.serviceActive = true;
            } else if (code == 17) {
                diagnoseHelper.serviceActive = false;
            } else if (code == 19) {
                startVpnService();
                diagnoseHelper.onVpnGranted();
            }
        }
    };

    /**
     * Passed to startSpeedTest in onConnected; its work goes through runOnUiThread so view and
     * handler changes happen on the main thread whatever thread reports.
     */
    private ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(float progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reports before or after the speed-test step are ignored. Each report
                    // replaces the remaining wait: with the bar at 40, it animates 40 to 100 over
                    // 1000 ms and message 5 arrives 1000 ms later. Repeated reports restart this,
                    // so DONE comes 1000 ms after the last one.
                    if (currentStep == DiagnoseStep.SPEED_TEST) {
                        handler.removeMessages(5);
                        int curr = progressBar.getProgress();
                        progressAnimator.cancel();
                        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", curr, 100);
                        progressAnimator.setInterpolator(new LinearInterpolator());
                        progressAnimator.setDuration(1000);
                        progressAnimator.start();
                        handler.sendEmptyMessageDelayed(5, 1000);
                    }
                }
            });
        }

        // Speed values are not shown.
        @Override
        public void onSpeed(float download, float upload) {
        }

        @Override
        public void onError(String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A speed test error still ends in DONE, not in the error state. It only
                    // shortens the remaining wait to 1000 ms, as progress does, while its own
                    // step is showing.
                    if (currentStep != DiagnoseStep.SPEED_TEST) {
                        return;
                    }
                    handler.removeMessages(5);
                    int curr = progressBar.getProgress();
                    progressAnimator.cancel();
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", curr, 100);
                    progressAnimator.setInterpolator(new LinearInterpolator());
                    progressAnimator.setDuration(1000);
                    progressAnimator.start();
                    handler.sendEmptyMessageDelayed(5, 1000);
                }
            });
        }
    };

    /**
     * VpnService.prepare returns an Intent when user consent is still needed and null when it is
     * granted. With an Intent the whole step chain is cleared, the bar animates to 0 over 100 ms
     * and the consent screen opens; onActivityResult resumes from message 2. With null the agent
     * connects directly and onConnected drives progress.
     */
    private void startVpnService() {
        final Intent intent = VpnService.prepare(context);
        // The agent connection is reset before either path.
        vpnAgent.resetConnection();
        if (intent != null) {
            try {
                handler.removeCallbacksAndMessages(null);
                resetIndicators();
                progressAnimator.cancel();
                progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0);
                progressAnimator.setInterpolator(new LinearInterpolator());
                progressAnimator.setDuration(100);
                progressAnimator.start();
                // 10019: request code for the VPN permission screen
                startActivityForResult(intent, 10019);
                diagnoseHelper.permissionRequested = true;
            } catch (ActivityNotFoundException ane) {
                // The flag records that no consent screen opened.
                diagnoseHelper.permissionRequested = false;
                ToastUtil.showToast(context, R.string.error_no_vpn_service);
            }
        } else {
            diagnoseHelper.permissionGranted = true;
            vpnAgent.connect();
        }
    }

    @Override
    public void onDestroy() {
        // Null after removal, so a repeated onDestroy does not remove the listener twice.
        if (vpnStateListener != null) {
            vpnAgent.removeListener(vpnStateListener);
            vpnStateListener = null;
        }
        VpnActivateReceiver.unregister(this, vpnActivateListener);
        // Clears every pending step and runnable so none runs against destroyed views.
        handler.removeCallbacksAndMessages(null);

        if (stopDialog.isShowing()) {
            stopDialog.cancel();
        }
        // Uploads on every exit, in addition to any upload made from the report button.
        diagnoseHelper.uploadReport();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10019) {
            if (resultCode == RESULT_OK) {
                // Message 2 is queued here but handled after this method returns, so the
                // CONNECTION stage restarts while startVpnService, whose prepare now normally
                // returns null, connects.
                handler.sendEmptyMessage(2);
                startVpnService();
                diagnoseHelper.permissionGranted = true;
            } else {
                // A denied consent ends the diagnosis in the error state.
                showError();
                diagnoseHelper.permissionGranted = false;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // The report button is the only view wired to this listener.
        int id = view.getId();
        if (id == R.id.reportBtn) {
            diagnoseHelper.uploadReport();
            reportDialog.show();
            reportButton.setText(getString(R.string.reporting));
            // Message 6 closes the dialog 2000 ms later; showError re-sends it if it is pending.
            handler.sendEmptyMessageDelayed(6, 2000);
        }
    }

    /**
     * Added to the agent in registerListeners and removed in onDestroy.
     */
    private class VpnStateListener implements VpnConnectionListener {
        @Override
        public void onPrepare() {

        }

        @Override
        public void onRequestPermission(Intent intent) {
            // Same request code as startVpnService, so the result goes through onActivityResult.
            startActivityForResult(intent, 10019);
        }

        @Override
        public boolean shouldConnect(VpnNode node) {
            // Accepts every node offered.
            return true;
        }

        @Override
        public void onConnecting(VpnNode node) {
        }

        @Override
        public void onConnected(VpnNode node) {
            if (failed) {
                vpnAgent.disconnect();
            } else {
                // A connection during the network or DNS stage is dropped and retried 2000 ms
                // later; the runnable sits in the handler, so showError and onDestroy remove it.
                if (currentStep == DiagnoseStep.NETWORK || currentStep == DiagnoseStep.DNS) {
                    vpnAgent.disconnect();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startVpnService();
                        }
                    }, 2000);
                } else {
                    // Starts the speed test already at the connection stage; progressListener
                    // ignores its reports until currentStep reaches SPEED_TEST.
                    diagnoseHelper.startSpeedTest(progressListener);
                    // The spinner shows only during the connection stage. Connected 4000 ms into
                    // its 14000 ms wait, the bar near 28 animates 28 to 100 over 1000 ms.
                    if (connectionLoading.getVisibility() == View.VISIBLE) {
                        int curr = progressBar.getProgress();
                        progressAnimator.cancel();
                        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", curr, 100);
                        progressAnimator.setInterpolator(new LinearInterpolator());
                        progressAnimator.setDuration(1000);
                        progressAnimator.start();
                        // Rescheduled only when message 3 is still pending, so a stage that
                        // already moved on is not repeated.
                        if (handler.hasMessages(3)) {
                            handler.removeMessages(3);
                            handler.sendEmptyMessageDelayed(3, 1000);
                        }
                    }
                }
            }
        }

        @Override
        public void onTrafficUpdate(long duration, long totalTraffic) {

        }

        @Override
        public void onDisconnected(VpnNode node) {

        }


        @Override
        public void onError(int error, String message) {
            // Every agent error ends the diagnosis in the error state.
            showError();
        }

        @Override
        public boolean interceptError(int error, String message) {
            // Returns true for every error.
            return true;
        }
    }
}
