/*
 * Keeps the signed-in user, subscription expiry flag, first purchase receipt, saved password and a
 * RevenueCat init flag in TinyDB storage on the global application context. Every method opens a
 * new TinyDB instance, so nothing is cached between calls and getCurrentUser reads storage each
 * time. setCurrentUser also logs the user into RevenueCat. logoutUser clears the login flag, the
 * stored user and the first-time purchase data, but not the password or the RevenueCat flag.
 */
package com.garleria.vpn.utils;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.Core;
import com.garleria.vpn.R;
import com.garleria.vpn.RevenueCat;
import com.garleria.vpn.TinyDB;
import com.garleria.vpn.api.beans.UserBean;

public class UserManagement {

    /**
     * setCurrentUser ignores null, so the stored user object is removed here, and getCurrentUser
     * then returns null.
     */
    public static void logoutUser() {
        TinyDB prefInstance = new TinyDB(AppObj.getGlobalContext());
        prefInstance.putBoolean(Core.PREF_LOGGED, false);
        setCurrentUser(null);
        prefInstance.putString(Core.PREF_USER, null);
        clearFirstTimePayment();
    }

    /**
     * Returns null when no user object is stored, such as after logoutUser.
     */
    public static UserBean getCurrentUser() {
        TinyDB prefInstance = new TinyDB(AppObj.getGlobalContext());
        return prefInstance.getObject(Core.PREF_USER, UserBean.class);
    }

    public static void setCurrentUser(UserBean user) {
        // Null is ignored without touching storage or RevenueCat.
        if (user == null) return;
        TinyDB prefInstance = new TinyDB(AppObj.getGlobalContext());
        prefInstance.putObject(Core.PREF_USER, user);
        RevenueCat.logIn(String.valueOf(user.id), user.email);
    }

    public static boolean isUserExpired() {
        TinyDB prefInstance = new TinyDB(AppObj.getGlobalContext());
        return prefInstance.getBoolean(Core.PREF_EXPIRED);
    }

    public static void updateUserExpiration() {
        UserBean userBean = UserManagement.getCurrentUser();
        TinyDB prefInstance = new TinyDB(AppObj.getGlobalContext());

        // The clock is in milliseconds, while subscription_expire is compared in seconds. For
        // example, now 1,700,000,500,000 ms becomes 1,700,000,500 s, which is past an expiry of
        // 1,700,000,000, so the flag is set true. With no stored user, neither branch runs and the
        // old flag stays.
        Long now = new TimeManager(AppObj.getGlobalContext()).currentTime();
        if (userBean != null && now / 1000 > userBean.subscription_expire) {
            //sub is expired
            prefInstance.putBoolean(Core.PREF_EXPIRED, true);
        } else if (userBean != null && now / 1000 <= userBean.subscription_expire) {
            prefInstance.putBoolean(Core.PREF_EXPIRED, false);
            //sub is ok
        }
    }

    public static void clearFirstTimePayment() {
        TinyDB prefInstance = new TinyDB(AppObj.getGlobalContext());
        // Writing empty strings makes hasPurchase return false afterwards.
        prefInstance.putString(Core.PREF_FIRST_TIME_EMAIL, "");
        prefInstance.putString(Core.PREF_FIRST_TIME_PURCHASE, "");
    }

    public static void saveFirstTimePayment(String email, String receiptJson) {
        TinyDB prefInstance = new TinyDB(AppObj.getGlobalContext());
        prefInstance.putString(Core.PREF_FIRST_TIME_EMAIL, email);
        prefInstance.putString(Core.PREF_FIRST_TIME_PURCHASE, receiptJson);
    }


    public static boolean hasPurchase() {
        TinyDB prefInstance = new TinyDB(AppObj.getGlobalContext());
        // Null and empty receipts both count as no purchase.
        if(prefInstance.getString(Core.PREF_FIRST_TIME_PURCHASE) == null ||
                prefInstance.getString(Core.PREF_FIRST_TIME_PURCHASE).isEmpty()) return false;
        return true;
    }

    public static String getFirstTimePurchase() {
        TinyDB prefInstance = new TinyDB(AppObj.getGlobalContext());
        return prefInstance.getString(Core.PREF_FIRST_TIME_PURCHASE);
    }

    public static String getReferralCodeShare() {
        UserBean userBean = UserManagement.getCurrentUser();
        if(userBean == null || userBean.ref_code == null) {
            return "";
        } else {
            String code = AppObj.getGlobalContext().getString(R.string.txt_share_text);
            if(code == null) return "";
            // Every "-ref-" in the share text is replaced by the upper-cased code, so code "ab12"
            // yields "AB12". If there is no stored user or no code, the result is an empty string.
            code = code.replaceAll("-ref-", userBean.ref_code.toUpperCase());
            return code;
        }
    }

    public static void savePassword(String password) {
        TinyDB prefInstance = new TinyDB(AppObj.getGlobalContext());

        prefInstance.putString("OLD_PASSWORD", password);
    }

    public static String getPassword() {
        TinyDB prefInstance = new TinyDB(AppObj.getGlobalContext());
        return prefInstance.getString("OLD_PASSWORD");
    }

    public static void saveOldUserPassword() {
        // Only a stored password shorter than 20 characters is copied to the OLD_PASSWORD entry.
        if(UserManagement.getCurrentUser() != null && UserManagement.getCurrentUser().password != null &&
            UserManagement.getCurrentUser().password.length() < 20) {
            savePassword(UserManagement.getCurrentUser().password);
        }
    }

    public static boolean revenueCatInit(){
        TinyDB prefInstance = new TinyDB(AppObj.getGlobalContext());
        return prefInstance.getBoolean("RC_INIT");
    }

    public static void setRevenueCatInit(){
        TinyDB prefInstance = new TinyDB(AppObj.getGlobalContext());
        // The flag is only ever set true in this class; nothing here resets it.
        prefInstance.putBoolean("RC_INIT", true);
    }
}
