/*
 * Builds and posts the ongoing notification of a VPN service, using a custom layout that shows
 * status text, country name, flag and an on/off toggle. Callers get the shared instance through
 * getInstance. Before calling showNotification they may register an activity class for the content
 * tap and an action class in SharedConst for the toggle. On Android O or higher it creates a
 * channel and uses the NotificationCompat builder; below that it uses the platform builder and
 * also posts through the manager. Both builders turn the status into display text through byIdName
 * and keep the toggle broadcast in mSwitchIntent.
 */
package com.garleria.notificationmodule;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import co.gistech.libs.countrieskit.LibCK;
import com.garleria.vpn.vpn.ConnectionStatus;

public class NotificationBuilder
{
    /**
     * Set only by getNotificationBuilderCompat, so below O it keeps its last value, 0 at first;
     * showNotification reads it for the TV check.
     */
    int priority;
    private Context mContext;
    private String lastChannel;
    String CHANNEL_ID = "my_channel_01";
    /**
     * Static, so the class set through one instance applies to every build; while it is null,
     * tapping the notification opens nothing.
     */
    private static Class mNotificationActivityClass;
    private static final int REQUEST_CODE = 0;
    int icon = R.mipmap.ic_launcher;
    int mServiceId = 1;
    /**
     * Last toggle broadcast built by either builder; both use request code 0, but the differing ON
     * and OFF actions keep the two PendingIntents distinct.
     */
    private PendingIntent mSwitchIntent;
    private Toast mlastToast;
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    public static final String NOTIFICATION_CHANNEL_BG_ID = "openvpn_bg";
    private static final int PRIORITY_MIN = -2;
    private static final int PRIORITY_DEFAULT = 0;
    private static final int PRIORITY_MAX = 2;

    /**
     * Actions put on the toggle broadcast: OFF while status is LEVEL_CONNECTED, ON otherwise, so a
     * tap asks for the opposite state.
     */
    public final static String ACTION_ON = "com.garleria.vpn.action.on";
    public final static String ACTION_OFF = "com.garleria.vpn.action.off";

    private NotificationBuilder(Context context) {
        mContext = context;
    }

    static NotificationBuilder mInstance;

    /**
     * Only the first call's context is kept, and every later resource and service lookup goes
     * through it; contexts passed on later calls are ignored.
     */
    public static NotificationBuilder getInstance(Context context) {
        if(mInstance == null) {

            mInstance = new NotificationBuilder(context);
        }

        return mInstance;
    }

    private NotificationBuilder() {}

    /**
     * Returns the flag LibCK gives for the code, or the globe drawable when it gives null; both
     * callers lowercase the code first.
     */
    public static Drawable getLocationDrawable(Context context, String countryCode) {

        // Resources
        Resources resources = context.getResources();

        // Country flag, or a globe when there is none
        Drawable drawable = LibCK.getFlagDrawable(context, countryCode);
        if (drawable == null)
            drawable = resources.getDrawable(R.drawable.globe);

        return drawable;
    }

    public void setNotificationActivityClass(Class<? extends Activity> cls)
    {
        mNotificationActivityClass = cls;
    }

    /**
     * status is a ConnectionStatus name, such as LEVEL_CONNECTED.
     */
    public Notification.Builder getNotificationBuilder(String description, String locationId, String channelId, String status, String channelName) {

        // Pre-O path: description serves as the country code for the subtitle and flag, while
        // locationId only fills the title.
        Notification.Builder nb = new Notification.Builder(mContext);

        // Example: locationId "DE" gives the title string formatted with "DE"; null or empty gives
        // the not-connected title.
        if(locationId!=null && !locationId.isEmpty())
            nb.setContentTitle(mContext.getString(R.string.notifcation_title, locationId));
        else
            nb.setContentTitle(mContext.getString(R.string.notifcation_title_notconnect));

        nb.setContentText(description);

        // Ongoing keeps it from being swiped away, and alert-once stops sound or vibration on each
        // status update.
        nb.setOnlyAlertOnce(true);
        nb.setOngoing(true);

        nb.setSmallIcon(icon);

        if (mNotificationActivityClass != null) {
            PendingIntent pendingIntent = getGraphPendingIntent();
            nb.setContentIntent(pendingIntent);
        }

        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.layout_notification);


        remoteViews.setImageViewResource(R.id.imgLogo, R.mipmap.ic_launcher_round);

