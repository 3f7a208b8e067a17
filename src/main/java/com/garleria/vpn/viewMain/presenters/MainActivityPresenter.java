/*
 * Presenter for the main screen that ties VPN connection state, server choice, subscription checks
 * and the recent-servers list to a Mosby view. onCreate restores the saved server from TinyDB and
 * hands it to VpnManager. Status names reported through newStatus drive the view and decide what
 * startVPNClicked does. A server picked in another screen arrives through onActivityResult, is
 * saved, and leads to view.requestVPN; a result with request code 7 either looks up a best server
 * first or passes the result to VpnManager. checkSubscription merges the store expiry with the
 * server's user record and writes the PREF_EXPIRED flag, which blocks connecting while it is true.
 * Rx subscriptions are collected in one container that clean() and destroy() clear.
 */
package com.garleria.vpn.viewMain.presenters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.garleria.vpn.AppObj;
import com.garleria.vpn.Core;
import com.garleria.vpn.PurchaseWrapper;
import com.garleria.vpn.TinyDB;
import com.garleria.vpn.api.ApiClient;
import com.garleria.vpn.api.ApiInterface;
import com.garleria.vpn.api.UsersRepository;
import com.garleria.vpn.api.beans.ConfigBean;
import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.api.beans.UserBean;
import com.garleria.vpn.api.beans.UserResponse;
import com.garleria.vpn.database.dao.ServersDAO;
import com.garleria.vpn.models.BillingPresenterImpl;
import com.garleria.vpn.models.SkuDetailsWrapper;
import com.garleria.vpn.utils.AppUpdateManager;
import com.garleria.vpn.utils.EventLogger;
import com.garleria.vpn.utils.TimeManager;
import com.garleria.vpn.utils.UserManagement;
import com.garleria.vpn.utils.VersionUtils;
import com.garleria.vpn.viewProfiles.api.ServersRepository;
import com.garleria.vpn.vpn.ConnectionStatus;
import com.garleria.vpn.vpn.VpnManager;
import com.google.gson.Gson;
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.wireguard.android.backend.GoBackend;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

public class MainActivityPresenter extends MvpBasePresenter<MainActivityPresenter.View> implements BillingPresenterImpl.View {

    /**
     * TinyDB key for the chosen ServerDetails; onCreate reads it and saveAndRequestVPN writes it,
     * so a choice survives a restart.
     */
    public static final String PREF_SEL_LOCATION = "selected_location";
    /**
     * Currently selected server. prepare and getTitle dereference it, so it must be set (onCreate,
     * setDetails or onServerSelected) before they run.
     */
    ServerDetails mDetails;
    /**
     * Last status name given to newStatus. Until the first status arrives it is empty, which
     * matches none of the names in startVPNClicked, so a tap then takes the disconnect branch.
     */
    String mLastKnownVPNStatus = "";
    /**
     * Lets only one checkSubscription chain run at a time; both the success and the error handler
     * reset it.
     */
    private boolean isValidating = false;
    /**
     * In-memory copy of the recent servers, sorted by ascending recentIndex. updateRecentFromCache
     * and insertRecent refresh it, and insertRecent renumbers its entries.
     */
    private ArrayList<ServerDetails> recentBackupList = new ArrayList<>();


    /**
     * Holds every Rx subscription started here, so clean() can cancel pending network work when
     * the screen goes away.
     */
    private CompositeDisposable activeDispose = new CompositeDisposable();
    BillingPresenterImpl billingPresenter;

    /**
     * VpnManager is given this presenter and receives the server details, lifecycle calls and
     * service binder from it.
     */
    VpnManager mVpnManager = new VpnManager(this);
    TinyDB mTinyDb = new TinyDB(AppObj.getGlobalContext());


    /**
     * The presenter registers itself as the billing view, so callbacks such as paymentConfirmed
     * come back to this class.
     */
    public MainActivityPresenter() {
        billingPresenter = new BillingPresenterImpl();
        billingPresenter.attachView(this);
    }

