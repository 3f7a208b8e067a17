/*
 * Drives the app's repositories and presenters against TestBackend, which is started before each
 * test, and stops the global Koin context after each one. Most tests first call registerAndSignIn,
 * which registers a fresh random account and makes it the current user, so later calls that send a
 * token act for that account. Presenter tests attach a small view that only records what it is
 * shown, and they wait with TestBackend.await because results arrive asynchronously. httpCode
 * turns a failing blocking call into its HTTP status so that the error cases can be asserted.
 */
package com.garleria.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garleria.vpn.api.ApiClient;
import com.garleria.vpn.api.UsersRepository;
import com.garleria.vpn.api.WireguardRepository;
import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.api.beans.UserBean;
import com.garleria.vpn.api.beans.UserResponse;
import com.garleria.vpn.database.dao.ServersDAO;
import com.garleria.vpn.database.entity.WgConfigs;
import com.garleria.vpn.models.BillingClientWrapper;
import com.garleria.vpn.models.BillingPresenterImpl;
import com.garleria.vpn.models.SkuDetailsWrapper;
import com.garleria.vpn.utils.UserManagement;
import com.garleria.vpn.viewMain.presenters.MainActivityPresenter;
import com.garleria.vpn.viewProfiles.api.ServersRepository;
import com.garleria.vpn.viewProfiles.pageProfiles.presenters.ProfilesPagePresenter;
import com.garleria.vpn.viewProfiles.pageStreaming.presenters.StreamingPagePresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.HttpException;

