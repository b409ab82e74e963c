package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network: no ad service is built into this app. It marks the screen's ad
 * area with a plain placeholder so the layout keeps its place for the ad.
 */
public class AdHelper {

    public static void showAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null && adLayout.getChildCount() == 0) {
            TextView placeholder = new TextView(activity);
            placeholder.setText(R.string.ad_placeholder);
            placeholder.setGravity(Gravity.CENTER);
            adLayout.addView(placeholder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Nothing to refresh: the placeholder stays as it is. */
    public static void refreshAd() {
    }
}
