package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it lays out the screen's content under the platform action bar and
 * calls the hooks a screen overrides at their moment.
 */
public abstract class AndromoActivity extends FragmentActivity {

    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null && !isToolbarEnabled()) {
            actionBar.hide();
        }

        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen has no image to take a swatch from, so the theme's primary colour stands in,
        // with a white title on it.
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), Color.WHITE);
    }

    @Override
    public void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a screen's options menu, which the screen has already inflated with the given
     * inflater. The base adds no items of its own, whatever addOwnItems asks.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public static class Helper {
        /** Whether one of the activity's parent screens is installed, so it can navigate up to it. */
        public boolean isReachable(Context context, String navigationStyle) {
            if (context instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) context).getParentClassNamesArray()) {
                    Intent intent = new Intent().setClassName(context, className);
                    if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