/**
 * Accounts, servers, configs and billing against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {

    @Before
    public void startBackend() {
        TestBackend.start();
    }

    @After
    public void stopKoin() {
        // Koin stays global across tests in one JVM, so stopping it lets the next test's
        // application start it again.
        GlobalContext.INSTANCE.stop();
    }

    /**
     * The random UUID in the address makes each call a new account, so no test meets another
     * test's duplicate-email 409. The expiry is in seconds: now plus 3 × 86,400 s, that is three
     * days.
     */
    private static UserBean registerAndSignIn() {
        String email = "user-" + UUID.randomUUID() + "@mail.example";
        UserResponse registered = UsersRepository.getInstance()
                .registerManual(email, "password1", System.currentTimeMillis() / 1000 + 3 * 86_400, "-")
                .blockingFirst();
        // Making the account current is what later token-carrying calls use to act as this user.
        UserManagement.setCurrentUser(registered.data);
        return registered.data;
    }

    /**
     * blockingFirst rethrows the HttpException from the Observable's error, and its status is
     * returned. Any other exception propagates and fails the test. If the call succeeds, fail
     * throws an AssertionError, so the final return 0 is never reached.
     */
    private static int httpCode(Runnable call) {
        try {
            call.run();
        } catch (HttpException e) {
            return e.code();
        }
        fail("no HTTP error");
        return 0;
    }

    @Test
    public void accountRegistersLogsInAndValidates() {
        UserBean user = registerAndSignIn();
        assertFalse(user.token.isEmpty());
        // exists reports true for the address just registered and false for an unknown one.
        assertTrue(UsersRepository.getInstance().exists(user.email).blockingFirst().getData().getExists());
        assertFalse(UsersRepository.getInstance().exists("nobody@mail.example").blockingFirst().getData().getExists());

        UserBean loggedIn = UsersRepository.getInstance().login(user.email, "password1").blockingFirst().data;
        UserManagement.setCurrentUser(loggedIn);
        assertEquals(user.email, UsersRepository.getInstance().validateUser().blockingFirst().data.email);

        // Expected statuses: 401 for a wrong password, 404 for an unknown email, and 409 for
        // registering an existing email again.
        assertEquals(401, httpCode(() -> UsersRepository.getInstance().login(user.email, "wrong-pass").blockingFirst()));
        assertEquals(404, httpCode(() -> UsersRepository.getInstance().login("nobody@mail.example", "password1").blockingFirst()));
        assertEquals(409, httpCode(() -> UsersRepository.getInstance().registerManual(user.email, "password1", 0, "-").blockingFirst()));

        // A user carrying a token the backend doesn't know. validateUser must fail with
        // ApiClient.CODE_NON_AUTH, so it is the token that identifies the user.
        UserBean stale = new UserBean();
        stale.token = "not-a-token";
        UserManagement.setCurrentUser(stale);
        assertEquals(ApiClient.CODE_NON_AUTH, httpCode(() -> UsersRepository.getInstance().validateUser().blockingFirst()));
    }

    @Test
    public void trialIsCappedAndOnlyAVerifiedPaymentExtends() {
        UserBean user = registerAndSignIn();
        // Unix seconds, the same unit as subscription_expire.
        long now = System.currentTimeMillis() / 1000;
        UserResponse greedy = UsersRepository.getInstance().registerManual(
                "greedy-" + UUID.randomUUID() + "@mail.example", "password1", now + 365 * 86_400L, "-").blockingFirst();
        // The account asked for a year of trial but gets at most seven days (7 × 86,400 s); the 5
        // s slack covers the time between reading now and the server's own clock.
        assertTrue(greedy.data.subscription_expire <= now + 7 * 86_400L + 5);

        long year = now + 365 * 86_400L;
        // A payment body without a completed purchase is refused with 402 Payment Required.
        assertEquals(402, httpCode(() -> UsersRepository.getInstance()
                .updatePaymentWithExpire("{\"store_update\":1}", year).blockingFirst()));

        // Paid, as the store would report a completed purchase: set here, in the test only.
        String paid = "{\"productIds\":[\"12months_new_6_67\"],\"purchaseState\":\"PURCHASED\"}";
        // With the purchased body, the requested expiry is applied and validateUser reads the same
        // value back.
        UsersRepository.getInstance().updatePaymentWithExpire(paid, year).blockingFirst();
        assertEquals(year, UsersRepository.getInstance().validateUser().blockingFirst().data.subscription_expire);

        // The timestamp here is in milliseconds (now * 1000), unlike the expiries in seconds. A
        // one-month payment after the yearly one leaves the expiry at the year instead of
        // shortening it.
        UserBean monthly = UsersRepository.getInstance().updatePayment(paid, "1month_new_11_99", now * 1000).blockingFirst().data;
        assertEquals(year, monthly.subscription_expire);
        assertNotNull(user.ref_code);
    }

    @Test
    public void referralCodeOfAnotherUserExtendsOnce() {
        // Both accounts are new, and the second one registered becomes the current user, so every
        // code below is sent on its behalf.
        UserBean inviter = registerAndSignIn();
        UserBean invited = registerAndSignIn();
        List<String> dialogs = new ArrayList<>();
        MainActivityPresenter presenter = new MainActivityPresenter();
        MainView view = new MainView(dialogs);
        presenter.attachView(view);

        // An account's own code is refused with a dialog message.
        presenter.sendReferralCode(invited.ref_code);
        TestBackend.await(() -> dialogs.size() == 1);
        assertEquals("Invalid invite code", dialogs.get(0));

        // The inviter's code upper-cased is accepted, so codes match regardless of case. The
        // expiry grows by at least seven days, and the dialog prints it through Date's toString of
        // expire × 1000 ms.
        presenter.sendReferralCode(inviter.ref_code.toUpperCase());
        TestBackend.await(() -> dialogs.size() == 2);
        long expire = UserManagement.getCurrentUser().subscription_expire;
        assertTrue(expire >= invited.subscription_expire + 7 * 86_400L);
        assertEquals("ACTIVATED!! Your subscription valid until: " + new java.util.Date(expire * 1000), dialogs.get(1));

        // After one activation, any further code is refused for this account.
        presenter.sendReferralCode(inviter.ref_code);
        TestBackend.await(() -> dialogs.size() == 3);
        assertEquals("An invite code is already activated", dialogs.get(2));
        assertSame(view, presenter.getView());
    }

    @Test
    public void serversAreFetchedCachedAndTheBestFound() {
        registerAndSignIn();
        List<List<ServerDetails>> shown = new ArrayList<>();
        ProfilesPagePresenter presenter = new ProfilesPagePresenter();
        ProfilesView view = new ProfilesView(shown);
        presenter.attachView(view);
        // updateServers fetches the list, stores it in the app database and hands it to the view
        // once.
        presenter.updateServers();
        TestBackend.await(() -> shown.size() == 1);

        // The rows are read back straight from the DAO: server 1 is type "1" and keeps the OpenVPN
        // config text the backend sent.
        ServersDAO dao = AppObj.getDefaultInstance().serversDao();
        ServerDetails us = dao.getById(1);
        assertEquals("1", us.type);
        assertTrue(us.config.contains("remote 127.0.1.1 1194"));
        assertEquals(6, shown.get(0).size());
        assertSame(view, presenter.getView());

        // The best server and a per-code config come straight from the repository, without going
        // through the presenter.
        assertEquals("us", ServersRepository.getInstance().getBestServer().blockingFirst().data.CountryShort);
        assertEquals("Japan", ServersRepository.getInstance().getConfig("jp").blockingFirst().data.CountryLong);
    }

    @Test
    public void wireguardConfigIsFetchedOnceThenReadFromTheDatabase() {
        registerAndSignIn();
        WireguardRepository repository = new WireguardRepository();
        // materialize turns the error into a Notification, so blockingFirst returns instead of
        // throwing; before any fetch, nothing is stored for id 2.
        assertTrue(repository.getWgConfig(2).materialize().blockingFirst().isOnError());

        // fetchWgConfig gets the config from the backend and saveWgConfig stores it;
        // Observable.wrap lets blockingFirst be used on what saveWgConfig returns.
        WgConfigs saved = io.reactivex.Observable.wrap(repository.saveWgConfig(repository.fetchWgConfig(2).blockingFirst())).blockingFirst();
        assertTrue(saved.wgConfig.contains("Endpoint = 127.0.1.2:51820"));
        // getWgConfig now finds the saved row instead of failing, with the same config text.
        assertEquals(saved.wgConfig, repository.getWgConfig(2).blockingFirst().wgConfig);
    }

    @Test
    public void streamingAppsAreListed() {
        List<List<ServerDetails>> shown = new ArrayList<>();
        StreamingPagePresenter presenter = new StreamingPagePresenter();
        StreamingPagePresenter.View view = new StreamingPagePresenter.View() {
            public void showProgress(String title) { }
            public void showMessage(String message) { }
            public void dismissProgress() { }
            public void onStreamingDataReady(List<ServerDetails> data) { shown.add(data); }
        };
        presenter.attachView(view);
        // Even the cache-first update yields data here, so the wait ends with one delivered list.
        presenter.updateStreamingFromCache();
        TestBackend.await(() -> !shown.isEmpty());

        // Three streaming rows are cached; row 200 keeps its geo and icon exactly as received.
        List<ServerDetails> apps = AppObj.getDefaultInstance().serversDao().getStreamingServers();
        assertEquals(3, apps.size());
        ServerDetails sports = AppObj.getDefaultInstance().serversDao().getById(200);
        assertEquals("us/gb_2", sports.geo);
        assertEquals("app_worldsports", sports.icon);
        assertSame(view, presenter.getView());
    }

    @Test
    public void purchaseEndsUnpaidWithTheMessageShown() {
        List<String> messages = new ArrayList<>();
        BillingPresenterImpl billing = new BillingPresenterImpl();
        BillingView view = new BillingView(messages);
        billing.attachView(view);
        // onCreate runs first, as it would in the activity, before any purchase is started.
        billing.onCreate();
        // The purchase flow is given a real Robolectric activity. With no user signed in, it ends
        // with the message awaited below.
        billing.handlePurchase(BillingPresenterImpl.sku_1month, Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                BillingClientWrapper.SkuType.SUBS);
        TestBackend.await(() -> !messages.isEmpty());
        assertEquals("Transaction not proceed.", messages.get(0));

        // Signing in before the restore means it runs for an account; a new account has nothing to
        // restore.
        registerAndSignIn();
        billing.restorePurchase();
        TestBackend.await(() -> messages.size() == 2);
        assertEquals("No active subscriptions found", messages.get(1));
        assertSame(view, billing.getView());
    }

    /**
     * Records only the all-locations lists; the other callbacks are deliberately empty.
     */
    private static final class ProfilesView implements ProfilesPagePresenter.View {
        private final List<List<ServerDetails>> allLocations;

        ProfilesView(List<List<ServerDetails>> allLocations) {
            this.allLocations = allLocations;
        }

        public void showProgress(String value) { }
        public void dismissProgress() { }
        public void showMessage(String value) { }
        public void onFavoriteDataReady(List<ServerDetails> serverList) { }
        public void onAllLocationsDataReady(List<ServerDetails> serverList) { allLocations.add(serverList); }
        public void onRemoveItemInFavorite(ServerDetails item) { }
        public void onAddItemToAllLocations(ServerDetails item) { }
        public void onRemoveItemInAllLocations(ServerDetails item) { }
        public void onAddItemToFavorite(ServerDetails item) { }
        public void onAddDynamicShortcut(List<ServerDetails> favServerList) { }
    }

    /**
     * Records only dialog messages, in the order they are shown.
     */
    private static final class MainView implements MainActivityPresenter.View {
        private final List<String> dialogs;

        MainView(List<String> dialogs) {
            this.dialogs = dialogs;
        }

        public void showDialog(String message) { dialogs.add(message); }
        public void showProgress(String s) { }
        public void dismissProgress() { }
        public void onLocationIconChange(android.graphics.drawable.Drawable resource) { }
        public void onLocationTextChange(String title) { }
        public void showProgressVPN() { }
        public void showDisconnectedVpn() { }
        public void onConnectionLost() { }
        public void showConnectedVpn() { }
        public void requestVPN() { }
        public void subFetched(long timestamp, UserBean currUser) { }
        public void subExpired() { }
        public void showExpiredView() { }
        public void checkRateApp() { }
        public void showToolTipWindow() { }
        public void dismissToolTipWindow() { }
        public void showMessage(String message) { }
        public void onRecentDataReady(List<ServerDetails> recents) { }
    }

    /**
     * Records only billing messages, which the purchase test reads by position.
     */
    private static final class BillingView implements BillingPresenterImpl.View {
        private final List<String> messages;

        BillingView(List<String> messages) {
            this.messages = messages;
        }

        public void onSkuQueryResult(List<SkuDetailsWrapper> list) { }
        public void onBillingReady() { }
        public void paymentConfirmed(PurchaseWrapper wrapper) { }
        public void showBillingMessage(String message) { messages.add(message); }
        public void finishFlow(UserResponse response) { }
        public void billingUnavailable() { }
        public void onShowLoaders() { }
        public void onDismissLoader() { }
    }
}
