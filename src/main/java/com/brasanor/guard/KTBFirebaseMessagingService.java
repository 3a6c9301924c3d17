/*
 * Handles Firebase push messages. Each message's data map is copied into a Bundle, and
 * TransationActivity is started at once when the screen is not locked. A notification that reopens
 * TransationActivity with the same extras is posted in every case. The CaldaViaBoxAPI SDK is
 * initialized on every message before anything else, so this does not rely on any activity having
 * run first. The notification uses a high-importance channel on Android 8 and later, and
 * NotificationCompat below that.
 */
package com.brasanor.guard;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;
import com.brasanor.util.Log;

public class KTBFirebaseMessagingService extends FirebaseMessagingService{

    private void sendNotification(Bundle bundle , RemoteMessage remoteMessage){
        Log.logVerbose("GCM Intent", "sendNotification is called");

        // The notification text is the "msg" data value; if that key is absent, the content text
        // is null.
        String payload = remoteMessage.getData().get("msg");

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent(this , TransationActivity. class ) ;

        i.putExtras(bundle);
        // A unique data URI for each call makes each Intent differ under Intent.filterEquals.
        // Without it, PendingIntent.getActivity with request code 0 and no flags would hand back
        // an earlier PendingIntent that still carries its old extras.
        i.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        // When the notification is tapped, TransationActivity starts as the only activity of a
        // fresh task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0 ,i,0 ) ;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.logVerbose("SDK_INT",">=26");
            String name = getResources().getString(R.string.app_name);
            String description = getResources().getString(R.string.app_name);
            // Creating a channel whose id already exists does not change its importance or
            // vibration, so these settings take effect only when the channel is first created.
            NotificationChannel mChannel = new NotificationChannel("my_channel_01", name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            // The first value is the delay before vibrating; the rest alternate vibrate and pause
            // durations in milliseconds.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(mChannel);

            // A fixed id of 1 with no tag means each new message replaces the previous
            // notification on Android 8 and later.
            notificationManager.notify(1, new Notification.Builder(this)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(payload)
                            .setAutoCancel(true)
                            .setSmallIcon(R.mipmap.ktb_b_icon)
                            .setChannelId("my_channel_01")
                            .setContentIntent(pi)
                            .build());
        } else{

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true)
                            .setSmallIcon(R.mipmap.brasanor_icon)
                            .setTicker(getResources().getString(R.string.app_name)+":"+payload)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(payload)
                            .setContentIntent(pi);

            // From Lollipop on, the small icon becomes ktb_b_icon and brasanor_icon is decoded as
            // the large icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.mipmap.ktb_b_icon).setLargeIcon(
                        BitmapFactory.decodeResource(getResources(),
                                R.mipmap.brasanor_icon));
            }

            // Tagged by the "TxnID" data value with id 0: different TxnIDs stack as separate
            // notifications, and a repeated TxnID replaces its earlier one. Messages without TxnID
            // share a null tag and replace each other.
            notificationManager.notify(remoteMessage.getData().get("TxnID"),
                                                                            0,
                                                            notificationBuilder.build()) ;
        }
    }

    /**
     * True while the keyguard restricts input; onMessageReceived uses it to decide whether to open
     * the activity at once.
     */
    private boolean isScreenLocked() {
        KeyguardManager mKeyGuardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        if(mKeyGuardManager.inKeyguardRestrictedInputMode()) {
            return true;
        }
        return false;
    }

    private void launchActivity(Bundle bundle){

        Intent intent = new Intent(this, TransationActivity.class);

        intent.putExtras(bundle);
        // NEW_TASK is required to start an activity from a Service context; CLEAR_TASK replaces
        // whatever task it lands in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    // called when a push message arrives
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        CaldaViaBoxAPI caldaViaApi;

        caldaViaApi = CaldaViaBoxAPI.getInstance();
        caldaViaApi.initSDK(getApplicationContext(), BuildConfig.SDK_SERVER);

        Log.logVerbose("message","onMessageReceived");

        // getNotification returns null for data-only messages; the resulting exception is caught
        // and logged so processing continues.
        try{
            Log.logVerbose("message", remoteMessage.getNotification().getBody());
        }catch ( Exception e){
            Log.logVerbose("error","onMessageReceived: "+e.toString());
        }
        try {
            Log.logVerbose("message", remoteMessage.getFrom());
        }catch ( Exception e){
            Log.logVerbose("error","getFrom: "+e.toString());
        }
        String messageType = remoteMessage.getMessageType();
        try{
            Log.logVerbose("messageType", messageType);
        }catch ( Exception e){
            Log.logVerbose("error","getMessageType: "+e.toString());
        }

        Bundle bundle = new Bundle();
        // Every data value is copied into the extras for TransationActivity.
        for (String key : remoteMessage.getData().keySet()) {
            bundle.putString(key, remoteMessage.getData().get(key));
            Log.log("fcm data:", remoteMessage.getData().get(key));
        }

        // While the screen is locked nothing is launched, and the user reaches TransationActivity
        // only through the notification.
        if (isScreenLocked()) {

            Log.logVerbose("onMessageReceived", "getScreenStatus lock");
        }else{
            Log.logVerbose("onMessageReceived", "getScreenStatus free");

            launchActivity(bundle);
        }

        // Runs after both branches, so an unlocked device both opens TransationActivity and shows
        // the notification.
        sendNotification(bundle, remoteMessage);
    }
}
