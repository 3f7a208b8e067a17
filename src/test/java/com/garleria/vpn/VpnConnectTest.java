package com.garleria.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.garleria.streamingvpn.BelkaVpnService;
import com.garleria.streamingvpn.ServiceStatus;
import com.garleria.vpn.api.UsersRepository;
import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.api.beans.UserBean;
import com.garleria.vpn.host.ShadowVpnBuilder;
import com.garleria.vpn.utils.UserManagement;
import com.garleria.vpn.viewMain.presenters.MainActivityPresenter;
import com.garleria.vpn.vpn.ConnectionStatus;
import com.garleria.vpn.vpnUtils.BootReceiverManager;
import com.garleria.vpn.vpnUtils.LaunchWgVPN;
import com.garleria.vpn.vpnUtils.StatusPull;
import com.garleria.vpn.vpnUtils.VpnTypes;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import de.blinkt.openvpn.LaunchVPN;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import de.blinkt.openvpn.api.ExternalOpenVPNService;

/**
 * Choosing a server, connecting and disconnecting through MainActivityPresenter as the main
 * screen drives it, for each engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnConnectTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new presenter per test, since JUnit builds a new instance of this class for each test
     * method.
     */
    private final MainActivityPresenter presenter = new MainActivityPresenter();
    private final ScreenView view = new ScreenView();

    @Before
    public void signInAndGrantVpn() {
        // The backend must be up before any request, because it also points ApiClient's base URL
        // at its port.
        TestBackend.start();
        // A random e-mail keeps every test's account distinct on the shared backend; the third
        // argument is a time one day (86,400 s) ahead, in Unix seconds.
        UserBean user = UsersRepository.getInstance()
                .registerManual("vpn-" + UUID.randomUUID() + "@mail.example", "password1",
                        System.currentTimeMillis() / 1000 + 86_400, "-").blockingFirst().data;
        UserManagement.setCurrentUser(user);
        // A null prepare result makes VpnService.prepare report consent as already granted, which
        // ScreenView.requestVPN asserts.
        ShadowVpnService.setPrepareResult(null);
        // The view must be attached before onCreate so that statuses raised during startup are
        // recorded.
        presenter.attachView(view);
        presenter.onCreate();
    }

    @After
    public void stopKoin() {
        // Disconnect first, while Koin still runs, then stop Koin so the next test does not
        // inherit this one's global context.
        presenter.disconnectVPN();
        GlobalContext.INSTANCE.stop();
    }

    private static ServerDetails server(long id, String geo, String type) {
        ServerDetails server = new ServerDetails();
        server.id = id;
        server.geo = geo;
        server.icon = geo;
        server.title = geo.toUpperCase();
        server.type = type;
        server.ip = "127.0.1." + id;
        server.config = "client\nremote " + server.ip + " 1194\nproto udp\n";
        return server;
    }

    /** The list returns the chosen server to the main screen (request 456). */
    private void select(ServerDetails server) {
        // The server travels as JSON under Core.INTENT_MODEL_JSON, as the list screen's result
        // would carry it.
        Intent result = new Intent().putExtra(Core.INTENT_MODEL_JSON, new Gson().toJson(server));
        presenter.onActivityResult(456, Activity.RESULT_OK, result);
    }

    private void connectAndDisconnect() {
        // Waits for the view to show the connection, clicks the button again and waits until the
        // view reports the tunnel down.
        TestBackend.await(() -> view.last.equals("connected"));
        presenter.startVPNClicked();
        TestBackend.await(() -> view.last.equals("disconnected"));
    }

    @Test
    public void wireguardIsTheDefault() {
        select(server(2, "de", "1"));
        connectAndDisconnect();
        assertTrue(view.shown.contains("connected"));
        // 999 is only a fallback; the assertion needs the stored id to be the chosen server's id,
        // 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("LAST_WG_CONNECTED", 999));
        // No log line may contain the WireGuard PrivateKey text.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("PrivateKey")));
    }

    /** A closed main screen's presenter hears no more statuses. */
    @Test
    public void aClosedScreenHearsNoMoreStatuses() {
        // Starts from a disconnected state so the later status is a fresh transition.
        TestBackend.await(() -> !presenter.vpnConnected());
        // A presenter that is never attached and is destroyed at once stands for a closed screen.
        MainActivityPresenter closed = new MainActivityPresenter();
        closed.destroy();
        select(server(2, "de", "1"));
        TestBackend.await(() -> view.last.equals("connected"));
        // One more idle delivers anything still queued before the closed presenter is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(closed.vpnConnected());
    }

    /** A failed validation leaves the next one free to run, and with no stored user fails quietly. */
    @Test
    public void aFailedValidationNeitherBlocksTheNextNorCrashes() {
        UserBean user = UserManagement.getCurrentUser();
        // The stored expiry and token are kept so they can be restored, and so the last step can
        // tell a fresh check from stale data.
        long expire = user.subscription_expire;
        String token = user.token;
        List<Throwable> crashes = new ArrayList<>();
        // Errors RxJava cannot deliver are collected here instead of being rethrown on the thread.
        RxJavaPlugins.setErrorHandler(crashes::add);
        // The trampoline runs io work on the calling thread, so each check has finished before the
        // looper is idled.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            // With no stored user the check must end without any undelivered error.
            UserManagement.logoutUser();
            presenter.checkSubscription();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(crashes.toString(), crashes.isEmpty());

            user.token = "revoked";
            // An expiry 100 s earlier than the stored one makes the final wait prove a new check
            // ran: with E stored before, the user holds E - 100 until a check rewrites it to E.
            user.subscription_expire = expire - 100;
            UserManagement.setCurrentUser(user);
            // This check fails with no view attached; only the absence of a thrown exception is
            // required here.
            presenter.detachView();
            presenter.checkSubscription();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restores the default handlers and schedulers so later tests run their io work on
            // real threads.
            RxJavaPlugins.reset();
        }
        user.token = token;
        UserManagement.setCurrentUser(user);
        presenter.attachView(view);
        presenter.checkSubscription();
        // Passes only when a check after the failed ones runs and writes the expiry again.
        TestBackend.await(() -> UserManagement.getCurrentUser().subscription_expire == expire);
    }

    @Test
    public void openVpnForAnotherProtocol() {
        // commit, not apply, so the preference is written before the presenter reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selected_protocol", "2").commit();
        // Gives the presenter the binder of a created ExternalOpenVPNService, as a bound
        // connection would.
        presenter.attachService(Robolectric.buildService(ExternalOpenVPNService.class).create().get().onBind(new Intent()));
        select(server(3, "gb", "1"));
        connectAndDisconnect();

        presenter.copyLogs();
        // The copy can land later, so the test waits until the clipboard holds a clip.
        TestBackend.await(() -> ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        String logs = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The expected line joins the server's geo and its address derived from id 3.
        assertTrue(logs, logs.contains("CONNECTED gb 127.0.1.3"));
    }

    @Test
    public void streamingServerRunsTheStreamingService() {
        select(server(100, "us_1", "3"));
        // peek waits without consuming; the following get takes the intent out of the
        // started-services queue.
        TestBackend.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BelkaVpnService.class.getName(), start.getComponent().getClassName());
        // The device runs the service the app asked for.
        Robolectric.buildService(BelkaVpnService.class, start).create().startCommand(0, 1);
        connectAndDisconnect();
        // ShadowVpnBuilder records the builder calls, so this shows a default route covering all
        // IPv4 traffic was added.
        assertTrue(ShadowVpnBuilder.calls.contains("route 0.0.0.0/0"));
        assertEquals("US", com.garleria.streamingvpn.VpnManager.getLastConnectedTunnel().blockingGet().getCountry());

        // The system restarts a killed sticky service with no intent.
        BelkaVpnService restarted = Robolectric.buildService(BelkaVpnService.class).create().get();
        // A restart with a null intent must still be sticky and leave the service reported as
        // stopped.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 2));
        assertEquals(ServiceStatus.STOPPED, BelkaVpnService.status);
    }

    @Test
    public void automaticResolvesTheBestServer() {
        ServerDetails automatic = ServerDetails.getAutomatic();
        // Starts from the automatic placeholder instead of a server chosen in the list.
        presenter.setDetails(automatic);
        // Request 7 with RESULT_OK is the answer the view gives after consent, so it stands for
        // the user granting the tunnel.
        presenter.onActivityResult(7, Activity.RESULT_OK, null);
        TestBackend.await(() -> view.last.equals("connected"));
        // The placeholder must be replaced by a real server: geo "us", and no longer marked
        // default.
        assertEquals("us", presenter.getDetails().geo);
        assertFalse(presenter.getDetails().isDefault);
    }

    @Test
    public void expiredUserGetsNoTunnel() {
        // Marks the subscription as expired before any connect attempt.
        new TinyDB(app).putBoolean(Core.PREF_EXPIRED, true);
        select(server(2, "de", "1"));
        presenter.startVPNClicked();
        // The expired view is expected twice, once for the selection and once for the click, and
        // consent is never requested.
        assertEquals(2, view.shown.stream().filter("expired"::equals).count());
        assertFalse(view.shown.contains("requestVPN"));
    }

    @Test
    public void bootRestartsTheLastTunnelTypeOnlyWhenAsked() {
        // The boot receiver is checked after a WireGuard tunnel has been up.
        select(server(2, "de", "1"));
        TestBackend.await(() -> view.last.equals("connected"));
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

        new BootReceiverManager().onReceive(app, boot);
        TestBackend.await(() -> true);
        // Without the restartvpnonboot preference, boot starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // commit so the receiver reads the new value straight away.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("restartvpnonboot", true).commit();
        new BootReceiverManager().onReceive(app, boot);
        TestBackend.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // With the preference set, boot starts LaunchWgVPN, the launcher for the last tunnel's
        // engine.
        assertEquals(LaunchWgVPN.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A stop that another engine reports late is dropped while a tunnel is up, as the boot restart relies on. */
    @Test
    public void aLateStopFromAnotherEngineLeavesTheTunnelUp() {
        // Flushes statuses from startup so only the posts below are counted.
        shadowOf(Looper.getMainLooper()).idle();
        StatusPull pull = StatusPull.getInstance();
        pull.postStatus(ConnectionStatus.LEVEL_CONNECTED.name(), VpnTypes.WG);
        // The NOTCONNECTED status comes from STREAMING while WG reports a tunnel up.
        pull.postStatus(ConnectionStatus.LEVEL_NOTCONNECTED.name(), VpnTypes.STREAMING);
        pull.postStatus(ConnectionStatus.LEVEL_CONNECTED.name(), VpnTypes.WG);
        // Two "connected" entries show both WG posts reached the view.
        TestBackend.await(() -> view.shown.stream().filter("connected"::equals).count() == 2);
        // From the first "connected" on, no "disconnected" may appear, so the STREAMING stop was
        // dropped.
        assertFalse(view.shown.subList(view.shown.indexOf("connected"), view.shown.size()).contains("disconnected"));
        // The stored status keeps WG as its source.
        assertEquals(VpnTypes.WG, pull.getStatusFromStorage(app).blockingGet().getSource());
    }

    /** The main screen's part: a permission request answered by the device, then the result. */
    private final class ScreenView implements MainActivityPresenter.View {
        /**
         * Every call in order, for counting and ordering checks; last holds the newest entry for
         * waits.
         */
        final List<String> shown = new ArrayList<>();
        String last = "";

        private void show(String what) {
            shown.add(what);
            last = what;
        }

        public void requestVPN() {
            show("requestVPN");
            // Grants consent the way the system dialog returns: prepare gives null, then result 7
            // reaches the presenter.
            assertNull(presenter.prepare(app));
            presenter.onActivityResult(7, Activity.RESULT_OK, null);
        }

        public void showConnectedVpn() { show("connected"); }
        public void showDisconnectedVpn() { show("disconnected"); }
        public void showExpiredView() { show("expired"); }
        /**
         * Progress, tooltips, subscription and location callbacks are ignored because no test
         * asserts on them.
         */
        public void showProgressVPN() { }
        public void showProgress(String s) { }
        public void dismissProgress() { }
        public void showDialog(String message) { show("dialog " + message); }
        public void onLocationIconChange(Drawable resource) { }
        public void onLocationTextChange(String title) { }
        public void onConnectionLost() { }
        public void subFetched(long timestamp, UserBean currUser) { }
        public void subExpired() { }
        public void checkRateApp() { }
        public void showToolTipWindow() { }
        public void dismissToolTipWindow() { }
        public void showMessage(String message) { }
        public void onRecentDataReady(List<ServerDetails> recents) { }
    }
}
