/*
 * Holds the user id and country needed to start or restart the VPN service, and is Parcelable so
 * it can be passed through Intents and Bundles.
 */
package com.garleria.streamingvpn;

import android.os.Parcel;
import android.os.Parcelable;

public class Tunnel implements Parcelable {

    public String userId;
    public String country;

    /**
     * Reads userId then country, the same order writeToParcel writes them; changing one order
     * without the other swaps the fields.
     */
    public Tunnel(final Parcel in) {
        userId = in.readString();
        country = in.readString();
    }

    public Tunnel(final String userId, final String country) {
        this.userId = userId;
        this.country = country;
    }

    /**
     * Android uses this field to rebuild Tunnel instances from a Parcel.
     */
    public static final Creator<Tunnel> CREATOR = new Creator<Tunnel>() {
        @Override
        public Tunnel createFromParcel(final Parcel in) {
            return new Tunnel(in);
        }

        @Override
        public Tunnel[] newArray(final int size) {
            return new Tunnel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCountry() {
        return country;
    }

    public String getUserId() {
        return userId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Both values may be null; writeString and readString carry null through.
        dest.writeString(userId);
        dest.writeString(country);
    }
}
