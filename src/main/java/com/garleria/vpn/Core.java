/*
 * Holds constants and static helpers shared by the screens: preference keys read through TinyDB,
 * intent extra names, broadcast action names and TV row indices. It also has small utilities for
 * connectivity, country icons, sharing, the clipboard, toasts, store links and subscription status
 * text. Helpers that take no Context get one from AppObj.getGlobalContext, so they only work after
 * the Application's onCreate has run. The first-install and rate-request flags are kept in the
 * default SharedPreferences, so they survive restarts but not clearing app data.
 */
package com.garleria.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.api.beans.UserBean;
import com.garleria.vpn.utils.UserManagement;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.sentry.Sentry;
import io.sentry.protocol.User;

/**
 * Shared keys, tab indices and small helpers used across the screens.
 */
public class Core {

    /**
     * These keys are public. The first-install and rate-asked keys below are private and are read
     * and written only through isFirstTimeInstall, setFirstTime and showRateRequest.
     */
    public static final String PREF_HAS_RECENT = "PREF_HAS_RECENT";
    public static final String PREF_EXPIRED = "PREF_EXPIRED";
    public static final String PREF_LOGGED = "PREF_LOGGED";
    public static final String PREF_USER = "PREF_USER";
    public static final String PREF_FIRST_TIME_EMAIL = "PREF_FIRST_TIME_EMAIL";
    public static final String PREF_FIRST_TIME_PURCHASE = "PREF_FIRST_TIME_PURCHASE";
    private static final String PREF_FIRST_TIME_INSTALL = "PREF_FIRST_TIME_INSTALL";
    private static final String PREF_RATE_ASKED = "PREF_RATE_ASKED";

    public static final String INTENT_SERVER_DETAIL = "INTENT_SERVER_DETAIL";
    public static final String INTENT_SELECTED_SERVER_DETAIL = "INTENT_SELECTED_SERVER_DETAIL";
    public static final String INTENT_MODEL_JSON = "INTENT_MODEL_JSON";
    public static final String INTENT_SERVER_GEO = "INTENT_SERVER_GEO";
    public static final String SELECT_LOCATION_FROM_SHORTCUT = "SELECT_LOCATION_FROM_SHORTCUT";

    public static final String SEARCH_INTENT_FILTER = "com.garleria.vpn.SEARCH";
    public static final String FINISH_SEARCH_INTENT_FILTER = "com.garleria.vpn.FINISH_SEARCH";
    public static final String NOT_ACTIVE_INTENT_FILTER = "com.garleria.vpn.NOT_ACTIVE";
    public static final String SELECT_COUNTRY_INTENT_FILTER = "com.garleria.vpn.SELECT_COUNTRY";
    public static final String ITEM_CLICKED_VPN_INTENT_FILTER = "com.garleria.vpn.ITEM_CLICKED_VPN";

    /** Rows of the TV screen; without a recent row every other index moves up by one. */
    public static final int RECENT_TAB_INDEX = 0;
    public static final int VPN_TAB_INDEX = 1;
    public static final int VPN_FOR_CHANNEL_TAB_INDEX = 2;
    public static final int SETTINGS_TAB_INDEX = 3;

    /**
     * A fixed value, exposed only through getTrialDaysConfig.
     */
    private static final int TRIAL_DAYS = 7;
    /** Cached server lists are refreshed from the network after this long. */
    private static final long PROPS_MAX_AGE_MILLIS = 60 * 60 * 1000L;

    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service or no active network both give null here, and the method then returns
        // false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The drawable named like the icon (lower case, dots as underscores); the globe when there is none.
     */
    public static int byNameIdDrawable(String name) {
        Context context = AppObj.getGlobalContext();
        // A null name skips the lookup. Otherwise the name is lower-cased and dots become
        // underscores, so "US" looks up "us" and "uk.london" looks up "uk_london". getIdentifier
        // returns 0 when no drawable has that name, which leads to the globe.
        int id = name == null ? 0 : context.getResources().getIdentifier(
                name.toLowerCase(Locale.ROOT).replace('.', '_'), "drawable", context.getPackageName());
        return id == 0 ? R.drawable.globe : id;
    }

    public static Drawable getLocationDrawable(Context context, String countryCode) {
        return ContextCompat.getDrawable(context, byNameIdDrawable(countryCode));
    }

    /**
     * A Glide model: the icon's URL when it is one, else the drawable of its country.
     */
    public static Object getLocationImage(Context context, ServerDetails details) {
        // An icon that passes URLUtil.isValidUrl is returned as a String for Glide to download.
        // Any other non-null icon is used as a drawable name. Only a null icon falls back to the
        // server's clean geo code, and in that case the result is an int resource id.
        if (details.icon != null && URLUtil.isValidUrl(details.icon)) {
            return details.icon;
        }
        return byNameIdDrawable(details.icon != null ? details.icon : details.getCleanGeo());
    }

