package com.velvovia.vpn.diagnose;

import android.content.Context;
import android.util.Log;

import co.mellevel.lib.host.ApiHosts;

import com.velvovia.vpn.util.AppUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The diagnosis' checks and its report. The checks, the speed test and the report's upload run
 * one after another on one worker, so a report sends what the checks started before it found.
 * SpeedtestActivity runs the same speed test through startSpeedTest.
 */
public class DiagnoseHelper {
    private static final String TAG = "DiagnoseHelper";
    // Endpoints of the API host: the report, and the speed test (GET downloads, POST uploads)
    private static final String REPORT_PATH = "/diagnose/report/";
    private static final String SPEED_TEST_PATH = "/speedtest/";
    private static final int UPLOAD_BYTES = 1 << 20;
    private static final int TIMEOUT = 10000;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    // Written by the diagnosis screen from the agent's codes and the consent screen's result.
    public boolean vpnActive;
    public boolean serviceActive;
    public boolean permissionRequested;
    public boolean permissionGranted;
    private boolean vpnGranted;

    private final Context context;
    // What the checks found, by name; only the worker touches it.
    private final Map<String, Object> found = new LinkedHashMap<>();

    public DiagnoseHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The consent asked for during the run was given.
     */
    public void onVpnGranted() {
        vpnGranted = true;
    }

    public void startNetworkCheck() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                found.put("network_connected", AppUtils.isNetworkAvailable(context));
            }
        });
    }

    public void startDnsCheck() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String host = new URL(ApiHosts.getServerHost()).getHost();
                    found.put("dns", host + " " + Arrays.toString(InetAddress.getAllByName(host)));
                } catch (IOException e) {
                    found.put("dns_error", e.toString());
                }
            }
        });
    }

    public void startServerCheck() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                try {
                    HttpURLConnection connection = open(ApiHosts.getUrl(ApiHosts.UrlType.SERVER_LIST));
                    found.put("server", connection.getResponseCode());
                    found.put("server_ms", System.currentTimeMillis() - start);
                    connection.disconnect();
                } catch (IOException e) {
                    found.put("server_error", e.toString());
                }
            }
        });
    }

    /**
     * Downloads what the API host's speed test sends, then uploads UPLOAD_BYTES to it, each measured.
     */
    public void startSpeedTest(final ProgressListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                String url = ApiHosts.getServerHost() + SPEED_TEST_PATH;
                try {
                    float download = transfer(open(url), false, listener);
                    float upload = transfer(open(url), true, listener);
                    found.put("download_speed", download);
                    found.put("upload_speed", upload);
                    listener.onSpeed(download, upload);
                } catch (IOException e) {
                    found.put("speed_error", e.toString());
                    listener.onError(e.toString());
                }
            }
        });
    }

    public void uploadReport() {
        // The flags as they are now; the checks' results once those have run.
        final Map<String, Object> report = new LinkedHashMap<>();
        report.put("vpn_active", vpnActive);
        report.put("service_active", serviceActive);
        report.put("permission_requested", permissionRequested);
        report.put("permission_granted", permissionGranted);
        report.put("vpn_granted", vpnGranted);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                report.putAll(found);
                try {
                    byte[] body = new JSONObject(report).toString().getBytes("UTF-8");
                    HttpURLConnection connection = open(ApiHosts.getServerHost() + REPORT_PATH);
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(body.length);
                    connection.getOutputStream().write(body);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.w(TAG, "report: HTTP " + connection.getResponseCode());
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Log.w(TAG, "report: " + e);
                }
            }
        });
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /**
     * Moves the bytes one way and returns bytes per second, telling progress in whole percent.
     */
    private static float transfer(HttpURLConnection connection, boolean upload, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        long start = System.nanoTime();
        long total = UPLOAD_BYTES;
        long done = 0;
        int told = -1;
        try {
            InputStream in = null;
            OutputStream out = null;
            if (upload) {
                new Random().nextBytes(buffer);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(UPLOAD_BYTES);
                out = connection.getOutputStream();
            } else {
                in = connection.getInputStream();
                total = connection.getContentLength();
            }
            while (done < total) {
                int n = (int) Math.min(buffer.length, total - done);
                if (upload) {
                    out.write(buffer, 0, n);
                } else if ((n = in.read(buffer)) == -1) {
                    throw new IOException("download cut short");
                }
                done += n;
                int percent = (int) ((upload ? 50 : 0) + 50 * done / total);
                if (percent != told) {
                    told = percent;
                    listener.onProgress(percent);
                }
            }
            if (upload && connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("upload: HTTP " + connection.getResponseCode());
            }
            return done * 1e9f / (System.nanoTime() - start);
        } finally {
            connection.disconnect();
        }
    }
}
