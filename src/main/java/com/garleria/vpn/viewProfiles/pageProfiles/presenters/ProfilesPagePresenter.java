/*
 * Shows the VPN server list as two lists, favorites and all other locations, and keeps them in a
 * local ServersDAO table. updateServersFromCache reads the table. If the table is empty, or the
 * PREF_VPN_SERV timestamp has expired, it fetches from the network through updateServers and
 * fetchServers. fetchServers rebuilds the table and keeps each server's favorite flag and
 * recentIndex. updateFavoriteToCache moves one server between the lists by wiping and rewriting
 * the table. Each successful load or toggle refreshes the two backup lists and the dynamic
 * shortcuts. restoreBackupData shows the backup lists again after searchServers has replaced what
 * the view shows.
 */
package com.garleria.vpn.viewProfiles.pageProfiles.presenters;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.Core;
import com.garleria.vpn.TinyDB;
import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.database.dao.ServersDAO;
import com.garleria.vpn.viewProfiles.api.ServersRepository;
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Presenter for Servers Page (connection screen) P in MVP pattern
 */
public class ProfilesPagePresenter extends MvpBasePresenter<ProfilesPagePresenter.View> {


    /**
     * Holds the favorites last shown. The cache load, the network fetch and updateFavoriteToCache
     * each rebuild it, and restoreBackupData shows it again.
     */
    private List<ServerDetails> detailsFavoriteBackup = new ArrayList<>();
    /**
     * Holds the non-favorite servers last shown. It is rebuilt at the same points as the favorites
     * backup.
     */
    private List<ServerDetails> detailsUnFavoriteBackup = new ArrayList<>();

