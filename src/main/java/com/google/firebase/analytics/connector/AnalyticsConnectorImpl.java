/*
 * Passes events and user properties from other Firebase parts on to AppMeasurement, but only those
 * ConnectorChecks lets through, through one shared instance built on first use. A call that fails
 * a check returns silently, with no error.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.analytics.connector.internal.ConnectorChecks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Implementation of the {@link AnalyticsConnector} interface backed by {@link AppMeasurement}. */
public class AnalyticsConnectorImpl implements AnalyticsConnector {

    private final AppMeasurement appMeasurement;

    final Map<String, Object> a;

    /**
     * Volatile, so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile AnalyticsConnector instance;

    private AnalyticsConnectorImpl(AppMeasurement appMeasurement) {
        Preconditions.checkNotNull(appMeasurement);
        this.appMeasurement = appMeasurement;
        this.a = new ConcurrentHashMap<>();
    }

    /**
     * Retrieves an instance of {@link AnalyticsConnector}.
     *
     * @param context should be application's context
     * @return analytics instance
     */
    public static AnalyticsConnector getInstance(Context context) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsConnector.class) {
                // Rechecked inside the lock so two threads that both saw null build only one
                // instance.
                if (instance == null) {
                    instance = new AnalyticsConnectorImpl(AppMeasurement.getInstance(context));
                }
            }
        }
        return instance;
    }

    @Override
    public void logEvent(String origin, String name, Bundle param) {
        // Without this, a "_cmp" event sent with no parameters would be dropped, because
        // isAllowedEventForOrigin refuses a null bundle.
        if (param == null) {
            param = new Bundle();
        }
        if (!ConnectorChecks.isSupportedOrigin(origin)) {
            return;
        }

        if (!ConnectorChecks.isAllowedEvent(name, param)) {
            return;
        }

        // Runs last because for "_cmp" it writes "_cis" into param (origin "fcm" gives
        // "fcm_integration"), so the logged bundle can differ from the caller's.
        if (!ConnectorChecks.isAllowedEventForOrigin(origin, name, param)) {
            return;
        }

        appMeasurement.logEventInternal(origin, name, param);
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        if (!ConnectorChecks.isSupportedOrigin(origin)) {
            return;
        }

        if (!ConnectorChecks.isAllowedUserProperty(origin, name)) {
            return;
        }

        appMeasurement.setUserPropertyInternal(origin, name, value);
    }
}
