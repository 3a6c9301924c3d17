/*
 * Robolectric tests of the main screen for a device that has been signed up with the SDK against
 * the stub servers. Each test first calls JobSupport.signUp, which resets the stub servers and the
 * device identity, and then JobSupport.launched, which stores what the launch would leave. Only
 * after that does the test build the activity and drive it with clicks, the main looper and
 * JobSupport.settle, which lets server calls and delayed posts reach the main thread. State passes
 * between steps through StubServers, whose versions pick the update dialog, and through
 * PreferenceStore, whose "v2" permission flag records the consent. The helpers at the bottom read
 * the fragment in the container, build a network Location and flush the main looper.
 */
package com.brasanor.guard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.brasanor.guard.fragment.AllBankFragment;
import com.brasanor.guard.fragment.ChooseCityFragment;
import com.brasanor.guard.fragment.InfoFragment;
import com.brasanor.guard.fragment.NearbyBankFragment;
import com.brasanor.guard.fragment.TransactionFragment;
import com.brasanor.util.PreferenceStore;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen of a signed-up device. */
@RunWith(RobolectricTestRunner.class)
public class BrasaNorActivityTest {

    /** Consent, the default fragment, the location feed, the four buttons and back. */
    @Test
    public void mainScreenAsksConsentFollowsTheLocationAndSwitchesFragments() throws Exception {
        // signUp goes through JobSupport.prepare, which resets the stub servers, so every stub or
        // preference set-up has to come after it.
        JobSupport.signUp("A123456789", "135790");
        Application app = RuntimeEnvironment.getApplication();
        JobSupport.launched(app);
        // The location permission is granted before the activity is built, so the location read
        // made during setup can already succeed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // This last-known network fix is the one latitude and longitude must match once the
        // activity is set up, before any live update arrives.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(25.0418, 121.5440));

        BrasaNorActivity main = Robolectric.buildActivity(BrasaNorActivity.class).setup().get();
        JobSupport.settle(1000);
        assertEquals(25.0418, main.latitude, 1e-9);
        assertEquals(121.5440, main.longitude, 1e-9);
        // The consent dialog appears here because this test, unlike the others, never stores the
        // "v2" permission flag.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(((TextView) consent.findViewById(android.R.id.message)).getText())
                .startsWith("為提供本服務，本 APP 需使用下列權限"));
        // Agreeing stores "v2" and leaves the transaction list as the default fragment.
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // 同意
        idle();
        assertTrue(PreferenceStore.isPermissionGranted(app, "v2"));
        assertTrue(shown(main) instanceof TransactionFragment);

        // A live fix replaces the coordinates, which shows the activity follows location updates
        // and not only the last-known fix read at setup.
        shadowOf(lm).simulateLocation(at(22.6273, 120.3014));
        idle();
        assertEquals(22.6273, main.latitude, 1e-9);
        assertEquals(120.3014, main.longitude, 1e-9);

