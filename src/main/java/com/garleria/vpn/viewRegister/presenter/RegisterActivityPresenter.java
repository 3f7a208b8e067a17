/*
 * Drives the sign-in screen: it tracks whether the register or login form is shown, starts network
 * calls through UsersRepository on an IO thread and hands each reply to the view on the main
 * thread. Registration is a chain: checkUserExists asks the server about the email, an unknown
 * email makes the view start a purchase, and the view later calls registerUser with the purchase
 * data. Login and registration replies share onResponse, which stores the user on success, and
 * failures go through onFailure, which also reports to Sentry. All request subscriptions are held
 * in one CompositeDisposable that destroy disposes.
 */
package com.garleria.vpn.viewRegister.presenter;

import com.garleria.vpn.Core;
import com.garleria.vpn.R;
import com.garleria.vpn.api.UsersRepository;
import com.garleria.vpn.api.beans.UserBean;
import com.garleria.vpn.api.beans.UserResponse;
import com.garleria.vpn.utils.DeviceInformation;
import com.garleria.vpn.utils.EventLogger;
import com.garleria.vpn.utils.UserManagement;
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.sentry.Sentry;

import retrofit2.HttpException;

import timber.log.Timber;

public class RegisterActivityPresenter extends MvpBasePresenter<RegisterActivityPresenter.View> {

    /**
     * Current form: switchView flips it, isLoginView and isRegisterView read it, and onFailure
     * puts it in Sentry messages.
     */
    VIEW_TYPE mCurrentViewType;
    /**
     * Collects every request subscription so destroy can cancel them together and no reply reaches
     * the view after the presenter is gone.
     */
    CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Records the starting form so isLoginView and isRegisterView answer correctly before onCreate
     * runs; the visibility calls take effect only if a view is already attached.
     */
    public RegisterActivityPresenter(VIEW_TYPE type) {
        this.mCurrentViewType = type;
        if (type == VIEW_TYPE.LOGIN) {
            ifViewAttached(view -> {
                view.setLoginVisible();
            });
        } else {
            ifViewAttached(view -> {
                view.setRegisterVisible();
            });
        }
    }

    /**
     * Dismisses progress first, then has three cases: a reply with data and error set shows the
     * server's message; a reply with data and no error stores the user, refreshes the Sentry
     * context and tells the view; a null reply or one without data shows the generic error. Data
     * is checked before error, so a reply with error set but no data takes the generic path.
     */
    public void onResponse(UserResponse response) { // shared by register and login
        ifViewAttached(view -> {
            view.dismissProgress();
        });
        if (response != null && response.data != null) {
            if (response.error) {
                ifViewAttached(view -> {
                    view.showMessage(response.message);
                });
                EventLogger.problem("RegisterActivityPresenter-onResponse: ", "response.body().error", response.message);
            } else {
                UserManagement.setCurrentUser(response.data);
                Core.updateSentryContext();
                ifViewAttached(view -> {
                    view.onLoggedRegisterSuccess(response.data);
                });
            }
        } else {
            ifViewAttached(view -> {
                view.showMessage(R.string.goes_wrong);
            });
            EventLogger.problem("RegisterActivityPresenter-onResponse: ", "response.code() != 200 " + response, String.valueOf(response));
        }
    }

    /**
     * isLogin picks the user message: any login failure reads as wrong email or password, whatever
     * the cause.
     */
    public void onFailure(Throwable t, boolean isLogin) {
        Timber.e(t);
        EventLogger.problem("RegisterActivityPresenter-onFailure: ", t.toString(), t.getLocalizedMessage());
        ifViewAttached(view -> {
            view.dismissProgress();
        });
        ifViewAttached(view -> {
            if (isLogin) view.showMessage(R.string.wrong_email_or_password);
            else view.showMessage(R.string.goes_wrong);
        });
        // An HTTP 404 returns here and nothing goes to Sentry. Any other HTTP code, say 500, first
        // sends a message like "type: LOGIN message - 500 - ..." and then the exception below.
        // Non-HTTP errors only send the exception.
        if (t instanceof HttpException) {
            HttpException e = (HttpException) t;
            if (e.code() == 404) {
                return;
            } else
                Sentry.captureMessage("type: " + mCurrentViewType + " message - " + e.code() + " - " + e.message());
        }
        Sentry.captureException(t);
    }

    /**
     * Shows the matching form, stores the type, then checks for a rooted device. Because
     * switchView calls this method, the rooted warning appears again on every switch.
     */
    public void onCreate(VIEW_TYPE type) {
        if (type == VIEW_TYPE.LOGIN)
            ifViewAttached(view -> {
                view.setLoginVisible();
            });
        else
            ifViewAttached(view -> {
                view.setRegisterVisible();
            });
        this.mCurrentViewType = type;
        if (DeviceInformation.isDeviceRooted()) {
            ifViewAttached(view -> {
                view.deviceRootedWarning();
            });
        }
    }

