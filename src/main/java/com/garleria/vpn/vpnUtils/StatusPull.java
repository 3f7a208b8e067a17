/*
 * Process-wide record of the latest VPN status, shared by the OpenVPN, WireGuard and streaming
 * paths. postStatus reads the last persisted status and drops a not-connected report when the
 * stored status comes from another source and counts as connected or connecting. Otherwise it
 * timestamps the status, persists it under "pull_last_status" and emits it on the main thread
 * through the statuses subject. Subscribers use listenVpnStatus, and the boot path reads the
 * stored value back with getStatusFromStorage.
 */
package com.garleria.vpn.vpnUtils;

import android.content.Context;
import android.util.Log;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.TinyDB;
import com.garleria.vpn.vpn.ConnectionStatus;
import com.google.gson.Gson;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class StatusPull {

    private static StatusPull instance;
    /**
     * Statuses that count as an active or starting connection; a not-connected report from a
     * different source cannot replace them.
     */
    private List<String> successStatuses = Arrays.asList(
        ConnectionStatus.LEVEL_CONNECTED.name(), ConnectionStatus.LEVEL_START.name(), ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED.name(), ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET.name()
    );
    /**
     * Replays the last accepted status to each new subscriber.
     */
    public BehaviorSubject<TunnelStatus> statuses = BehaviorSubject.create();

    private StatusPull() {
    }

    public static StatusPull getInstance() {
        if (instance == null) {
            instance = new StatusPull();
        }
        return instance;
    }

    public void postStatus(String status, String source) {
        // Read when the post runs, after every status posted before it is stored.
        Single.defer(() -> getStatusFromStorage())
            .flatMap(stored -> {
                // Storage never yields null here, because an absent value becomes an empty-source
                // status, so the new status is used as the baseline only when a parsed stored
                // source is null.
                if (stored != null && stored.source != null) {
                    return Single.just(stored);
                } else {
                    return Single.just(new TunnelStatus(status, source));
                }
            })
            .flatMap(stored -> {
                TunnelStatus newStatus = new TunnelStatus(status, source);

                // Example: with LEVEL_CONNECTED stored from source "4", a post of
                // LEVEL_NOTCONNECTED from "1" fails below, so nothing is stored or emitted; the
                // same post from "4" passes.
                if (
                    !newStatus.source.equalsIgnoreCase(stored.source)
                ) {
                    if(
                        successStatuses.contains(stored.status) &&
                        newStatus.status.equalsIgnoreCase(ConnectionStatus.LEVEL_NOTCONNECTED.name())
                    ){
                        return Single.error(new IOException("overlapping not connected to connected"));
                    }
                }
                newStatus.setTime(System.currentTimeMillis());

                addStatusToStorage(newStatus);

                return Single.just(newStatus);
            })
            .onErrorResumeNext(e -> {
                Timber.e(e);
                Log.d("==vpn_status==", "ERROR: " + e.getMessage());

                return Single.just(new TunnelStatus("", ""));
            })
            // One thread for all posts, so each is checked, stored and emitted in the order posted.
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())

            .subscribe(posted -> {
                // An empty status marks a rejected or failed post and is not emitted.
                if (!posted.status.isEmpty()) {
                    Log.d(
                        "==vpn_status==",
                        posted.status + " source " + posted.source
                    );

                    statuses.onNext(posted);
                }

            }, e -> Timber.e(e));
    }

    private void addStatusToStorage(TunnelStatus tunnelStatus) {
        TinyDB storage = new TinyDB(AppObj.getGlobalContext());
        storage.putString(
            "pull_last_status",
            new Gson().toJson(tunnelStatus)
        );
    }

    public Single<TunnelStatus> getStatusFromStorage(Context c) {
        TinyDB storage = new TinyDB(c);
        TunnelStatus stored = new Gson()
            .fromJson(
                storage.getString("pull_last_status"),
                TunnelStatus.class
            );

        // When nothing is stored the parse gives null, which is replaced by an empty status so
        // callers never receive null.
        if (stored == null) {
            stored = new TunnelStatus("", "");
        }
        return Single.just(stored);
    }

    public Single<TunnelStatus> getStatusFromStorage() {
        return getStatusFromStorage(AppObj.getGlobalContext());
    }

    public Flowable<TunnelStatus> listenVpnStatus() {
        // hide stops subscribers from casting back to the subject, and LATEST keeps only the
        // newest status for a slow consumer.
        return statuses.hide().toFlowable(BackpressureStrategy.LATEST);
    }

    /**
     * Status name plus a VpnTypes source code; time is set only when a status is accepted and
     * persisted.
     */
    public class TunnelStatus {

        String status;
        String source;
        long time;

        public TunnelStatus(String status, String source) {
            this.status = status;
            this.source = source;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getStatus() {
            return this.status;
        }

        public String getSource() {
            return this.source;
        }
    }
}
