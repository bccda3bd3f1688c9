package com.cloudtech.ads.core;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the CloudTech SDK's native ad view: it shows the ad's title.
 */
public class CTAdvanceNative extends FrameLayout {
    private final String[] content;

    CTAdvanceNative(Context context, String[] content) {
        super(context);
        this.content = content;
        TextView titleView = new TextView(context);
        titleView.setText(content[0]);
        addView(titleView);
    }

    public String[] getContent() {
        return content;
    }
}
