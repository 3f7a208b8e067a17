/*
 * Drives whole screens through Host by tapping labels or id names, typing, reading described
 * screens and waiting with until, on a phone (Host(false)) or a TV (Host(true)), with
 * ShadowVpnBuilder as a Robolectric shadow. Most tests sign in on the TV through signedInTv, which
 * also stores the host in the field. The After hook uses that field to disconnect a connected main
 * screen, close the app and stop Koin, because tunnels and the last status outlive a single test.
 */
package com.garleria.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.garleria.streamingvpn.BelkaVpnService;
import com.garleria.vpn.host.Host;
import com.garleria.vpn.host.ShadowVpnBuilder;
import com.garleria.vpn.tv.SearchActivity;
import com.garleria.vpn.tv.cards.BadgedCardView;
import com.garleria.vpn.utils.UserManagement;
import com.garleria.vpn.tv.ui.SettingsActivity;
import com.garleria.vpn.viewInviteFriends.view.InviteCodeActivity;
import com.garleria.vpn.viewLogin.view.LoginActivity;
import com.garleria.vpn.viewMain.view.MainActivity;
import com.garleria.vpn.viewPayment.view.PaymentActivity;
import com.garleria.vpn.viewRegister.view.RegisterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.Arrays;

import com.wireguard.android.backend.GoBackend;

