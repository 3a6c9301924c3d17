/*
 * Robolectric tests of the info fragment and of renaming the device, run under the zh-rTW locale
 * so the status and refusal texts are compared in that language. Each test signs a device up
 * first, then builds the main screen through mainScreen, which stores consent, and opens the info
 * fragment with its button. The rename flow goes through DeviceNameEditActivity, which the info
 * screen starts. The new name is checked twice: on the stub server through getDevInfo, and on a
 * main screen rebuilt from the intent the rename screen starts. The helpers read a TextView, test
 * FLAG_SECURE on the window and format today's date in Taipei time.
 */
package com.brasanor.guard;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.brasanor.guard.fragment.InfoFragment;
import com.brasanor.util.PreferenceStore;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static com.brasanor.guard.BrasaNorActivityTest.idle;
import static com.brasanor.guard.BrasaNorActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device info screen and renaming the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class DeviceInfoTest {

    /** ID, name, status, register date and version from getDevInfo; the screenshot switch. */
    @Test
    public void infoShowsTheDeviceAndTheSwitchSetsScreenshots() throws Exception {
        // signUp returns the SDK's raw device ID, and that raw value, not the hashed one kept in
        // preferences, is what the info screen shows.
        String deviceId = JobSupport.signUp("A123456789", "135790");
        BrasaNorActivity main = mainScreen();
        main.findViewById(R.id.brasanor_info_imgBtn).performClick();
        JobSupport.settle(1000);
        assertTrue(shown(main) instanceof InfoFragment);

        assertEquals(deviceId, text(main, R.id.info_textView3s));
        // textView10s holds the device name, which is "Android" until it is renamed, as the last
        // test confirms.
        assertEquals("Android", text(main, R.id.info_textView10s));
        assertEquals("正常", text(main, R.id.info_textView5s));
        // The register date is today in Taipei time, because the sign-up happened moments ago in
        // this test.
        assertEquals(today(), text(main, R.id.info_textView4s));
        assertEquals("1.0", text(main, R.id.info_textView9s));

        Switch screenshots = main.findViewById(R.id.switch1);
        // Screenshots start blocked, with FLAG_SECURE set, and each switch click flips both the
        // stored value and the flag at once: on stores "1" and clears it, off stores "0" and sets
        // it.
        assertTrue(secure(main));
        screenshots.performClick();
        assertEquals("1", PreferenceStore.getScreenshot(main));
        assertTrue(!secure(main));
        screenshots.performClick();
        assertEquals("0", PreferenceStore.getScreenshot(main));
        assertTrue(secure(main));
    }

    /** The current name, the counter, a blank name refused, a new name saved and shown on the info screen. */
    @Test
    public void renameRefusesABlankNameAndSavesANewOne() throws Exception {
        String deviceId = JobSupport.signUp("A123456789", "135790");
        BrasaNorActivity main = mainScreen();
        main.findViewById(R.id.brasanor_info_imgBtn).performClick();
        JobSupport.settle(1000);
        // The rename screen is built from the intent the info screen started, so whatever extras
        // that intent carries reach it.
        main.findViewById(R.id.linearlayout_button).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();

        DeviceNameEditActivity rename = Robolectric.buildActivity(DeviceNameEditActivity.class, edit).setup().get();
        JobSupport.settle(1000);
        assertEquals("Android", text(rename, R.id.device_name_textView));
        EditText name = rename.findViewById(R.id.editText3);

        name.setText("   ");
        // Three spaces give 3/20, so the counter counts the raw text; the save below still refuses
        // it as blank, so that check ignores whitespace.
        assertEquals("3/20", text(rename, R.id.device_name_length_textView));
        rename.findViewById(R.id.button3).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertEquals("請輸入裝置暱稱", String.valueOf(shadowOf(refused).getMessage()));
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the refusal, no activity has been started.
        assertNull(shadowOf(rename).getNextStartedActivity());

        name.setText("我的手機");
        // Four characters give 4/20.
        assertEquals("4/20", text(rename, R.id.device_name_length_textView));
        rename.findViewById(R.id.button3).performClick();
        // The settle lets the rename call reach the server; the screen then finishes and starts
        // the main screen.
        JobSupport.settle(1000);
        assertTrue(rename.isFinishing());
        Intent back = shadowOf(rename).getNextStartedActivity();
        assertEquals(BrasaNorActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("我的手機",
                JobSupport.await(l -> CaldaViaBoxAPI.getInstance().getDevInfo(deviceId, l)).getString("DeviceName"));

        // The main screen rebuilt from that intent opens straight on the info fragment, and its
        // name field shows the new name.
        BrasaNorActivity info = Robolectric.buildActivity(BrasaNorActivity.class, back).setup().get();
        JobSupport.settle(1000);
        assertTrue(shown(info) instanceof InfoFragment);
        assertEquals("我的手機", text(info, R.id.info_textView10s));
    }

    /**
     * Stores the launch state and the consent, then builds the main screen; it does not sign up,
     * so the caller must call signUp first.
     */
    private static BrasaNorActivity mainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobSupport.launched(app);
        PreferenceStore.setPermissionGranted(app, "v2");
        return Robolectric.buildActivity(BrasaNorActivity.class).setup().get();
    }

    /**
     * True while FLAG_SECURE is set on the window, which is the flag that blocks screenshots.
     */
    private static boolean secure(android.app.Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Today's date as yyyy/MM/dd in Asia/Taipei, the form the register date field is compared
     * against.
     */
    private static String today() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        return format.format(new Date());
    }
}
