/*
 * An immutable value for one recording: its path, last-modified time and duration, passed between
 * components as a Parcelable. The Creator reads the fields in the order writeToParcel writes them:
 * the string, then the two longs.
 */
package net.raltenix.fluidsynthmidi.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One WAV file in the recordings folder. Dates and durations are in milliseconds.
 */
public class Recording implements Parcelable {

    public static final String EXTENSION = ".wav";

    public static final Creator<Recording> CREATOR = new Creator<Recording>() {
        @Override
        public Recording createFromParcel(Parcel in) {
            // The order must match writeToParcel; reading the longs the other way round would
            // silently swap the date and the duration.
            return new Recording(in.readString(), in.readLong(), in.readLong());
        }

        @Override
        public Recording[] newArray(int size) {
            return new Recording[size];
        }
    };

    private final String mPath;
    private final long mCreationDate;
    private final long mDuration;

    public Recording(String path, long creationDate, long duration) {
        mPath = path;
        mCreationDate = creationDate;
        mDuration = duration;
    }

    /**
     * The file's name without its .wav extension.
     */
    public String getName() {
        String name = new File(mPath).getName();
        // For example, take.wav gives take, and a name that lacks .wav comes back whole.
        return name.endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;
    }

    public String getPath() {
        return mPath;
    }

    public long getCreationDate() {
        return mCreationDate;
    }

    public long getDuration() {
        return mDuration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Path, creation date, duration: createFromParcel reads them in exactly this order.
        dest.writeString(mPath);
        dest.writeLong(mCreationDate);
        dest.writeLong(mDuration);
    }
}
