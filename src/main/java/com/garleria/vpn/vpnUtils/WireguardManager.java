/*
 * Starts, stops and tracks the app's single WireGuard tunnel. startWG publishes connecting and
 * loads the server's config, fetching and saving it when the local lookup errors. runWgVPN then
 * parses the config, rebuilds it with the user's DNS and split-tunnel preferences, and raises the
 * tunnel on the GoBackend kept in PersistentConnectionProperties. Each step pushes a
 * ConnectionStatus into lastKnownStatus, exposed by listenVpnStatus, and a successful start saves
 * the server id that getLastConnectedConfig reads back. Config lookup failures and a tunnel that
 * will not come up go to Fallback, while parse errors only publish not connected.
 */
package com.garleria.vpn.vpnUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.TinyDB;
import com.garleria.vpn.adapters.BeanApps;
import com.garleria.vpn.api.WireguardRepository;
import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.api.beans.WgConfigResponse;
import com.garleria.vpn.database.entity.WgConfigs;
import com.garleria.vpn.vpn.ConnectionStatus;
import com.garleria.vpn.vpn.VPNUtils;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.config.Interface;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class WireguardManager {

  private static WireguardManager instance;
  /**
   * Replays the latest status to new listeners; it is written from the io thread during a start
   * and from whichever thread calls stop or checkCurrentStatus.
   */
  private BehaviorSubject<ConnectionStatus> lastKnownStatus;
  private static final String IPV6DEFAULT = "2000::";
  private static final int IPV6MASK = 3;

  private WireguardManager() {
    lastKnownStatus = BehaviorSubject.create();
  }

  public static WireguardManager getInstance() {
    if (instance == null) {
      instance = new WireguardManager();
    }
    return instance;
  }

  public Flowable<ConnectionStatus> listenVpnStatus() {
    return lastKnownStatus.toFlowable(BackpressureStrategy.LATEST);
  }

  public void startWG(Context context, ServerDetails configInfo, Fallback fallback) {
    WireguardRepository repository = new WireguardRepository();
    // Published before any work so listeners see connecting at once.
    lastKnownStatus.onNext(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
    // The id is narrowed to int for the repository lookup and later for the saved preference.
    int serverId = (int) configInfo.id;
    repository
      .getWgConfig(serverId)
      .subscribeOn(Schedulers.io())
      .observeOn(Schedulers.io())
      .onErrorResumeNext(new Function<Throwable, ObservableSource<WgConfigs>>() {
        @Override
        public ObservableSource<WgConfigs> apply(Throwable throwable)
          throws Exception {
          WgConfigResponse response = repository.fetchWgConfig(serverId).blockingFirst();
          return repository.saveWgConfig(response);
        }
      })
      .subscribeOn(Schedulers.io())
      .observeOn(Schedulers.io())
      .subscribe(
        new Observer<WgConfigs>() {
          @Override
          public void onSubscribe(Disposable d) {
          }

          @Override
          public void onNext(WgConfigs result) {
            lastKnownStatus.onNext(ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
            runWgVPN(context, result.wgConfig, configInfo.id, fallback);
          }

          @Override
          public void onError(Throwable e) {
            Log.e("Wireguard/GoBackend", "unable to get config " + configInfo.title);
            // Fallback is optional here, and a null one means config failures are only logged.
            if (fallback != null) fallback.failed(e);
          }

          @Override
          public void onComplete() {
          }
        }
      );
  }

  private void runWgVPN(Context context, String wgConfiguration, long configId, Fallback fallback) {
    Log.i("wg-config", "config " + configId);
    StringReader sr = new StringReader(wgConfiguration);
    BufferedReader br = new BufferedReader(sr);
    try {
      // A malformed config raises BadConfigException, handled at the bottom with a not connected
      // status.
      Config config = Config.parse(br);

      PersistentConnectionProperties properties = PersistentConnectionProperties.getInstance();
      GoBackend backend = properties.getBackend();
      // The backend is created lazily and stored, so later starts and stop share the same
      // instance.
      if (backend == null) {
        PersistentConnectionProperties.getInstance().setBackend(new GoBackend(context));
        backend = PersistentConnectionProperties.getInstance().getBackend();
      }
      SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(
        AppObj.getGlobalContext()
      );
      Config.Builder builder = new Config.Builder();
      builder.addPeers(config.getPeers());
      // The check comes after copying; a config with no peers ends as an IOException and a not
      // connected status.
      if (config.getPeers().size() == 0) {
        throw new IOException("peers are mandatory");
      }
      Interface.Builder interfaceBuilder = new Interface.Builder();
      interfaceBuilder.addAddresses(config.getInterface().getAddresses());
      dnsSettings(interfaceBuilder, config);
      // Optional.get throws when MTU or listen port is absent, and then both are replaced by these
      // defaults together, so a present MTU is overwritten if only the port is missing.
      try {
        interfaceBuilder.setMtu(config.getInterface().getMtu().get());
        interfaceBuilder.setListenPort(config.getInterface().getListenPort().get());
      } catch (Exception e) {
        interfaceBuilder.setMtu(1280);
        interfaceBuilder.setListenPort(51821);
        e.printStackTrace();
      }
      splitTunnel(interfaceBuilder);

      interfaceBuilder.setKeyPair(config.getInterface().getKeyPair());
      builder.setInterface(interfaceBuilder.build());
      config = builder.build();

      Exception exception = null;

      // Each pass calls setState only while the tunnel is not UP, so after a success the remaining
      // passes just query state; exception keeps the last failure.
      int retryCount = 5;
      for (int i = 0; i < retryCount; i++) {
        try {
          if (backend.getState(properties.getTunnel()) != Tunnel.State.UP) {
            backend.setState(properties.getTunnel(), Tunnel.State.UP, config);
          }
        } catch (Exception e) {
          exception = e;
          e.printStackTrace();
          Log.e("Wireguard/GoBackend", e.toString());
        }
      }

      // The final state decides the outcome: not UP reports the last error to Sentry and the
      // fallback, and UP saves the server id for getLastConnectedConfig.
      if (backend.getState(properties.getTunnel()) != Tunnel.State.UP) {
        Sentry.captureException(exception);
        fallback.failed(exception);
      } else {
        SharedPreferences.Editor edit = shPref.edit();
        edit.putInt("LAST_WG_CONNECTED", (int) configId);
        edit.apply();
      }
    } catch (BadConfigException bce) {
      bce.printStackTrace();
      lastKnownStatus.onNext(ConnectionStatus.LEVEL_NOTCONNECTED);
    } catch (IOException io) {
      io.printStackTrace();
      lastKnownStatus.onNext(ConnectionStatus.LEVEL_NOTCONNECTED);
    }
  }

  /**
   * Callback for a start that could not get a config or could not bring the tunnel up.
   */
  public interface Fallback {
    void failed(Throwable e);
  }

  private void dnsSettings(Interface.Builder interfaceBuilder, Config config)
    throws IOException {
    SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(
      AppObj.getGlobalContext()
    );
    // Ad blocking defaults to on, and then the config's own DNS servers are ignored in favour of
    // the two VPNUtils addresses; search domains are copied in either case.
    if (shPref.getBoolean("blockads_key", true)) {
      Set<InetAddress> blockAds = new HashSet<>();
      // getByName can throw UnknownHostException, an IOException that runWgVPN treats as a failed
      // start.
      InetAddress dns1 = InetAddress.getByName(VPNUtils.ADS_DNS_1);
      InetAddress dns2 = InetAddress.getByName(VPNUtils.ADS_DNS_2);
      blockAds.add(dns1);
      blockAds.add(dns2);
      interfaceBuilder.addDnsServers(blockAds);
    } else {
      interfaceBuilder.addDnsServers(config.getInterface().getDnsServers());
    }
    interfaceBuilder.addDnsSearchDomains(config.getInterface().getDnsSearchDomains());
  }

  private void splitTunnel(Interface.Builder cfgInterface) {
    SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(
      AppObj.getGlobalContext()
    );
    TinyDB tinyDb = new TinyDB(AppObj.getGlobalContext());
    ArrayList<BeanApps> selectedAppsSaved = tinyDb.getListObject(
      "PREF_SELAPPS",
      BeanApps.class
    );

    boolean isSplitTunnelEnabled = shPref.getBoolean("split_apps", false);

    // Per-app routing applies only when split tunnelling is enabled and at least one app was
    // saved; otherwise no include or exclude rule is set.
    if (isSplitTunnelEnabled && selectedAppsSaved.size() > 0) {
      ArrayList<String> packageSelectedApps = new ArrayList<>();
      for (BeanApps beanApps : selectedAppsSaved) {
        packageSelectedApps.add(beanApps.packageName);
      }
      // The default strategy routes only the selected apps, and any other stored value excludes
      // them instead.
      if (
        shPref
          .getString("route_strategy", "enabled_selected")
          .equalsIgnoreCase("enabled_selected")
      ) {
        cfgInterface.includeApplications(packageSelectedApps);
      } else {
        cfgInterface.excludeApplications(packageSelectedApps);
      }
    }
  }

  public void checkCurrentStatus() {
    GoBackend backend = PersistentConnectionProperties.getInstance().getBackend();
    try {
      Set<String> running = backend.getRunningTunnelNames();
      // Any running tunnel counts as connected; its name is not checked.
      if (running.size() > 0) lastKnownStatus.onNext(ConnectionStatus.LEVEL_CONNECTED);
      else lastKnownStatus.onNext(ConnectionStatus.LEVEL_NOTCONNECTED);
    } catch (Exception e) {
      // Also reached when no backend has been created yet, since calling it on null throws.
      lastKnownStatus.onNext(ConnectionStatus.LEVEL_NOTCONNECTED);
    }
  }

  public void stop(Context context) {
    PersistentConnectionProperties properties = PersistentConnectionProperties.getInstance();
    GoBackend backend = properties.getBackend();
    // Same lazy creation as runWgVPN, so stop still has a backend to call when no start has run in
    // this process.
    if (backend == null) {
      PersistentConnectionProperties.getInstance().setBackend(new GoBackend(context));
      backend = PersistentConnectionProperties.getInstance().getBackend();
    }
    try {
      backend.setState(properties.getTunnel(), Tunnel.State.DOWN, null);
      // Not connected is published only if setState succeeds; a failure is just printed.
      lastKnownStatus.onNext(ConnectionStatus.LEVEL_NOTCONNECTED);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * methods to get from shared prefs
   */
  public Observable<ServerDetails> getLastConnectedConfig(Context context) {
    SharedPreferences extPreference = PreferenceManager.getDefaultSharedPreferences(context);
    // 999 is the default when nothing is saved and is treated as having no last server.
    int lastServerId = extPreference.getInt("LAST_WG_CONNECTED", 999);
    if (lastServerId == 999) {
      return Observable.error(new IllegalArgumentException("not found in shared prefs"));
    }
    // Looked up synchronously on the calling thread through the DAO; an unknown id gives an error
    // rather than an empty stream.
    ServerDetails config = AppObj
      .getDefaultInstance()
      .serversDao()
      .getById(lastServerId);
    if (config == null) {
      return Observable.error(new IllegalArgumentException("not found"));
    }
    return Observable.just(config);
  }
}
