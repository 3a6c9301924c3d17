package com.google.firebase.analytics.connector;

import android.os.Bundle;

/**
 * The analytics connector: other Firebase parts log events and set user properties through it, each
 * call naming its origin (the part that makes it, e.g. "fcm").
 * {@link AnalyticsConnectorImpl#getInstance(android.content.Context)} gives the instance.
 */
public interface AnalyticsConnector {

    /** Logs the event name with its parameters (null: none) for origin, unless the checks refuse it. */
    void logEvent(String origin, String name, Bundle param);

    /** Sets the user property name to value for origin, unless the checks refuse it. */
    void setUserProperty(String origin, String name, Object value);
}
