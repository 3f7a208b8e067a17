/*
 * Base activity that gives subclasses shared dialog, toast and snackbar helpers plus a network
 * watch. Creation builds the TinyDB store, captures the content view for snackbars and shows a
 * blocking no-internet dialog when Core reports no connection. Between onResume and onPause the
 * activity observes NetworkChangeReceiver's observable, so update shows or dismisses that dialog
 * only while the activity is in the foreground. The base context is wrapped by ViewPump, so view
 * inflation in every subclass goes through it.
 */
package com.garleria.vpn.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garleria.vpn.Core;
import com.garleria.vpn.R;
import com.garleria.vpn.TinyDB;
import com.garleria.vpn.services.NetworkChangeReceiver;
import com.google.android.material.snackbar.Snackbar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Observable;
import java.util.Observer;

public class AbstractAppCompatActivity extends AppCompatActivity implements Observer {

    /**
     * Reassigned on each showNoInternetDialog call, so update and the Try again handler dismiss
     * only the most recently built dialog.
     */
    MaterialDialog noInternetDialog;
    private ProgressDialog progressDialog;
    TinyDB tinyDB;
    View parentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Android calls this overload only for activities that persist across reboots; both overloads
     * run init, so either entry path sets up the store and the connection check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        init();
    }

    private void init() {
        tinyDB = new TinyDB(getApplicationContext());
        parentLayout = findViewById(android.R.id.content);
        if (!Core.isConnectionAvailable(this)) {
            showNoInternetDialog();
        }
    }

    /**
     * Shows a non-cancelable progress dialog with msg unless one is already showing, in which case
     * the visible dialog and its message stay as they are. When nothing is showing, a fresh dialog
     * replaces the field. Any exception from showing, such as a window that is gone, is printed
     * and swallowed.
     */
    protected void showProgDialog(String msg) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(AbstractAppCompatActivity.this);
            }
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(AbstractAppCompatActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(msg);
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAlertDialog(String err) {
        MaterialDialog alertDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.txt_oops))
                .content(err)
                .negativeText(null)
                .build();
        alertDialog.show();
    }

    public void showToastMessage(String message) {
        if (message != null && getActivity() != null) {
            Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden; exceptions from dismiss are
     * ignored.
     */
    protected void dismissProgDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        catch (Exception e) {}
    }

    protected AppCompatActivity getActivity() {
        return this;
    }

    protected Context getContext() {
        return this;
    }

    @Override
    public void update(Observable observable, Object o) {
        NetworkChangeReceiver.NetworkObservable networkObservable = (NetworkChangeReceiver.NetworkObservable) observable;
        if (networkObservable.getStatus() == "no_internet") {
            showNoInternetDialog();
        } else if (networkObservable.getStatus() == "has_internet") {
            if (noInternetDialog != null) {
                noInternetDialog.dismiss();
            }
        }
    }

    protected void showSnackBar(String msg) {
        getWindow();
        Snackbar.make(parentLayout, msg, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with removal in onPause, so a paused activity gets no network
        // updates and the shared observable stops referencing it once it leaves the foreground.
        NetworkChangeReceiver.getObservable().addObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NetworkChangeReceiver.getObservable().deleteObserver(this);
    }

    /**
     * Builds a new non-cancelable dialog on every call. Pressing Try again rechecks the connection
     * and either builds another dialog or dismisses the current one.
     */
    private void showNoInternetDialog() {
        noInternetDialog = new MaterialDialog.Builder(AbstractAppCompatActivity.this)
                .title(getString(R.string.txt_oops))
                .content(getString(R.string.no_internet))
                .positiveText(getString(R.string.try_again))
                .cancelable(false)
                .onPositive((dialog, which) -> {
                    if (!Core.isConnectionAvailable(AbstractAppCompatActivity.this)) {
                        showNoInternetDialog();
                    } else {
                        if (noInternetDialog != null) {
                            noInternetDialog.dismiss();
                        }
                    }
                })
                .build();

        // show can throw if the activity window is no longer valid; the failure is printed instead
        // of crashing the activity.
        try {
            noInternetDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates the store in case it is requested before init has run.
     */
    public TinyDB getTinyDB() {
        if (tinyDB == null) {
            tinyDB = new TinyDB(getApplicationContext());
        }
        return tinyDB;
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
