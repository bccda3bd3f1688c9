/*
 * Builds a horizontal card in code from VpnAppManager's default target: a placeholder icon and one
 * text of app name and content on two lines. A click opens the target's link and then calls
 * clicked() on the target. The real icon is fetched asynchronously; when it arrives it replaces
 * the placeholder, loaded becomes true, and the listener is told if one is set by then.
 */
package com.velvovia.vpn.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.ad.image.ImageLoader;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.util.AppUtils;

/**
 * Stands in an ad slot while no network ad is ready: a card of the default in-house app, counted
 * as loaded once its icon is in.
 */
public class NativeAdLoadingView extends LinearLayout {
    private boolean loaded;
    private AdLoadedListener listener;

    public interface AdLoadedListener {
        void onAdLoaded();
    }

    public NativeAdLoadingView(Context context) {
        super(context);
        final VpnAppManager.AppTarget target = VpnAppManager.getDefaultAd();
        // Without a target nothing is added and no fetch starts, so the view stays empty and
        // isLoaded stays false.
        if (target == null) return;
        int padding = getResources().getDimensionPixelSize(R.dimen.ad_padding);
        setPadding(padding, padding, padding, padding);
        final ImageView iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.ad_load_icon);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.ad_icon_size);
        addView(iconView, new LayoutParams(iconSize, iconSize));
        TextView textView = new TextView(context);
        textView.setPadding(padding, 0, 0, 0);
        textView.setText(target.appName + "\n" + target.contentText);
        addView(textView);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openLink(getContext(), target.url);
                target.clicked();
            }
        });
        ImageLoader.fetch(context, target.iconUrl, new ImageLoader.BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                iconView.setImageBitmap(bitmap);
                loaded = true;
                // A listener set after the bitmap arrived gets no call, so such callers should
                // check isLoaded first.
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public void setAdLoadedListener(AdLoadedListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
