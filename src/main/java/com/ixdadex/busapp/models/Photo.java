/*
 * Holds a photo's URL and caption and lets it pass between Android components as a Parcelable.
 * getSamplePhotos supplies a fixed set of six entries.
 */
package com.ixdadex.busapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Photo implements Parcelable {
    private String url;
    private String caption;

    /**
     * Reads the fields in the same order that writeToParcel writes them, url then caption.
     * Reordering either side would swap the two values.
     */
    protected Photo(Parcel in) {
        url = in.readString();
        caption = in.readString();
    }

    public Photo(String url, String caption) {
        this.url = url;
        this.caption = caption;
    }

    /**
     * Builds a new array on each call, so changes a caller makes to it do not affect later calls.
     */
    public static Photo[] getSamplePhotos() {
        return new Photo[]{
                new Photo("http://photos.example/uploads/1510037686.jpg", "Photo"),
                new Photo("http://photos.example/uploads/md_1510037713.jpg", "Photo"),
                new Photo("http://photos.example/uploads/1510037729.jpg", "Photo"),
                new Photo("http://photos.example/uploads/md_1510037741.jpg", "Photo"),
                new Photo("http://photos.example/uploads/md_1510037786.jpg", "Photo"),
                new Photo("http://photos.example/uploads/md_1510037799.jpg", "Photo")
        };
    }

    public String getUrl() {
        return url;
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns zero because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(caption);
    }
}
