/*
 * Groups one-line static forwarders that call the same-named platform method or constructor on the
 * first argument and return its result unchanged. Calls to Android API members that exist only on
 * newer API levels therefore all pass through one class. None of the methods checks Build.VERSION
 * itself, so callers must check the version before invoking them.
 */
package com.sdk.streamingvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ShortcutInfo;
import android.service.quicksettings.Tile;

import de.blinkt.openvpn.OpenVPNTileService;
import de.blinkt.openvpn.api.ExternalOpenVPNService;
import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Static wrappers around newer Android API calls.
 */
final public class ApiCompat {
  /**
   * Empty body, so a call has no effect.
   */
  static public void noop() {
  }
  static public boolean bindService(OpenVPNTileService aThis, Intent param0, ServiceConnection param1, int param2) {
    return aThis.bindService(param0,param1,param2);
  }
  static public boolean isLocked(OpenVPNTileService aThis) {
    return aThis.isLocked();
  }
  static public Context getBaseContext(OpenVPNTileService param0) {
    return param0.getBaseContext();
  }
  /**
   * Uses the four-argument startForeground, whose last value is the foreground service type
   * bitmask.
   */
  static public void startForeground(OpenVPNService param0, int param1, Notification param2, int param3) {
    param0.startForeground(param1,param2,param3);
  }
  static public void unbindService(OpenVPNTileService aThis, ServiceConnection param1) {
    aThis.unbindService(param1);
  }
  /**
   * The int is the receiver flags argument of registerReceiver, passed through unchanged.
   */
  static public Intent registerReceiver(ExternalOpenVPNService param0, BroadcastReceiver param1, IntentFilter param2, int param3) {
    return param0.registerReceiver(param1,param2,param3);
  }
  /**
   * Hands the Runnable to TileService.unlockAndRun, which runs it after the user unlocks the
   * device.
   */
  static public void unlockAndRun(OpenVPNTileService aThis, Runnable param1) {
    aThis.unlockAndRun(param1);
  }
  static public String getString(OpenVPNTileService param0, int param1) {
    return param0.getString(param1);
  }
  static public Intent registerReceiver(OpenVPNService param0, BroadcastReceiver param1, IntentFilter param2, int param3) {
    return param0.registerReceiver(param1,param2,param3);
  }
  static public void startForeground(BelkaVpnService param0, int param1, Notification param2, int param3) {
    param0.startForeground(param1,param2,param3);
  }
  static public Tile getQsTile(OpenVPNTileService param0) {
    return param0.getQsTile();
  }
  /**
   * The arguments are the channel id, the user-visible name and the importance, in that order.
   */
  static public NotificationChannel newNotificationChannel(String param0, CharSequence param1, int param2) {
    return new NotificationChannel(param0,param1,param2);
  }
  static public String getString(OpenVPNTileService param0, int param1, Object[] param2) {
    return param0.getString(param1,param2);
  }
  static public void noopSecond() {
  }
  static public ShortcutInfo.Builder newShortcutInfoBuilder(Context param0, String param1) {
    return new ShortcutInfo.Builder(param0,param1);
  }
}
