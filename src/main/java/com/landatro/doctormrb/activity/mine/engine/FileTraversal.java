/*
 * Holds a folder name and a list of image paths as public mutable fields, filled in by whoever
 * builds it. It is written to and read from a Parcel in a fixed order: name first, then the path
 * list.
 */
package com.landatro.doctormrb.activity.mine.engine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One image folder: its name (the last path segment) and the full paths of its images. Parcelable
 * so that PhotosListActivity can hand a chosen folder back to PhotosActivity in a Bundle.
 */
public class FileTraversal implements Parcelable {

    public String folderName;
    public List<String> filePaths = new ArrayList<>();

    public FileTraversal() {
    }

    protected FileTraversal(Parcel in) {
        folderName = in.readString();
        // readStringList fills the list that the field initializer already created, since
        // initializers run before the constructor body.
        in.readStringList(filePaths);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor, or the name and
        // paths would be read wrongly.
        dest.writeString(folderName);
        dest.writeStringList(filePaths);
    }

    public static final Creator<FileTraversal> CREATOR = new Creator<FileTraversal>() {
        @Override
        public FileTraversal createFromParcel(Parcel in) {
            return new FileTraversal(in);
        }

        @Override
        public FileTraversal[] newArray(int size) {
            return new FileTraversal[size];
        }
    };
}
