package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.AppMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Events and user properties that pass the connector's checks reach AppMeasurement; others are dropped. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorTest {

    @Test
    public void passesAllowedCallsAndDropsTheRest() {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(context);
        assertSame(connector, AnalyticsConnectorImpl.getInstance(context));
        List<AppMeasurement.LoggedEvent> events = AppMeasurement.getInstance(context).getLoggedEvents();
        List<AppMeasurement.LoggedUserProperty> properties = AppMeasurement.getInstance(context).getLoggedUserProperties();
        int e0 = events.size();
        int p0 = properties.size();

        Bundle params = new Bundle();
        params.putString("message_id", "m1");
        connector.logEvent("fcm", "notification_open", params);
        connector.logEvent("fiam", "screen_tap", null);
        Bundle campaign = new Bundle();
        connector.logEvent("fcm", "_cmp", campaign);
        assertEquals(e0 + 3, events.size());
        assertEquals("notification_open", events.get(e0).name());
        assertEquals("m1", events.get(e0).params().getString("message_id"));
        assertEquals(0, events.get(e0 + 1).params().size());
        assertEquals("fcm_integration", events.get(e0 + 2).params().getString("_cis"));

        Bundle debug = new Bundle();
        debug.putLong("_dbg", 1);
        connector.logEvent("app", "notification_open", new Bundle());   // the measurement's own origin
        connector.logEvent("fcm", "_s", new Bundle());                  // a reserved event
        connector.logEvent("fcm", "notification_open", debug);          // a reserved parameter
        connector.logEvent("crash", "_cmp", new Bundle());              // a campaign from no integration
        assertEquals(e0 + 3, events.size());

        connector.setUserProperty("fcm", "_ln", "m1");
        connector.setUserProperty("frc", "_ce1", 1L);
        connector.setUserProperty("fcm", "favourite_branch", "0012");
        connector.setUserProperty("frc", "_ln", "m1");                         // _ln belongs to fcm and fiam
        connector.setUserProperty("fcm", "first_open_time", 0L);               // reserved
        connector.setUserProperty("fcm", "_ltv_USD", 3L);                      // reserved pattern
        connector.setUserProperty("auto", "favourite_branch", "0012");         // the measurement's own origin
        assertEquals(p0 + 3, properties.size());
        assertEquals("_ln", properties.get(p0).name());
        assertEquals("0012", properties.get(p0 + 2).value());
    }
}
