// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging): a Service
// that turns the intent the push service delivers (action com.google.firebase.MESSAGING_EVENT or
// com.google.android.c2dm.intent.RECEIVE, the message in its extras) into a RemoteMessage and calls
// onMessageReceived, which the app overrides. The library does this on a worker thread; this stand-in does
// it in onStartCommand.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())
                || "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))) {
            RemoteMessage message = new RemoteMessage(intent.getExtras());
            String type = message.getMessageType();
            // Deleted-message and send reports have their own callbacks, which the app does not use.
            if (type == null || "gcm".equals(type)) {
                onMessageReceived(message);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
