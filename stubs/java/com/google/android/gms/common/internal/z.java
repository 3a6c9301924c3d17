/*
 * Stand-in for Play services' argument checks, com.google.android.gms.common.internal.Preconditions,
 * under the obfuscated name `z` the analytics connector (com.google.firebase.analytics.connector.b) calls.
 * Only the null check it uses.
 */
package com.google.android.gms.common.internal;

public final class z {

    private z() {
    }

    /** Returns reference; throws NullPointerException when it is null. */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
