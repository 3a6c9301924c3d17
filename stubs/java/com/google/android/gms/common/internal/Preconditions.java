/*
 * Stand-in for Play services' argument checks, com.google.android.gms.common.internal.Preconditions, which
 * the analytics connector (com.google.firebase.analytics.connector.AnalyticsConnectorImpl) calls. Only the
 * null check it uses.
 */
package com.google.android.gms.common.internal;

public final class Preconditions {

    private Preconditions() {
    }

    /** Returns reference; throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