        // Title is the string resource named after the status, or the raw status when no such
        // resource exists.
        remoteViews.setTextViewText(R.id.txtTitle, byIdName(status));

        String countryName = LibCK.getCountryNameByCode(mContext, description);

        remoteViews.setTextViewText(R.id.txtSubTitle, countryName != null ? countryName : description);
        // While no action class is set, the toggle has no click action.
        if (SharedConst.getActionIntentClass() != null) {
            Intent toggleIntent = new Intent(mContext, SharedConst.getActionIntentClass());
            if (ConnectionStatus.LEVEL_CONNECTED.name().equals(status)) {
                toggleIntent.setAction(ACTION_OFF);
            } else{
                toggleIntent.setAction(ACTION_ON);
            }
            // Broadcast that switches the VPN on or off when the toggle is tapped
            mSwitchIntent = PendingIntent.getBroadcast(mContext, 0, toggleIntent, PendingIntent.FLAG_MUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.switchOnOff, mSwitchIntent);
        }



        Bitmap bm= null;
        try {
            // A null description, or a flag that is not a BitmapDrawable, throws here and falls
            // back to the globe.
            BitmapDrawable bitmapDrawable = ((BitmapDrawable)getLocationDrawable(mContext, description.toLowerCase()));
            bm = bitmapDrawable.getBitmap();
            remoteViews.setImageViewBitmap(R.id.imgFlag, bm);
        } catch (Exception e) {
            remoteViews.setImageViewResource(R.id.imgFlag, R.drawable.globe);
        }

        // Unlike the compat path, this sets the toggle image from the status even when no action
        // class is registered.
        if(ConnectionStatus.LEVEL_CONNECTED.name().equals(status))
            remoteViews.setImageViewResource(R.id.switchOnOff, R.drawable.toggle_on);
        else
            remoteViews.setImageViewResource(R.id.switchOnOff, R.drawable.toggle_off);

        nb.setContent(remoteViews);

        // Marks it as a service notification kept to this device.
        lpNotificationExtras(nb);

        // Notification channels exist only on Android O or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Set the Notification Channel for the Notification Manager
            nb.setChannelId(channelId); // Channel ID

