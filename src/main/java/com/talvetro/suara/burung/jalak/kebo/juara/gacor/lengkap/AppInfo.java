package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's identity as the system knows it.
 */
public class AppInfo {

    public static int getAppId(Context context) {
        return context.getApplicationInfo().uid;
    }

    /** The label of the app installed under appId, or of this app when no such app is known. */
    public static String getAppName(Context context, int appId) {
        PackageManager packageManager = context.getPackageManager();
        String[] packages = packageManager.getPackagesForUid(appId);
        try {
            if (packages != null && packages.length > 0) {
                return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packages[0], 0)).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to this app's label
        }
        return packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
