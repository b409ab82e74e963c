package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

/** A stream server's status (SHOUTcast v1 7.html); none() stands for "no status". */
public class StreamInfo {
    private static final StreamInfo NONE = new StreamInfo();

    public int online, currentListeners, listenerLimit, peakListeners, maxListeners, bitrate;
    private String songTitle = "";

    public static StreamInfo none() {
        return NONE;
    }

    public String description() {
        return songTitle;
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,song title" (the title may hold commas) out
     * of the page's HTML; a malformed body gives none().
     */
    static StreamInfo parse(String body) {
        if (body == null) return NONE;
        // Tags are stripped first; the limit of 7 keeps commas in the title, so
        // "3,1,9,50,4,128,Song, Live" gives the title "Song, Live".
        String[] f = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (f.length < 7) return NONE;
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(f[0].trim());
            info.online = Integer.parseInt(f[1].trim());
            info.peakListeners = Integer.parseInt(f[2].trim());
            // Both fields take the server's max listeners.
            info.maxListeners = info.listenerLimit = Integer.parseInt(f[3].trim());
            // Parsed only so that a non-numeric count rejects the whole body.
            Integer.parseInt(f[4].trim()); // unique listeners, not shown
            info.bitrate = Integer.parseInt(f[5].trim());
        } catch (NumberFormatException e) {
            return NONE;
        }
        info.songTitle = f[6].trim();
        return info;
    }
}
