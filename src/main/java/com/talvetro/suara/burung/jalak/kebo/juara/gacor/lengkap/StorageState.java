package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.os.Environment;

public final class StorageState {
    private StorageState() {
    }

    // The cache lives on external storage, which must be mounted for writing.
    public static boolean isAvailable() {
        // Read-only media counts as unavailable: only the exact MEDIA_MOUNTED state passes.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // The app has no setting for downloading queued tracks on its own, so this is always off.
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
