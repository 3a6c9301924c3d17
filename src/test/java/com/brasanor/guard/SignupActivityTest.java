package com.brasanor.guard;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brasanor.util.Md5Hasher;
import com.brasanor.util.PreferenceStore;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SignupActivity as LaunchActivity hands over to it (SDK initialised, push token as GCM_KEY). */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    private Application app;
    private final CaldaViaBoxAPI api = CaldaViaBoxAPI.getInstance();

    @Before
    public void launchedAsLaunchActivityLeavesIt() throws Exception {
        app = JobSupport.prepare();
        JobSupport.launched(app);
        assertEquals("0000", api.initSDK(app, BuildConfig.SDK_SERVER));
    }

    @Test
    public void signsUpThenIntroductionThenTheTransactionList() throws Exception {
        Intent intent = new Intent(app, SignupActivity.class).putExtra("GCM_KEY", "push-token-j2");
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();

        // the security reminder, then (its OK) the consent dialog; consenting keeps the "v2" flag
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reminder.isShowing());
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobSupport.settle(100);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent != reminder && consent.isShowing());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobSupport.settle(100);
        assertTrue(PreferenceStore.isPermissionGranted(app, "v2"));

        Intent next = submit(signup, "a123456789", "135790");
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(signup.isFinishing());
        assertTrue(api.checkPerso());
        String deviceId = api.getDeviceID();
        assertEquals(8, deviceId.length());
        assertEquals(Md5Hasher.toHex(Md5Hasher.md5Digest(deviceId.getBytes())), PreferenceStore.getDeviceId(app));

        // through the three pages; the last page's button opens the main screen
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, next).setup().get();
        ViewPager pager = intro.findViewById(R.id.id_viewPager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        JobSupport.settle(200);
        Button start = firstButton(pager.getChildAt(2));
        start.performClick();
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(BrasaNorActivity.class.getName(), main.getComponent().getClassName());

        // the main screen opens on the transaction list the server keeps for the new device
        BrasaNorActivity brasaNor = Robolectric.buildActivity(BrasaNorActivity.class, main).setup().get();
        JobSupport.settle(1500);
        assertFalse(brasaNor.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no update or error dialog over it
        ListView list = brasaNor.findViewById(R.id.listView6);
        assertEquals(8, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list); // T0001, waiting for this phone
        assertEquals("網路銀行", text(newest, R.id.TXN_DATA1));
        assertEquals("待驗證", text(newest, R.id.TXN_DATA3));
    }

    /**
     * A001 / A002 show on the screen and send nothing (a request would answer 0002 / 0003 on top of them);
     * a wrong activation code shows the server's refusal and binds nothing. Started without GCM_KEY, the
     * screen fetches the push token itself and keeps it.
     */
    @Test
    public void wrongLengthsAreRefusedOnTheScreenAndAWrongCodeByTheServer() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        JobSupport.settle(300);
        String token = java.util.concurrent.Executors.newSingleThreadExecutor().submit( // not on the main thread
                () -> FirebaseInstanceId.getInstance().getToken("YOUR_GCM_SENDER_ID", "FCM")).get();
        assertEquals(token, PreferenceStore.getGcmToken(app));
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the security reminder

        assertNull(submit(signup, "A123456", "135790"));
        assertEquals("身分證字號／統一編號須為 8 至 10 碼，請重新輸入。(A001)", shownMessage());

        assertNull(submit(signup, "A123456789", "13579"));
        assertEquals("啟用碼須為 6 碼，請重新輸入。(A002)", shownMessage());

        assertNull(submit(signup, "A123456789", "000000"));
        assertEquals("啟用碼錯誤，請重新輸入。(0003)", shownMessage()); // the stub answers 0003
        assertFalse(api.checkPerso());
        assertEquals("", PreferenceStore.getDeviceId(app));
    }

    /** Types the ID and code, presses next, lets the server answer; the screen it opens, if any. */
    private Intent submit(SignupActivity signup, String id, String code) throws Exception {
        ((EditText) signup.findViewById(R.id.editText5)).setText(id);
        ((EditText) signup.findViewById(R.id.editText4)).setText(code);
        Thread.sleep(550); // the screen drops a second press within 500 ms
        signup.findViewById(R.id.button15).performClick();
        JobSupport.settle(1500);
        return shadowOf(signup).getNextStartedActivity();
    }

    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String shown = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shown;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Button firstButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = firstButton(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
