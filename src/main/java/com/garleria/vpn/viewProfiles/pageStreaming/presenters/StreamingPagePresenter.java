/*
 * Loads the streaming app list for the view. Cached rows from the servers table are shown at once,
 * and a fetch from the media backend runs when the cache is empty or its stored timestamp has
 * expired. Each fetched app becomes a ServerDetails row, the streaming table is replaced, the
 * fetch time is saved in TinyDB, and the view receives the reread rows. Failures, responses other
 * than 200/304, and empty bodies re-run the fetch while retryCount lasts; that count is shared by
 * every fetch on this presenter.
 */
package com.garleria.vpn.viewProfiles.pageStreaming.presenters;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.Core;
import com.garleria.vpn.TinyDB;
import com.garleria.vpn.api.ApiClient;
import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.database.dao.ServersDAO;
import com.garleria.vpn.viewProfiles.api.ProfilesApiInterface;
import com.garleria.vpn.viewProfiles.api.beans.AppsBean;
import com.garleria.vpn.viewProfiles.api.beans.AppsList;
import com.google.gson.Gson;
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class StreamingPagePresenter extends MvpBasePresenter<StreamingPagePresenter.View> {
    /**
     * TinyDB key holding the millisecond time of the last successful streaming fetch.
     */
    private static final String PREF_STREAM_SERV = "PREF_STREAM_SERV";
    private static final String STREAMING_URL = "https://media-backend.example/";

    /**
     * Decremented by each retry and never reset, so at most three retries happen over the
     * presenter's lifetime, manual refreshes included.
     */
    private Integer retryCount = 3;

    public interface View extends MvpView {
        void showProgress(String title);
        void showMessage(String message);
        void dismissProgress();
        void onStreamingDataReady(List<ServerDetails> data);
    }

    public void updateStreamingFromCache(){
        List<ServerDetails> streams = AppObj.getDefaultInstance().serversDao().getStreamingServers();
        // An empty cache skips the view update and goes straight to the network.
        if(streams.isEmpty()){
            fetchStreamingServers();
            return;
        }
        TinyDB tinyDB = new TinyDB(AppObj.getGlobalContext());
        ifViewAttached(view -> view.onStreamingDataReady(streams));

        // A missing key reads as 0. The cached rows stay on screen while any refresh runs.
        long refreshCached = tinyDB.getLong(PREF_STREAM_SERV, 0L);
        if(Core.propsExpired(refreshCached)){
            fetchStreamingServers();
        }
    }

    public void fetchStreamingServers(){
        ifViewAttached(view -> view.showProgress(""));
        Retrofit retrofit = ApiClient.getClient(STREAMING_URL);
        ProfilesApiInterface profilesApiInterface = retrofit.create(ProfilesApiInterface.class);
        Call<AppsList> call = profilesApiInterface.apps();
        call.enqueue(new Callback<AppsList>() {
            @Override
            public void onResponse(Call<AppsList> call, Response<AppsList> response) {
                ifViewAttached(view -> view.dismissProgress());

                // 304 also counts as success, but the body must still be non-empty below.
                if(!(response.code() == 200 || response.code() == 304 )) {
                    retryCall();
                } else {
                    if (response.body() != null && response.body().result != null && !response.body().result.isEmpty()) {
                        ServersDAO thisDAO = AppObj.getDefaultInstance().serversDao();
                        // Old streaming rows are cleared before inserting, so a failure after this
                        // point leaves only the rows already inserted.
                        thisDAO.nukeStreamingTable();
                        for(AppsBean s : response.body().result){
                            ServerDetails mData = new ServerDetails();
                            // Scaled id: for example, app id 7 becomes row id 700.
                            mData.setId(s.id*100L);
                            // Lowercased, with every dot replaced by an underscore: for example,
                            // "Net.Logo" becomes "net_logo".
                            mData.setIcon(s.icon.toLowerCase().replaceAll("\\.", "_"));
                            mData.setTitle(s.name);
                            mData.setActive_servers(1);
                            mData.setGeo(s.countryCode + "_" + s.id);
                            mData.setType("" + 3);

                            // The whole AppsBean is stored as JSON in the config field, so all its
                            // fields travel with the row.
                            mData.setConfig(new Gson().toJson(s));
                            // Each insert has its own try, so one failed row is only logged and
                            // the loop goes on.
                            try {
                                thisDAO.insertAll(mData);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        TinyDB tinyDB = new TinyDB(AppObj.getGlobalContext());
                        tinyDB.putLong(PREF_STREAM_SERV, System.currentTimeMillis());

                        List<ServerDetails> streams = thisDAO.getStreamingServers();
                        // A retry starts, but the possibly empty list is still delivered to the
                        // view.
                        if(streams.isEmpty()){
                            retryCall();
                        }
                        ifViewAttached(view -> view.onStreamingDataReady(streams));
                    }
                    else
                        retryCall();
                }

            }

            @Override
            public void onFailure(Call<AppsList> call, Throwable e) {
                // Shows the error text, hides the spinner, then retries.
                ifViewAttached(view -> view.showMessage(e.getMessage()));
                ifViewAttached(view -> view.dismissProgress());
                retryCall();
            }
        });
    }



    /**
     * Does nothing once retryCount reaches 0, so the last failure ends without a further fetch.
     */
    private void retryCall(){
        if(retryCount > 0) {
            retryCount--;
            fetchStreamingServers();
        }
    }
}
