// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging), which the app names
// com.google.firebase.messaging.c: a() = getFrom(), b() = getData(), c() = getMessageType(),
// d() = getNotification() and its a() = getBody(). It reads the extras of the intent the push service
// delivers: "from", "message_type", the notification's "gcm.notification.*" (or "gcm.n.*") keys, and
// every other key not starting with "google." or "gcm." as the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class c {
    private final Bundle extras;

    public c(Bundle extras) {
        this.extras = extras == null ? new Bundle() : new Bundle(extras);
    }

    /** getFrom(): the sender ID or the topic. */
    public String a() {
        return extras.getString("from");
    }

    /** getData(): the message's own key/value pairs. */
    public Map<String, String> b() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return Collections.unmodifiableMap(data);
    }

    /** getMessageType(): null for an ordinary message. */
    public String c() {
        return extras.getString("message_type");
    }

    /** getNotification(): null for a data message. */
    public a d() {
        for (String key : extras.keySet()) {
            if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) {
                return new a(extras);
            }
        }
        return null;
    }

    /** RemoteMessage.Notification. */
    public static class a {
        private final Bundle extras;

        a(Bundle extras) {
            this.extras = extras;
        }

        /** getBody(). */
        public String a() {
            String body = extras.getString("gcm.notification.body");
            return body != null ? body : extras.getString("gcm.n.body");
        }
    }
}
