package com.valletix.jalrorix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One button of the photo viewer's status bar (likes, comments, favorites, share), as the page or
 * the post info sends it; passed to the viewer in a parcelable list.
 */
public class PhotoViewBtnConfig implements Parcelable {
    public String name;
    public int count;
    public boolean is_like;
    public boolean is_fav;
    public String object_type;
    public String fav_type;

    public PhotoViewBtnConfig() {
    }

    protected PhotoViewBtnConfig(Parcel in) {
        name = in.readString();
        count = in.readInt();
        is_like = in.readByte() != 0;
        is_fav = in.readByte() != 0;
        object_type = in.readString();
        fav_type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeByte((byte) (is_like ? 1 : 0));
        dest.writeByte((byte) (is_fav ? 1 : 0));
        dest.writeString(object_type);
        dest.writeString(fav_type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PhotoViewBtnConfig> CREATOR = new Creator<PhotoViewBtnConfig>() {
        @Override
        public PhotoViewBtnConfig createFromParcel(Parcel in) {
            return new PhotoViewBtnConfig(in);
        }

        @Override
        public PhotoViewBtnConfig[] newArray(int size) {
            return new PhotoViewBtnConfig[size];
        }
    };
}