    public boolean isLoginView() {
        return mCurrentViewType == VIEW_TYPE.LOGIN;
    }

    public boolean isRegisterView() {
        return mCurrentViewType == VIEW_TYPE.REGISTER;
    }

    /**
     * Flips between the two forms and reruns onCreate so the view's fields and texts follow the
     * new type.
     */
    public void switchView() {
        if (mCurrentViewType == VIEW_TYPE.LOGIN)
            this.mCurrentViewType = VIEW_TYPE.REGISTER;
        else this.mCurrentViewType = VIEW_TYPE.LOGIN;

        onCreate(mCurrentViewType);
    }

    @Override
    public void destroy() {
        // Cancels any pending request before the base class detaches the view.
        if (!disposable.isDisposed())
            disposable.dispose();
        super.destroy();
    }

    /**
     * Called from the view after a confirmed purchase; expDate and purchaseData come from that
     * purchase and go to the server with the credentials.
     */
    public void registerUser(String email, String password, long expDate, String purchaseData) {
        ifViewAttached(view -> {
            view.showProgress(R.string.please_wait);
        });
        disposable.add(UsersRepository.getInstance().registerManual(email, password, expDate, purchaseData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The password is saved, and the registration logged, only for an accepted
                    // reply, before onResponse shows it.
                    if (response != null && response.data != null && !response.error) {
                        UserManagement.savePassword(password);
                        EventLogger.completeRegistration();
                    }
                    onResponse(response);
                }, err -> {
                    onFailure(err, false);
                }));
    }

    public void loginUser(String email, String password) {
        ifViewAttached(view -> {
            view.showProgress(R.string.please_wait);
        });
        disposable.add(UsersRepository.getInstance().login(email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Same rule as in registerUser, applied to login: only an accepted reply
                    // stores the password and logs the event.
                    if (response != null && response.data != null && !response.error) {
                        UserManagement.savePassword(password);
                        EventLogger.completeLogin();
                    }
                    onResponse(response);
                }, err -> {
                    onFailure(err, true);
                }));
    }

    /**
     * The success reply is only logged; the view learns nothing from it.
     */
    public void sendForgotEmail(String email) {
        ifViewAttached(view -> {
            view.showProgress(R.string.please_wait);
        });
        disposable.add(UsersRepository.getInstance().resetPassword(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Timber.i(response, response);
                }, err -> {
                    Timber.e(err);
                    // A 404 goes to Sentry as a plain message and any other error as an exception;
                    // the user is told nothing either way.
                    if (err instanceof HttpException) {
                        HttpException e = (HttpException) err;
                        if (e.code() == 404) {
                            Sentry.captureMessage(e.toString());
                            return;
                        }
                    }
                    Sentry.captureException(err);
                }));

        // This runs right after subscribing, not in a callback, so the dialog closes and the reset
        // notice shows before the server answers, whatever it answers.
        ifViewAttached(view -> {
            view.dismissProgress();
            view.showMessage(R.string.inf_pass_reset);
        });
    }

    /**
     * First step of registration. An existing email ends with a message; any other reply,
     * including one without data, calls handlePurchase, so the view starts the purchase that later
     * leads to registerUser.
     */
    public void checkUserExists(String email) {
        ifViewAttached(view -> {
            view.showProgress(R.string.please_wait);
        });

        disposable.add(UsersRepository.getInstance().exists(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    ifViewAttached(view -> {
                        view.dismissProgress();
                    });
                    if (response.getData() != null && response.getData().getExists()) {
                        ifViewAttached(view -> {
                            view.showMessage("Looks like " + email + " already registered, please try to login or restore password");
                        });
                    } else {
                        ifViewAttached(view -> {
                            view.handlePurchase();
                        });
                    }
                }, err -> {
                    // On a network error no purchase is started and the user only gets a retry
                    // message.
                    ifViewAttached(view -> {
                        view.dismissProgress();
                    });
                    Timber.e(err);
                    ifViewAttached(view -> {
                        view.showMessage("Something goes wrong with email, please try again");
                    });
                }));
    }

    public enum VIEW_TYPE {
        REGISTER, LOGIN
    }

    /**
     * Callbacks the presenter drives. RegisterActivity implements them, and the presenter reaches
     * them only through ifViewAttached.
     */
    public interface View extends MvpView {
        void showMessage(int resMessage);

        void showMessage(String message);

        void showProgress(int resMessage);

        void dismissProgress();

        void setLoginVisible();

        void setRegisterVisible();

        void onLoggedRegisterSuccess(UserBean user);

        void deviceRootedWarning();

        void handlePurchase();
    }
}
