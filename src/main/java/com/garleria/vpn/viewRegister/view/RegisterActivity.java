/*
 * Sign-in screen that collects an email and passwords, checks them locally and forwards actions to
 * RegisterActivityPresenter, which calls back through the View methods implemented here. Text
 * watchers keep the main button enabled only while the shown fields pass their checks, and focus
 * listeners show per-field errors. For registration the button asks the presenter whether the
 * email is free; the presenter then calls handlePurchase, which starts a purchase through
 * BillingPresenterImpl, and BillingViewWrapper.paymentConfirmed passes the purchase and saved
 * credentials to the presenter's registerUser. View changes are posted to a main-thread Handler,
 * and inlineProgress switches the buttons and spinner between busy and idle.
 */
package com.garleria.vpn.viewRegister.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garleria.vpn.AppObj;
import com.garleria.vpn.Core;
import com.garleria.vpn.PurchaseWrapper;
import com.garleria.vpn.R;
import com.garleria.vpn.TinyDB;
import com.garleria.vpn.api.beans.UserBean;
import com.garleria.vpn.api.beans.UserResponse;
import com.garleria.vpn.models.BillingPresenterImpl;
import com.garleria.vpn.models.SkuDetailsWrapper;
import com.garleria.vpn.utils.EventLogger;
import com.garleria.vpn.utils.UserManagement;
import com.garleria.vpn.utils.VersionUtils;
import com.garleria.vpn.viewMain.view.MainActivity;
import com.garleria.vpn.viewRegister.presenter.RegisterActivityPresenter;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hannesdorfmann.mosby3.mvp.MvpActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

