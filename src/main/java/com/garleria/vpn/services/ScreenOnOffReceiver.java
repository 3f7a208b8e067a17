/*
 * Broadcast receiver whose empty onReceive body ignores every broadcast delivered to it.
 */
package com.garleria.vpn.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenOnOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
