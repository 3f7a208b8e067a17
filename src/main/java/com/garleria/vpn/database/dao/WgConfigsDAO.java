/*
 * Room reads and writes of WireGuard configs, at most one per server because serverId is the key.
 */
package com.garleria.vpn.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.garleria.vpn.database.entity.WgConfigs;

@Dao
public interface WgConfigsDAO {

    /**
     * Null when no config is stored for that server.
     */
    @Query("SELECT * FROM WgConfigs WHERE serverId = :serverId")
    WgConfigs getByServerId(int serverId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(WgConfigs config);
}