import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Each job from the launcher, as a user does it on a phone or a TV.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class ScreensTest {

    private Host host;

    /**
     * The tunnels and the last status live as long as the process: a test that ends connected
     * disconnects as a user would and waits until the screen says so; then the app is closed.
     */
    @After
    public void disconnectCloseAndStopKoin() {
        // Disconnecting only when the main screen reads "Service ON" keeps the hook from tapping a
        // card that isn't there.
        if (host != null && host.current() instanceof MainActivity && text(host, "textViewStatusText").equals("Service ON")) {
            host.tap("Disconnect");
            host.until(() -> text(host, "textViewStatusText").equals("Service OFF"));
        }
        if (host != null) {
            host.close();
        }
        GlobalContext.INSTANCE.stop();
    }

    /**
     * Stores the host in the field so cleanup reaches it. It launches on the TV, switches to the
     * sign-in form, submits, waits for the rating prompt and cancels it, then requires the main
     * screen. The apps are package names Host reports as installed.
     */
    private Host signedInTv(String email, String password, String... apps) {
        host = new Host(true, apps);
        host.launch();
        host.tap("txtSignIn");
        host.type("etEmail", email);
        host.type("etPassword", password);
        host.tap("btnRegisterSignIn");
        host.until(() -> host.describe().contains("Do you like the app?"));
        host.tap("Cancel");
        assertEquals(MainActivity.class, host.current().getClass());
        return host;
    }

    private Host demoUser(String... apps) {
        return signedInTv("demo@vpn-service.example", "demopass1", apps);
    }

    /**
     * Finds the view by its resource id name within the current activity's package and returns its
     * text.
     */
    private static String text(Host host, String idName) {
        int id = host.current().getResources().getIdentifier(idName, "id", host.current().getPackageName());
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    @Test
    public void phoneOnboardingStartOpensRegistration() {
        host = new Host(false);
        host.launch();
        assertEquals(LoginActivity.class, host.current().getClass());
        host.tap("Start");
        assertEquals(RegisterActivity.class, host.current().getClass());
    }

    /** The guide pages stop turning while the screen is stopped, and turn on when it starts again. */
    @Test
    public void onboardingPagesTurnOnlyWhileShown() {
        TestBackend.start();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ViewPager pager = login.get().findViewById(R.id.view_pager);
        // While stopped for 6 s the pager stays on page 0; after resuming, 3 s is enough for it to
        // turn once to page 1.
        login.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(0, pager.getCurrentItem());
        login.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, pager.getCurrentItem());
        login.pause().stop().destroy();
    }

    @Test
    public void tvOpensRegistration() {
        host = new Host(true);
        host.launch();
        assertEquals(RegisterActivity.class, host.current().getClass());
    }

    @Test
    public void signInFormTellsWhatIsWrong() {
        host = new Host(true);
        host.launch();
        host.tap("txtSignIn");
        host.tap("btnRegisterSignIn");
        // With an empty form the button is disabled, and Host reports the tap as refused instead
        // of performing it.
        assertTrue(host.newMessages().contains("(#btnRegisterSignIn is disabled)"));

        host.type("etEmail", "demo@");
        host.type("etPassword", "wrongpass1");
        // A wrong email shows the field error, even with a password filled in.
        assertTrue(host.describe(), host.describe().contains("Email not valid"));

        host.type("etEmail", "demo@vpn-service.example");
        host.tap("btnRegisterSignIn");
        // A wrong password gives a toast and leaves the user on the registration screen.
        host.until(() -> host.newMessages().contains("(toast) Wrong email or password"));
        assertEquals(RegisterActivity.class, host.current().getClass());
    }

    @Test
    public void signedInUserSeesServersSettingsAndSubscription() {
        String screen = demoUser().describe();
        assertTrue(screen, screen.contains("[card] Germany"));
        assertTrue(screen, screen.contains("[card] Personal settings"));
        assertTrue(screen, screen.contains("Subscription active until Jan 1, 2100 Support code: "));

        // A card's image set without a fade shows fully, even while a fade was pending.
        BadgedCardView card = findCard(host.current().getWindow().getDecorView());
        card.setMainImage(new ColorDrawable(), true);
        card.setMainImage(new ColorDrawable(), false);
        assertEquals(card.getAvailable() ? 1.0f : 0.2f, card.getMainImageView().getAlpha(), 0f);
    }

    /**
     * Depth-first search of the view tree for the first shown BadgedCardView; returns null if
     * there is none.
     */
    private static BadgedCardView findCard(View view) {
        if (view instanceof BadgedCardView && view.isShown()) {
            return (BadgedCardView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BadgedCardView card = findCard(((ViewGroup) view).getChildAt(i));
            if (card != null) {
                return card;
            }
        }
        return null;
    }

    /** A cancelled VPN consent starts no tunnel. */
    @Test
    public void cancelledVpnConsentStartsNoTunnel() {
        Host host = demoUser();
        // With this prepare result, VpnService.prepare returns the consent intent, so tapping a
        // server asks for consent. Cancelling it must leave the status off, no WireGuard tunnel
        // running and no permission entry in the OpenVPN log.
        Intent consent = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
        ShadowVpnService.setPrepareResult(consent);
        host.tap("Germany");
        shadowOf(host.current()).receiveResult(consent, Activity.RESULT_CANCELED, null);
        host.waitFor(1000);
        assertEquals("Service OFF", text(host, "textViewStatusText"));
        assertTrue(new GoBackend(host.current()).getRunningTunnelNames().isEmpty());
        assertFalse(Arrays.toString(VpnStatus.getlogbuffer()).contains("USER_VPN_PERMISSION"));
    }

    @Test
    public void choosingAServerConnectsAndDisconnectDisconnects() {
        Host host = demoUser();
        host.tap("Germany");
        // Connecting also brings up a Disconnect card, which disappears again after disconnecting.
        host.until(() -> text(host, "textViewStatusText").equals("Service ON"));
        assertTrue(host.describe().contains("[card] Disconnect"));

        host.tap("Disconnect");
        host.until(() -> text(host, "textViewStatusText").equals("Service OFF"));
        assertFalse(host.describe().contains("[card] Disconnect"));
    }

    @Test
    public void searchFindsAServerByPartOfItsNameAndConnects() {
        Host host = demoUser();
        host.tap("searchView");
        assertEquals(SearchActivity.class, host.current().getClass());
        // Part of a name, "KINGD", finds the United Kingdom and not Germany.
        host.type("lb_search_text_editor", "KINGD");
        assertTrue(host.describe().contains("[card] United Kingdom"));
        assertFalse(host.describe().contains("[card] Germany"));

        host.tap("United Kingdom");
        host.until(() -> host.current() instanceof MainActivity && text(host, "textViewStatusText").equals("Service ON"));
    }

    @Test
    public void searchKeepsTheCountryChosenForAStream() {
        // With the stream's app installed, choosing gb connects, and the last tunnel records the
        // country as "GB".
        Host host = demoUser("com.worldsports.tv");
        host.tap("searchView");
        host.type("lb_search_text_editor", "sports");
        host.tap("World Sports");
        assertTrue(host.describe().contains("Select country"));
        host.tap("gb");
        host.until(() -> host.current() instanceof MainActivity && text(host, "textViewStatusText").equals("Service ON"));
        assertEquals("GB", com.garleria.streamingvpn.VpnManager.getLastConnectedTunnel().blockingGet().getCountry());
    }

    @Test
    public void settingsStoreAChangedSwitch() {
        Host host = demoUser();
        host.tap("Personal settings");
        assertEquals(SettingsActivity.class, host.current().getClass());
        // One tap stores the switch both in the app's default preferences and in OpenVPN's
        // Preferences.
        host.tap("Start VPN on boot");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.current()).getBoolean("restartvpnonboot", false));
        assertTrue(Preferences.getDefaultSharedPreferences(host.current()).getBoolean("restartvpnonboot", false));
    }

    @Test
    public void supportOpensTheQrCode() {
        Host host = demoUser();
        host.tap("Support");
        assertTrue(host.describe().contains("[dialog]"));
    }

    @Test
    public void multiCountryStreamingAsksForTheCountry() {
        Host host = demoUser("com.worldsports.tv");
        host.until(() -> host.describe().contains("[card] World Sports"));
        host.tap("World Sports");
        assertTrue(host.describe().contains("Select country"));
        host.tap("gb");
        // The wait also needs BelkaVpnService to report STARTED, not just the status text.
        host.until(() -> BelkaVpnService.status == com.garleria.streamingvpn.ServiceStatus.STARTED
                && text(host, "textViewStatusText").equals("Service ON"));
        assertEquals("GB", com.garleria.streamingvpn.VpnManager.getLastConnectedTunnel().blockingGet().getCountry());
    }

    /** An app whose package only begins the stream's app id doesn't make the stream available. */
    @Test
    public void aStreamNeedsItsOwnApp() {
        // The package only begins the stream's app id, so the stream asks for the app to be
        // installed instead of opening.
        Host host = demoUser("com.worldsports");
        host.until(() -> host.describe().contains("[card] World Sports"));
        host.tap("World Sports");
        assertTrue(host.describe().contains("You need to install World Sports"));
    }

    @Test
    public void expiredUserIsSentToThePlansWhosePurchaseEndsUnpaid() {
        // An expired account sees the EXPIRED status. Tapping a server opens PaymentActivity with
        // the one-month plan; buying it ends unpaid and starts no tunnel.
        Host host = signedInTv("expired@vpn-service.example", "expiredpass1");
        assertTrue(host.describe().contains("EXPIRED, subscription required"));
        host.tap("Germany");
        host.until(() -> host.current() instanceof PaymentActivity && text(host, "sub01Title").equals("$11.99 / 1 month"));
        host.tap("sub01");
        assertTrue(host.newMessages().contains("(toast) Transaction not proceed."));
        assertTrue(new GoBackend(host.current()).getRunningTunnelNames().isEmpty());
    }

    @Test
    public void inviteScreenShowsTheCode() {
        Host host = demoUser();
        host.launch(InviteCodeActivity.class);
        // The invite screen shows the current user's ref_code upper-cased.
        assertEquals(UserManagement.getCurrentUser().ref_code.toUpperCase(), text(host, "txtInviteCode"));
    }
}
