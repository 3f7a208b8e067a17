/*
 * Runs the VPN as an Android service. onStartCommand reads the start intent's extras (an optional
 * properties asset, country, API key and user id) into the VpnConfig singleton, then waits for
 * ConfigLoader, or skips it in debug mode, before handing a worker Runnable to a single-thread
 * executor. The worker builds the tun interface from VpnConfig's address, MTU, allowed apps, DNS
 * servers and routes, runs a TunnelConnection over it, and cleans up in a finally block. Every
 * state change goes through setStatus, which publishes to a static field, a shared subject and
 * StatusReporter, so VpnManager can observe the service without binding to it.
 */
package com.garleria.streamingvpn;

import vpn.sdk.core.AddressRange;
import vpn.sdk.core.ConfigLoader;
import vpn.sdk.core.StatusReporter;
import vpn.sdk.core.VpnConfig;
import vpn.sdk.core.connection.TunnelConnection;
import vpn.sdk.core.service.ServiceHost;
import vpn.sdk.core.util.LogFactory;
import vpn.sdk.core.util.ServiceWrapper;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.garleria.notificationmodule.NotificationBuilder;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import timber.log.Timber;

public class BelkaVpnService extends VpnService implements ServiceHost {

    /**
     * Assigned at the end of each onStartCommand that gets past the early checks;
     * VpnManager.stopManual uses it to reach the running instance.
     */
    public static BelkaVpnService lastInstance;
    /**
     * Static, so VpnManager.getVpnStatus can read it without a reference to the service.
     */
    public static ServiceStatus status = ServiceStatus.STOPPED;
    /**
     * A BehaviorSubject replays the latest status to each new subscriber, so the keep-alive
     * listener sees the current state as soon as it subscribes.
     */
    public static BehaviorSubject<ServiceStatus> statusSubject = BehaviorSubject.create();
    public static Logger logger = LogFactory.getLogger(BelkaVpnService.class);
    /**
     * Set only by stopByUser and cleared when a worker starts; the keep-alive listener in
     * VpnManager skips the restart while it is true.
     */
    public static boolean manualStop = false;

    public Thread vpnThread;
    public VpnService.Builder builder;
    public TunnelConnection connection;
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public ParcelFileDescriptor tunInterface = null;

    /**
     * Updates the static field before emitting, so a subscriber that reads BelkaVpnService.status
     * inside its callback sees the new value.
     */
    private void setStatus(final ServiceStatus status) {
        BelkaVpnService.status = status;
        statusSubject.onNext(status);

        StatusReporter.report(status);
    }