            if (channelName != null && !channelName.isEmpty())
                nb.setShortcutId(channelName); // Shortcut ID
        }

        return nb;
    }

    public NotificationCompat.Builder getNotificationBuilderCompat(String description, String locationId, String channelName, String status) {

        // Minimum priority only for the background channel id; showNotification passes CHANNEL_ID,
        // so it gets default there. A null channelName throws.
        if (channelName.equals(NOTIFICATION_CHANNEL_BG_ID))
            priority = NotificationCompat.PRIORITY_MIN;
        else
            priority = NotificationCompat.PRIORITY_DEFAULT;

        // NotificationChannel needs Android O or higher, and showNotification calls this only
        // under that check. Each call registers CHANNEL_ID again, with low importance and
        // vibration off.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, mContext.getString(R.string.belkav_vpn_serv_started), NotificationManager.IMPORTANCE_LOW);
        notificationChannel.enableVibration(false);
        long[] vibrationPattern = {0};
        notificationChannel.setVibrationPattern(vibrationPattern);
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);


        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.layout_notification);


        remoteViews.setImageViewResource(R.id.imgLogo, R.mipmap.ic_launcher_round);

        remoteViews.setTextViewText(R.id.txtTitle, byIdName(status));


        // Here locationId, not description, is the country code; description only becomes the
        // content text.
        String countryName = LibCK.getCountryNameByCode(mContext, locationId);

        remoteViews.setTextViewText(R.id.txtSubTitle, countryName != null ? countryName : locationId);
        if (SharedConst.getActionIntentClass() != null) {
            Intent toggleIntent = new Intent(mContext, SharedConst.getActionIntentClass());
            if (ConnectionStatus.LEVEL_CONNECTED.name().equals(status)) {
                toggleIntent.setAction(ACTION_OFF);
            } else {
                toggleIntent.setAction(ACTION_ON);
            }
            // Broadcast that switches the VPN on or off when the toggle is tapped
            mSwitchIntent = PendingIntent.getBroadcast(mContext, 0, toggleIntent, PendingIntent.FLAG_MUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.switchOnOff, mSwitchIntent);

            Log.d("===debug====", "status status " + status);
            // status must be non-null here. Besides LEVEL_CONNECTED, any casing of "created"
            // also shows the toggle as on.
            if (ConnectionStatus.LEVEL_CONNECTED.name().equals(status) || status.equalsIgnoreCase("created"))
                remoteViews.setImageViewResource(R.id.switchOnOff, R.drawable.toggle_on);
            else
                remoteViews.setImageViewResource(R.id.switchOnOff, R.drawable.toggle_off);
        }else {
            // With no action class, the toggle always shows on and has no click action.
            remoteViews.setImageViewResource(R.id.switchOnOff, R.drawable.toggle_on);
        }

        Bitmap bm= null;
        try {
            // A null locationId or a non-bitmap flag lands in the catch and shows the globe.
            BitmapDrawable bitmapDrawable = ((BitmapDrawable)getLocationDrawable(mContext, locationId.toLowerCase()));
            bm = bitmapDrawable.getBitmap();
            remoteViews.setImageViewBitmap(R.id.imgFlag, bm);
        } catch (Exception e) {
            remoteViews.setImageViewResource(R.id.imgFlag, R.drawable.globe);
        }

        // Builds on CHANNEL_ID, the channel just registered, whatever channelName was passed.
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(icon)
                .setCustomContentView(remoteViews)
                .setPriority(priority)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setVibrate(new long[] { 0L })
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                .setContentText(description);

        if (mNotificationActivityClass != null) {
            PendingIntent pendingIntent = getGraphPendingIntent();
            nBuilder.setContentIntent(pendingIntent);

        }

        return nBuilder;
    }

    /**
     * Both paths post under the same fixed id, so each call replaces the previous notification
     * instead of adding one.
     */
    public void showNotification(Service vpnService, String description, String locationId, String channelId, String status, String channelName) {

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notif = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationCompat.Builder nBuilder = getNotificationBuilderCompat(description, locationId, CHANNEL_ID, status);

            // Removes a notification posted earlier under a different channel, keyed by the hash
            // code of that channel's name.
            if (lastChannel != null && !CHANNEL_ID.equals(lastChannel)) {
                notificationManager.cancel(lastChannel.hashCode());
            }

            // startForeground posts this notification and promotes the service in one step, so no
            // separate notify call is made on this path.
            vpnService.startForeground(-24547536, nBuilder.build());

        } else {

            Notification.Builder nb = getNotificationBuilder(description, locationId, CHANNEL_ID, status, channelName);
            // getNotification is the older name for build on the platform builder.
            notif = nb.getNotification();

            notificationManager.notify(-24547536, notif);

            vpnService.startForeground(-24547536, notif);

            if (lastChannel != null && !CHANNEL_ID.equals(lastChannel)) {
                notificationManager.cancel(lastChannel.hashCode());
            }
        }

        // On a TV, when priority is default or higher, the last toast is cancelled on the main
        // thread through a Handler bound to the main looper.
        if (runningOnAndroidTV() && priority >= PRIORITY_DEFAULT) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mlastToast != null)
                        mlastToast.cancel();
                }
            });
        }
    }

    /**
     * Looks up a string resource named exactly id in this package. getIdentifier returns 0 when
     * none exists, getString then throws, and the catch returns id itself. Example:
     * LEVEL_CONNECTED shows that resource's text if it exists, otherwise the text LEVEL_CONNECTED.
     */
    public String byIdName(String id) {
        Resources res = mContext.getResources();
        String name = "";
        try {
            name = res.getString(res.getIdentifier(id, "string", mContext.getPackageName()));
        }catch (Exception e){
            e.printStackTrace();
            name = id;
        }
        return name ;
    }

    private void lpNotificationExtras(Notification.Builder nb) {
        nb.setCategory(Notification.CATEGORY_SERVICE);
        nb.setLocalOnly(true);
    }

    /**
     * With request code 0 and an equal intent on each call, the system hands back the same
     * PendingIntent. REORDER_TO_FRONT brings an existing instance of the activity forward instead
     * of stacking a new one.
     */
    PendingIntent getGraphPendingIntent() {
        // Opens the notification activity on its graph page
        Intent intent = new Intent(mContext, mNotificationActivityClass);
        intent.putExtra("PAGE", "graph");
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pIntent = PendingIntent.getActivity(mContext,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_MUTABLE);

        return pIntent;
    }

    /**
     * True only when the current UI mode type is television.
     */
    private boolean runningOnAndroidTV() {
        UiModeManager uiModeManager = (UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

}
