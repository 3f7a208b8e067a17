/*
 * Shows the VPN server picker as two sorted sections, favorites and all locations, plus a fixed
 * "automatic" entry, and reports the user's choice through an injected OnItemClickListener. Data
 * arrives from ProfilesPagePresenter through the View callbacks: whole lists through the DataReady
 * methods, and single changes through the add and remove methods, which keep title order by sorted
 * insertion. User actions go back to the presenter: pull-to-refresh, favorite toggles and search
 * queries. Layout and click handling branch on VersionUtils.isFireTV/isAndroidTV, using focusable
 * grids and touch listeners on TV and plain vertical lists elsewhere. The fragment also rebuilds
 * the launcher's dynamic shortcuts from server data the presenter hands it.
 */
package com.garleria.vpn.viewProfiles.pageProfiles.view;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garleria.vpn.Core;
import com.garleria.vpn.R;
import com.garleria.vpn.adapters.DividerItemDecoration;
import com.garleria.vpn.adapters.FocusableGridLayoutManager;
import com.garleria.vpn.adapters.RecyclerItemClickListenerManager;
import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.utils.VersionUtils;
import com.garleria.vpn.viewMain.view.MainActivity;
import com.garleria.vpn.viewProfiles.models.OnItemClickListener;
import com.garleria.vpn.viewProfiles.models.OnItemFavoriteListener;
import com.garleria.vpn.viewProfiles.models.OnSearchServerListener;
import com.garleria.vpn.viewProfiles.models.ProfilesAdapter;
import com.garleria.vpn.viewProfiles.pageProfiles.presenters.ProfilesPagePresenter;
import com.google.gson.Gson;
import com.hannesdorfmann.mosby3.mvp.MvpFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mosby MVP fragment acting as the presenter's View; it also receives favorite toggles from its
 * adapters and search queries from its host, and forwards both to the presenter.
 */
