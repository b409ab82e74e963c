package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    public enum MediaType {
        ASSET, URL, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public MediaType type = MediaType.ASSET;
    public String uri;
    public String title;
    public String description;
    // Read by the screen's share text; no track source sets them.
    public String album;
    public String artist;
    public String year;

    public static class Builder {
        public String file;
        public String title;
        public String description;
        public MediaType type = MediaType.ASSET;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.type = type;
            item.uri = file;
            item.title = title;
            item.description = description;
            return item;
        }
    }

    /** The uri is a path under the playlist's assets folder. */
    public boolean isAsset() {
        return type == MediaType.ASSET;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == MediaType.URL;
    }

    /** The uri is a network address. */
    public boolean hasUri() {
        return uri != null && uri.contains("://");
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return Objects.equals(a, b);
    }

    /** The part of the uri after its last '/'. */
    public static String baseName(String uri) {
        return uri == null ? null : uri.substring(uri.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, uri, title, description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            String typeName = in.readString();
            item.type = typeName != null ? MediaType.valueOf(typeName) : null;
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
