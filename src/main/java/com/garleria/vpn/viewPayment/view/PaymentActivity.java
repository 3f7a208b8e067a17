/*
 * Shows the subscription plans that the billing presenter reports and starts a purchase when a
 * plan slot is tapped. Once a purchase is confirmed, it records it with the server and closes with
 * RESULT_OK. The layout starts in the no-billing state. Each onResume asks the presenter to set up
 * billing, onBillingReady picks what to query, and onSkuQueryResult fills numbered slots while
 * recording in tagSku which product each slot holds. onClick reads that map to call
 * handlePurchase, the presenter answers through paymentConfirmed, and finishFlow either ends the
 * screen or shows the server's error. Most UI changes are posted to mHandler, so they run on the
 * main thread in the order they were posted.
 */
package com.garleria.vpn.viewPayment.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garleria.vpn.Core;
import com.garleria.vpn.PurchaseWrapper;
import com.garleria.vpn.R;
import com.garleria.vpn.api.UsersRepository;
import com.garleria.vpn.api.beans.UserResponse;
import com.garleria.vpn.models.BillingPresenterImpl;
import com.garleria.vpn.models.SkuDetailsWrapper;
import com.garleria.vpn.utils.EventLogger;
import com.garleria.vpn.utils.UserManagement;
import com.garleria.vpn.utils.VersionUtils;
import com.hannesdorfmann.mosby3.mvp.MvpActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Acts as the View side of BillingPresenterImpl through Mosby's MvpActivity, which builds the
 * presenter from createPresenter so getPresenter() is usable once super.onCreate has run.
 */
public class PaymentActivity extends MvpActivity<BillingPresenterImpl.View, BillingPresenterImpl> implements BillingPresenterImpl.View {


    /**
     * Clickable plan slots routed to onClick, which tells them apart by their tag rather than
     * through these fields.
     */
    @BindView(R.id.sub01)
    View sub01;
    @BindView(R.id.sub02)
    View sub02;
    @BindView(R.id.sub03)
    View sub03;
    @BindView(R.id.sub04)
    View sub04;
    @BindView(R.id.sub05)
    View sub05;
    @BindView(R.id.subsLayout)
    View subsLayout;
    @BindView(R.id.noBillingLayout)
    View noBillingLayout;

    /**
     * Hidden by hideAllItems; showItems does not make it visible again.
     */
    @BindView(R.id.bannerBest)
    ImageView bannerBest;
    /**
     * Bound per slot, but onSkuQueryResult finds title and subtitle views by tag under subsLayout
     * instead of through these fields.
     */
    @BindView(R.id.sub01Title)
    TextView sub01Title;
    @BindView(R.id.sub02Title)
    TextView sub02Title;
    @BindView(R.id.sub3Title)
    TextView sub3Title;
    @BindView(R.id.sub4Title)
    TextView sub4Title;
    @BindView(R.id.sub5Title)
    TextView sub5Title;

    @BindView(R.id.sub01SubTitle)
    TextView sub01SubTitle;
    @BindView(R.id.sub02SubTitle)
    TextView sub02SubTitle;
    @BindView(R.id.sub3SubTitle)
    TextView sub3SubTitle;
    @BindView(R.id.sub4SubTitle)
    TextView sub4SubTitle;
    @BindView(R.id.sub5SubTitle)
    TextView sub5SubTitle;
    @BindView(R.id.txtHaveSubscription)
    TextView txtHaveSubscription;
    @BindView(R.id.privacy)
    TextView privacy;
    @BindView(R.id.txtTitle)
    View txtTitle;
    @BindView(R.id.viewPaymentInfo)
    View viewPaymentInfo;

    @BindView(R.id.bannerSub1)
    ImageView bannerSub1;
    @BindView(R.id.bannerSub3)
    ImageView bannerSub3;
    @BindView(R.id.bannerSub2)
    ImageView bannerSub2;
    @BindView(R.id.openWebSite)
    Button openWebSite;

    /**
     * Holds only the most recently created progress dialog, and that is the one onDismissLoader
     * dismisses.
     */
    ProgressDialog mLoader;
    /**
     * Main-looper handler: posting to it lets callers on any thread change views, and posted
     * runnables run in the order they were posted.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Collects the server-update subscription started in paymentConfirmed.
     */
    CompositeDisposable disposable = new CompositeDisposable();


    /**
     * Maps a slot tag to the product shown in that slot; filled by onSkuQueryResult and read by
     * onClick. Example: the second product listed is stored under "sub2", and tapping the view
     * tagged "sub2" buys that product.
     */
    private HashMap<String, SkuDetailsWrapper> tagSku = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        ButterKnife.bind(this);
        // Binding happens first, so the view fields are already set when the presenter starts.
        getPresenter().onCreate();
        //make translucent navigation bar

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setTitle(getString(R.string.plan_title));