        // Back after the nearby screen returns to the transaction list, so a button switch can be
        // undone with back.
        main.findViewById(R.id.brasanor_near_bank_btn).performClick();
        idle();
        assertTrue(shown(main) instanceof NearbyBankFragment);
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof TransactionFragment);

        main.findViewById(R.id.brasanor_all_bank_btn).performClick();
        idle();
        assertTrue(shown(main) instanceof ChooseCityFragment);
        // The info button opens on top of the city chooser, and back returns to that chooser
        // rather than to the default fragment.
        main.findViewById(R.id.brasanor_info_imgBtn).performClick();
        idle();
        assertTrue(shown(main) instanceof InfoFragment);
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof ChooseCityFragment);
        // The validate-record button brings the transaction list back even after two other
        // fragments were opened.
        main.findViewById(R.id.brasanor_validate_record_imgBtn).performClick();
        idle();
        assertTrue(shown(main) instanceof TransactionFragment);
        main.onBackPressed();   // back on the transaction list leaves the screen
        assertTrue(main.isFinishing());
    }

    /** callType picks the first fragment: nearBank, allBank, validateRecord, anything else info. */
    @Test
    public void callTypeRoutesToItsFragment() throws Exception {
        JobSupport.signUp("A123456789", "135790");
        Application app = RuntimeEnvironment.getApplication();
        JobSupport.launched(app);
        // Stores the consent that the first test's agree click records, so each screen opened
        // below starts with its routed fragment.
        PreferenceStore.setPermissionGranted(app, "v2");
        assertTrue(opened("nearBank") instanceof NearbyBankFragment);
        assertTrue(opened("allBank") instanceof AllBankFragment);
        assertTrue(opened("validateRecord") instanceof TransactionFragment);
        assertTrue(opened("info") instanceof InfoFragment);
        // Any callType outside the three known values, such as "other", falls through to the info
        // fragment.
        assertTrue(opened("other") instanceof InfoFragment);
    }

    /** Update check: Y offers only the store, U can be closed, 0001 unbinds; a stored ID not the SDK's sends the device back to the launch. */
    @Test
    public void updateCheckDialogsAndAForeignDeviceId() throws Exception {
        JobSupport.signUp("A123456789", "135790");
        Application app = RuntimeEnvironment.getApplication();
        JobSupport.launched(app);
        PreferenceStore.setPermissionGranted(app, "v2");

        // With app version 1.0 stored by launched, these versions give the forced dialog: it has
        // no continue button, and its store button opens the store page and finishes the screen.
        StubServers.setVersions("2.0", "2.0");
        BrasaNorActivity forced = Robolectric.buildActivity(BrasaNorActivity.class).setup().get();
        JobSupport.settle(1000);
        Dialog y = ShadowDialog.getLatestDialog();
        assertTrue(y.isShowing());
        // The absent continue button is what tells the forced dialog apart from the optional one
        // below.
        assertNull(y.findViewById(R.id.btnContinute));
        y.findViewById(R.id.button13).performClick();
        assertEquals("market://details?id=com.brasanor.guard", shadowOf(forced).getNextStartedActivity().getDataString());
        assertTrue(forced.isFinishing());

        StubServers.setVersions("1.0", "1.1");
        BrasaNorActivity optional = Robolectric.buildActivity(BrasaNorActivity.class).setup().get();
        JobSupport.settle(1000);
        Dialog u = ShadowDialog.getLatestDialog();
        // Comparing with y makes sure a new dialog was shown and that the forced one is not being
        // read again.
        assertTrue(u != y && u.isShowing());
        u.findViewById(R.id.btnContinute).performClick();
        assertFalse(u.isShowing());
        assertFalse(optional.isFinishing());

        StubServers.reset();   // the bank no longer knows the device: 0001, and OK removes the perso
        BrasaNorActivity unbound = Robolectric.buildActivity(BrasaNorActivity.class).setup().get();
        JobSupport.settle(1000);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(refused).getMessage()).endsWith("(0001)"));
        // The idle lets the finish and the perso removal that follow the OK run before they are
        // checked.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(unbound.isFinishing());
        assertFalse(CaldaViaBoxAPI.getInstance().checkPerso());

        // A second sign-up is needed because the previous step removed the perso.
        JobSupport.signUp("A123456789", "135790");
        // signUp stores the MD5 hex of the SDK's ID, so this unrelated value makes the stored ID
        // differ; the redirect to LaunchActivity and the perso removal then happen during setup,
        // with no settle.
        PreferenceStore.setDeviceId(app, "0123456789abcdef0123456789abcdef");
        BrasaNorActivity foreign = Robolectric.buildActivity(BrasaNorActivity.class).setup().get();
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(foreign).getNextStartedActivity().getComponent().getClassName());
        assertTrue(foreign.isFinishing());
        assertFalse(CaldaViaBoxAPI.getInstance().checkPerso());
    }

    /** An optional update reported again (the screen shown anew) leaves no dialog after continue. */
    @Test
    public void optionalUpdateReportedTwiceClosesOnContinue() throws Exception {
        JobSupport.signUp("A123456789", "135790");
        Application app = RuntimeEnvironment.getApplication();
        JobSupport.launched(app);
        PreferenceStore.setPermissionGranted(app, "v2");
        StubServers.setVersions("1.0", "1.1");
        ActivityController<BrasaNorActivity> main = Robolectric.buildActivity(BrasaNorActivity.class).setup();
        JobSupport.settle(1000);
        Dialog first = ShadowDialog.getLatestDialog();
        // Running the screen through pause to resume shows it anew, and the update check reports
        // the optional update a second time.
        main.pause().stop().restart().start().resume();
        JobSupport.settle(1000);
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
        second.findViewById(R.id.btnContinute).performClick();
        // Continue on the second dialog must also close the first one, so no copy of the optional
        // dialog stays on screen.
        assertFalse(first.isShowing());
    }

    /**
     * Builds the main screen with the given callType extra, flushes the looper and returns the
     * fragment it then shows.
     */
    private static Fragment opened(String callType) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrasaNorActivity.class).putExtra("callType", callType);
        BrasaNorActivity main = Robolectric.buildActivity(BrasaNorActivity.class, intent).setup().get();
        idle();
        return shown(main);
    }

    /**
     * Returns the fragment in the brasanor_fragment container, or null when that container holds
     * none.
     */
    static Fragment shown(BrasaNorActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.brasanor_fragment);
    }

    /**
     * Builds a network-provider fix at the given coordinates, stamped with the current time.
     */
    static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Runs only the tasks already due on the main looper and does not advance the clock, so
     * delayed posts need JobSupport.settle instead.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
