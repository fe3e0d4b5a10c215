/*
 * Track model that names a video by id, read by Gson with the keys videoid and index. It is
 * Parcelable for passing between components and Serializable so lists of tracks fit into bundle
 * arguments, as PlaylistCreateDialog does.
 */
package obrelia.s10.mp3player.youtube.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Tracker implements Parcelable, Serializable {
    private String title;
    private String artist;
    @SerializedName(value = "videoid")
    private String id;
    /**
     * Position in a list; it goes into parcels and toString, but no getter here reads it and it
     * takes no part in equality.
     */
    @SerializedName(value = "index")
    private int order;
    private int duration;

    public Tracker(String title, String artist, String id) {
        this.title = title;
        this.artist = artist;
        this.id = id;
    }

    /**
     * Leaves every field at its default; the setters fill them in.
     */
    public Tracker() {
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return this.artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Two tracks are equal when title, artist and id all match, with null equal only to null.
     * Order and duration are ignored, so the same video at different positions compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Tracker tracker = (Tracker) o;
            if (this.title != null) {
                if (!this.title.equals(tracker.title)) return false;
            } else if (tracker.title != null) {
                return false;
            }

            if (this.artist != null) {
                if (!this.artist.equals(tracker.artist)) return false;
            } else if (tracker.artist != null) {
                return false;
            }

            if (this.id != null) {
                return this.id.equals(tracker.id);
            } else return tracker.id == null;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = this.title != null ? this.title.hashCode() : 0;
        result = 31 * result + (this.artist != null ? this.artist.hashCode() : 0);
        result = 31 * result + (this.id != null ? this.id.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor: title, artist, id, order, duration.
        dest.writeString(this.title);
        dest.writeString(this.artist);
        dest.writeString(this.id);
        dest.writeInt(this.order);
        dest.writeInt(this.duration);
    }

    protected Tracker(Parcel in) {
        this.title = in.readString();
        this.artist = in.readString();
        this.id = in.readString();
        this.order = in.readInt();
        this.duration = in.readInt();
    }

    public static final Creator<Tracker> CREATOR = new Creator<Tracker>() {
        @Override
        public Tracker createFromParcel(Parcel source) {
            return new Tracker(source);
        }

        @Override
        public Tracker[] newArray(int size) {
            return new Tracker[size];
        }
    };

    @Override
    public String toString() {
        return "Tracker{title='" + this.title + '\'' + ", artist='" + this.artist + '\'' + ", id='" + this.id + '\'' + ", order=" + this.order + ", duration=" + this.duration + '}';
    }
}
