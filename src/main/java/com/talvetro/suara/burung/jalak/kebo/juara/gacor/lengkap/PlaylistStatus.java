package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

/**
 * The playlist manager's status, broadcast and stored by Audio213148_PlaylistManager.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Each line groups one operation's states: loading, expanding, then saving.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
