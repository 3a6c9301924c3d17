package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

/**
 * The checks the analytics connector ({@link com.google.firebase.analytics.connector.AnalyticsConnectorImpl}) makes before it
 * passes an event or a user property on to AppMeasurement. Names beginning with "_" are the measurement's
 * own; a connector caller may use only the few it is meant to.
 */
public final class ConnectorChecks {

    /** Origins the measurement uses itself; a connector caller may not speak as them. */
    private static final List<String> RESERVED_ORIGINS = Arrays.asList("auto", "app", "am");

    /** Events the measurement logs itself (first open, in-app purchase, session start, ...). */
    private static final List<String> RESERVED_EVENTS = Arrays.asList("_e", "_f", "_iap", "_s", "_au", "_ui", "_cd");

    /** Parameters that mark an event as a measurement-internal or debug one. */
    private static final List<String> RESERVED_PARAMS = Arrays.asList("_r", "_dbg");

    /** The campaign event: only the integrations below may log it, and it is tagged with theirs. */
    private static final String CAMPAIGN_EVENT = "_cmp";

    /** User properties the measurement sets itself, long and short names. */
    private static final List<String> RESERVED_USER_PROPERTIES = Arrays.asList(
            "firebase_last_notification", "first_open_time", "first_visit_time", "last_deep_link_referrer",
            "user_id", "first_open_after_install", "lifetime_user_engagement",
            "google_allow_ad_personalization_signals", "session_user_engagement", "non_personalized_ads",
            "_ln", "_fot", "_fvt", "_ldl", "_id", "_fi", "_lte", "_ap", "_se", "_npa");

    /** Patterns of further measurement-only user properties (lifetime value per currency, cohorts). */
    private static final List<String> RESERVED_USER_PROPERTY_PATTERNS = Arrays.asList("^_ltv_[A-Z]{3}$", "^_cc[1-5]{1}$");

    private ConnectorChecks() {
    }

    /** Whether origin may log through the connector: any origin but the measurement's own. */
    public static boolean isSupportedOrigin(String origin) {
        return origin != null && !RESERVED_ORIGINS.contains(origin);
    }

    /** Whether the event name and its parameters are allowed: no reserved event, no reserved parameter. */
    public static boolean isAllowedEvent(String name, Bundle param) {
        if (name == null || RESERVED_EVENTS.contains(name)) {
            return false;
        }
        return param == null || !hasReservedParam(param);
    }

    /**
     * The origin rule for an event. Any event but the campaign one passes. The campaign event passes only
     * from fcm, fdl or fiam with a bundle free of reserved parameters, and gets "_cis" set to the
     * integration ("fcm_integration", ...).
     */
    public static boolean isAllowedEventForOrigin(String origin, String name, Bundle param) {
        if (!CAMPAIGN_EVENT.equals(name)) {
            return true;
        }
        if (!isSupportedOrigin(origin) || param == null || hasReservedParam(param)) {
            return false;
        }
        switch (origin) {
            case "fcm":
            case "fdl":
            case "fiam":
                param.putString("_cis", origin + "_integration");
                return true;
            default:
                return false;
        }
    }

    /**
     * Whether origin may set the user property name. The experiment properties _ce1 and _ce2 belong to
     * fcm and frc, the last notification (_ln) to fcm and fiam; the other reserved names are refused to
     * everyone. The value is not checked here.
     */
    public static boolean isAllowedUserProperty(String origin, String name) {
        if (origin == null || name == null) {
            return false;
        }
        if ("_ce1".equals(name) || "_ce2".equals(name)) {
            return origin.equals("fcm") || origin.equals("frc");
        }
        if ("_ln".equals(name)) {
            return origin.equals("fcm") || origin.equals("fiam");
        }
        if (RESERVED_USER_PROPERTIES.contains(name)) {
            return false;
        }
        for (String pattern : RESERVED_USER_PROPERTY_PATTERNS) {
            if (name.matches(pattern)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasReservedParam(Bundle param) {
        for (String key : RESERVED_PARAMS) {
            if (param.containsKey(key)) {
                return true;
            }
        }
        return false;
    }
}
