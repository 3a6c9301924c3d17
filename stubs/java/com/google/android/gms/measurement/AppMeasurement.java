/*
 * Stand-in for Play services' com.google.android.gms.measurement.AppMeasurement, the measurement service
 * the analytics connector (com.google.firebase.analytics.connector.AnalyticsConnectorImpl) hands events
 * and user properties to. Nothing is sent anywhere: each call is recorded, in order, and a caller can read
 * the records back.
 */
package com.google.android.gms.measurement;

import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppMeasurement {

    /** One logEventInternal call. */
    public record LoggedEvent(String origin, String name, Bundle params) {
    }

    /** One setUserPropertyInternal call. */
    public record LoggedUserProperty(String origin, String name, Object value) {
    }

    private static volatile AppMeasurement instance;

    private final List<LoggedEvent> events = new CopyOnWriteArrayList<>();
    private final List<LoggedUserProperty> userProperties = new CopyOnWriteArrayList<>();

    private AppMeasurement() {
    }

    /** The one instance for the process, as on a device. */
    public static AppMeasurement getInstance(Context context) {
        if (instance == null) {
            synchronized (AppMeasurement.class) {
                if (instance == null) {
                    instance = new AppMeasurement();
                }
            }
        }
        return instance;
    }

    public void logEventInternal(String origin, String name, Bundle params) {
        events.add(new LoggedEvent(origin, name, params));
    }

    public void setUserPropertyInternal(String origin, String name, Object value) {
        userProperties.add(new LoggedUserProperty(origin, name, value));
    }

    /** The events logged so far, oldest first. */
    public List<LoggedEvent> getLoggedEvents() {
        return Collections.unmodifiableList(events);
    }

    /** The user properties set so far, oldest first. */
    public List<LoggedUserProperty> getLoggedUserProperties() {
        return Collections.unmodifiableList(userProperties);
    }
}
