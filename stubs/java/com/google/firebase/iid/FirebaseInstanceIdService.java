// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (firebase-iid): a Service that calls
// onTokenRefresh(), which the app overrides, when it is started with the token-refresh intent (action
// com.google.firebase.INSTANCE_ID_EVENT).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** onTokenRefresh(): the tokens were made anew; FirebaseInstanceId.getInstance().getToken() gives the new one. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && FirebaseInstanceId.TOKEN_REFRESH_ACTION.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