    public static boolean containsServerDetails(List<ServerDetails> list, ServerDetails details) {
        // This is a linear scan that matches by id alone, so entries with the same id but
        // different other fields count as present. An empty list gives false.
        for (ServerDetails item : list) {
            if (item.id == details.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the last fetch (0 = never) is older than the cache lifetime.
     */
    public static boolean propsExpired(long lastFetchMillis) {
        // Fetched 30 minutes ago gives 1,800,000 ms, which is under the 3,600,000 ms limit, so the
        // result is false. A never-fetched value of 0 makes the difference the whole current time,
        // so the result is true.
        return System.currentTimeMillis() - lastFetchMillis > PROPS_MAX_AGE_MILLIS;
    }

    public static boolean isEmailValid(String email) {
        // A null address returns false instead of reaching the matcher.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void updateSentryContext() {
        UserBean user = UserManagement.getCurrentUser();
        // With no signed-in user, the Sentry user is cleared, so events sent afterwards carry no
        // account. Otherwise it is set to the user's id and email.
        if (user == null) {
            Sentry.setUser(null);
            return;
        }
        User sentryUser = new User();
        sentryUser.setId(String.valueOf(user.id));
        sentryUser.setEmail(user.email);
        Sentry.setUser(sentryUser);
    }

    public static void openShare(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, UserManagement.getReferralCodeShare());
        // The chooser gets a null title, so the system shows its default heading.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void copyInviteCode(Activity activity) {
        UserBean user = UserManagement.getCurrentUser();
        // Does nothing with no user or no referral code. The code is upper-cased for both the
        // clipboard and the toast.
        if (user == null || user.ref_code == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", user.ref_code.toUpperCase()));
        Toast.makeText(activity, user.ref_code.toUpperCase(), Toast.LENGTH_SHORT).show();
    }

    public static void openWebBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, url, Toast.LENGTH_LONG).show();
        }
    }

    public static int getTrialDaysConfig() {
        return TRIAL_DAYS;
    }

    public static void cleanNotifications(Activity activity) {
        if (activity == null) return;
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, not only ones from this screen.
        manager.cancelAll();
    }

    /**
     * A long toast on the given background colour.
     */
    public static void showMessageTV(Activity activity, String message, int color) {
        if (activity == null) return;
        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(android.graphics.Color.WHITE);
        text.setBackgroundColor(color);
        // Converts 16 dp to pixels: at density 2.0 this gives 32 px of padding on each side.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        Toast toast = new Toast(activity);
        toast.setView(text);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public static boolean isFirstTimeInstall() {
        // Defaults to true, so a fresh install reads true until setFirstTime(false) is stored.
        return new TinyDB(AppObj.getGlobalContext()).getBoolean(PREF_FIRST_TIME_INSTALL, true);
    }

    public static void setFirstTime(boolean firstTime) {
        new TinyDB(AppObj.getGlobalContext()).putBoolean(PREF_FIRST_TIME_INSTALL, firstTime);
    }

    public static void openRatePage(Activity activity) {
        if (activity == null) return;
        String pkg = activity.getPackageName();
        try {
            // Tries the store app's market scheme first. If nothing handles it, openWebBrowser
            // opens the web page, and that in turn falls back to a toast.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            openWebBrowser(activity, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    /**
     * Asks once per install.
     */
    public static void showRateRequest(Activity activity) {
        TinyDB tinyDB = new TinyDB(AppObj.getGlobalContext());
        // A null or finishing activity returns before the flag is written, so the request is still
        // pending for the next call.
        if (activity == null || activity.isFinishing() || tinyDB.getBoolean(PREF_RATE_ASKED)) return;
        // The flag is stored before the dialog shows, so cancelling or dismissing it still counts
        // as asked.
        tinyDB.putBoolean(PREF_RATE_ASKED, true);
        new AlertDialog.Builder(activity)
                .setMessage(R.string.txt_rate_request)
                .setPositiveButton(R.string.txt_rate, (dialog, which) -> openRatePage(activity))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The title line for a subscription that ends at the given time (ms).
     */
    public static String getExpiringStatusText(long expiryMillis) {
        // An expiry equal to the current time, or 0, counts as expired.
        if (expiryMillis <= System.currentTimeMillis()) {
            return "EXPIRED, subscription required";
        }
        // Uses the US medium date style, formatted in the device's default time zone.
        return "Subscription active until " + DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(new Date(expiryMillis));
    }
}
