/*
 * Shows one row per site with a progress spinner, then on each start launches one background
 * thread per non-empty URL. Each thread waits a random 1 to 5 s and checks whether the site
 * answers with HTTP 200. Results are posted back through a Handler created in onCreateView and
 * written into scanStates, which updateStatusViews renders as blocked, scanning, unencrypted or
 * unblocked. The first entry has no URL, so no thread ever updates it; it leaves the scanning
 * state only through rescan. Creating the view also records in PrefsManager that the scan was
 * shown.
 */
package com.velvovia.vpn.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.util.PrefsManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class ScanningFragment extends Fragment {

    /**
     * The three site arrays are parallel: index i in each describes the same row, which is also
     * child i of itemContainer.
     */
    private static String[] siteNames = {"Browser privacy", "Youtube", "Facebook", "Twitter"};
    private static String[] siteUrls = {"", "http://www.youtube.com",
            "http://www.facebook.com", "http://www.twitter.com"};
    private static int[] siteIcons = {R.drawable.icon_website_browser, R.drawable.icon_website_youtube,
            R.drawable.icon_website_facebook, R.drawable.icon_website_twitter};

    /* 0 = blocked, 1 = scanning, 2 = unencrypted, 3 = unblocked */
    private int[] scanStates = {1, 1, 1, 1};

    /**
     * Created in onCreateView on the UI thread, so results posted by the check threads run there.
     */
    private Handler handler;
    private ViewGroup itemContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        handler = new Handler();
        itemContainer = (ViewGroup) inflater.inflate(R.layout.fragment_scanning, null);
        for (int i = 0; i < siteNames.length; i++) {
            View item = inflater.inflate(R.layout.layout_website_item_view, null);
            ((TextView) item.findViewById(R.id.website_name)).setText(siteNames[i]);
            ((ImageView) item.findViewById(R.id.website_icon)).setImageResource(siteIcons[i]);
            // Inserted at index i, so row i is child i even when the layout has children of its
            // own, which then come after the rows.
            itemContainer.addView(item, i);
        }

        PrefsManager.getInstance().setScanShown(true);
        return itemContainer;
    }

    @Override
    public void onStart() {
        super.onStart();

        updateStatusViews();

        // A new thread per site is started on every onStart, so returning to the fragment runs the
        // checks again.
        for (int i = 0; i < siteUrls.length; i++) {
            if (!TextUtils.isEmpty(siteUrls[i])) {
                new WebsiteCheckThread(i).start();
            }
        }
    }

    /**
     * Marks the browser row unencrypted and every other row blocked, giving {2, 0, 0, 0}. A check
     * thread that is still running can later overwrite a site row with 3 or 0.
     */
    public void rescan() {
        scanStates[0] = 2;
        for (int i = 1; i < scanStates.length; i++) {
            scanStates[i] = 0;
        }

        updateStatusViews();
    }

    private void updateStatusViews() {
        // A result can arrive after the fragment is detached, when getResources would fail, so
        // nothing is drawn then.
        if (!isAdded()) {
            return;
        }

        for (int i = 0; i < scanStates.length; i++) {
            ProgressBar progressBar = (ProgressBar) itemContainer.getChildAt(i).findViewById(R.id.progressbar);
            TextView  tvStatus = (TextView) itemContainer.getChildAt(i).findViewById(R.id.tv_status);

            switch (scanStates[i]) {
                case 0:   // blocked
                    progressBar.setVisibility(View.GONE);
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText(R.string.scanning_blocked);
                    tvStatus.setTextColor(getResources().getColor(R.color.scanning_red));
                    break;
                case 1:   // scanning
                    progressBar.setVisibility(View.VISIBLE);
                    tvStatus.setVisibility(View.GONE);
                    break;
                case 2:   // unencrypted
                    progressBar.setVisibility(View.GONE);
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText(R.string.scanning_not_secured);
                    tvStatus.setTextColor(getResources().getColor(R.color.scanning_orange));
                    break;
                case 3:   // unblocked
                    progressBar.setVisibility(View.GONE);
                    tvStatus.setVisibility(View.VISIBLE);
                    // State 3 on a row with no URL shows the "secured" text; site rows show
                    // "unblocked".
                    tvStatus.setText(TextUtils.isEmpty(siteUrls[i]) ? R.string.scanning_secured : R.string.scanning_unblocked);
                    tvStatus.setTextColor(getResources().getColor(R.color.scanning_green));
                    break;
                default:
                    progressBar.setVisibility(View.GONE);
                    tvStatus.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Runs on a check thread. It sleeps nextInt(5) + 1 seconds, so 1 to 5 s, then connects with 5
     * s connect and read timeouts. Only a 200 response counts as reachable, and any exception
     * returns false, which renders as blocked.
     */
    private boolean checkReachable(String url) {
        HttpURLConnection connection = null;
        try {
            int sleepSec = (new Random()).nextInt(5) + 1;
            SystemClock.sleep(sleepSec * 1000);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            return (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private class WebsiteCheckThread extends Thread {
        private int index;

        public WebsiteCheckThread(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            boolean reachable = checkReachable(siteUrls[index]);
            // The result is posted to the UI handler, because views can't be touched from this
            // thread.
            handler.post(new CheckResultRunnable(index, reachable));
        }
    }

    private class CheckResultRunnable implements Runnable {
        private int index;
        private boolean reachable;

        public CheckResultRunnable(int index, boolean reachable) {
            this.index = index;
            this.reachable = reachable;
        }

        @Override
        public void run() {
            // A reachable site becomes 3 (unblocked), anything else 0 (blocked).
            scanStates[index] = reachable ? 3 : 0;
            updateStatusViews();
        }
    }
}
