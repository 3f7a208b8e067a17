/*
 * Checks what the application sets up when Robolectric starts AppObj from the manifest: one
 * database shared with Koin, the server DAO's queries, the purchase store reached through Koin,
 * TinyDB storage of objects and lists, and Core's static helpers. Each test stops the global Koin
 * context afterwards, so the next test's application can start it again. The server helper builds
 * the rows the DAO tests insert.
 */
package com.garleria.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.api.beans.UserBean;
import com.garleria.vpn.billing.domain.Purchase;
import com.garleria.vpn.billing.domain.PurchaseInteractor;
import com.garleria.vpn.database.AppDatabase;
import com.garleria.vpn.database.dao.ServersDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The application as the manifest starts it: its database, purchase store, TinyDB and Core rules.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @After
    public void stopKoin() {
        GlobalContext.INSTANCE.stop();
    }

    /**
     * title is geo upper-cased, so server(2, "1", "de") gets the title "DE".
     */
    private static ServerDetails server(long id, String type, String geo) {
        ServerDetails server = new ServerDetails();
        server.id = id;
        server.type = type;
        server.geo = geo;
        server.title = geo.toUpperCase();
        return server;
    }

    @Test
    public void appStartsFromManifestWithOneDatabase() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppObj);
        // Koin's get takes a Kotlin class, so the Java class is converted first; the two nulls are
        // the qualifier and the parameters.
        AppDatabase koinDatabase = GlobalContext.INSTANCE.get().get(
                kotlin.jvm.JvmClassMappingKt.getKotlinClass(AppDatabase.class), null, null);
        // Koin and AppObj hand out the same database object, so both paths reach one database.
        assertSame(koinDatabase, AppObj.getDefaultInstance());
    }

    @Test
    public void serversAreQueriedAsThePresentersDo() {
        ServersDAO dao = AppObj.getDefaultInstance().serversDao();
        ServerDetails favourite = server(1, "1", "us");
        favourite.isFavorite = true;
        ServerDetails recent = server(2, "1", "de");
        recent.recentIndex = 1;
        // Type "1" rows count as VPN servers and the type "3" row as streaming. getVpnServers
        // returns two rows, the favourite query with true returns id 1, with false it returns id
        // 2, and getRecents returns id 2, which has recentIndex 1.
        dao.insertAll(favourite, recent, server(3, "3", "us_7"));

        assertEquals(2, dao.getVpnServers().size());
        assertEquals("us_7", dao.getStreamingServers().get(0).geo);
        assertEquals(1, dao.getFavoriteVpnServers(true).get(0).id);
        assertEquals(2, dao.getFavoriteVpnServers(false).get(0).id);
        assertEquals(2, dao.getRecents().get(0).id);

        // A favourite toggle re-inserts the row with its id: it replaces, not duplicates.
        recent.isFavorite = true;
        dao.insertAll(recent);
        // Two favourites, not three, because the row with id 2 was replaced rather than added
        // again.
        assertEquals(2, dao.getFavoriteVpnServers(true).size());

        // nukeVpnTable removes only the VPN rows: the streaming row stays, and getById returns
        // null for a removed id.
        dao.nukeVpnTable();
        assertTrue(dao.getVpnServers().isEmpty());
        assertEquals(1, dao.getStreamingServers().size());
        assertNull(dao.getById(1));
    }

    @Test
    public void purchaseIsReadBackByToken() {
        PurchaseInteractor interactor = GlobalContext.INSTANCE.get().get(
                kotlin.jvm.JvmClassMappingKt.getKotlinClass(PurchaseInteractor.class), null, null);
        // Both operations are Completables; the update with the same token changes uploaded from
        // false to true.
        interactor.addPurchase(new Purchase("token-1", "{}", 42L, "play", false)).blockingAwait();
        interactor.updatePurchase(new Purchase("token-1", "{}", 42L, "play", true)).blockingAwait();

        Purchase stored = interactor.getPurchaseByToken("token-1").blockingGet();
        assertEquals(42L, stored.getDate());
        assertTrue(stored.getUploaded());
        // An unknown token yields an empty Maybe, which blockingGet turns into null.
        assertNull(interactor.getPurchaseByToken("unknown").blockingGet());
    }

    @Test
    public void tinyDbKeepsObjectsAndLists() {
        TinyDB tinyDB = new TinyDB(AppObj.getGlobalContext());
        // On an empty store, getObject returns null and getListObject returns an empty list rather
        // than null.
        assertNull(tinyDB.getObject(Core.PREF_USER, UserBean.class));
        assertTrue(tinyDB.getListObject("PREF_SELAPPS", ServerDetails.class).isEmpty());

        UserBean user = new UserBean();
        user.email = "a@b.example";
        user.subscription_expire = 1_700_000_000L;
        // The object and the list are stored under a key and read back with the class to rebuild
        // them, keeping their field values.
        tinyDB.putObject(Core.PREF_USER, user);
        UserBean read = tinyDB.getObject(Core.PREF_USER, UserBean.class);
        assertEquals("a@b.example", read.email);
        assertEquals(1_700_000_000L, read.subscription_expire);

        ArrayList<ServerDetails> list = new ArrayList<>();
        list.add(server(5, "1", "fr"));
        tinyDB.putListObject("servers", list);
        List<ServerDetails> back = tinyDB.getListObject("servers", ServerDetails.class);
        assertEquals("fr", back.get(0).geo);
    }

    @Test
    public void coreRules() {
        // isEmailValid rejects an address with no domain and returns false for null without
        // throwing.
        assertTrue(Core.isEmailValid("user@mail.example"));
        assertFalse(Core.isEmailValid("user@"));
        assertFalse(Core.isEmailValid(null));

        // propsExpired is true for 0 and false for the current time in milliseconds.
        assertTrue(Core.propsExpired(0));
        assertFalse(Core.propsExpired(System.currentTimeMillis()));

        // A time 1,000 ms in the past gives the EXPIRED text; a time 86,400,000 ms (one day) ahead
        // gives the active text.
        assertTrue(Core.getExpiringStatusText(System.currentTimeMillis() - 1000).startsWith("EXPIRED"));
        assertTrue(Core.getExpiringStatusText(System.currentTimeMillis() + 86_400_000L).startsWith("Subscription active until"));

        // Both an unknown name and "GLOBE" map to the globe drawable.
        assertEquals(R.drawable.globe, Core.byNameIdDrawable("no_such_country"));
        assertEquals(R.drawable.globe, Core.byNameIdDrawable("GLOBE"));

        List<ServerDetails> recents = new ArrayList<>();
        recents.add(server(7, "1", "nl"));
        // Two rows with equal type and geo but different ids don't match, so the id decides the
        // match.
        assertTrue(Core.containsServerDetails(recents, server(7, "1", "nl")));
        assertFalse(Core.containsServerDetails(recents, server(8, "1", "nl")));
    }
}
