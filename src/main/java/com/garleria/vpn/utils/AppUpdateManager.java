/*
 * Lazily created singleton that asks Google Play whether a newer build exists. If an immediate
 * update is allowed, it starts Play's blocking update flow over the given activity. The query is
 * asynchronous, so checkForUpdates returns before any flow starts.
 */
package com.garleria.vpn.utils;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {
    private static AppUpdateManager mInstance = null;

    protected AppUpdateManager() { }

    public static AppUpdateManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppUpdateManager();
        }
        return mInstance;
    }

    public void checkForUpdates(Activity activity) {
        // The name is fully qualified because this class shares its simple name with the Play Core
        // type. The manager is built on the application context, not on the activity.
        com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager =
                AppUpdateManagerFactory.create(activity.getApplicationContext());

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(result -> {
            if (
                    result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                            result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    // The outcome of the flow is delivered to the activity's result callback with
                    // this request code.
                    appUpdateManager.startUpdateFlowForResult(
                            result, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), 0x120);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
