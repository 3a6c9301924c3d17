// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging): a Service
// that turns the intent the push service delivers (action com.google.firebase.MESSAGING_EVENT or
// com.google.android.c2dm.intent.RECEIVE, the message in its extras) into a message c and calls
// onMessageReceived, which the app overrides under its obfuscated name a(c). The library does this on a
// worker thread; this stand-in does it in onStartCommand.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** onMessageReceived(RemoteMessage). */
    public void a(c message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())
                || "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))) {
            c message = new c(intent.getExtras());
            String type = message.c();
            // Deleted-message and send reports have their own callbacks, which the app does not use.
            if (type == null || "gcm".equals(type)) {
                a(message);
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
