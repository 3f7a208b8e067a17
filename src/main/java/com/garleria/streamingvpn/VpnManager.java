/*
 * Static entry point to BelkaVpnService. init stores the Application and API key, start sends them
 * with a Tunnel in a start intent, and status is read from the service's static field and subject.
 * With keep-alive on, enableListener watches for DESTROYED not caused by stopByUser, reads the
 * last saved tunnel from TunnelStore and restarts the service one second later. All state is kept
 * in static fields shared with BelkaVpnService, so init must come before start, which otherwise
 * fails with "SDK not init".
 */
package com.garleria.streamingvpn;

import vpn.sdk.core.TunnelStore;
import vpn.sdk.core.util.LogFactory;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.logging.Logger;

public class VpnManager {

    public static Application context;
    public static String apiKey;
    public static String notificationChannelId = "my_channel_01";
    public static Logger log = LogFactory.getLogger(VpnManager.class);

    public static boolean keepAlive = false;
    /**
     * Holds the single keep-alive subscription, so that each enableListener call can dispose the
     * previous one.
     */
    private static Disposable keepAliveListener;

    public static Context getContext() {
        return context;
    }

    public static Single<Tunnel> getLastConnectedTunnel() {
        return TunnelStore.getInstance(context).getLastTunnel();
    }

    public static String getNotificationChannelId() {
        return notificationChannelId;
    }

    public static Single<ServiceStatus> getVpnStatus() {
        ServiceStatus status = BelkaVpnService.status;
        // Falls back to STOPPED if the service's static status is ever null.
        if (status == null) return Single.just(ServiceStatus.STOPPED);

        return Single.just(status);
    }

    public static void init(final Application context, final String apiKey) {
        VpnManager.context = context;
        VpnManager.apiKey = apiKey;
    }

    public static boolean isKeepAlive() {
        return keepAlive;
    }

    public static Flowable<ServiceStatus> listenVpnStatus() {
        // hide() keeps callers from pushing into the subject; LATEST keeps only the newest status
        // when a subscriber falls behind. Nothing is emitted until the service first calls
        // setStatus in onCreate.
        return BelkaVpnService.statusSubject.hide().toFlowable(BackpressureStrategy.LATEST);
    }

    public static Intent prepare(final Context context) {
        // Returns null when VPN consent is already granted, otherwise the Intent for the system
        // consent screen.
        return VpnService.prepare(context);
    }

    /**
     * Each call with true replaces the listener. Passing false stops restarts only through the
     * flag, which the listener checks on every event.
     */
    public static void setAlwaysKeepAlive(final boolean alwaysKeepAlive) {
        VpnManager.keepAlive = alwaysKeepAlive;
        if (alwaysKeepAlive) {
            new VpnManager().enableListener();
        }
    }

    public static void setLastConnectedTunnel(final Tunnel tunnel) {
        TunnelStore.getInstance(context).saveTunnel(tunnel.userId, tunnel.country);
    }

    public static Single<Boolean> start(final Context context, final Tunnel tunnel) {
        // true only means the start intent was sent; connection failures are reported later
        // through the status stream.
        if (context != null && apiKey != null) {
            final Intent intent = new Intent(context, BelkaVpnService.class);
            intent.putExtra(Const.API_KEY, apiKey);
            intent.putExtra(Const.USER_ID, tunnel.getUserId());
            intent.putExtra(Const.COUNTRY_TO_SET, tunnel.getCountry());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

            return Single.just(true);
        } else {
            return Single.error(new IOException("SDK not init"));
        }
    }

    public static void stopManual() {
        // Does nothing if no service has yet passed its early onStartCommand checks.
        if (BelkaVpnService.lastInstance != null) {
            BelkaVpnService.lastInstance.stopByUser();
        }
    }

    public void enableListener() {
        if (keepAliveListener != null) keepAliveListener.dispose();
        // The subscriber receives each status change, and at first the subject's latest value, on
        // a new thread.
        keepAliveListener = listenVpnStatus()
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Consumer<ServiceStatus>() {
                    @Override
                    public void accept(final ServiceStatus serviceStatus) throws Exception {
                        if (serviceStatus == ServiceStatus.DESTROYED) {
                            // Both flags are read at event time, so setAlwaysKeepAlive(false) or
                            // stopByUser suppresses a restart without disposing the listener.
                            if (VpnManager.keepAlive && !BelkaVpnService.manualStop) {
                                log.info("Restarting service, received DESTROYED");
                                VpnManager.getLastConnectedTunnel()
                                        .doOnError(new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) throws Exception {
                                                log.throwing(VpnManager.class.getSimpleName(), "getLastConnectedTunnel", throwable);
                                            }
                                        })
                                        .subscribe(new Consumer<Tunnel>() {
                                            @Override
                                            public void accept(Tunnel tunnel) throws Exception {
                                                // An empty country means no tunnel has been saved
                                                // yet, so there is nothing to restart.
                                                if (tunnel.country == null || tunnel.country.isEmpty()) {
                                                    log.info("Never connected yet, ignoring...");
                                                } else {
                                                    log.info("Starting VPN after failure...");

                                                    // Waits 1000 ms before preparing and restarting with
                                                    // the saved tunnel.
                                                    new Handler()
                                                            .postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    VpnManager.prepare(VpnManager.context);
                                                                    VpnManager.start(VpnManager.context, tunnel).subscribe();
                                                                }
                                                            }, 1000);
                                                }
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) throws Exception {
                                                // Already logged by doOnError.
                                            }
                                        });
                            }
                        }
                    }
                });
    }
}
