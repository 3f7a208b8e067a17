/*
 * Room queries over the shared ServerDetails table; each filters on the type column, so VPN and
 * streaming lists can be read and wiped separately.
 */
package com.garleria.vpn.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.garleria.vpn.api.beans.ServerDetails;

import java.util.List;

/**
 * Servers of both kinds in one table: VPN servers have type "1", streaming ones type "3".
 */
@Dao
public interface ServersDAO {

    @Query("SELECT * FROM ServerDetails WHERE type = '1'")
    List<ServerDetails> getVpnServers();

    @Query("SELECT * FROM ServerDetails WHERE type = '3'")
    List<ServerDetails> getStreamingServers();

    /**
     * Passing false returns the VPN servers that are not favourites, not all of them.
     */
    @Query("SELECT * FROM ServerDetails WHERE type = '1' AND isFavorite = :favorite")
    List<ServerDetails> getFavoriteVpnServers(boolean favorite);

    /**
     * Recents span both types; a recentIndex of 0 or less counts as not recent.
     */
    @Query("SELECT * FROM ServerDetails WHERE recentIndex > 0")
    List<ServerDetails> getRecents();

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM ServerDetails WHERE id = :id")
    ServerDetails getById(int id);

    /**
     * Overwrites any row with the same primary key instead of failing on duplicates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(ServerDetails... servers);

    /**
     * Deletes only VPN rows and leaves streaming rows untouched.
     */
    @Query("DELETE FROM ServerDetails WHERE type = '1'")
    void nukeVpnTable();

    @Query("DELETE FROM ServerDetails WHERE type = '3'")
    void nukeStreamingTable();
}