public class ProfilesPageFragment extends MvpFragment<ProfilesPagePresenter.View, ProfilesPagePresenter>
        implements ProfilesPagePresenter.View, OnItemFavoriteListener, OnSearchServerListener {

    RecyclerView rvAllLocation;
    RecyclerView rvFavorite;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout linAutomaticItem;
    LinearLayout linFavoriteHeader;
    LinearLayout linAllLocations;
    NestedScrollView scrollView;

    /**
     * Each section owns its own adapter; both are created with the fragment and survive view
     * recreation, while the RecyclerViews are rebound in onCreateView.
     */
    ProfilesAdapter allLocationAdapter = new ProfilesAdapter();
    ProfilesAdapter favoriteAdapter = new ProfilesAdapter();

    FrameLayout flAutomaticItemSpace;

    /**
     * Receives every server selection from both lists and the automatic entry; it may be null, so
     * each caller checks it before use.
     */
    OnItemClickListener itemClickListener;

    @Override
    public void showMessage(String message) {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_list, container, false);

        rvAllLocation = v.findViewById(R.id.rvAllLocation);
        rvFavorite = v.findViewById(R.id.rvFavorite);
        swipeRefreshLayout = v.findViewById(R.id.swipeRefresh);
        linAutomaticItem = v.findViewById(R.id.automaticItem);
        linFavoriteHeader = v.findViewById(R.id.favoriteHeader);
        linAllLocations = v.findViewById(R.id.allLocationHeader);
        scrollView = v.findViewById(R.id.scrollView);
        flAutomaticItemSpace = linAutomaticItem.findViewById(R.id.flAutomaticItemSpace);
        decorateList();
        decorateFavoriteList();
        swipeRefreshLayout.setOnRefreshListener(() -> getPresenter().updateServers());

        // The adapters only get the value the field holds at this point, so setItemClickListener
        // must run before the view is created for adapter clicks to reach it; the automatic-entry
        // and TV touch listeners read the field at click time instead.
        allLocationAdapter.setItemClickListener(itemClickListener);
        allLocationAdapter.setOnItemFavoriteListener(this::onFavoriteClick);
        favoriteAdapter.setItemClickListener(itemClickListener);
        favoriteAdapter.setOnItemFavoriteListener(this::onFavoriteClick);
        // On phones the whole automatic row is clickable; on TV only the inner child frame gets
        // the listener, because that frame is the element made focusable in decorateList.
        if (!VersionUtils.isFireTV() && !VersionUtils.isAndroidTV()) {
            linAutomaticItem.setOnClickListener(view -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(ServerDetails.getAutomatic());
                }
            });
        } else {
            if (linAutomaticItem.findViewById(R.id.flAutomaticItemChild) != null) {
                linAutomaticItem.findViewById(R.id.flAutomaticItemChild).setOnClickListener(view -> {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(ServerDetails.getAutomatic());
                    }
                });
            }
        }

        if (VersionUtils.isFireTV() || VersionUtils.isAndroidTV()) {
            // On TV, give focus back to the automatic item when scrolled near the top
            if (scrollView != null)
                scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // scrollY is the vertical offset in pixels, and the check runs on every
                        // scroll change at or below 50, so focus is requested again each time
                        // while the view stays near the top.
                        if (scrollY <= 50) {
                            View view = linAutomaticItem.findViewById(R.id.flAutomaticItemChild);
                            if (view != null) view.requestFocus();
                        }
                    }
                });

        }
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first display comes from cached servers; a fresh fetch only happens on
        // pull-to-refresh or forseUpdateServers.
        getPresenter().updateServersFromCache();
    }

    /**
     * Lets callers outside the fragment start the same server refresh as the swipe gesture.
     */
    public void forseUpdateServers() {
        getPresenter().updateServers();
    }

    /**
     * Sets up the all-locations list: a vertical list with dividers on phones, or a multi-column
     * focusable grid on TV, where the automatic row is also sized to line up with the grid.
     */
    private void decorateList() {
        if (!VersionUtils.isFireTV() && !VersionUtils.isAndroidTV()) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            rvAllLocation.setLayoutManager(layoutManager);
        } else {
            FocusableGridLayoutManager epgLayoutManager = new FocusableGridLayoutManager(getContext(),
                    FocusableGridLayoutManager.calculateNoOfColumns(getContext(), 150));
            rvAllLocation.setLayoutManager(epgLayoutManager);
            if (linAutomaticItem != null && flAutomaticItemSpace != null) {
                linAutomaticItem.setWeightSum(FocusableGridLayoutManager.calculateNoOfColumns(getContext(), 150));
                LinearLayout.LayoutParams params
                        = (LinearLayout.LayoutParams) flAutomaticItemSpace.getLayoutParams();
                // The row's weight sum equals the grid's column count and the spacer takes all but
                // one share, so the rest of the row is one column wide; with 5 columns, weightSum
                // is 5 and the spacer weight is 4.
                params.weight = FocusableGridLayoutManager.calculateNoOfColumns(getContext(), 150) - 1;
                flAutomaticItemSpace.setLayoutParams(params);
            }
        }
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(getContext());
        if (!VersionUtils.isFireTV() && !VersionUtils.isAndroidTV())
            rvAllLocation.addItemDecoration(mDividerItemDecoration);
        rvAllLocation.setAdapter(allLocationAdapter);
        // Keeps up to 20 off-screen item views ready for reuse, so scrolling back does not rebind
        // them.
        rvAllLocation.setItemViewCacheSize(20);
        rvAllLocation.setDrawingCacheEnabled(true);
        rvAllLocation.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Everything below is TV-only: default focus for the automatic entry and D-pad style click
        // handling.
        if (!VersionUtils.isFireTV() && !VersionUtils.isAndroidTV())
            return;
        if (linAutomaticItem.findViewById(R.id.flAutomaticItemChild) != null) {
            linAutomaticItem.findViewById(R.id.flAutomaticItemChild).setFocusable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                linAutomaticItem.findViewById(R.id.flAutomaticItemChild).setFocusedByDefault(true);
            }
            FrameLayout parent = linAutomaticItem.findViewById(R.id.flAutomaticItemChild);
            // With FOCUS_BEFORE_DESCENDANTS the frame itself takes focus before any of its
            // children, so D-pad navigation lands on the automatic entry as a whole.
            parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        }

        // On TV, a click selects the server at that position and a long press toggles it as a
        // favorite, the same toggle the adapter's favorite control gives on phones.
        rvAllLocation.addOnItemTouchListener(new RecyclerItemClickListenerManager(getContext(), rvAllLocation, new RecyclerItemClickListenerManager.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(allLocationAdapter.getItem(position));
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {
                onFavoriteClick(allLocationAdapter.getItem(position));
            }
        }));
    }

    /**
     * Same setup as decorateList for the favorites list, without the automatic-row sizing or the
     * focus setup.
     */
    private void decorateFavoriteList() {
        if (!VersionUtils.isFireTV() && !VersionUtils.isAndroidTV()) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            rvFavorite.setLayoutManager(layoutManager);
        } else {
            FocusableGridLayoutManager epgLayoutManager = new FocusableGridLayoutManager(getContext(),
                    FocusableGridLayoutManager.calculateNoOfColumns(getContext(), 150));
            rvFavorite.setLayoutManager(epgLayoutManager);
        }
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(getContext());
        if (!VersionUtils.isFireTV() && !VersionUtils.isAndroidTV())
            rvFavorite.addItemDecoration(mDividerItemDecoration);
        rvFavorite.setAdapter(favoriteAdapter);
        rvFavorite.setItemViewCacheSize(20);
        rvFavorite.setDrawingCacheEnabled(true);
        rvFavorite.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        if (!VersionUtils.isFireTV() && !VersionUtils.isAndroidTV())
            return;
        rvFavorite.addOnItemTouchListener(new RecyclerItemClickListenerManager(getContext(), rvFavorite, new RecyclerItemClickListenerManager.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(favoriteAdapter.getItem(position));
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {
                onFavoriteClick(favoriteAdapter.getItem(position));
            }
        }));
    }

    @NonNull
    @Override
    public ProfilesPagePresenter createPresenter() {
        return new ProfilesPagePresenter();
    }

    @Override
    public void showProgress(String message) {
        // Posted to the main looper so the presenter may call it from any thread; the message
        // argument is not shown.
        new Handler(Looper.getMainLooper()).post(() -> swipeRefreshLayout.setRefreshing(true));
    }

    @Override
    public void dismissProgress() {
        new Handler(Looper.getMainLooper()).post(() -> swipeRefreshLayout.setRefreshing(false));
    }

    /**
     * Builds one launcher shortcut per server and replaces every existing dynamic shortcut with
     * them. Each shortcut uses the server's geo as its id and opens MainActivity with the geo, the
     * server as JSON and a flag marking the launch as coming from a shortcut.
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private void addShortcutDynamically(@NonNull ArrayList<ServerDetails> serverDetailsArrayList) {
        ShortcutManager shortcutManager = getActivity().getSystemService(ShortcutManager.class);
        shortcutManager.removeAllDynamicShortcuts();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            List<ShortcutInfo> shortcutInfos = new ArrayList<>();

            for (ServerDetails jsonModel : serverDetailsArrayList) {
                Intent shortcutIntent = new Intent(Intent.ACTION_VIEW,
                        null, getContext(), MainActivity.class);
                shortcutIntent.putExtra(Core.INTENT_SERVER_GEO, jsonModel.geo);
                // The whole server is serialized with Gson so the launched activity can rebuild it
                // without a lookup.
                shortcutIntent.putExtra(Core.INTENT_MODEL_JSON, new Gson().toJson(jsonModel));
                shortcutIntent.putExtra(Core.SELECT_LOCATION_FROM_SHORTCUT, true);

                // The icon is resolved from the server's icon name by Core.byNameIdDrawable and
                // passed to Icon.createWithResource.
                int resId = Core.byNameIdDrawable(jsonModel.icon);

                ShortcutInfo shortcut = new ShortcutInfo.Builder(getActivity(), jsonModel.geo)
                        .setShortLabel(jsonModel.title)
                        .setLongLabel(jsonModel.title)
                        .setIcon(Icon.createWithResource(getActivity(), resId))
                        .setIntent(shortcutIntent)
                        .build();

                shortcutInfos.add(shortcut);
            }

            shortcutManager.setDynamicShortcuts(shortcutInfos);
        }

    }

    @Override
    public void onAllLocationsDataReady(List<ServerDetails> data) {
        // isAdded guards against presenter callbacks that arrive after the fragment is detached,
        // when the views may no longer be usable.
        if (isAdded()) {
            if (data != null && data.size() > 0) {
                // Sorts the caller's list in place by String.compareTo, which is case-sensitive,
                // so "Zurich" sorts before "amsterdam".
                Collections.sort(data, (first, second) -> first.title.compareTo(second.title));
                linAllLocations.setVisibility(View.VISIBLE);
                rvAllLocation.setVisibility(View.VISIBLE);
                allLocationAdapter.clearAndAddAll(data);
                // The ping test starts only after the adapter holds the new list.
                allLocationAdapter.startPingTest();
            } else {
                // A null or empty list hides the header and list and empties the adapter, so stale
                // rows are not left behind.
                linAllLocations.setVisibility(View.GONE);
                rvAllLocation.setVisibility(View.GONE);
                allLocationAdapter.clearAndAddAll(new ArrayList<>());
            }
        }
    }

    @Override
    public void onFavoriteDataReady(List<ServerDetails> data) {
        if (isAdded()) {
            if (data != null && data.size() > 0) {
                // Same ordering as all locations, so sorted insertion in onAddItemToFavorite stays
                // consistent with it.
                Collections.sort(data, (first, second) -> first.title.compareTo(second.title));
                linFavoriteHeader.setVisibility(View.VISIBLE);
                rvFavorite.setVisibility(View.VISIBLE);
                favoriteAdapter.clearAndAddAll(data);
                favoriteAdapter.startPingTest();
            } else {
                linFavoriteHeader.setVisibility(View.GONE);
                rvFavorite.setVisibility(View.GONE);
                favoriteAdapter.clearAndAddAll(new ArrayList<>());
            }
        }
    }

    @Override
    public void onAddItemToFavorite(ServerDetails serverDetails) {
        // Shows the section when the first favorite arrives while it was hidden.
        if (linFavoriteHeader.getVisibility() == View.GONE) {
            linFavoriteHeader.setVisibility(View.VISIBLE);
            rvFavorite.setVisibility(View.VISIBLE);
        }
        // The cast requires getModels to return an ArrayList, and the loop assumes the list is
        // already in title order.
        ArrayList<ServerDetails> servers = (ArrayList<ServerDetails>) favoriteAdapter.getModels();
        for (int i = 0; i < servers.size(); i++) {
            Log.d("nvquoc", "" + servers.get(i).title + "--" + serverDetails.title.compareTo(servers.get(i).title));
            // Inserts before the first title that is not smaller; with [Austria, France, Japan],
            // adding Canada gives a positive result against Austria and a negative one against
            // France, so it lands at index 1. An equal title goes before the existing one.
            if (serverDetails.title.compareTo(servers.get(i).title) <= 0) {
                favoriteAdapter.addItem(serverDetails, i);
                return;
            }
        }
        // No existing title sorts after the new one, so it is appended, which also covers an empty
        // list.
        favoriteAdapter.addItem(serverDetails, servers.size());
    }

    @Override
    public void onRemoveItemInFavorite(ServerDetails serverDetails) {
        // After removal, visibility follows the remaining count, so removing the last favorite
        // hides the section.
        favoriteAdapter.removeItem(serverDetails);
        if (favoriteAdapter.getItemCount() > 0) {
            linFavoriteHeader.setVisibility(View.VISIBLE);
            rvFavorite.setVisibility(View.VISIBLE);
        } else {
            linFavoriteHeader.setVisibility(View.GONE);
            rvFavorite.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAddItemToAllLocations(ServerDetails serverDetails) {
        // Same sorted insertion as favorites, so All Locations stays in title order without a full
        // re-sort. The section is shown again in case it was hidden while empty.
        linAllLocations.setVisibility(View.VISIBLE);
        rvAllLocation.setVisibility(View.VISIBLE);
        ArrayList<ServerDetails> servers = (ArrayList<ServerDetails>) allLocationAdapter.getModels();
        for (int i = 0; i < servers.size(); i++) {
            if (serverDetails.title.compareTo(servers.get(i).title) <= 0) {
                allLocationAdapter.addItem(serverDetails, i);
                return;
            }
        }
        allLocationAdapter.addItem(serverDetails, servers.size());
    }

    @Override
    public void onRemoveItemInAllLocations(ServerDetails serverDetails) {
        // Only the row is removed; the section header stays as it is.
        allLocationAdapter.removeItem(serverDetails);
    }

    @Override
    public void onAddDynamicShortcut(List<ServerDetails> data) {
        // Publishes up to four shortcuts: the automatic entry first, then servers in the order
        // given.
        if (isAdded())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ArrayList<ServerDetails> shortcuts = new ArrayList<>();
                shortcuts.add(0, ServerDetails.getAutomatic());
                if (data != null && data.size() > 0) {
                    for (ServerDetails model : data) {
                        // Servers with no geo or ip are skipped and do not count toward the limit;
                        // a server whose geo matches the automatic entry's, ignoring case, is also
                        // skipped.
                        if (model.geo != null && model.ip != null) {
                            if (!model.geo.equalsIgnoreCase(ServerDetails.getAutomatic().geo))
                                shortcuts.add(model);
                            // The check runs after each counted server, so at most three servers
                            // join the automatic entry.
                            if (shortcuts.size() >= 4) break;
                        }
                    }
                }

                // Any exception from the shortcut system is caught and printed, so a shortcut
                // failure does not reach the presenter callback.
                try {
                    addShortcutDynamically(shortcuts);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * Must be called before the fragment's view is created for the adapters to see the listener.
     */
    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onFavoriteClick(ServerDetails item) {
        // The fragment does not change its lists here; it only asks the presenter to update the
        // cached favorites.
        getPresenter().updateFavoriteToCache(item);
    }

    @Override
    public void onSearchServer(String query) {
        // Search is done by the presenter; results come back through the same DataReady callbacks
        // that fill the lists.
        getPresenter().searchServers(query);
    }

}
