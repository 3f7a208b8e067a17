/*
 * Describes one VPN server location as it arrives in JSON and is stored as a Room entity keyed on
 * id, plus client-side flags for default, favorite, recent and header rows. Static factories build
 * the automatic entry and three section headers, each with its own negative id and a title from
 * app resources. Instances move between components as Parcelables, and copy makes an independent
 * duplicate through a Gson round trip. Geo strings are split on '/' and cut at '_' to give the geo
 * parts used for selection.
 */
package com.garleria.vpn.api.beans;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.R;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashSet;

@Keep
@Entity
public class ServerDetails implements Parcelable {

    @PrimaryKey
    @SerializedName("id")
    public long id;
    @SerializedName("ip")
    public String ip;
    @SerializedName("geo")
    public String geo;
    @SerializedName("icon")
    public String icon;
    @SerializedName("server")
    public String server;
    @SerializedName("type")
    public String type;
    @SerializedName("title")
    public String title;
    @SerializedName("OpenVPN_ConfigData")
    public String config;
    @SerializedName("dynamic")
    public int dynamic;

    @SerializedName("active_servers")
    public int active_servers;
    @SerializedName("ping")
    public int ping;
    /**
     * Client-side state: these fields have no SerializedName, but Gson still maps them by field
     * name and Room stores them as columns.
     */
    public boolean isDefault = false;
    public boolean isFavorite = false;
    public int recentIndex = 0;
    public boolean isActive = true;

    public boolean isHeader = false;

    public ServerDetails() {
    }

    /**
     * The automatic choice has id -1 and isDefault true. Its title comes from app resources, so
     * AppObj must already hold a global context.
     */
    public static ServerDetails getAutomatic() {
        ServerDetails item = new ServerDetails();
        item.geo = "globe";
        item.icon = "globe";
        item.id = -1;
        item.server = "SERVER ";
        item.ip = "192.168.10.";
        item.type = "1";
        item.title = AppObj.getGlobalContext().getString(R.string.automatic_item);
        item.isDefault = true;
        item.dynamic = 1;
        item.active_servers = 10;
        item.config = "";
        item.ping = 0;
        return item;
    }

    /**
     * Header rows use ids -4, -2 and -3 with isHeader true. Only title, icon and id are filled, so
     * geo stays null and geos or getCleanGeo would throw on them.
     */
    public static ServerDetails getRecommendedHeader() {
        ServerDetails item = new ServerDetails();
        item.title = AppObj.getGlobalContext().getString(R.string.recommended_header);
        item.icon = "ic_recommended";
        item.id = -4;
        item.isHeader = true;
        return item;
    }

    public static ServerDetails getFavoriteHeader() {
        ServerDetails item = new ServerDetails();
        item.title = AppObj.getGlobalContext().getString(R.string.favorites_header);
        item.icon = "ic_favorite_gray";
        item.id = -2;
        item.isHeader = true;
        return item;
    }

    public static ServerDetails getAllLocationHeader() {
        ServerDetails item = new ServerDetails();
        item.title = AppObj.getGlobalContext().getString(R.string.all_locations_header);
        item.icon = "ic_all_location";
        item.id = -3;
        item.isHeader = true;
        return item;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * shifts every later value. recentIndex, isActive and isHeader are not carried, so they come
     * back with their initial values.
     */
    protected ServerDetails(Parcel in) {
        id = in.readLong();
        ip = in.readString();
        geo = in.readString();
        icon = in.readString();
        server = in.readString();
        type = in.readString();
        title = in.readString();
        config = in.readString();
        dynamic = in.readInt();
        active_servers = in.readInt();
        ping = in.readInt();
        isDefault = in.readByte() != 0;
        isFavorite = in.readByte() != 0;
    }

    public static final Creator<ServerDetails> CREATOR = new Creator<ServerDetails>() {
        @Override
        public ServerDetails createFromParcel(Parcel in) {
            return new ServerDetails(in);
        }

        @Override
        public ServerDetails[] newArray(int size) {
            return new ServerDetails[size];
        }
    };

    public int getRecentIndex() {
        return recentIndex;
    }

    /**
     * geo must be non-null. A value with no '/' gives a one-element array.
     */
    public String[] geos() {
        return this.geo.split("/");
    }

    /**
     * Keeps each '/'-separated part up to its first underscore and drops duplicates: geo
     * "us_ny/us_ca/de" yields {us, de}.
     */
    public HashSet<String> getCountrySelection() {
        HashSet<String> geoSet = new HashSet<>();
        for (String part : geos()) {
            if (part.contains("_")) {
                geoSet.add(part.substring(0, part.indexOf("_")));
            } else {
                geoSet.add(part);
            }
        }

        return geoSet;
    }

    @Override
    public String toString() {
        return geo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(ip);
        parcel.writeString(geo);
        parcel.writeString(icon);
        parcel.writeString(server);
        parcel.writeString(type);
        parcel.writeString(title);
        parcel.writeString(config);
        parcel.writeInt(dynamic);
        parcel.writeInt(active_servers);
        parcel.writeInt(ping);
        parcel.writeByte((byte) (isDefault ? 1 : 0));
        parcel.writeByte((byte) (isFavorite ? 1 : 0));
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setActive_servers(int active_servers) {
        this.active_servers = active_servers;
    }

    public void setGeo(String geo) {
        this.geo = geo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public void setDynamic(int dynamic) {
        this.dynamic = dynamic;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Serializes to JSON and back, so every non-transient field, the client-side flags included,
     * is duplicated into a new object.
     */
    public ServerDetails copy() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return gson.fromJson(json, ServerDetails.class);
    }

    /**
     * Unlike getCountrySelection, this cuts the whole string at its first underscore, so
     * "de/us_ny" gives "de/us" and "us_ny/de" gives "us".
     */
    public String getCleanGeo() {
        String filtered = geo;
        if (filtered.contains("_")) {
            filtered = filtered.substring(0, filtered.indexOf("_"));
        }
        return filtered;
    }

}
