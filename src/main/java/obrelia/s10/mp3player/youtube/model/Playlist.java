/*
 * Playlist model that Gson fills from the JSON keys openid, name, listid, length and list, and
 * that is passed between Android components as a Parcelable.
 */
package obrelia.s10.mp3player.youtube.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Playlist implements Parcelable {
    @SerializedName(value = "openid")
    private int id;
    @SerializedName(value = "name")
    private String title;
    @SerializedName(value = "listid")
    private String youtube_id;
    @SerializedName(value = "length")
    private int trackerCount;
    @SerializedName(value = "list")
    private List<Tracker> trackers;

    /**
     * trackerCount stays 0 and youtube_id stays null here; the count is not taken from the list
     * size.
     */
    public Playlist(int id, String title, List<Tracker> trackerList) {
        this.id = id;
        this.title = title;
        this.trackers = trackerList;
    }

    /**
     * Starts with an empty list, so getTrackers does not return null for playlists built this way.
     */
    public Playlist(int id, String title) {
        this(id, title, new ArrayList<>());
    }

    public int getId() {
        return this.id;
    }

    /**
     * Count from the JSON length key or from setTrackerCount, which can differ from
     * getTrackers().size().
     */
    public int getTrackerCount() {
        return this.trackerCount;
    }

    public void setTrackerCount(int trackerCount) {
        this.trackerCount = trackerCount;
    }

    public String getTitle() {
        return this.title;
    }

    public List<Tracker> getTrackers() {
        return this.trackers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor below, or values land in the wrong
        // fields.
        dest.writeInt(this.id);
        dest.writeString(this.youtube_id);
        dest.writeString(this.title);
        dest.writeInt(this.trackerCount);
        dest.writeTypedList(this.trackers);
    }

    protected Playlist(Parcel in) {
        this.id = in.readInt();
        this.youtube_id = in.readString();
        this.title = in.readString();
        this.trackerCount = in.readInt();

        // Rebuilds the tracks with Tracker.CREATOR, matching writeTypedList above.
        this.trackers = in.createTypedArrayList(Tracker.CREATOR);
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel source) {
            return new Playlist(source);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    @Override
    public String toString() {
        return "Playlist{title='" + this.title + '\'' + ", id=" + this.id + ", youtube_id='" + this.youtube_id + '\'' + ", trackerCount=" + this.trackerCount + ", trackers=" + this.trackers + '}';
    }
}
