package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

/**
 * How the player gets a track's sound. Only streaming (playing the track from where it lies) exists.
 */
public enum PlayerType {
    /**
     * A switch over PlayerType has this as its only case.
     */
    STREAM
}
