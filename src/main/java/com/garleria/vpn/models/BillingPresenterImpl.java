/*
 * Presents billing to a Mosby MVP view by driving RevenueCat purchase, restore and catalogue
 * queries and reporting results back through the nested View callbacks. Each RxJava chain runs on
 * the io scheduler, delivers on the Android main thread, and is held in one CompositeDisposable
 * that onDestroy disposes. onCreate must run before any purchase, restore or query method, because
 * it creates the revenueCat instance they call. A restore that passes its checks continues into
 * addSubscription, which sends the transaction and expiry in seconds to UsersRepository and ends
 * the flow through finishFlow.
 */
package com.garleria.vpn.models;

import android.app.Activity;
import android.app.Application;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.BillingPresenter;
import com.garleria.vpn.PurchaseWrapper;
import com.garleria.vpn.R;
import com.garleria.vpn.RevenueCat;
import com.garleria.vpn.api.UsersRepository;
import com.garleria.vpn.api.beans.UserResponse;
import com.garleria.vpn.utils.EventLogger;
import com.garleria.vpn.utils.UserManagement;
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.revenuecat.purchases.models.PurchaseState;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.sentry.Sentry;

import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class BillingPresenterImpl extends MvpBasePresenter<BillingPresenterImpl.View>
    implements BillingPresenter {
  public static final String KEY_CACHE_DATA = "KEY_CACHE_DATA";
  public static final String payment_screen_offering = "payment-screen";
  /**
   * Only an offering equal to this, ignoring case, goes through RevenueCat's offering purchase;
   * every other key is bought as a single product.
   */
  public static final String default_sku_offering = "init_trial_payment";

  public static final String sku_1day = "day_1_limited";
  public static final String sku_7days = "days_7_limited";
  public static final String sku_1month = "1month_new_11_99";
  public static final String sku_12months = "12months_new_6_67";
  public static final String sku_36months = "36months_new_2_75";

  RevenueCat revenueCat;
  /**
   * Holds every subscription this presenter starts; once disposed in onDestroy, anything added
   * later is disposed at once instead of running.
   */
  CompositeDisposable disposables = new CompositeDisposable();

  public static void preCacheData() {
  }

  @Override
  public void init(Application application) {
    RevenueCat.init(application);
  }

  @Override
  public void onCreate() {
    revenueCat = new RevenueCat();
    // initPurchases runs only while UserManagement reports it has not been done, and the flag is
    // set right after, so later presenters skip it even though each creates a new RevenueCat
    // wrapper.
    if (!UserManagement.revenueCatInit()) {
      revenueCat.initPurchases();
      UserManagement.setRevenueCatInit();
    }
    // The view is told billing is ready straight away, without waiting on any asynchronous setup.
    ifViewAttached(view -> view.onBillingReady());
  }

  @Override
  public void onDestroy() {
    if (!disposables.isDisposed()) {
      disposables.dispose();
    }
  }

  @Override
  public void setupBilling() {

  }

  @Override
  public String getDefaultOffering() {
    return payment_screen_offering;
  }

  /**
   * Handle payment flow with offering and sku.
   *
   * @param offering Key
   */
  @Override
  public void handlePurchase(String offering,
                             Activity activity,
                             @BillingClientWrapper.SkuType String productType) {
    Observable<RevenueCat.PurchaseResponse> observable;
    // The match ignores case, so INIT_TRIAL_PAYMENT also takes the offering path; productType
    // plays no part in the choice.
    if (offering.equalsIgnoreCase(default_sku_offering)) {
      observable = revenueCat.handlePurchase(offering, activity);
    } else {
      observable = revenueCat.handleProductPurchase(offering, activity);
    }
    disposables.add(
        observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> {
              // Only the PURCHASED state counts as success; any other state reports that the
              // transaction did not proceed.
              if (response.tx.getPurchaseState() == PurchaseState.PURCHASED) {
                PurchaseWrapper wrapper = PurchaseWrapperImpl.fromRVPurchase(response);
                try {
                  // Passing true makes ifViewAttached throw when no view is attached; the catch
                  // prints that instead of letting it reach the error handler, so a detached view
                  // just misses the confirmation.
                  ifViewAttached(true, view -> {
                    view.showBillingMessage("Processing, please wait.");
                    view.paymentConfirmed(wrapper);
                  });
                } catch (Exception exception) {
                  exception.printStackTrace();
                }
              } else { // no purchase.
                ifViewAttached(view -> {
                  view.showBillingMessage("Transaction not proceed.");
                });
              }
            }, error -> {
              // Errors are shown to an attached view every time, but reported to Sentry only when
              // a user is logged in.
              ifViewAttached(view -> view.showBillingMessage(error.getMessage()));
              if (UserManagement.getCurrentUser() != null) {
                Sentry.captureException(error);
              }
            })
    );
  }

  /**
   * Trigger Payment flow for Subscriptions
   *
   * @param skuId    Identifier.
   * @param activity Activity instance.
   */
  @Override
  public void handlePurchase(String skuId, Activity activity) {
    // Defaults the product type to subscription; the three-argument overload still picks its path
    // from the offering key alone.
    handlePurchase(skuId, activity, BillingClientWrapper.SkuType.SUBS);
  }

  /**
   * Trigger payment restore for already purchased.
   */
  @Override
  public void restorePurchase() {
    // Without a current user there is no stored expiry to compare or update, so the flow stops
    // before any loader is shown.
    if (UserManagement.getCurrentUser() == null) {
      ifViewAttached(view ->
          view.showBillingMessage("Something wrong with your account, try to re-login."));
      return;
    }
    ifViewAttached(view -> view.onShowLoaders());
    disposables.add(
        revenueCat.restorePurchases()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> {
              ifViewAttached(view -> view.onDismissLoader());
              if (response.info.getActiveSubscriptions().size() == 0) {
                ifViewAttached(view -> view.showBillingMessage("No active subscriptions found"));
                return;
              }
              Date latestExpirationDate = response.info.getLatestExpirationDate();
              // subscription_expire is compared in seconds, so the latest expiry is divided down
              // from milliseconds: a getTime of 5,000,000 becomes 5,000. When the stored value is
              // lower the message is shown and nothing is sent; otherwise the subscription is
              // recorded.
              if (UserManagement.getCurrentUser().subscription_expire < latestExpirationDate.getTime() / 1000) {
                ifViewAttached(view -> {
                  view.showBillingMessage("Can't find newest payments");
                });
                return;
              }
              // The customer info's raw data, turned into a string, is the transaction payload
              // sent to the server.
              String tx = response.info.getRawData().toString();
              addSubscription(tx, latestExpirationDate);
            }, error -> {
              ifViewAttached(view -> view.onDismissLoader());
              ifViewAttached(view -> view.showBillingMessage(error.getMessage()));
            })
    );
  }

  /**
   * Query Item Prices.
   *
   * @param skuIdsList collection of items.
   */
  @Override
  public void querySkuDetailsAsync(List<String> skuIdsList) {
    querySkuDetailsAsync(skuIdsList, BillingClientWrapper.SkuType.SUBS);
  }

  /**
   * Query available offering.
   *
   * @param offeringId Offer key.
   */
  @Override
  public void queryOffering(String offeringId) {
    // The loader is shown before the request and dismissed on both success and error, before the
    // result or message is delivered.
    ifViewAttached(view -> view.onShowLoaders());
    Observable<List<SkuDetailsWrapper>> observable = revenueCat.queryOffering(offeringId);
    disposables.add(
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(r -> {
              ifViewAttached(view -> view.onDismissLoader());
              ifViewAttached(view -> {
                view.onSkuQueryResult(r);
              });
            }, error -> {
              ifViewAttached(view -> view.onDismissLoader());
              ifViewAttached(view -> view.showBillingMessage(error.getMessage()));
            })
    );
  }

  @Override
  public void querySkuDetailsAsync(List<String> skuIdsList,
                                   @BillingClientWrapper.SkuType String productType) {
    ifViewAttached(view -> view.onShowLoaders());
    // productType is not passed on; querySku receives only the ID list.
    Observable<List<SkuDetailsWrapper>> observable = revenueCat.querySku(skuIdsList);
    disposables.add(
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(r -> {
              ifViewAttached(view -> view.onDismissLoader());
              ifViewAttached(view -> {
                view.onSkuQueryResult(r);
              });
            }, error -> {
              ifViewAttached(view -> view.onDismissLoader());
              ifViewAttached(view -> view.showBillingMessage(error.getMessage()));
            })
    );
  }

  @Override
  public void verifyPayment(String purchaseJson) {

  }

  /**
   * Expiry goes to the server in whole seconds; failures are only logged and, with a user present,
   * reported to Sentry, so the view hears nothing of them.
   */
  private void addSubscription(String transaction, Date expirationTime) {
    disposables.add(
        UsersRepository
            .getInstance().updatePaymentWithExpire(transaction, expirationTime.getTime() / 1000)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(userResponse -> ifViewAttached(view -> view.finishFlow(userResponse)), e -> {
              Timber.e(e);
              if (UserManagement.getCurrentUser() != null) {
                Sentry.captureException(e);
              }
            })
    );
  }

  @Override
  public void onBillingServiceDisconnected() {
    // Any exception thrown by the view callbacks or the event logger is printed here instead of
    // propagating to whoever reported the disconnect.
    try {
      ifViewAttached(view -> {
        view.showBillingMessage(AppObj.getGlobalContext().getString(R.string.billing_not));
        view.billingUnavailable();
      });
      EventLogger.fireBillingUnavailable("");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Collect user expiration date.
   *
   * @return observable.
   */
  @Override
  public Observable<Long> storeExpiration() {
    // Each subscriber triggers a fresh customerInfo request; the emitter receives the latest
    // expiry in seconds or the error, and onComplete is never called.
    return Observable.create(emitter -> {
      revenueCat.customerInfo()
          .subscribeOn(Schedulers.io())
          .observeOn(Schedulers.io())
          .subscribe(
              info -> emitter.onNext(info.getLatestExpirationDate().getTime() / 1000),
              emitter::onError);
    });
  }

  /**
   * Callbacks the presenter drives; results from its Rx chains arrive on the main thread, and
   * onShowLoaders and onDismissLoader come through MvpViewLoaders.
   */
  public interface View extends MvpViewLoaders {
    void onSkuQueryResult(List<SkuDetailsWrapper> list);

    void onBillingReady();

    void paymentConfirmed(PurchaseWrapper wrapper);

    void showBillingMessage(String message);

    void finishFlow(UserResponse response);

    void billingUnavailable();
  }
}
