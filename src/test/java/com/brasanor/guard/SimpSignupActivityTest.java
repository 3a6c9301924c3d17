/*
 * Signs a phone up through SimpSignupActivity with only an ID. JobSupport first prepares the app
 * and marks it launched, and the SDK init must answer 0000. The test then types the ID, presses
 * the button and waits for the server. It checks that the activity finishes into BrasaNorActivity,
 * that the stored device ID is the hex MD5 of the SDK's device ID, and that the main screen then
 * lists three rows.
 */
package com.brasanor.guard;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.brasanor.util.Md5Hasher;
import com.brasanor.util.PreferenceStore;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SimpSignupActivity started directly (its link on SignupActivity is hidden from Android 10 on). */
@RunWith(RobolectricTestRunner.class)
public class SimpSignupActivityTest {

    @Test
    public void theIdAloneBindsThePhoneAndOpensTheMainScreen() throws Exception {
        Application app = JobSupport.prepare();
        CaldaViaBoxAPI api = CaldaViaBoxAPI.getInstance();
        JobSupport.launched(app);
        assertEquals("0000", api.initSDK(app, BuildConfig.SDK_SERVER)); // as LaunchActivity leaves it

        SimpSignupActivity simp = Robolectric.buildActivity(SimpSignupActivity.class).setup().get();
        ((EditText) simp.findViewById(R.id.editText5)).setText("b223456780");
        simp.findViewById(R.id.button15).performClick();
        // The sign-up request and its reply need time to come back to the main thread; the started
        // intent is read only after this wait, otherwise it would still be null.
        JobSupport.settle(1500);

        Intent main = shadowOf(simp).getNextStartedActivity();
        assertEquals(BrasaNorActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(simp.isFinishing());
        String deviceId = api.getDeviceID();
        // The preference keeps the hex MD5 of the device ID's default-charset bytes, not the ID
        // itself, so the two are compared through the same Md5Hasher calls.
        assertEquals(Md5Hasher.toHex(Md5Hasher.md5Digest(deviceId.getBytes())), PreferenceStore.getDeviceId(app));

        // the server knows the phone as B223456780's: the main screen lists that customer's three transactions
        BrasaNorActivity brasaNor = Robolectric.buildActivity(BrasaNorActivity.class, main).setup().get();
        // A second wait is needed because building BrasaNorActivity only starts the list request;
        // the adapter count is read after its reply has arrived.
        JobSupport.settle(1500);
        assertEquals(3, ((ListView) brasaNor.findViewById(R.id.listView6)).getAdapter().getCount());
    }
}
