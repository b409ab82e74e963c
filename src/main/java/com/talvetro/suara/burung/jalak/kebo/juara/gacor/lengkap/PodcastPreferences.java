package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.content.Context;

/**
 * The player settings, kept in shared preferences.
 */
public final class PodcastPreferences {
    static final String PREFERENCES_NAME = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** Returns the stored player type, or STREAM when none (or an unknown name) is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Matched by hand rather than with valueOf, which throws on a name no longer in the enum;
        // such a name falls back to STREAM.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
