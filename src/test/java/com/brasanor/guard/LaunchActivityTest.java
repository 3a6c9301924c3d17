/*
 * Robolectric tests of the launch screen from the phone-permission answer onwards. Each test
 * prepares or signs up a device through JobSupport, builds LaunchActivity, and feeds
 * onRequestPermissionsResult by hand with request code 8. It then answers each alert in turn and
 * uses settle so the background steps can start the next activity: SignupActivity for a new
 * device, BrasaNorActivity for a signed-up one. Stub server versions pick the update dialog, and
 * the build fingerprint and tags shape the security alerts. Alert texts are compared literally.
 */
package com.brasanor.guard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.brasanor.guard.branch.BranchListParser;
import com.brasanor.util.Md5Hasher;
import com.brasanor.util.PreferenceStore;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch, from the signature check (in force) and, behind it, from the phone-permission answer on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /** A new device: signature alert, then the chain from the permission answer to SignupActivity. */
    @Test
    public void newDeviceRunsFromThePermissionAnswerToSignup() throws Exception {
        Application app = JobSupport.prepare();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Right after setup the signature alert is already showing; the test goes on behind it by
        // feeding the permission answer directly.
        assertEquals("您的應用程式版本不正確，請移除後重新安裝。", alertMessage());

        // Answering the permission as granted brings up the screenshot choice.
        grantPhone(launch);
        assertTrue(alertMessage().startsWith("為保護您的帳戶與交易資料，建議您關閉本 APP 的螢幕截圖功能。"));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);   // 立即關閉
        // The negative button stores "0" as the screenshot choice.
        assertEquals("0", PreferenceStore.getScreenshot(app));
        // The 2500 ms settle gives the background steps time to store the branch list and start
        // the next activity.
        JobSupport.settle(2500);

        // The stored branch list parses to the 13 branches in the stub data.
        assertEquals(13, new BranchListParser().parseBranches(PreferenceStore.getLottery(app)).size());
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        // The push token passed to sign-up as GCM_KEY must be non-empty and equal to the one kept
        // in preferences.
        assertFalse(next.getStringExtra("GCM_KEY").isEmpty());
        assertEquals(next.getStringExtra("GCM_KEY"), PreferenceStore.getGcmToken(app));
        assertTrue(launch.isFinishing());
    }

    /** A refused phone permission leads to the app's settings; coming back with it granted runs the chain. */
    @Test
    public void refusedPermissionSendsToSettingsAndTheReturnRunsTheChain() throws Exception {
        Application app = JobSupport.prepare();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // A screenshot choice stored beforehand keeps the screenshot dialog out of this flow, as
        // in the other tests that set it.
        PreferenceStore.setScreenshot(app, "0");
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity launch = controller.get();
        launch.onRequestPermissionsResult(8, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied answer brings up the alert that leads to the app's settings.
        assertTrue(alertMessage().startsWith("您尚未允許「電話」權限"));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(launch).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.brasanor.guard", settings.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Returning from settings, with the permission now granted, runs the chain again without a
        // second permission answer.
        controller.pause().stop().restart();
        JobSupport.settle(2500);
        assertEquals(SignupActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    /** An emulator stops at its fatal alert; elsewhere root, screenshot choice and ADB come in that order. */
    @Test
    public void securityDialogsComeInOrderAndSignedUpDeviceReachesTheMainScreen() throws Exception {
        String deviceId = JobSupport.signUp("A123456789", "135790");
        Application app = RuntimeEnvironment.getApplication();
        // An emulator-style fingerprint brings up the fatal simulator alert; after 500 ms no
        // activity has been started, so the chain stops there.
        ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64x:14/UE1A/1:userdebug/dev-keys");
        LaunchActivity emulator = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        grantPhone(emulator);
        assertTrue(alertMessage().startsWith(app.getString(R.string.preventSimulator)));
        JobSupport.settle(500);
        assertNull(shadowOf(emulator).getNextStartedActivity());

        // A release-keys fingerprint gets past the emulator check, while the "test-keys" tag
        // brings up the root alert.
        ShadowBuild.setFingerprint("brasanor/phone/phone:14/UP1A/1:user/release-keys");
        ShadowBuild.setTags("test-keys");
        // Android answers Settings.Secure reads of ADB_ENABLED (moved to Global) from Global; Robolectric keeps
        // the two tables apart, so the device's setting goes where the app reads it.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        grantPhone(launch);
        // The order is root first, then the screenshot choice, then ADB; each alert shows only
        // after the previous one is answered.
        assertEquals(app.getString(R.string.alert_message_root), alertMessage());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(alertMessage().startsWith("為保護您的帳戶"));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);   // 保持開啟
        // The positive button stores "1" as the screenshot choice.
        assertEquals("1", PreferenceStore.getScreenshot(app));
        assertEquals(app.getString(R.string.alert_message_adb), alertMessage());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        JobSupport.settle(2500);

        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(BrasaNorActivity.class.getName(), next.getComponent().getClassName());
        // The stored ID is still the MD5 hex of the SDK's ID, the form signUp wrote.
        assertEquals(Md5Hasher.toHex(Md5Hasher.md5Digest(deviceId.getBytes())), PreferenceStore.getDeviceId(app));
    }

    /** VerUpdate Y offers only the store; U also lets the launch go on. */
    @Test
    public void updateCheckShowsYAndUDialogs() throws Exception {
        Application app = JobSupport.prepare();
        PreferenceStore.setScreenshot(app, "0");

        // With these versions, the launch shows the forced dialog, whose only button opens the
        // store page and finishes the launch.
        StubServers.setVersions("2.0", "2.0");
        LaunchActivity forced = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        grantPhone(forced);
        JobSupport.settle(1000);
        Dialog y = ShadowDialog.getLatestDialog();
        assertTrue(y.isShowing());
        assertNull(y.findViewById(R.id.btnContinute));
        y.findViewById(R.id.button13).performClick();
        Intent store = shadowOf(forced).getNextStartedActivity();
        assertEquals("market://details?id=com.brasanor.guard", store.getDataString());
        assertTrue(forced.isFinishing());

        // These versions give the optional dialog; continue lets the launch go on to sign-up.
        StubServers.setVersions("1.0", "1.1");
        LaunchActivity optional = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        grantPhone(optional);
        JobSupport.settle(1000);
        Dialog u = ShadowDialog.getLatestDialog();
        // Comparing with y makes sure this is a new dialog and not the forced one read again.
        assertTrue(u != y && u.isShowing());
        u.findViewById(R.id.btnContinute).performClick();
        JobSupport.settle(2500);
        assertEquals(SignupActivity.class.getName(),
                shadowOf(optional).getNextStartedActivity().getComponent().getClassName());
    }

    /** M036 (DATA2 kept, the device factors gone): flag set, perso removed, init again, the M036 alert, then on. */
    @Test
    public void m036RemovesThePersoAndRetries() throws Exception {
        JobSupport.signUp("A123456789", "135790");
        Application app = RuntimeEnvironment.getApplication();
        // The delete must succeed; otherwise the device factors are still present and no M036
        // would follow.
        assertTrue(app.deleteFile("DeviceData"));
        PreferenceStore.setScreenshot(app, "0");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        grantPhone(launch);

        // The M036 flag is already set before the alert is answered.
        assertTrue(PreferenceStore.getM036Flag(app));
        assertTrue(alertMessage().startsWith("系統偵測到本裝置的安全資料已遺失或變更"));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        JobSupport.settle(2500);
        // After the OK the perso is gone, so the repeated init leads to sign-up as for a new
        // device.
        assertFalse(CaldaViaBoxAPI.getInstance().checkPerso());
        assertEquals(SignupActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    /** An update check that fails (the bank's server unreachable) shows why; its OK closes the launch. */
    @Test
    public void failedUpdateCheckClosesTheLaunchOnOk() throws Exception {
        Application app = JobSupport.prepare();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        grantPhone(launch);   // stops at the screenshot choice
        // Points the SDK at an unreachable local address between the permission answer and the
        // screenshot choice, so the update check that follows the click fails.
        CaldaViaBoxAPI.getInstance().initSDK(app, "http://127.0.0.1:9/");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        JobSupport.settle(1000);
        assertTrue(alertMessage().endsWith("(M004)"));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // OK on the failure alert finishes the launch.
        assertTrue(launch.isFinishing());
    }

    /**
     * Answers the phone permission as granted with the same request code 8, then flushes the
     * looper so the next alert is posted.
     */
    private static void grantPhone(LaunchActivity launch) {
        launch.onRequestPermissionsResult(8, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts that the latest alert is still showing, so a dismissed earlier alert cannot pass,
     * then returns the text of its message view.
     */
    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /**
     * Clicks the given button and flushes the looper, so the step that click posts runs before the
     * next check.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
