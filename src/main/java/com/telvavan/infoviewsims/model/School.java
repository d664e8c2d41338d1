package com.telvavan.infoviewsims.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The school handed between the school profile screen and the map. The position picked on the
 * map is kept both in the instance and in the static physicallocation ("lat,lng").
 */
public class School implements Parcelable {

    public static String physicallocation = "";

    private String location;

    public School() {
    }

    public void setPhysicallocation(String location) {
        this.location = location;
    }

    private School(Parcel in) {
        location = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(location);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<School> CREATOR = new Creator<School>() {
        @Override
        public School createFromParcel(Parcel in) {
            return new School(in);
        }

        @Override
        public School[] newArray(int size) {
            return new School[size];
        }
    };
}
