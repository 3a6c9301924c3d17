// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid). The instance ID and each token
// are made on the device once, from SecureRandom, and kept in the app's preferences (file
// com.google.android.gms.appid, as the library keeps them) until the app's data is cleared. The
// library finds the app through FirebaseInitProvider, which its AAR merges into the manifest; this
// stand-in asks the framework for the running application instead. When a token is first made, the
// app's FirebaseInstanceIdService is told, as the library does (action
// com.google.firebase.INSTANCE_ID_EVENT).
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    static final String PREFERENCES = "com.google.android.gms.appid";
    static final String TOKEN_REFRESH_ACTION = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String DEFAULT_ENTITY = "*";
    private static final String DEFAULT_SCOPE = "*";

    private static FirebaseInstanceId instance;
    private final Context context;
    private final SecureRandom random = new SecureRandom();

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        if (instance == null || instance.context != application) {
            instance = new FirebaseInstanceId(application);
        }
        return instance;
    }

    /** The instance ID: 11 characters of URL-safe Base64, the start of every token of this install. */
    private String instanceId() {
        SharedPreferences preferences = preferences();
        String id = preferences.getString("|S|id", null);
        if (id == null) {
            byte[] bytes = new byte[8];
            random.nextBytes(bytes);
            // The library's IDs start with the bits 0111.
            bytes[0] = (byte) (0x70 | (bytes[0] & 0x0f));
            id = base64(bytes);
            preferences.edit().putString("|S|id", id).commit();
        }
        return id;
    }

    /** The token for the app's own sender; made on first use. */
    public String getToken() {
        return token(DEFAULT_ENTITY, DEFAULT_SCOPE);
    }

    /** The token for a sender (authorizedEntity) and scope ("FCM", "GCM" or "*"); not on the main thread. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        return token(authorizedEntity, scope);
    }

    private synchronized String token(String authorizedEntity, String scope) {
        SharedPreferences preferences = preferences();
        String key = "|T|" + authorizedEntity + "|" + scope;
        String token = preferences.getString(key, null);
        if (token == null) {
            byte[] bytes = new byte[100];
            random.nextBytes(bytes);
            token = instanceId() + ":APA91b" + base64(bytes);
            preferences.edit().putString(key, token).commit();
            Intent refresh = new Intent(TOKEN_REFRESH_ACTION).setPackage(context.getPackageName());
            try {
                context.startService(refresh);
            } catch (RuntimeException e) {
                // No FirebaseInstanceIdService, or the app may not start services now.
            }
        }
        return token;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
