/*
 * Logs each refreshed Firebase instance ID token at verbose level; nothing in this class stores or
 * sends it.
 */
package com.brasanor.guard;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.brasanor.util.Log;

public class KTBFirebaseInstanceIdService  extends FirebaseInstanceIdService {
    /**
     * Simple class name, used as the log tag.
     */
    private final String tag = this.getClass ().getSimpleName();
    /**
     * Called when the InstanceID token is refreshed.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.logVerbose(tag, "refresh token:" + refreshedToken);

    }
}
