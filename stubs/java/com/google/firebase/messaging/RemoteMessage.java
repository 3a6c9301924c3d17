// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging). It reads the extras of
// the intent the push service delivers: "from", "message_type", the notification's "gcm.notification.*" (or "gcm.n.*") keys, and
// every other key not starting with "google." or "gcm." as the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : new Bundle(extras);
    }

    /** The sender ID or the topic. */
    public String getFrom() {
        return extras.getString("from");
    }

    /** The message's own key/value pairs. */
    public Map<String, String> getData() {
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

    /** Null for an ordinary message. */
    public String getMessageType() {
        return extras.getString("message_type");
    }

    /** Null for a data message. */
    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) {
                return new Notification(extras);
            }
        }
        return null;
    }

    public static class Notification {
        private final Bundle extras;

        Notification(Bundle extras) {
            this.extras = extras;
        }

        public String getBody() {
            String body = extras.getString("gcm.notification.body");
            return body != null ? body : extras.getString("gcm.n.body");
        }
    }
}
