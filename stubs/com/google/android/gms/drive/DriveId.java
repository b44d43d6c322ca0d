// Stand-in for Google Play services' DriveId (not served on Maven Central): identifies a file of the
// local Drive folder (see Drive) by its path; parcelable so it can travel in a result intent.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class DriveId implements Parcelable {

    private final String path;

    DriveId(String path) {
        this.path = path;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(new File(path));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