    public void updateFavoriteToCache(ServerDetails clickedServerDetails) {
        // The branch uses the flag before it is flipped below, so a server that is currently a
        // favorite moves from favorites to all locations.
        if (clickedServerDetails.isFavorite) {
            ifViewAttached(view -> view.onRemoveItemInFavorite(clickedServerDetails));
            ifViewAttached(view -> view.onAddItemToAllLocations(clickedServerDetails));
        } else {
            ifViewAttached(view -> view.onRemoveItemInAllLocations(clickedServerDetails));
            ifViewAttached(view -> view.onAddItemToFavorite(clickedServerDetails));
        }
        ServersDAO dao = AppObj.getDefaultInstance().serversDao();
        List<ServerDetails> longList = new ArrayList<>();
        // The table is read into memory before nukeVpnTable, because these lists are all that
        // survives the wipe.
        List<ServerDetails> detailsFavorite = dao.getFavoriteVpnServers(true);
        List<ServerDetails> detailsUnFavorite = dao.getFavoriteVpnServers(false);
        dao.nukeVpnTable();
        clickedServerDetails.isFavorite = !clickedServerDetails.isFavorite;
        boolean removed = false;
        // Matching is by id. Removing inside the loop is followed by break, so the iterator is
        // never advanced after the change.
        for (ServerDetails server : detailsFavorite) {
            if (clickedServerDetails.id == server.id) {
                detailsFavorite.remove(server);
                removed = true;
                break;
            }
        }
        // the non-favorite list is only searched when the item was not among the favorites
        if (!removed) {
            for (ServerDetails server : detailsUnFavorite) {
                if (clickedServerDetails.id == server.id) {
                    detailsUnFavorite.remove(server);
                    break;
                }
            }
        }
        // Example: favorites [A,B] and non-favorites [C,D], with C clicked. C is flipped to
        // favorite and removed from [C,D], so the rewrite order becomes [A,B,C,D].
        longList.addAll(detailsFavorite);
        longList.add(longList.size(), clickedServerDetails);
        longList.addAll(longList.size(), detailsUnFavorite);
        detailsFavoriteBackup.clear();
        detailsUnFavoriteBackup.clear();
        detailsFavoriteBackup.addAll(detailsFavorite);
        detailsUnFavoriteBackup.addAll(detailsUnFavorite);
        // Continuing the example, the clicked server goes to index 0 of its new list, so the
        // backups become [C,A,B] and [D].
        if (clickedServerDetails.isFavorite) {
            detailsFavoriteBackup.add(0, clickedServerDetails);
        } else {
            detailsUnFavoriteBackup.add(0, clickedServerDetails);
        }
        ifViewAttached(view -> view.onAddDynamicShortcut(detailsFavoriteBackup));
        for (ServerDetails details : longList) {
            // Each row is inserted on its own. A failed insert is printed and skipped, so the
            // other rows are still written back.
            try {
                dao.insertAll(details);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void restoreBackupData() {
        // Shows the last stored favorite and non-favorite lists again without touching the
        // database, for example after a search.
        ifViewAttached(view -> view.onFavoriteDataReady(detailsFavoriteBackup));
        ifViewAttached(view -> view.onAllLocationsDataReady(detailsUnFavoriteBackup));
    }

    /**
     * Pairs the favorite and non-favorite lists so that Observable.zip can emit them as one item.
     */
    class ZipResponse {
        private List<ServerDetails> detailsFavorite;
        private List<ServerDetails> detailsUnFavorite;

        ZipResponse(List<ServerDetails> detailsFavorite, List<ServerDetails> detailsUnFavorite) {
            this.detailsFavorite = detailsFavorite;
            this.detailsUnFavorite = detailsUnFavorite;
        }

        public List<ServerDetails> getDetailsFavorite() {
            return this.detailsFavorite;
        }

        public void setDetailsFavorite(List<ServerDetails> detailsFavorite) {
            this.detailsFavorite = detailsFavorite;
        }

        public List<ServerDetails> getDetailsUnFavorite() {
            return this.detailsUnFavorite;
        }

        public void setDetailsUnFavorite(List<ServerDetails> detailsUnFavorite) {
            this.detailsUnFavorite = detailsUnFavorite;
        }
    }

    //data/cache retrieval, success pathway
    public void updateServersFromCache() {
        final ServersDAO serversDAO = AppObj.getDefaultInstance().serversDao();

        // Each emitter sends one list and never calls onComplete, so zip pairs them into exactly
        // one ZipResponse.
        Observable<List<ServerDetails>> observableFavorite = (Observable.create(new ObservableOnSubscribe<List<ServerDetails>>() {
            @Override
            public void subscribe(ObservableEmitter<List<ServerDetails>> emitter) throws Exception {
                emitter.onNext(serversDAO.getFavoriteVpnServers(true));
            }
        }));

        Observable<List<ServerDetails>> observableUnFavorite = (Observable.create(new ObservableOnSubscribe<List<ServerDetails>>() {
            @Override
            public void subscribe(ObservableEmitter<List<ServerDetails>> emitter) throws Exception {
                emitter.onNext(serversDAO.getFavoriteVpnServers(false));
            }
        }));

        // zip waits until both queries have emitted. The queries run on the io scheduler, and
        // onNext runs on the main thread.
        Observable.zip(observableFavorite, observableUnFavorite, (List<ServerDetails> detailsFavorite, List<ServerDetails> detailsUnFavorite) -> new ZipResponse(detailsFavorite, detailsUnFavorite))
                // Run on a background thread
                .subscribeOn(Schedulers.io())

                // Be notified on the main thread
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new Observer<ZipResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ZipResponse zipResponse) {
                        // onNext does not read the zipped lists. It queries the DAO again, on the
                        // main thread.
                        List<ServerDetails> serversList = new ArrayList<>();
                        final List<ServerDetails> detailsFavorite = serversDAO.getFavoriteVpnServers(true);
                        final List<ServerDetails> detailsUnFavorite = serversDAO.getFavoriteVpnServers(false);
                        serversList.addAll(detailsFavorite);
                        serversList.addAll(detailsUnFavorite);
                        //nothing in cache
                        if (serversList.isEmpty()) {
                            updateServers();
                            return;
                        }
                        ifViewAttached(view -> view.onFavoriteDataReady(detailsFavorite));
                        ifViewAttached(view -> view.onAllLocationsDataReady(detailsUnFavorite));
                        detailsFavoriteBackup.clear();
                        detailsUnFavoriteBackup.clear();
                        detailsFavoriteBackup.addAll(detailsFavorite);
                        detailsUnFavoriteBackup.addAll(detailsUnFavorite);
                        ifViewAttached(view -> view.onAddDynamicShortcut(detailsFavorite));
                        TinyDB tinyDB = new TinyDB(AppObj.getGlobalContext());
                        // The table has already been shown at this point. An expired timestamp
                        // only starts a refresh in the background. The timestamp defaults to 0
                        // when nothing has been stored yet.
                        if (Core.propsExpired(tinyDB.getLong("PREF_VPN_SERV", 0L))) {
                            updateServers();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Inserts the automatic entry at index 0 of the given list and returns that same list, so the
     * caller's list is changed.
     */
    private List<ServerDetails> addDefaultLocation(List<ServerDetails> serversActualList) {
        serversActualList.add(0, ServerDetails.getAutomatic());
        return serversActualList;
    }

    /**
     * Fetch servers
     */
    public void updateServers() {
        // Progress is shown here. fetchServers dismisses it on both success and error.
        ifViewAttached(view -> view.showProgress(""));
        fetchServers();
    }

    /**
     * Matches titles that contain the trimmed query, ignoring case. A query that is blank after
     * trimming matches every title, because contains("") is true.
     */
    public void searchServers(String query) {
        List<ServerDetails> serversList = AppObj.getDefaultInstance().serversDao().getVpnServers();
        List<ServerDetails> resultList = new ArrayList<>();
        for (int i = 0; i < serversList.size(); i++) {
            if (serversList.get(i).title.toLowerCase().contains(query.trim().toLowerCase())) {
                resultList.add(serversList.get(i));
            }
        }
        // Results go to the all-locations list, and the favorites list gets null.
        // restoreBackupData brings back the full lists.
        ifViewAttached(view -> view.onAllLocationsDataReady(resultList));
        ifViewAttached(view -> view.onFavoriteDataReady(null));
    }

    /**
     * Request to load and show the server's list
     */
    private void fetchServers() {
        // fetch servers
        ServersRepository.getInstance().servers()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(serverList -> {
                    ifViewAttached(view -> view.dismissProgress());

                    final ServersDAO dao = AppObj.getDefaultInstance().serversDao();
                    // The current favorites and all servers are saved in memory before the table
                    // is wiped. They are used to carry the favorite flags and recentIndex values
                    // over to the fresh server list.
                    final List<ServerDetails> detailsFavorite = dao.getFavoriteVpnServers(true);
                    final List<ServerDetails> recentServers = dao.getVpnServers();
                    dao.nukeVpnTable();

                    for (ServerDetails details : serverList.list) {
                        // Each fetched server gets fixed defaults: one active server, type "1" and
                        // ping 1000.
                        details.setActive_servers(1);
                        details.setType("1");
                        details.setPing(1000);
                        if (details.config == null || details.config.isEmpty()) {
                            details.setConfig(serverList.config.replaceAll("@SERVER_IP@", details.ip));
                        }
                        if (detailsFavorite != null && detailsFavorite.size() > 0) {
                            for (ServerDetails favorite : detailsFavorite) {
                                if (details.id == favorite.id) {
                                    details.isFavorite = true;
                                    // A matched favorite is removed from the saved list, so it can
                                    // mark at most one fetched entry.
                                    detailsFavorite.remove(favorite);
                                    break;
                                }
                            }
                        }
                        if (recentServers != null && recentServers.size() > 0) {
                            for (ServerDetails serverDetails : recentServers) {
                                if (details.id == serverDetails.id) {
                                    details.recentIndex = serverDetails.recentIndex;
                                    break;
                                }
                            }
                        }
                        try {
                            dao.insertAll(details);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The lists are read back from the table rather than split from serverList.
                    // This way the view only gets rows that were actually inserted.
                    final List<ServerDetails> storedFavorite = dao.getFavoriteVpnServers(true);
                    final List<ServerDetails> storedUnFavorite = dao.getFavoriteVpnServers(false);
                    TinyDB tinyDB = new TinyDB(AppObj.getGlobalContext());
                    // Stores the fetch time. updateServersFromCache later passes it to
                    // Core.propsExpired to decide whether a refresh is due.
                    tinyDB.putLong("PREF_VPN_SERV", System.currentTimeMillis());
                    ifViewAttached(view -> view.onFavoriteDataReady(storedFavorite));
                    ifViewAttached(view -> view.onAllLocationsDataReady(storedUnFavorite));
                    detailsFavoriteBackup.clear();
                    detailsUnFavoriteBackup.clear();
                    detailsFavoriteBackup.addAll(storedFavorite);
                    detailsUnFavoriteBackup.addAll(storedUnFavorite);
                    ifViewAttached(view -> view.onAddDynamicShortcut(storedFavorite));
                }, err -> {
                    // On failure the table is left unchanged. The progress indicator is closed and
                    // a message is shown.
                    Timber.e(err);
                    ifViewAttached(view -> view.dismissProgress());
                    ifViewAttached(view -> view.showMessage("Can't fetch servers"));
                });
    }

    /**
     * Callbacks the presenter drives. Each call goes through ifViewAttached, so nothing is
     * delivered while no view is attached.
     */
    public interface View extends MvpView {

        void showProgress(String value);

        void dismissProgress();

        void showMessage(String value);

        /**
         * Receives null from searchServers.
         */
        void onFavoriteDataReady(List<ServerDetails> serverList);

        void onAllLocationsDataReady(List<ServerDetails> serverList);

        void onRemoveItemInFavorite(ServerDetails item);

        void onAddItemToAllLocations(ServerDetails item);

        void onRemoveItemInAllLocations(ServerDetails item);

        void onAddItemToFavorite(ServerDetails item);

        /**
         * Receives the current favorites after every load and every toggle.
         */
        void onAddDynamicShortcut(List<ServerDetails> favServerList);

    }

}