        // Starts in the no-billing state; the plan list appears only after onSkuQueryResult
        // receives a non-empty list.
        showBillingUnavailable();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen repeats billing setup and the queries
        // that follow onBillingReady.
        getPresenter().setupBilling();
    }


    /**
     * Every bound clickable view lands here; the three fixed buttons are matched by id and
     * anything else is treated as a plan slot.
     */
    @OnClick({R.id.sub01, R.id.sub02, R.id.sub03, R.id.sub04, R.id.sub05, R.id.txtHaveSubscription, R.id.openWebSite, R.id.privacy})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtHaveSubscription:
                getPresenter().restorePurchase();
                break;
            case R.id.openWebSite:
                Core.openWebBrowser(this, "https://vpn.example");
                break;
            case R.id.privacy:
                break;
            default:
                // The slot's tag must be a key that onSkuQueryResult stored, so tapping a slot
                // that was never filled does nothing. Every slot is purchased as type "inapp",
                // whichever branch of onBillingReady queried it.
                if (tagSku.containsKey(v.getTag().toString())) {
                    SkuDetailsWrapper skuDetailsWrapper = tagSku.get(v.getTag().toString());
                    getPresenter().handlePurchase(skuDetailsWrapper.getSku(), this, "inapp");
                }

                break;
        }
    }


    @Override
    public BillingPresenterImpl createPresenter() {
        return new BillingPresenterImpl();
    }

    @Override
    public void showBillingMessage(String msg) {
        showMessage(msg);
    }

    @Override
    public void paymentConfirmed(PurchaseWrapper purchaseWrapper) {
        // Shows a blocking loader while the purchase JSON is reported to the server.
        onShowLoaders();

        Observable<UserResponse> observable = null;
        // A positive until date selects the endpoint that takes an expiry; otherwise the SKU and
        // payment date are sent. For example, an until date of 0 goes to updatePayment.
        if (purchaseWrapper.getUntilDate() > 0) {
            observable = UsersRepository.getInstance().updatePaymentWithExpire(purchaseWrapper.getOriginalJson(), purchaseWrapper.getUntilDate());

        } else {
            observable = UsersRepository.getInstance().updatePayment(purchaseWrapper.getOriginalJson(), purchaseWrapper.getSKU(), purchaseWrapper.getPaymentDate());

        }


        // The request runs on the io scheduler and its result is handled on the main thread; the
        // subscription is kept in disposable.
        disposable.add(observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userUpdateRes -> {
                    onDismissLoader();
                    UserResponse response = (UserResponse) userUpdateRes;
                    finishFlow(response);
                }, throwable -> {

                    // On failure the error is logged with the purchase JSON, sent to Sentry only
                    // when a user is signed in, and the loader is closed; finishFlow is not
                    // called, so the screen stays open.
                    EventLogger.problem("paymentConfirmed: ", throwable.getLocalizedMessage(), purchaseWrapper.getOriginalJson());

                    if (UserManagement.getCurrentUser() != null) {
                        Sentry.captureException(throwable);
                    }
                    Timber.e(throwable);
                    onDismissLoader();
                }));
    }


    @Override
    public void finishFlow(UserResponse response) {
        // Only a non-null response with error set keeps the screen open with a toast; a null
        // response, like a successful one, returns RESULT_OK and closes.
        if (response != null && response.error) {
            showMessage("Something wrong, please contact support team: " + response.message);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void billingUnavailable() {
        // Posted so the toast and the layout switch run on the main thread, whatever thread calls
        // this.
        mHandler.post(() -> {
            showMessage("Billing is not available on device, please try with website");
            showBillingUnavailable();
        });
    }

    public void showBillingUnavailable() {
        // noBillingLayout changes at once on the calling thread, while the other views are hidden
        // in a posted runnable. Both callers, onCreate and the runnable in billingUnavailable, run
        // on the main thread.
        noBillingLayout.setVisibility(View.VISIBLE);
        hideAllItems();
    }

    public void hideAllItems() {
        // Hides the plan list, every slot, the banners and the restore link. showItems restores
        // only the list, restore link, title and payment info, so slots reappear one at a time in
        // onSkuQueryResult.
        mHandler.post(() -> {
            subsLayout.setVisibility(View.GONE);
            bannerBest.setVisibility(View.GONE);
            sub01.setVisibility(View.GONE);
            sub02.setVisibility(View.GONE);
            sub03.setVisibility(View.GONE);
            sub04.setVisibility(View.GONE);
            sub05.setVisibility(View.GONE);
            bannerSub1.setVisibility(View.GONE);
            bannerSub2.setVisibility(View.GONE);
            bannerSub3.setVisibility(View.GONE);
            txtHaveSubscription.setVisibility(View.GONE);
            txtTitle.setVisibility(View.GONE);
            viewPaymentInfo.setVisibility(View.GONE);
        });
    }

    public void showItems() {
        mHandler.post(() -> {
            // Clears the no-billing layout so it does not show alongside the plan list.
            noBillingLayout.setVisibility(View.GONE);
            subsLayout.setVisibility(View.VISIBLE);
            txtHaveSubscription.setVisibility(View.VISIBLE);
            txtTitle.setVisibility(View.VISIBLE);
            viewPaymentInfo.setVisibility(View.VISIBLE);
        });


    }

    @Override
    public void onSkuQueryResult(List<SkuDetailsWrapper> skuDetailsList) {
        // Runs on the main thread through mHandler. An empty list leaves the no-billing layout as
        // it is.
        mHandler.post(() -> {
            onDismissLoader();

            if (!skuDetailsList.isEmpty()) {
                // showItems posts again, so its changes run after this runnable has finished
                // filling the slots.
                showItems();
            }

            // Slots are numbered from 1, and the same "sub" plus number text is used for lookups
            // and tagSku keys. Example: with two products, the first fills the view tagged "sub1"
            // and the second "sub2"; the other slots stay as they were.
            int tag = 1;
            LinearLayout root = findViewById(R.id.subsLayout);
            for (SkuDetailsWrapper skuDetails : skuDetailsList) {
                // The number advances only when slot, title and subtitle are all found. Otherwise
                // the next product is tried in the same slot, and products beyond the last tagged
                // slot are not shown.
                LinearLayout slot = root.findViewWithTag("sub" + tag);
                if (slot != null) {
                    slot.setVisibility(View.VISIBLE);

                    TextView title = root.findViewWithTag("sub" + tag + "Title");
                    if (title != null) {
                        String price = skuDetails.getPrice();
                        // The billing period is appended only when present; for example, price
                        // "$9.99" with period "1 month" shows "$9.99 / 1 month".
                        if (skuDetails.getBillingPeriod() != null && !skuDetails.getBillingPeriod().isEmpty()) {
                            price += " / " + skuDetails.getBillingPeriod();
                        }


                        title.setText(price);
                        TextView subTitle = root.findViewWithTag("sub" + tag + "SubTitle");
                        if (subTitle != null) {
                            subTitle.setText(skuDetails.getTitle());

                            tagSku.put("sub" + tag, skuDetails);
                            tag++;

                        }
                    }
                }
            }
        });


    }

    @Override
    public void onBillingReady() {
        // Outside the isFireTV case, the screen shows the no-billing layout until products arrive
        // and asks for the presenter's default offering.
        if (!VersionUtils.isFireTV()) {
            subsLayout.setVisibility(View.GONE);
            noBillingLayout.setVisibility(View.VISIBLE);
            getPresenter().queryOffering(getPresenter().getDefaultOffering());
        } else {
            // Fire TV queries the fixed in-app products directly
            List<String> whitelist = new ArrayList<>();
            // This branch skips offerings and queries these two fixed product ids as type "inapp".
            whitelist.add("1month_new_11_99");
            whitelist.add("12months_new_6_67");
            getPresenter().querySkuDetailsAsync(whitelist, "inapp");
        }
    }

    @Override
    public void onShowLoaders() {
        // Each call builds a new non-cancelable dialog inside the post, so it is created and shown
        // on the main thread, and replaces mLoader.
        mHandler.post(() -> {
            mLoader = new ProgressDialog(PaymentActivity.this);
            mLoader.setMessage(getString(R.string.please_wait));
            mLoader.setCancelable(false);
            mLoader.setInverseBackgroundForced(false);
            mLoader.show();
        });

    }

    @Override
    public void onDismissLoader() {
        mHandler.post(() -> {
            // The null check covers a dismiss that runs before any loader was shown, for example
            // when onSkuQueryResult arrives without onShowLoaders having run.
            if (mLoader != null)
                mLoader.dismiss();
        });


    }

    private void showMessage(String msg) {
        // Posted so the toast is created on the main thread even when showMessage is reached from
        // another thread.
        mHandler.post(() -> Toast.makeText(PaymentActivity.this, msg, Toast.LENGTH_SHORT).show());

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated for this activity pass through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
