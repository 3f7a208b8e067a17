/*
 * Mosby fragment that shows streaming entries from StreamingPagePresenter in a RecyclerView: a
 * grid on Android TV and Fire TV, a divided list elsewhere. Once the view exists it asks the
 * presenter for cached data, while swipe-to-refresh and forseUpdateServers force a network fetch.
 * Presenter callbacks toggle the refresh spinner on the main thread and replace the adapter
 * contents. Taps are forwarded to an OnItemClickListener set from outside.
 */
package com.garleria.vpn.viewProfiles.pageStreaming.view;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garleria.vpn.R;
import com.garleria.vpn.adapters.DividerItemDecoration;
import com.garleria.vpn.adapters.FocusableGridLayoutManager;
import com.garleria.vpn.adapters.RecyclerItemClickListenerManager;
import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.utils.VersionUtils;
import com.garleria.vpn.viewProfiles.models.OnItemClickListener;
import com.garleria.vpn.viewProfiles.models.ProfilesAdapter;
import com.garleria.vpn.viewProfiles.pageStreaming.presenters.StreamingPagePresenter;
import com.hannesdorfmann.mosby3.mvp.MvpFragment;

import java.util.List;

public class StreamingPageFragment extends MvpFragment<StreamingPagePresenter.View, StreamingPagePresenter> implements StreamingPagePresenter.View {

    /**
     * Created with the fragment rather than the view, so the same adapter and its rows are
     * reattached when the view is recreated.
     */
    ProfilesAdapter profilesAdapter = new ProfilesAdapter();

    RecyclerView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set through setItemClickListener and may be null, in which case taps are ignored.
     */
    OnItemClickListener itemClickListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_list, container, false);
        listView = view.findViewById(R.id.listView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        // Must run after listView is found, since it configures that view.
        decorateList();

        swipeRefreshLayout.setOnRefreshListener(() -> {
            getPresenter().fetchStreamingServers();
        });

        // On TV the adapter gets only the listener held at this moment. A listener set later
        // reaches the adapter only when the view is created again.
        if(VersionUtils.isAndroidTV() || VersionUtils.isFireTV()){
            profilesAdapter.setItemClickListener(itemClickListener);
        }

        return view;
    }

    public void forseUpdateServers(){
        getPresenter().fetchStreamingServers();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after super.onViewCreated, where the Mosby delegate attaches this view, so the
        // presenter's ifViewAttached callbacks can reach the fragment.
        getPresenter().updateStreamingFromCache();
    }


    private void decorateList(){
        //Calculate number of columns
        RecyclerView.LayoutManager layoutManager;

        if(VersionUtils.isFireTV() || VersionUtils.isAndroidTV()){
            // Column count comes from calculateNoOfColumns with 150 as its argument.
            int numOfColumns = FocusableGridLayoutManager.calculateNoOfColumns(getContext(), 150);
            layoutManager = new FocusableGridLayoutManager(getContext(), numOfColumns);
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }

        listView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext());
        // Dividers appear only in the phone list layout; the TV grid has none.
        if(!VersionUtils.isFireTV() && ! VersionUtils.isAndroidTV())
            listView.addItemDecoration(dividerItemDecoration);

        listView.setAdapter(profilesAdapter);
        listView.setItemViewCacheSize(20);
        listView.setDrawingCacheEnabled(true);
        listView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        listView.setFocusable(true);
        // setFocusedByDefault exists only from API 26.
        if(Build.VERSION.SDK_INT >= 26){
            listView.setFocusedByDefault(true);
        }
        if(VersionUtils.isFireTV() || VersionUtils.isAndroidTV()){
            listView.setFocusable(true);
            if(Build.VERSION.SDK_INT >= 26)
                listView.setFocusedByDefault(true);
            // FOCUS_BEFORE_DESCENDANTS lets the RecyclerView take focus before its children, so TV
            // navigation lands on the list first.
            listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        }

        listView.addOnItemTouchListener(new RecyclerItemClickListenerManager(getContext(), listView, new RecyclerItemClickListenerManager.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // A tap passes the adapter item at the tapped position to itemClickListener, and
                // long presses do nothing.
                if(itemClickListener != null)
                    itemClickListener.onItemClick(profilesAdapter.getItem(position));
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
    }

    @NonNull
    @Override
    public StreamingPagePresenter createPresenter() {
        return new StreamingPagePresenter();
    }

    @Override
    public void showMessage( String message) {

    }

    @Override
    public void showProgress( String title) {
        // Posted to the main looper so the spinner is changed on the UI thread whatever thread
        // calls this.
        new Handler(Looper.getMainLooper()).post(()->{
            swipeRefreshLayout.setRefreshing(true);
        });
    }

    @Override
    public void dismissProgress() {
        new Handler(Looper.getMainLooper()).post(()->{
            swipeRefreshLayout.setRefreshing(false);
        });
    }

    @Override
    public void onStreamingDataReady(List<ServerDetails> data) {
        // Replaces all adapter rows with data. It runs on the caller's thread, unlike the progress
        // methods.
        profilesAdapter.clearAndAddAll(data);
    }

    /**
     * Does not update the listener already given to the adapter on TV.
     */
    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
