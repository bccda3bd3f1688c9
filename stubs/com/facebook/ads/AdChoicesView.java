package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for Facebook Audience Network's AdChoicesView: the small badge shown on its ads.
 */
public class AdChoicesView extends TextView {

    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        // Ignores ad and expandable; Facebook's badge opens the ad's AdChoices page.
        super(context);
        setText("AdChoices");
    }
}
