// Stand-in for android.support.v4.app.NotificationCompat (support library support-compat), which the app
// names android.support.v4.a.ab; ab.c is NotificationCompat.Builder, here over the framework's
// Notification.Builder.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class ab {

    public static class c {
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public c(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setDefaults(int). */
        @SuppressWarnings("deprecation")
        public c b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** setAutoCancel(boolean). */
        public c a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setSmallIcon(int). */
        public c a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setTicker(CharSequence). */
        public c c(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        /** setContentTitle(CharSequence). */
        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText(CharSequence). */
        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setContentIntent(PendingIntent). */
        public c a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setLargeIcon(Bitmap). */
        public c a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** build(). */
        public Notification a() {
            return builder.build();
        }
    }
}
