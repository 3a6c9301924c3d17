package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.z;
import com.google.android.gms.measurement.AppMeasurement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Implementation of the {@link a_2} interface backed by {@link AppMeasurement}. */
public class b implements a_2 {

    /**
     * Never reassigned after construction, so every logging call goes through the AppMeasurement
     * given to the constructor.
     */
    private final AppMeasurement b_3;

    final Map<String, Object> a;

    private static volatile a_2 c;

    private b(AppMeasurement appMeasurement) {
        z.a(appMeasurement);
        this.b_3 = appMeasurement;
        this.a = new ConcurrentHashMap<>();
    }

    /**
     * Retrieves an instance of {@link a_2}.
     *
     * @param context should be application's context
     * @return analytics instance
     */
    public static a_2 a(Context context) {
        z.a(context);
        z.a(context.getApplicationContext());
        // Double-checked locking: the volatile field lets later calls skip the lock, and the
        // second null check inside the lock stops two threads both building an instance.
        if (c == null) {
            synchronized (a_2.class) {
                if (c == null) {
                    c = new b(AppMeasurement.getInstance(context));
                }
            }
        }
        return c;
    }

    @Override
    public void a(String origin, String name, Bundle param) {
        // A missing bundle becomes an empty one, so the checks and the logging call below never
        // see null.
        if (param == null) {
            param = new Bundle();
        }
        // Any failed check drops the event silently; callers get no error.
        if (!com.google.firebase.analytics.connector.internal.b.a(origin)) {
            return;
        }

        if (!com.google.firebase.analytics.connector.internal.b.a(name, param)) {
            return;
        }

        if (!com.google.firebase.analytics.connector.internal.b.a(origin, name, param)) {
            return;
        }

        b_3.logEventInternal(origin, name, param);
    }

    @Override
    public void a(String origin, String name, Object value) {
        if (!com.google.firebase.analytics.connector.internal.b.a(origin)) {
            return;
        }

        if (!com.google.firebase.analytics.connector.internal.b.a(origin, name)) {
            return;
        }

        b_3.setUserPropertyInternal(origin, name, value);
    }
}
