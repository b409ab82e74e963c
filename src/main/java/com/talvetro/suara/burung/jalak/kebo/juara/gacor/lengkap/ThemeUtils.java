package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app's theme and from the styles its attributes point at.
 */
public class ThemeUtils {

    /** Returns the resource id the theme attribute points at, or 0 when it is not set. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not followed, so data holds the id the attribute names rather than its
        // final value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Resources.Theme getThemeStyle(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    public static int getSwatchColor(Resources.Theme style) {
        TypedValue value = new TypedValue();
        // References are followed here, so data is the final colour; 0 when the style lacks
        // colorPrimary.
        return style.resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : 0;
    }

    /** The colour of an indicator that is off: the given colour at the style's disabled alpha. */
    public static int getIconColor(Resources.Theme style, int color) {
        TypedArray array = style.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // 0.5 when the style leaves disabledAlpha unset.
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        // The alpha replaces the colour's own; at 0.5, (int) 127.5 gives 0x7F, so 0xFF2196F3
        // becomes 0x7F2196F3.
        return ((int) (alpha * 255) << 24) | (color & 0x00FFFFFF);
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }
}