    /**
     * Shared by stop and onDestroy; the fields are nulled after use, so a second call skips those
     * blocks, and shutdownNow on an already shut down executor does nothing further.
     */
    private void teardown() {
        if (this.connection != null) {
            this.connection.stop();
            this.connection = null;
        }
        if (this.vpnThread != null) {
            logger.info("Stopping VPN Service...");
            this.vpnThread.interrupt();
            this.vpnThread = null;
        }
        try {
            // shutdownNow also interrupts a worker that is already running on the executor.
            this.executor.shutdownNow();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Observers see STOPPED here even when the caller has just reported FAILED, because failure
     * paths call setStatus(FAILED) and then stop().
     */
    public void stop() {
        teardown();
        setStatus(ServiceStatus.STOPPED);
        stopSelf();
    }

    /**
     * manualStop must be set before stop(), since stopSelf leads to onDestroy and a DESTROYED
     * event that the keep-alive listener would otherwise answer with a restart.
     */
    public void stopByUser() {
        manualStop = true;
        stop();
    }

    @Override
    public void onCreate() {
        logger.info("onCreate()");
        setStatus(ServiceStatus.STOPPED);
        // On O and later the notification goes through NotificationBuilder on VpnManager's
        // channel; earlier versions call startForeground with id 1 and an empty Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            startForeground(1, new Notification());
        }
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy VPN Service");
        this.teardown();
        // DESTROYED is the only status that VpnManager's keep-alive listener acts on.
        setStatus(ServiceStatus.DESTROYED);
    }

    @Override
    public void onRevoke() {
        logger.info("onRevoke VPN Service");
        // Reported before super.onRevoke(), whose base implementation stops the service, which in
        // turn leads to onDestroy and DESTROYED.
        setStatus(ServiceStatus.REVOKED);
        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("Entered onStartCommand.");

        // The guard checks only the connection field, which is set once a tunnel is established
        // and cleared by the worker's finally block and by teardown.
        if (this.connection != null) {
            logger.warning("Service already running");
            return START_STICKY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeated on each start request on O and later, in addition to the call in onCreate.
            startForegroundNotification();
        }

        // A sticky restart after the process was killed brings no intent, and so no API key.
        if (intent == null || intent.getExtras() == null) {
            setStatus(ServiceStatus.FAILED);
            stop();
            return START_STICKY;
        }
        // IP_DEBUG, ASSETS_FILE and IS_DEBUG are optional debug extras; without ASSETS_FILE,
        // VpnConfig keeps whatever configuration it already has.
        String debugIp = intent.getExtras().getString("IP_DEBUG");
        String assetFile = intent.getExtras().getString("ASSETS_FILE");
        if (assetFile != null && !assetFile.isEmpty()){
            Log.d("===debug===", assetFile);
            try {
                InputStream in = getAssets().open(assetFile);
                // The text rewrite needs API N because BufferedReader.lines() returns a
                // java.util.stream Stream; on older versions the asset is loaded unchanged.
                if (debugIp != null && !debugIp.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    BelkaVpnService.logger.info("Replacing Debug IP's to " + debugIp);
                    String res = new BufferedReader(new InputStreamReader(in))
                            .lines().parallel().collect(Collectors.joining("\n"));
                    in.close();
                    res = res.replaceAll("0.0.0.0", debugIp);
                    BelkaVpnService.logger.info("Replacing Debug res " + res);
                    in = new ByteArrayInputStream(res.getBytes(StandardCharsets.UTF_8));
                }
                Properties properties = new Properties();
                // Any exception here, including a missing asset, a read error or a rejection from
                // VpnConfig.load, goes to the catch, which reports FAILED and stops the service.
                properties.load(in);
                in.close();

                Log.d("===debug===", properties.toString());

                VpnConfig.load(properties);
            } catch (Exception e) {
                Timber.e(e);
                setStatus(ServiceStatus.FAILED);
                stop();
                return START_STICKY;
            }
        }

        String country = intent.getExtras().getString(Const.COUNTRY_TO_SET);
        // A missing or empty country leaves the country already held by VpnConfig in place.
        if (country != null && !country.isEmpty()){
            Log.d("===debug===", country);
            VpnConfig.getInstance().setCountry(country);
        }

        String apiKey = intent.getExtras().getString(Const.API_KEY);
        // The API key and user id are both required; if either is missing or empty, the service
        // stops before any config load or worker starts.
        if (apiKey == null || apiKey.isEmpty()) {
            setStatus(ServiceStatus.FAILED);
            stop();
            return START_STICKY;
        }

        String userId = intent.getExtras().getString(Const.USER_ID);
        if (userId == null || userId.isEmpty()) {
            setStatus(ServiceStatus.FAILED);
            stop();
            return START_STICKY;
        }

        VpnConfig.getInstance().setApiKey(apiKey);
        VpnConfig.getInstance().setUserId(userId);
        // init runs after the key and user id are set, so it sees the values from this intent.
        VpnConfig.getInstance().init(getContentResolver(), getApplicationContext());

        // The Thread object is never started itself; it is submitted to the executor as a
        // Runnable, so run() executes on the executor's thread.
        vpnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared here so that a later destroy not caused by the user can trigger the
                    // keep-alive restart.
                    manualStop = false;
                    VpnConfig config = VpnConfig.getInstance();

                    AddressRange info = config.getInterfaceAddress();
                    // A null interface address ends the run; the finally block still reports
                    // STOPPED right after FAILED.
                    if (info == null) {
                        logger.warning("Can't start without Internet connection");
                        setStatus(ServiceStatus.FAILED);
                        return;
                    }

                    // Builder is VpnService's inner class, so it is tied to this service instance.
                    builder = new Builder();

                    logger.info("Starting VPN Service...");

                    builder.setSession("BelkaVPNService");
                    builder.addAddress(info.getAddress(), info.getPrefixLength());

                    int mtu = config.getMtu();
                    // A value of zero or less leaves the system's default MTU.
                    if (mtu > 0)
                        builder.setMtu(mtu);

                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    // If the list is empty, no app is added and the VPN applies to all apps.
                    // Unlike routes, each package is not wrapped in its own try, so one
                    // uninstalled package throws and ends the whole run through the outer catch.
                    for (String pkg : config.getAllowedApps()) {
                        builder.addAllowedApplication(pkg);
                        am.killBackgroundProcesses(pkg);
                        logger.info("App added: " + pkg);
                    }

                    for (InetAddress dns : config.getDnsServers()) {
                        builder.addDnsServer(dns);
                        logger.info("DNS added: " + dns);
                    }

                    AddressRange[] includedRoutes = config.getRoutes();
                    for (AddressRange route : includedRoutes) {
                        // Each route has its own try, so one rejected route is logged and skipped
                        // while the rest are still added.
                        try {
                            builder.addRoute(route.getAddress(), route.getPrefixLength());
                            logger.info("Route added: " + route);
                        } catch (Exception e) {
                            logger.severe("Couldn't add route: " + route + " >> " + e);
                        }
                    }

                    // establish() returns null when the app has not been granted VPN consent
                    // through VpnService.prepare.
                    tunInterface = builder.establish();
                    if (tunInterface == null) {
                        logger.severe("Could not establish VPN Connection");
                        setStatus(ServiceStatus.FAILED);
                    } else {
                        // Both streams share the tun file descriptor: packets are read from it and
                        // written back to it.
                        FileInputStream fis = new FileInputStream(tunInterface.getFileDescriptor());
                        FileOutputStream fos = new FileOutputStream(tunInterface.getFileDescriptor());

                        connection = new TunnelConnection(BelkaVpnService.this, fis, fos);

                        logger.info("VPN Service started");
                        // STARTED has already been reported before submit, so subscribers receive
                        // it twice.
                        setStatus(ServiceStatus.STARTED);

                        VpnConfig.getInstance().setServiceWrapper(new ServiceWrapper(BelkaVpnService.this));

                        // Saves the user id and country in TunnelStore, where the keep-alive
                        // listener reads them back to restart with the same tunnel.
                        VpnManager.setLastConnectedTunnel(new Tunnel(VpnConfig.getInstance().getUserId(), VpnConfig.getInstance().getCountry()));

                        connection.run();
                    }
                } catch (Exception e) {
                    Timber.e(e);
                } finally {
                    // Runs on every exit from the worker (normal return, exception, null address
                    // or failed establish), so the tunnel, descriptor and status are always reset
                    // to STOPPED.
                    if (connection != null) {
                        connection.stop();
                        connection = null;
                    }
                    try {
                        if (tunInterface != null) {
                            tunInterface.close();
                            tunInterface = null;
                        }
                    } catch (Exception e) {
                        // closing errors are ignored
                    }
                    setStatus(ServiceStatus.STOPPED);
                }
            }
        }, "PHVpnService");
        // PENDING lasts until the debug branch or the config load callback below decides whether
        // the worker runs.
        setStatus(ServiceStatus.PENDING);

        // Debug starts skip the remote config load and submit the worker at once.
        if (intent.getExtras().getBoolean("IS_DEBUG")) {
            setStatus(ServiceStatus.STARTED);
            this.executor.submit(vpnThread);
        } else {
            ConfigLoader.getInstance().loadConfig()
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean configLoaded) throws Exception {
                            // false from the loader and an error both end with FAILED then stop();
                            // only true submits the worker.
                            if (configLoaded) {
                                setStatus(ServiceStatus.STARTED);
                                executor.submit(vpnThread);
                            } else {
                                setStatus(ServiceStatus.FAILED);
                                stop();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Timber.e(throwable);
                            setStatus(ServiceStatus.FAILED);
                            stop();
                        }
                    });
        }

        // Set synchronously even while the config load is still pending, so stopManual can already
        // stop this instance.
        lastInstance = this;
        return START_STICKY;
    }

    /**
     * Shows the foreground notification on VpnManager's channel, with notification id 0 passed as
     * a string.
     */
    private void startForegroundNotification() {
        String notificationChannelId =
                VpnManager.getNotificationChannelId();

        int notificationId = 0;
        //pass the Context, channel id and notification id to build a notification
        NotificationBuilder.getInstance(this)
                .showNotification(this, "VPN Service", "us",
                        notificationChannelId, "created", String.valueOf(notificationId));        }
}
