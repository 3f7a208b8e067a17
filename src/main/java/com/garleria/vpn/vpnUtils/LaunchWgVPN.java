/*
 * Headless launcher that restores the last WireGuard server and falls back to OpenVPN. onCreate
 * shows the launch layout and runs startVpnFromIntent, which asks WireguardManager for the server
 * saved as last connected and starts it. If no server is found, or WireguardManager reports
 * failure through its Fallback, startOVPN relaunches LaunchVPN with the OpenVPN profile UUID this
 * activity was started with.
 */
package com.garleria.vpn.vpnUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.R;
import com.garleria.vpn.api.beans.ServerDetails;
import com.wireguard.android.backend.GoBackend;

import de.blinkt.openvpn.LaunchVPN;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class LaunchWgVPN extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.launchvpn);
    startVpnFromIntent();
  }

  private void startVpnFromIntent() {
    WireguardManager wg = WireguardManager.getInstance();
    GoBackend.VpnService.prepare(LaunchWgVPN.this);
    wg.getLastConnectedConfig(AppObj.getGlobalContext())
      .observeOn(Schedulers.io())
      .subscribeOn(Schedulers.io())
      .subscribe(new Observer<ServerDetails>() {
        @Override
        public void onSubscribe(Disposable d) {}

        @Override
        public void onNext(ServerDetails server) {
          // Reached only when a saved server id exists and resolves to a stored server; otherwise
          // onError below switches to OpenVPN.
          Log.i("debug", "found last connected profile - " + server.title);
          wg.startWG(
            AppObj.getGlobalContext(),
            server,
            new WireguardManager.Fallback() {
              @Override
              public void failed(Throwable e) {
                e.printStackTrace();
                startOVPN();
              }
            }
          );
          // The activity finishes once startWG returns, while the config fetch and tunnel start go
          // on asynchronously inside WireguardManager.
          finish();
        }

        @Override
        public void onError(Throwable e) {
          e.printStackTrace();
          startOVPN();
        }

        @Override
        public void onComplete() {}
      });
  }

  private void startOVPN() {
    // The UUID comes from the intent that opened this activity and is null when no OpenVPN profile
    // was known; it is forwarded unchanged.
    String shortcutUUID =
      getIntent()
        .getStringExtra("de.blinkt.openvpn.shortcutProfileUUID");
    Intent launchVpn = new Intent(Intent.ACTION_MAIN);
    launchVpn.setClass(LaunchWgVPN.this, LaunchVPN.class);
    launchVpn.putExtra(
      "de.blinkt.openvpn.shortcutProfileUUID",
      shortcutUUID
    );
    launchVpn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    launchVpn.putExtra(
      "de.blinkt.openvpn.showNoLogWindow",
      true
    );
    startActivity(launchVpn);

    finish();
  }
}