    /**
     * Returns the consent intent from the backend that will run the tunnel. By Android's
     * VpnService.prepare contract, null means permission is already granted. Server type "3" is
     * checked before the protocol preference is read.
     */
    public Intent prepare(Context context) {

        if (mDetails.type != null && mDetails.type.equalsIgnoreCase("3")) {
            return com.garleria.streamingvpn.VpnManager.prepare(context);
        }


        //get preference
        String mProtocol = PreferenceManager.getDefaultSharedPreferences(AppObj.getGlobalContext())
                .getString("selected_protocol", "1");

        if (mProtocol.equalsIgnoreCase("1") || mProtocol.equalsIgnoreCase("3")) {
            return GoBackend.VpnService.prepare(context);
        }
        // Any other protocol value uses the platform VpnService consent.
        return VpnService.prepare(context);
    }

    public ServerDetails getDetails() {
        return mDetails;
    }


    public void setDetails(ServerDetails details) {
        this.mDetails = details;
    }

    /**
     * Order matters here: billing starts in the background, the cached subscription is applied,
     * the stored location is restored and shown, and VpnManager.onCreate runs last, after it has
     * received its server details.
     */
    public void onCreate() {

        // Billing setup runs on a plain new thread so that it does not hold up the caller.
        new Thread(() -> {
            billingPresenter.onCreate();
        }).start();


        checkSubscription();

        try {

            // The automatic server is assigned first, so mDetails is non-null even when nothing
            // was saved.
            mDetails = ServerDetails.getAutomatic();
            if (getTinyDB().getObject(PREF_SEL_LOCATION, ServerDetails.class) == null) {
                ifViewAttached((view) -> {
                    view.onLocationTextChange(AppObj.getGlobalContext().getString(com.garleria.vpn.R.string.auto_location));
                });
            } else {
                if (getTinyDB().getObject(PREF_SEL_LOCATION, ServerDetails.class) != null) {
                    mDetails = getTinyDB().getObject(PREF_SEL_LOCATION, ServerDetails.class);

                    if (mDetails != null) {
                        ifViewAttached((view) -> {

                            // The icon name is mapped to a drawable id and loaded through Glide at
                            // a 60-pixel override. submit() has no target view, so the listener is
                            // the only consumer. It passes the drawable to the view on success; on
                            // failure it returns false and the icon is left unchanged.
                            int id = Core.byNameIdDrawable(mDetails.icon);
                            Glide.with(AppObj.getGlobalContext())
                                    .asDrawable()
                                    .load(id)
                                    .apply(RequestOptions.overrideOf(60))
                                    .addListener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e,
                                                                    Object model,
                                                                    Target<Drawable> target,
                                                                    boolean isFirstResource) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model,
                                                                       Target<Drawable> target,
                                                                       DataSource dataSource,
                                                                       boolean isFirstResource) {
                                            view.onLocationIconChange(resource);
                                            return false;
                                        }
                                    })
                                    .submit();

                            view.onLocationTextChange(getTitle(mDetails));
                        });
                    }
                }
            }
            // VpnManager gets whichever server was chosen above, automatic or restored. If an
            // exception is thrown earlier, this call is skipped.
            mVpnManager.setServerDetails(mDetails);
        } catch (Exception ex) {

            // On any failure while restoring, the label falls back to the automatic-location text.
            ex.printStackTrace();
            ifViewAttached((view) -> {
                view.onLocationTextChange(AppObj.getGlobalContext().getString(com.garleria.vpn.R.string.auto_location));
            });

        }

        // The rate prompt is not offered on Fire TV devices.
        if (!VersionUtils.isFireTV()) {
            ifViewAttached((view) -> {
                view.checkRateApp();
            });
        }

        mVpnManager.onCreate();
    }

    public void checkUpdates(Activity activity) {
        AppUpdateManager.getInstance().checkForUpdates(activity);
    }


    /**
     * Each call builds a new TinyDB over the application context.
     */
    private TinyDB getTinyDB() {
        return new TinyDB(AppObj.getGlobalContext());
    }

    public void disconnectVPN() {
        mVpnManager.disconnectVPN();
    }


    /**
     * When the expired flag is set, only the expired view is shown, with no connect or disconnect.
     * Otherwise a connected tunnel is disconnected; not-connected, no-network or NOPROCESS asks
     * the view to start a connection; any other status, such as a connecting state, is cancelled
     * by disconnecting.
     */
    public void startVPNClicked() {
        if (getTinyDB().getBoolean(Core.PREF_EXPIRED)) {
            ifViewAttached((view) -> {
                view.showExpiredView();
            });
            return;
        }


        if (mLastKnownVPNStatus.equalsIgnoreCase(ConnectionStatus.LEVEL_CONNECTED.name())) {
            mVpnManager.disconnectVPN();
        } else {
            if (mLastKnownVPNStatus.equalsIgnoreCase(ConnectionStatus.LEVEL_NOTCONNECTED.name()) ||
                    mLastKnownVPNStatus.equalsIgnoreCase(ConnectionStatus.LEVEL_NONETWORK.name()) ||
                    mLastKnownVPNStatus.equalsIgnoreCase("NOPROCESS")) {

                ifViewAttached((view) -> {
                    view.requestVPN();
                });
            } else {
                mVpnManager.disconnectVPN();
            }
        }
    }

    /**
     * Compares the last status name with the connected name, ignoring case.
     */
    public boolean vpnConnected() {
        return mLastKnownVPNStatus.equalsIgnoreCase(ConnectionStatus.LEVEL_CONNECTED.name());
    }

    /**
     * Stores the status and then switches on it with an exact, case-sensitive match, while
     * startVPNClicked compares ignoring case. Names not listed below, such as intermediate
     * connecting states, show the progress state.
     */
    public void newStatus(String status) {

        Log.d("status_debug", status);
        // The selected geo and title are logged with every status change.
        if (mDetails != null && mDetails.geo != null) {
            EventLogger.vpnStatusChanged("SELECTED GEO: " + mDetails.geo);
        }
        if (mDetails != null && mDetails.title != null) {
            EventLogger.vpnStatusChanged("SELECTED TITLE: " + mDetails.title);
        }

        mLastKnownVPNStatus = status;
        switch (status) {
            case "LEVEL_CONNECTED":

                ifViewAttached((view) -> {
                    view.showConnectedVpn();
                });

                // After connecting, internet reachability is checked; a false result reports the
                // connection as lost.
                checkConnection();
                break;
            case "LEVEL_NOTCONNECTED":
            case "NOPROCESS": {
                ifViewAttached((view) -> {
                    view.showDisconnectedVpn();
                });
                break;
            }
            // No-network only updates the view when the device really has no connectivity;
            // otherwise the previous view state stays.
            case "LEVEL_NONETWORK": {
                if (!Core.isConnectionAvailable(AppObj.getGlobalContext())) {
                    ifViewAttached((view) -> {
                        view.showDisconnectedVpn();
                        view.onConnectionLost();
                    });
                }
                break;
            }
            default:
                ifViewAttached((view) -> {
                    view.showProgressVPN();
                });
        }

    }

    /**
     * The reachability probe runs on the io scheduler and reports on the main thread. Its
     * subscription is kept in activeDispose so clean() can cancel it.
     */
    private void checkConnection() {
        Disposable disposable = ApiClient.connAvailable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((b) -> {
                    if (!b) {
                        ifViewAttached((view) -> {
                            view.onConnectionLost();
                        });
                    }
                }, e -> {
                    Timber.e(e);
                });
        activeDispose.add(disposable);
    }

    /**
     * Only RESULT_OK is handled. A result with request code 445 or 456 that carries server JSON
     * starts a new selection; request code 7 continues the connection. Because the codes differ,
     * at most one branch runs.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getExtras() != null && data.getExtras().getString(Core.INTENT_MODEL_JSON) != null &&
                    (requestCode == 445 || requestCode == 456)) {
                // The JSON extra is deserialized with Gson into a ServerDetails and goes through
                // the full selection flow, including a disconnect first.
                onServerSelected(new Gson().fromJson(data.getExtras().getString(Core.INTENT_MODEL_JSON), ServerDetails.class));
            }

            if (requestCode == 7) {


                // Without a selected server there is nothing to connect to, so the user is told
                // and the case is reported to Sentry.
                if (mDetails == null) {
                    ifViewAttached((view) -> {
                        view.showMessage("Something goes wrong, please restart App");
                    });
                    Sentry.captureMessage("mDetails = null");
                    return;
                }

                // An automatic server is first resolved to a concrete one. The best server's data
                // is copied into a new ServerDetails with isDefault false, and that object goes
                // through onServerSelected. This ends in another requestVPN, and the next code-7
                // result then takes the VpnManager branch.
                if (mDetails.isDefault) {

                    ifViewAttached((view) -> {
                        view.showProgress("Fetching");
                    });

                    Disposable disposable = ServersRepository.getInstance()
                            .getBestServer()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(best -> {
                                ifViewAttached((view) -> {
                                    view.dismissProgress();
                                });
                                ConfigBean.Details details = best.data;
                                ServerDetails serverDetails = ServerDetails.getAutomatic();
                                serverDetails.isDefault = false;
                                // The icon and the geo both take the short country code, and ip
                                // and server both take the same IP.
                                serverDetails.config = details.OpenVPN_ConfigData;
                                serverDetails.icon = details.CountryShort;
                                serverDetails.geo = details.CountryShort;
                                serverDetails.ip = details.IP;
                                serverDetails.server = details.IP;
                                serverDetails.title = details.CountryLong;
                                onServerSelected(serverDetails);
                            }, e -> {
                                ifViewAttached((view) -> {
                                    view.dismissProgress();
                                    view.showDialog("Can't find best server");
                                });
                                Sentry.captureException(e);
                            });
                    activeDispose.add(disposable);
                } else {
                    try {
                        // A concrete server lets VpnManager handle the result; any exception is
                        // shown to the user as its text.
                        mVpnManager.onActivityResult(requestCode, resultCode, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ifViewAttached((view) -> {
                            view.showMessage(e.toString());
                        });
                    }
                }
            }
        }
    }

    /**
     * The running tunnel is disconnected before the selection changes, so the old session does not
     * stay up under a new server label.
     */
    private void onServerSelected(ServerDetails selectedServer) {
        mVpnManager.disconnectVPN();
        mDetails = selectedServer;
        mVpnManager.setServerDetails(selectedServer);
        saveAndRequestVPN(mDetails);
    }


    /**
     * The server is saved before anything else, so onCreate restores it on the next launch. The
     * view's label and icon are updated even when the subscription has expired; requestVPN is
     * asked for only when the expired flag is false.
     */
    private void saveAndRequestVPN(ServerDetails details) {
        getTinyDB().putObject(PREF_SEL_LOCATION, details);

        ifViewAttached((view) -> {

            // The icon is read from mDetails and the label from details. In the only caller,
            // onServerSelected, both are the same object.
            int id = Core.byNameIdDrawable(mDetails.icon);
            Glide.with(AppObj.getGlobalContext())
                    .asDrawable()
                    .load(id)
                    .apply(RequestOptions.overrideOf(60))
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e,
                                                    Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            view.onLocationIconChange(resource);
                            return false;
                        }
                    })
                    .submit();

            view.onLocationTextChange(getTitle(details));
        });

        if (getTinyDB().getBoolean(Core.PREF_EXPIRED)) {
            ifViewAttached((view) -> {
                view.showExpiredView();
            });
            return;
        }

        if (mDetails != null) {
            ifViewAttached((view) -> {
                view.requestVPN();
            });
        }

    }

    /**
     * Server type "3" gets a fixed label; any other type uses the title of mDetails.
     */
    private String getTitle(ServerDetails details) {
        String title = mDetails.title;
        if (details.type != null && details.type.equalsIgnoreCase("3")) {
            return "Streaming VPN";
        }
        return title;
    }

    /**
     * The tooltip is shown only while the expired flag is true; a missing flag counts as false.
     */
    public void showInviteIfNeeded() {
        if (getTinyDB().getBoolean(Core.PREF_EXPIRED, false)) {
            ifViewAttached((view) -> {
                view.showToolTipWindow();
            });
        } else {
            ifViewAttached((view) -> {
                view.dismissToolTipWindow();
            });
        }
    }

    /**
     * Sends the current user's id and the code through Retrofit's enqueue. A non-2xx reply shows a
     * generic retry dialog. A body with the error flag shows the server's message. Otherwise the
     * returned user is stored, its expiry is shown, and the subscription is checked again.
     */
    public void sendReferralCode(String code) {
        UserBean user = UserManagement.getCurrentUser();

        ifViewAttached((view) -> {
            view.showProgress("Activating Invite code, please wait");
        });

        ApiClient.createRetrofitService(ApiInterface.class)
                .activateRefCode(user.id,
                        code)
                .enqueue(new Callback<UserResponse>() {
                    @Override
                    public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                        ifViewAttached((view) -> {
                            view.dismissProgress();
                        });
                        if (!response.isSuccessful()) {
                            ifViewAttached((view) -> {
                                view.showDialog("Please, try again later");
                            });
                            return;
                        }

                        if (response != null && response.body() != null && response.body().error) {
                            ifViewAttached((view) -> {
                                view.showDialog(response.body().message);
                            });
                            return;
                        }

                        UserBean newUser = response.body().data;
                        updateUserData(newUser);

                        // subscription_expire is in seconds and Date takes milliseconds, so 86400
                        // becomes 86,400,000 ms, one day after the epoch.
                        String message = "ACTIVATED!! Your subscription valid until: " + new Date(newUser.subscription_expire * 1000);
                        ifViewAttached((view) -> {
                            view.showDialog(message);
                        });
                        checkSubscription();
                    }

                    @Override
                    public void onFailure(Call<UserResponse> call, Throwable t) {
                        ifViewAttached((view) -> {
                            view.dismissProgress();
                            view.showDialog("Please, try again later");
                        });
                    }
                });

    }


    /**
     * checkSubscription also calls mVpnManager.onResume, so each onResume reaches
     * VpnManager.onResume twice.
     */
    public void onResume() {
        mVpnManager.onResume();
        billingPresenter.setupBilling();
        checkSubscription();
    }


    /**
     * The stored user is applied at once, so the view reflects the cached expiry before the
     * network check below finishes.
     */
    public void checkSubscription() {
        UserBean user = UserManagement.getCurrentUser();
        if (user != null) {
            updateUserData(user);
        }

        mVpnManager.onResume();

        // A second call while a chain is still running only refreshes from cache and returns.
        if (isValidating) return;

        isValidating = true;

        // A one-element array lets the lambdas record the store expiry for a later step. It stays
        // 0 when the store lookup fails.
        Long[] sub_expire = new Long[1];
        sub_expire[0] = 0L;
        // The store expiry is read first and the server user is validated next. onErrorResumeNext
        // makes the validation run even when the store lookup fails, in which case the stored
        // value stays 0.
        Disposable disposable = billingPresenter.storeExpiration()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(date -> {
                    sub_expire[0] = date;
                    return UsersRepository.getInstance().validateUser();
                })
                .onErrorResumeNext((e) -> {
                    return UsersRepository.getInstance().validateUser();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap((response) -> {
                    // This step runs on an io thread, so the message is posted to the main thread;
                    // the returned error then sends the chain to the error handler.
                    if (response.data == null || response.error) {
                        AndroidSchedulers.mainThread().scheduleDirect(() -> ifViewAttached((view) -> {
                            view.showMessage("Validation error:" + response.message);
                        }));
                        return Observable.error(new Exception(response.message));
                    }
                    // A store expiry later than the server's is pushed to the server together with
                    // a store_update timestamp. For example, store 2000 against server 1500 sends
                    // an update. A failed lookup leaves 0, which is never greater than a
                    // non-negative server value. The two values are compared directly, so they
                    // must use the same unit.
                    if (sub_expire[0] > response.data.subscription_expire) {
                        JSONObject object = new JSONObject();
                        object.put("store_update", System.currentTimeMillis());
                        return UsersRepository.getInstance().updatePaymentWithExpire(object.toString(), sub_expire[0]);
                    }
                    return Observable.just(response);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((response) -> {

                    ifViewAttached((view) -> {
                        view.dismissProgress();
                    });

                    isValidating = false;

                    if (response.data == null || response.error) {
                        ifViewAttached((view) -> {
                            view.showMessage("Validation error:" + response.message);
                        });
                        return;
                    }

                    validateUserData(response.data);

                }, e -> {
                    isValidating = false;
                    ifViewAttached((view) -> {
                        if (e instanceof HttpException) {
                            // On the non-auth code the stored email and password are used to log
                            // in again, and that login's user is validated in place of the failed
                            // result. With no stored user there is nobody to log in.
                            if (((HttpException) e).code() == ApiClient.CODE_NON_AUTH && UserManagement.getCurrentUser() != null) {
                                UserBean usr = UserManagement.getCurrentUser();
                                Disposable disposable1 = UsersRepository.getInstance().login(usr.email, UserManagement.getPassword())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe((response) -> {
                                            view.dismissProgress();
                                            if (response == null || response.error || response.data == null) {
                                                return;
                                            }

                                            UserBean newUser = response.data;
                                            validateUserData(newUser);
                                        }, e1 -> {
                                            view.dismissProgress();
                                            Sentry.captureException(e1);
                                        });
                                activeDispose.add(disposable1);
                            }
                        } else {
                            view.dismissProgress();
                            Sentry.captureException(e);
                        }
                    });
                });
        activeDispose.add(disposable);
    }

    /**
     * Copies the subscription, account and referral fields into the stored current user. The
     * stored token is kept unless the new one is non-empty. With no stored user, the new user is
     * used as it is. In both cases updateUserData then saves the result.
     */
    public void validateUserData(UserBean newUser) {
        UserBean currUser = UserManagement.getCurrentUser();
        if (currUser != null) {
            currUser.subscription_expire = newUser.subscription_expire;
            currUser.enabled = newUser.enabled;
            currUser.expired = newUser.expired;
            currUser.password = newUser.password;
            currUser.ref_code = newUser.ref_code;
            if (newUser.token != null && !newUser.token.isEmpty()) {
                currUser.token = newUser.token;
            }

            newUser = currUser;
        }

        updateUserData(newUser);
    }

    /**
     * Stores the user and compares server time in seconds (TimeManager milliseconds divided by
     * 1000) with subscription_expire. Only a strictly later time counts as expired, so the exact
     * expiry second is still active. The PREF_EXPIRED flag written here is what blocks
     * startVPNClicked and saveAndRequestVPN.
     */
    public void updateUserData(UserBean currUser) {
        TinyDB mTinyDB = new TinyDB(AppObj.getGlobalContext());

        UserManagement.setCurrentUser(currUser);
        long currServerTime = new TimeManager(AppObj.getGlobalContext()).currentTime() / 1000;
        if (currServerTime > currUser.subscription_expire) {
            mTinyDB.putBoolean(Core.PREF_EXPIRED, true);

            ifViewAttached((view) -> {
                view.subExpired();
            });
        } else {
            mTinyDB.putBoolean(Core.PREF_EXPIRED, false);
            // The view receives the expiry in milliseconds, for example 1000 s becomes 1,000,000
            // ms.
            long timestamp = currUser.subscription_expire * 1000;
            ifViewAttached((view) -> {
                view.subFetched(timestamp, currUser);
            });
        }
    }


    public void attachService(IBinder service) {
        mVpnManager.attachService(service);
    }

    /**
     * Once the service is detached no more status names arrive, so the view is set to disconnected
     * directly.
     */
    public void detachService() {
        mVpnManager.detachService();

        ifViewAttached((view) -> {
            view.showDisconnectedVpn();
        });
    }

    /**
     * Runs on the main looper. If reading the log buffer throws, the clipboard still receives
     * whatever text was appended, possibly empty.
     */
    public void copyLogs() {
        new Handler(Looper.getMainLooper()).post(() -> {
            StringBuilder logs = new StringBuilder();
            try {
                logs.append(mVpnManager.getlogbuffer());
            } catch (Exception e) {
                e.printStackTrace();
            }
            ClipboardManager clipboard = (ClipboardManager)
                    AppObj.getGlobalContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("openvpn", logs.toString());
            clipboard.setPrimaryClip(clip);
        });
    }


    /**
     * The billing view callbacks left empty here only satisfy BillingPresenterImpl.View; payment
     * handling happens in paymentConfirmed.
     */
    @Override
    public void showBillingMessage(String message) {

    }

    @Override
    public void onShowLoaders() {

    }

    @Override
    public void onDismissLoader() {

    }

    @Override
    public void billingUnavailable() {

    }

    @Override
    public void onSkuQueryResult(List<SkuDetailsWrapper> skuDetailsList) {
    }

    @Override
    public void onBillingReady() {
    }

    /**
     * A positive until-date sends the purchase JSON with that expiry; otherwise the SKU and
     * payment date are sent. Only a response without the error flag leads to verifyPayment, but
     * checkSubscription runs after every response so the expiry is refreshed. Errors go to Sentry
     * only while a user is signed in, and are always logged through Timber.
     */
    @Override
    public void paymentConfirmed(final PurchaseWrapper data) {

        Disposable disposable = (data.getUntilDate() > 0 ?
                UsersRepository.getInstance().updatePaymentWithExpire(data.getOriginalJson(), data.getUntilDate()) :
                UsersRepository.getInstance().updatePayment(data.getOriginalJson(), data.getSKU(), data.getPaymentDate()))
                .subscribeOn(Schedulers.io())
                .observeOn((AndroidSchedulers.mainThread()))
                .subscribe((response) -> {
                    if (response != null && !response.error) {
                        billingPresenter.verifyPayment(data.paymentIdent());
                    }
                    checkSubscription();
                }, e -> {
                    if ((UserManagement.getCurrentUser() != null)) {
                        Sentry.captureException(e);
                    }
                    Timber.e(e);
                });
        activeDispose.add(disposable);
    }

    @Override
    public void finishFlow(UserResponse response) {

    }

    /**
     * CompositeDisposable.clear disposes the current subscriptions but keeps the container usable,
     * so later calls can still add to it.
     */
    public void clean() {
        if (!activeDispose.isDisposed()) {
            activeDispose.clear();
        }
    }

    /**
     * Reads the recent servers synchronously on the caller's thread and sorts them in place by
     * ascending recentIndex. The in-memory copy is replaced only when the list is non-empty, but
     * the view always receives the list, which may be null or empty.
     */
    public void updateRecentFromCache() {
        List<ServerDetails> recents = AppObj.getDefaultInstance().serversDao().getRecents();
        if (recents != null && recents.size() > 0) {
            Collections.sort(recents, (o1, o2) -> o1.recentIndex - o2.recentIndex);
            recentBackupList.clear();
            recentBackupList.addAll(recents);
        }
        ifViewAttached((view) -> {
           view.onRecentDataReady(recents);
        });
    }

    /**
     * Matches by title ignoring case, against the in-memory copy rather than the database.
     */
    public boolean isRecentItemExist(final ServerDetails insertItem) {
        if (recentBackupList != null && recentBackupList.size() > 0) {
            for (ServerDetails serverItem : recentBackupList) {
                if (serverItem.title.equalsIgnoreCase(insertItem.title)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on the io scheduler. The first entry gets index 1. A new server is put at the front
     * with 0, and with six or more entries the last one is set to -1; then every entry is
     * incremented and written. For example, existing indexes 1 to 5 give the new server 1, the old
     * 1 to 4 become 2 to 5, and the old 5 becomes 0. A server already present writes nothing. In
     * every case the copy is reloaded from the database afterwards.
     */
    public  void insertRecent(final ServerDetails insertedItem) {
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                ServersDAO mDAO = AppObj.getDefaultInstance().serversDao();

                if (recentBackupList == null || recentBackupList.size() <= 0) {
                    insertedItem.recentIndex = 1;
                    mDAO.insertAll(insertedItem);
                } else {
                    if (!Core.containsServerDetails(recentBackupList, insertedItem)) {
                        insertedItem.recentIndex = 0;
                        recentBackupList.add(0, insertedItem);

                        if (recentBackupList.size() >= 6) {
                            recentBackupList.get(recentBackupList.size() - 1).recentIndex = -1;
                        }

                        for (ServerDetails item: recentBackupList) {
                            item.recentIndex = item.recentIndex + 1;
                            mDAO.insertAll(item);
                        }
                    }
                }

                List<ServerDetails> recents = mDAO.getRecents();
                if (recents != null && recents.size() > 0) {
                    Collections.sort(recents, (o1, o2) -> o1.recentIndex - o2.recentIndex);
                    recentBackupList.clear();
                    recentBackupList.addAll(recents);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    /**
     * Pending subscriptions are cleared and billing and VpnManager are shut down before Mosby's
     * own destroy runs.
     */
    @Override
    public void destroy() {
        clean();
        billingPresenter.onDestroy();
        mVpnManager.destroy();
        super.destroy();
    }
    /**
     * Every call from the presenter goes through ifViewAttached, so nothing reaches a detached
     * view.
     */
    public interface View extends MvpView {

        void showProgress(String message);

        void dismissProgress();

        void showDialog(String message);

        void onLocationIconChange(Drawable resource);

        void onLocationTextChange(String title);

        void showProgressVPN();

        void showDisconnectedVpn();

        void onConnectionLost();

        void showConnectedVpn();

        /**
         * Called from startVPNClicked and saveAndRequestVPN when a connection should start, but
         * never while the expired flag is set.
         */
        void requestVPN();

        /**
         * The timestamp is the subscription expiry in milliseconds.
         */
        void subFetched(long timestamp, UserBean currUser);

        void subExpired();

        void showExpiredView();

        void checkRateApp();

        void showToolTipWindow();

        void dismissToolTipWindow();

        void showMessage(String toString);

        void onRecentDataReady(List<ServerDetails> recents);
    }
}