public class RegisterActivity extends MvpActivity<RegisterActivityPresenter.View, RegisterActivityPresenter>
        implements RegisterActivityPresenter.View {

    /**
     * Receives billing callbacks; each prepareBilling call replaces it with a new instance whose
     * isBillingReady starts false.
     */
    protected BillingViewWrapper billingViewWrapper;
    protected BillingPresenterImpl billingPresenter;
    /**
     * Latest progress dialog. showProgress replaces it on every call, and dismissProgress closes
     * only the one held here.
     */
    ProgressDialog mLoader;

    @BindView(R.id.etEmail)
    TextInputEditText etEmail;

    @BindView(R.id.etPassword)
    TextInputEditText etPassword;

    @BindView(R.id.text_input_layout_conf_pass)
    TextInputLayout text_input_layout_conf_pass;

    @BindView(R.id.text_input_layout_password)
    TextInputLayout text_input_layout_password;

    @BindView(R.id.text_input_layout_email)
    TextInputLayout text_input_layout_email;

    @BindView(R.id.etConfirmPassword)
    TextInputEditText etConfirmPassword;

    @BindView(R.id.txtSignIn)
    Button txtSignIn;

    @BindView(R.id.txtForgotPsw)
    Button txtForgotPsw;

    @BindView(R.id.btnRegisterSignIn)
    Button btnRegisterSignIn;

    @BindView(R.id.inlineProgress)
    ProgressBar inlineProgress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);
        // The form always opens in register mode, matching createPresenter; this call also raises
        // the rooted-device warning when needed.
        getPresenter().onCreate(RegisterActivityPresenter.VIEW_TYPE.REGISTER);
        // Billing is also prepared in onStart, so a first launch builds it twice and the objects
        // from onStart are the ones kept.
        prepareBilling();
        EventLogger.openScreen("Register Activity");
        // Each edit rechecks the button; firing during and after the change just repeats the same
        // check.
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                registerButtonEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                registerButtonEnabled();
            }
        });
        // Errors appear only when focus leaves a field and only when it holds text, so emptying a
        // field clears its error.
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!Core.isEmailValid(etEmail.getText().toString()) && etEmail.getText().toString().length() > 0) {
                        text_input_layout_email.setErrorEnabled(true);
                        text_input_layout_email.setError("Email not valid");
                    } else {
                        text_input_layout_email.setErrorEnabled(false);
                        text_input_layout_email.setError(null);
                    }
                }
            }
        });
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Uses the same 8-character rule as passwordValid: "abc" shows the error,
                    // while an empty field clears it.
                    if (!passwordValid() && etPassword.getText().toString().length() > 0) {
                        text_input_layout_password.setErrorEnabled(true);
                        text_input_layout_password.setError("Password is not valid, minimum len is 8");
                    } else
                        text_input_layout_password.setErrorEnabled(false);
                }
            }
        });
        etConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // confirmPasswordValid also fails when the main password is empty, but the
                    // error shows only if the confirm field has text.
                    if (!confirmPasswordValid() && etConfirmPassword.getText().toString().length() > 0) {
                        text_input_layout_conf_pass.setErrorEnabled(true);
                        text_input_layout_conf_pass.setError("Passwords are not equal");
                    } else
                        text_input_layout_conf_pass.setErrorEnabled(false);
                }
            }
        });

        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                registerButtonEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                registerButtonEnabled();
            }
        });

        etConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                registerButtonEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
                registerButtonEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
    }

    /**
     * Builds the billing presenter and wrapper, attaches the wrapper as its view, then initialises
     * and starts billing setup; isBillingReady stays false until onBillingReady arrives.
     */
    private void prepareBilling() {
        this.billingPresenter = new BillingPresenterImpl();
        this.billingViewWrapper = new BillingViewWrapper();
        this.billingPresenter.attachView(billingViewWrapper);
        this.billingPresenter.onCreate();
        this.billingPresenter.setupBilling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the button state from the current field contents each time the screen returns to
        // the foreground.
        registerButtonEnabled();

    }

    @Override
    protected void onStart() {
        super.onStart();
        BillingPresenterImpl.preCacheData();
        prepareBilling();
    }

    /**
     * While the inline spinner is visible the button is left as is, so a pending request keeps it
     * disabled. Otherwise the button needs a valid email and a password of 8 or more characters,
     * plus a matching confirmation in register mode. Because inlineProgress posts its change, this
     * check sees the spinner as of the last processed post.
     */
    private void registerButtonEnabled() {
        if (inlineProgress.getVisibility() == View.VISIBLE) {
            return;
        }
        if (getPresenter().isLoginView()) {
            btnRegisterSignIn.setEnabled(!(!emailValid() || !passwordValid()));
        } else
            btnRegisterSignIn.setEnabled(!(!emailValid() || !passwordValid() || !confirmPasswordValid()));
    }

    private boolean emailValid() {
        // Core.isEmailValid decides the format; the empty check short-circuits first.
        return !etEmail.getText().toString().isEmpty() && Core.isEmailValid(etEmail.getText().toString());
    }

    private boolean passwordValid() {
        // Length 8 or more: "abcdefg" (7) fails, "abcdefgh" (8) passes.
        return !etPassword.getText().toString().isEmpty() && etPassword.getText().toString().length() >= 8;
    }

    private boolean confirmPasswordValid() {
        // Exact match with both fields non-empty: "Secret12" against "secret12" fails because case
        // differs.
        return !etPassword.getText().toString().isEmpty() && !etConfirmPassword.getText().toString().isEmpty() && etPassword.getText().toString().equals(etConfirmPassword.getText().toString());
    }

    @OnClick({R.id.txtForgotPsw, R.id.txtSignIn, R.id.btnRegisterSignIn})
    public void onClick(View view) {
        // The clicked view's text is logged as the button name; the cast holds because all three
        // bound ids are Buttons, which are TextViews.
        TextView tv = (TextView) view;
        EventLogger.buttonClicked(tv.getText().toString());
        switch (view.getId()) {
            case R.id.txtForgotPsw:
                // The dialog limits input to 3 to 40 characters; onPositive validates the
                // untrimmed text and sends only the trimmed email.
                new MaterialDialog.Builder(this)
                        .title(getString(R.string.txt_forgotpsw)).content(getString(R.string.txt_type_psw))
                        .inputRange(3, 40)
                        .input(getString(R.string.hint_email), "", (dialog, input) -> {
                        })
                        .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .positiveText("OK")
                        .negativeText("Cancel")
                        .onPositive((dialog, which) -> {
                            EditText email = dialog.getInputEditText();
                            // No input field means nothing to read or send.
                            if (email == null)
                                return;
                            if (email.getText().toString().isEmpty())
                                showMessage(R.string.err_wrong_email);
                            else if (!Core.isEmailValid(email.getText().toString()))
                                showMessage(R.string.err_wrong_email);
                            else {
                                getPresenter().sendForgotEmail(email.getText().toString().trim());
                            }
                        })
                        .build().show();
                break;
            case R.id.btnRegisterSignIn:
                // Repeats the button's checks so the first failing one gets its own message, in
                // order: empty fields, bad email, short password, mismatched confirmation.
                String email = etEmail.getText().toString();
                String password = etPassword.getText().toString();
                if (password.isEmpty() || email.isEmpty()) {
                    showMessage(R.string.err_fields_empty);
                    return;
                }
                if (!Core.isEmailValid(email)) {
                    showMessage(R.string.err_wrong_email);
                    return;
                }
                if (password.length() < 8) {
                    showMessage(R.string.err_weak_psw);
                    return;
                }
                // The confirmation is checked only while its field is shown, which
                // setRegisterVisible and setLoginVisible control.
                if (etConfirmPassword.getVisibility() == View.VISIBLE) {
                    if (!password.equals(etConfirmPassword.getText().toString())) {
                        showMessage(R.string.err_wrong_psw);
                        return;
                    }
                }

                if (getPresenter().isRegisterView()) {
                    // Registration needs working billing, since the account is only created after
                    // a purchase.
                    if (!billingViewWrapper.isBillingReady) {
                        showMessage("Purchase engine not available on this device, please register with web-site: www.provider.example");
                        return;
                    }
                    // Puts the screen into the busy state until a reply; showMessage or
                    // dismissProgress end it.
                    inlineProgress(false);
                    getPresenter().checkUserExists(email);
                } else {
                    // Login skips billing and goes straight to the server.
                    getPresenter().loginUser(email, password);
                }
                break;
            case R.id.txtSignIn:
                // The presenter answers with setLoginVisible or setRegisterVisible.
                getPresenter().switchView();
                break;
        }
    }

    @Override
    public void handlePurchase() {
        billingViewWrapper.setCredentials(etEmail.getText().toString(), etPassword.getText().toString());
        if (VersionUtils.isFireTV()) {
            billingPresenter.handlePurchase("init_trial_payment", this);
        } else
            billingPresenter.handlePurchase("init_trial_payment", this, "subs");
    }

    @NonNull
    @Override
    public RegisterActivityPresenter createPresenter() {
        // Starts in register mode, the same type onCreate passes.
        return new RegisterActivityPresenter(RegisterActivityPresenter.VIEW_TYPE.REGISTER);
    }

    @Override
    public void showMessage(int resMessage) {
        showMessage(getString(resMessage));
    }

    @Override
    public void showMessage(String message) {
        mHandler.post(() -> {
            Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
            EventLogger.messageShownToUser(message);
        });
        inlineProgress(true);
    }

    @Override
    public void showProgress(int id) {
        // The user cannot cancel this dialog; only dismissProgress closes it.
        mHandler.post(() -> {
            mLoader = new ProgressDialog(this);
            mLoader.setMessage(getString(id));
            mLoader.setCancelable(false);
            mLoader.setInverseBackgroundForced(false);
            mLoader.show();
        });
    }

    @Override
    public void dismissProgress() {
        mHandler.post(() -> {
            if (mLoader != null)
                mLoader.dismiss();
        });
        // Ends the inline busy state as well as the dialog.
        inlineProgress(true);
    }

    /**
     * Bound to the main looper and set at construction, so it exists before any callback posts to
     * it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void setRegisterVisible() {
        etConfirmPassword.setVisibility(View.VISIBLE);
        text_input_layout_conf_pass.setVisibility(View.VISIBLE);
        btnRegisterSignIn.setText(R.string.btn_register);
        txtSignIn.setText(R.string.txt_already_reg);
    }

    @Override
    public void setLoginVisible() {
        etConfirmPassword.setVisibility(View.GONE);
        text_input_layout_conf_pass.setVisibility(View.GONE);
        btnRegisterSignIn.setText(R.string.btn_login);
        txtSignIn.setText(R.string.txt_register);
    }

    @Override
    public void onLoggedRegisterSuccess(UserBean user) {
        new TinyDB(AppObj.getGlobalContext()).putBoolean(Core.PREF_LOGGED, true);
        UserManagement.setCurrentUser(user);
        setResult(RESULT_OK);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void deviceRootedWarning() {
        // The dialog cannot be dismissed and its only button closes the screen, so a rooted device
        // cannot continue here.
        new MaterialDialog.Builder(this)
                .title(getString(R.string.txt_rootedTitle)).content(getString(R.string.txt_rootedContent))
                .positiveText("EXIT")
                .negativeText(null)
                .cancelable(false)
                .onPositive((dialog, which) -> finish())
                .build().show();
    }

    /**
     * true means idle (buttons on, spinner hidden) and false means busy. The change is posted, so
     * it lands after view work already queued.
     */
    private void inlineProgress(boolean value) {
        mHandler.post(() -> {
            txtSignIn.setEnabled(value);
            txtForgotPsw.setEnabled(value);
            btnRegisterSignIn.setEnabled(value);
            if (value)
                inlineProgress.setVisibility(View.GONE);
            else inlineProgress.setVisibility(View.VISIBLE);
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Adapts billing callbacks to this screen: it tracks whether billing is usable and keeps the
     * credentials from handlePurchase for paymentConfirmed.
     */
    protected class BillingViewWrapper implements BillingPresenterImpl.View {
        boolean isBillingReady = false;
        String email;
        String password;

        @Override
        public void showBillingMessage(String msg) {
            // showMessage already ends the busy state; this second call posts the same change
            // again.
            showMessage(msg);
            inlineProgress(true);
        }

        public void setCredentials(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        public void paymentConfirmed(PurchaseWrapper data) {
            EventLogger.userStartTrial("not_registered", email);
            UserManagement.saveFirstTimePayment(email, data.getOriginalJson());
            if(VersionUtils.isFireTV())
                getPresenter().registerUser(email, password, data.getUntilDate(), data.getOriginalJson());
            else
            getPresenter().registerUser(email, password, data.getUntilDate(), data.getOriginalJson());
        }

        @Override
        public void billingUnavailable() {
            // With the flag cleared, the register button shows the billing-unavailable message
            // instead of checking the email.
            isBillingReady = false;
            EventLogger.billingNotAvailable();
            inlineProgress(true);
        }

        @Override
        public void onBillingReady() {
            isBillingReady = true;
        }

        @Override
        public void onDismissLoader() {
            inlineProgress(true);
        }

        /**
         * These remaining callbacks need no action on this screen.
         */
        @Override
        public void finishFlow(UserResponse response) {

        }

        @Override
        public void onShowLoaders() {

        }

        @Override
        public void onSkuQueryResult(@NonNull List<SkuDetailsWrapper> skuDetailsList) {

        }
    }


}
