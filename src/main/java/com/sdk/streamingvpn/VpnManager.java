/*
 * Static entry point of the VPN SDK; all its state is static and shared by every caller. init
 * stores the Application and API key, and start passes the key, user id and country to
 * BelkaVpnService as Intent extras. start returns an IOException Single until init has run. Status
 * is read from the service's static fields. setAlwaysKeepAlive(true) subscribes to the status
 * stream and, on DESTROYED, restarts the last stored tunnel after one second. These restarts are
 * bounded by a counter that start raises and stopManual resets.
 */
package com.sdk.streamingvpn;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.sdk.streamingvpn.logger.LoggerHelper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Main class for manage open vpn service,
 * for start use prepare and start
 *
 * @see VpnManager#prepare(Context)
 * @see VpnManager#start(Context, Tunnel)
 */
public class VpnManager {
    private static Logger log = LoggerHelper.getLogger(VpnManager.class);
    private static Application context;
    private static String apiKey;
    private static boolean keepAlive = false;
    private static Disposable keepAliveListener;
    private static String notificationChannelId = "my_channel_01";
    /**
     * Restarts stop once curRetryCount exceeds this value. After one user start (count 1),
     * automatic restarts bring the count to 2, 3 and 4, and the next DESTROYED is ignored, so the
     * service restarts three times.
     */
    private static int maxRetryCount = 3;
    /**
     * Raised by every start call, manual or automatic, and reset only by stopManual.
     */
    private static int curRetryCount = 0;

    private VpnManager() {
    }

    public static void init(Application applicationContext, String aKey) {
        context = applicationContext;
        apiKey = aKey;
    }


    public static Context getContext() {
        return context;
    }

    /**
     * Return last know sdk vpn status
     *
     * @return <ServiceStatus>
     */
    public static Single<ServiceStatus> getVpnStatus() {
        // A null status means the service has not reported yet, so STOPPED is returned.
        if (BelkaVpnService._serviceStatus == null) {
            return Single.just(ServiceStatus.STOPPED);
        } else {
            return Single.just(BelkaVpnService._serviceStatus);
        }

    }

    /**
     * Subscribe to vpn status packages
     *
     * @return <ServiceStatus>
     */
    public static Flowable<ServiceStatus> listenVpnStatus() {
        // hide keeps subscribers from casting the stream back to its source and emitting into it;
        // LATEST keeps only the newest status for a slow subscriber.
        return BelkaVpnService.lastKnownStatus.hide().toFlowable(BackpressureStrategy.LATEST);
    }

    /**
     * Starting vpn Service
     * First time after install must called
     * In pair with {@link android.app.Activity#startActivityForResult(Intent, int)}
     *
     * @return {@link Intent}
     */
    public static Intent prepare(Context context) {
        return BelkaVpnService.prepare(context);
    }


    /**
     * Starting new vpn task
     */
    public static Single<Boolean> start(Context context, Tunnel tunnel) {
        // The context argument and the key from init must both be non-null. A null tunnel throws
        // NullPointerException here instead of producing an error Single.
        if (context != null && apiKey != null) {
            Intent Service = new Intent(context, BelkaVpnService.class);
            Service.putExtra("API_KEY", apiKey);
            Service.putExtra("USER_ID", tunnel.getUserId());
            Service.putExtra("COUNTRY_TO_SET", tunnel.getCountry());
            // From Android O a background start must use startForegroundService, after which the
            // service has to call startForeground promptly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(Service);
            } else {
                context.startService(Service);
            }

            curRetryCount++;
            return Single.just(true);
        } else {
            return Single.error(new IOException("SDK not init"));
        }
    }

    /**
     * Vpn service will be stopped manual and not automatic restart
     */
    public static void stopManual() {
        // instance is null when no service is running, and then only the counter is reset, which
        // gives keep-alive its full retry budget again.
        if (BelkaVpnService.instance != null) {
            BelkaVpnService.instance.stopManual();
        }
        curRetryCount = 0;
    }

    /**
     * Keep vpn connection alive: restart the service when it is destroyed
     */
    public static void setAlwaysKeepAlive(boolean val) {
        VpnManager.keepAlive = val;
        if (val) {
            // enableListener is an instance method, so a throwaway instance is created; everything
            // it touches is static.
            VpnManager vpnManager = new VpnManager();
            vpnManager.enableListener();
        }
    }


    public static boolean isKeepAlive() {
        return keepAlive;
    }

    public static Single<Tunnel> getLastConnectedTunnel() {
        return Preferences.getPreferences(context).getLastConnectedTunnel();
    }

    public static void setLastConnectedTunnel(Tunnel tunnel) {
        Preferences.getPreferences(context).setLastConnectedTunnel(tunnel.userId, tunnel.country);
    }



    public static String getNotificationChannelId() {
        return notificationChannelId;
    }

    protected void enableListener() {
        // Disposing the old subscription first leaves a single listener even when keep-alive is
        // enabled repeatedly.
        if (keepAliveListener != null) keepAliveListener.dispose();
        keepAliveListener = VpnManager.listenVpnStatus().subscribeOn(Schedulers.newThread()).subscribe(new Consumer<ServiceStatus>() {
            @Override
            public void accept(ServiceStatus serviceStatus) throws Exception {
                // Restarts only on DESTROYED, only while keep-alive is on, and only if the service
                // was not stopped through stopManual.
                if (serviceStatus == ServiceStatus.DESTROYED && VpnManager.keepAlive && !BelkaVpnService.stoppedManual) {
                    log.info("Restarting service, received DESTROYED");
                    log.info("Retry count " + curRetryCount);

                    if (curRetryCount > maxRetryCount) {
                        log.info("Retry count over limit " + maxRetryCount);
                        return;
                    }
                    getLastConnectedTunnel().subscribe(new Consumer<Tunnel>() {
                        @Override
                        public void accept(final Tunnel tunnel) throws Exception {
                            // A null or empty country means no tunnel has been stored yet.
                            if (tunnel.country == null || tunnel.country.isEmpty()) {
                                log.info("Never connected yet, ignoring...");
                            } else {
                                log.info("Starting VPN after failure...");
                                // After one second, prepare and start run again with the stored
                                // tunnel. start raises curRetryCount, which the limit check reads
                                // on the next DESTROYED.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        prepare(context);
                                        start(context, tunnel).subscribe();
                                    }
                                }, 1000);                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            log.throwing("VpnManager", "getLastConnectedTunnel", throwable);

                        }
                    });
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                log.throwing("VpnManager", "getLastConnectedTunnel", throwable);

            }
        });
    }
}
