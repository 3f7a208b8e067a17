/*
 * Shows the phone pages through Host, checks their lists against TestBackend, and checks that an
 * app selector choice reaches the OpenVPN profile. Before each test, a new account with a one-day
 * expiry (86,400 s) is registered and made current. After each test, the global Koin context is
 * stopped. The list and shown helpers read a page's RecyclerViews, counting a hidden list as
 * empty.
 */
package com.garleria.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garleria.vpn.adapters.BeanApps;
import com.garleria.vpn.api.UsersRepository;
import com.garleria.vpn.api.beans.ConfigBean;
import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.host.Host;
import com.garleria.vpn.utils.UserManagement;
import com.garleria.vpn.view.AppSelectorActivity;
import com.garleria.vpn.viewProfiles.pageProfiles.view.ProfilesPageFragment;
import com.garleria.vpn.viewProfiles.pageStreaming.view.StreamingPageFragment;
import com.garleria.vpn.vpn.VPNUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import de.blinkt.openvpn.VpnProfile;

/**
 * The phone pages in an activity that shows them, and the app selector.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonePagesTest {

    @Before
    public void signIn() {
        TestBackend.start();
        UserManagement.setCurrentUser(UsersRepository.getInstance().registerManual(
                "phone-" + UUID.randomUUID() + "@mail.example", "password1",
                System.currentTimeMillis() / 1000 + 86_400, "-").blockingFirst().data);
    }

    @After
    public void stopKoin() {
        GlobalContext.INSTANCE.stop();
    }

    private static RecyclerView list(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /**
     * A hidden list counts as 0 items even if its adapter still holds rows; this is how the empty
     * favourites list is detected.
     */
    private static int shown(RecyclerView list) {
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getItemCount() : 0;
    }

    @Test
    public void serversPageListsTogglesFavouritesAndSearches() {
        ProfilesPageFragment page = new Host(false).show(new ProfilesPageFragment());
        RecyclerView all = list(page, R.id.rvAllLocation);
        RecyclerView favourites = list(page, R.id.rvFavorite);
        // Six servers in all, and no favourites yet.
        TestBackend.await(() -> shown(all) == 6);
        assertEquals(0, shown(favourites));

        // The click waits until row 0 is bound. Starring it moves the server: all locations drop
        // to 5, favourites rise to 1, and the change is stored in the database.
        TestBackend.await(() -> all.findViewHolderForAdapterPosition(0) != null);
        all.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivFavorite).performClick();
        TestBackend.await(() -> shown(favourites) == 1);
        assertEquals(5, shown(all));
        assertEquals(1, AppObj.getDefaultInstance().serversDao().getFavoriteVpnServers(true).size());

        // The search narrows all locations to one match and leaves no favourite shown.
        page.onSearchServer(" KING");
        TestBackend.await(() -> shown(all) == 1);
        assertEquals(0, shown(favourites));
    }

    @Test
    public void streamingPageListsTheApps() {
        StreamingPageFragment page = new Host(false).show(new StreamingPageFragment());
        TestBackend.await(() -> list(page, R.id.listView).getAdapter().getItemCount() == 3);
    }

    @Test
    public void appSelectorChoiceIsAppliedToTheTunnel() {
        // Host is given an extra package name that the app selector lists, so it can be tapped by
        // name.
        Host host = new Host(false, "com.example.browser");
        host.launch(AppSelectorActivity.class);
        host.tap("com.example.browser");
        // Choosing route-except-selected stores the tapped app under PREF_SELAPPS.
        host.tap("route_except_selected_radio");
        assertEquals("com.example.browser", new TinyDB(host.current())
                .getListObject("PREF_SELAPPS", BeanApps.class).get(0).packageName);

        // split_apps is turned on so prepareVpnProfile applies the saved apps. The profile lists
        // the package and marks the list as disallowed, meaning those apps are kept out of the
        // tunnel.
        PreferenceManager.getDefaultSharedPreferences(host.current()).edit().putBoolean("split_apps", true).commit();
        ServerDetails server = new ServerDetails();
        server.geo = "de";
        server.ip = "127.0.1.2";
        server.config = "client\nremote 127.0.1.2 1194\n";
        VpnProfile profile = VPNUtils.prepareVpnProfile(ConfigBean.fromServerDetails(server), host.current());
        assertTrue(profile.mAllowedAppsVpn.contains("com.example.browser"));
        assertTrue(profile.mAllowedAppsVpnAreDisallowed);
    }
}
