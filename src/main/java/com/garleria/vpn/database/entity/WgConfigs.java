package com.garleria.vpn.database.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A WireGuard config the backend issued for one server.
 */
@Entity
public class WgConfigs {
    @PrimaryKey
    public int serverId;
    public int userId;
    public String deviceId;
    public String wgConfig;
}
