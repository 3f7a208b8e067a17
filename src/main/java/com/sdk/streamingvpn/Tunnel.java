/*
 * Holds a user id and a country and makes them Parcelable so they can pass between Android
 * components. writeToParcel writes the user id then the country, and the Parcel constructor must
 * read them in that same order.
 */
package com.sdk.streamingvpn;

import android.os.Parcel;
import android.os.Parcelable;

public class Tunnel implements Parcelable {
    String userId;
    String country;

    public Tunnel(String user, String country){
        this.userId = user;
        this.country = country;
    }

    protected Tunnel(Parcel in) {
        userId = in.readString();
        country = in.readString();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Used by the platform to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<Tunnel> CREATOR = new Creator<Tunnel>() {
        @Override
        public Tunnel createFromParcel(Parcel in) {
            return new Tunnel(in);
        }

        @Override
        public Tunnel[] newArray(int size) {
            return new Tunnel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.userId);
        parcel.writeString(this.country);
    }
}
