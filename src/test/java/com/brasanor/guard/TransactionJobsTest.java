/*
 * Runs the transaction screens against StubServers. @Before signs the device up through JobSupport
 * and writes the preferences a launch keeps. Each test then builds a screen through open() with a
 * TxnID extra, waits with JobSupport.settle, and reads list rows, started intents, dialogs,
 * notifications or the server's own TxnStatus. Server changes made in one step, such as accept,
 * cancel or verifySignOTP, are read back by later steps of the same test. The private helpers turn
 * rows into KEY|VALUE or three-column strings, so each expectation is one string compare.
 */
package com.brasanor.guard;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brasanor.util.PreferenceStore;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.server.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The transaction list, approval, detail and push jobs for a device signed up as A123456789 against the stub transaction server. */
@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest {

    private Application app;

    @Before
    public void signedUpAndLaunched() throws Exception {
        // JobSupport.signUp runs before the preferences are written, so every screen built later
        // finds both the bound device and these values in place.
        JobSupport.signUp("A123456789", "135790");
        app = org.robolectric.RuntimeEnvironment.getApplication();
        // what LaunchActivity leaves behind: SDK initialised, app version and push token kept, consent given
        PreferenceStore.setGcmToken(app, "push-token");
        PreferenceStore.setUpdateM036Flag(app, true);
        PreferenceStore.setAppVersion(app, "1.0");
        PreferenceStore.setPermissionGranted(app, "v2");
    }

    /** The main screen's list; a waiting row opens the approval screen, another the detail. */
    @Test
    public void listShowsTransactionsAndATapOpensApprovalOrDetail() throws Exception {
        // The activity is built with no extras. The list comes from the server asynchronously,
        // hence the two-second settle before the adapter is read.
        BrasaNorActivity main = Robolectric.buildActivity(BrasaNorActivity.class).setup().get();
        JobSupport.settle(2000);
        ListView list = main.findViewById(R.id.listView6);
        // row() joins the three text columns with '|', so one assert checks all three columns of a
        // row.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("網路銀行|2026/12/17 21:48:10|待驗證", row(list, 0));
        assertEquals("臨櫃|2026/12/16 10:22:05|交易成功", row(list, 3));

        // tap() returns the started class's short name with its dots removed plus its TxnID, so
        // ".TransationActivity" becomes "TransationActivity". Row 0 opens the approval screen and
        // row 3 the detail screen.
        assertEquals("TransationActivity T0001", tap(main, list, 0));
        assertEquals("TranscationDetailActivity T0003", tap(main, list, 3));
    }

    /** Accepting T0001 sends the device's code; the server and the list then say 00. */
    @Test
    public void acceptTurnsThePendingTransactionToSuccess() throws Exception {
        TransationActivity screen = open(TransationActivity.class, "T0001");
        assertEquals("轉出帳號:|0123456789012", pair(screen, 4)); // status 01: not masked
        screen.findViewById(R.id.transcation_accept_btn).performClick();
        // The wait covers the server round trip. The started intent is read only after it, since
        // before the reply nothing has been started.
        JobSupport.settle(2000);

        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(BrasaNorActivity.class.getName(), back.getComponent().getClassName());
        // Accepting leaves no openurlscheme extra, unlike the cancel of T0002 below.
        assertNull(back.getStringExtra("openurlscheme"));
        // serverStatus asks the server directly through the SDK, so this check does not depend on
        // any screen.
        assertEquals("00", serverStatus("T0001"));
        // A fresh BrasaNorActivity built from the returned intent loads the list again, and its
        // first row must show the new status.
        BrasaNorActivity main = Robolectric.buildActivity(BrasaNorActivity.class, back).setup().get();
        JobSupport.settle(2000);
        assertEquals("網路銀行|2026/12/17 21:48:10|交易成功", row(main.findViewById(R.id.listView6), 0));
    }

    /** Cancel: T0002 goes to 04, its OpenUrlScheme goes on; an approval of it from a screen opened before is refused there. */
    @Test
    public void cancelTurnsItTo04AndALaterApprovalIsRefused() throws Exception {
        // Both screens for T0002 are opened before any action. stale therefore still shows the
        // pending transaction after the server has moved it on.
        TransationActivity stale = open(TransationActivity.class, "T0002");
        TransationActivity screen = open(TransationActivity.class, "T0002");
        screen.findViewById(R.id.transcation_cancel_btn).performClick();
        JobSupport.settle(2000);

        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(BrasaNorActivity.class.getName(), back.getComponent().getClassName());
        // Cancelling hands the transaction's OpenUrlScheme to the main screen through the
        // openurlscheme extra.
        assertEquals("com.example.brasanor.mbank", back.getStringExtra("openurlscheme"));
        assertEquals("04", serverStatus("T0002"));

        // The stale accept reaches the server, which refuses it with 0022. Nothing is started, the
        // screen stays open behind the message dialog, and the status stays 04.
        stale.findViewById(R.id.transcation_accept_btn).performClick();
        JobSupport.settle(2000);
        assertNull(shadowOf(stale).getNextStartedActivity());
        assertFalse(stale.isFinishing());
        assertEquals("此筆交易已處理完成，無法再次操作。(0022)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("04", serverStatus("T0002"));
    }

    /** Approval rules: TxnAction 0 shows the OTP instead of buttons; another status masks and shows status; "" is the newest. */
    @Test
    public void approvalScreenFollowsActionAndStatus() throws Exception {
        TransationActivity otp = open(TransationActivity.class, "T0008");
        // Row 3's VALUE is checked against \d{6} and its KEY must start with OTP. The code is the
        // assert message, so a failing run prints what was shown.
        String code = ((TextView) rowView(otp, 3).findViewById(R.id.VALUE)).getText().toString();
        assertTrue(code, code.matches("\\d{6}") && pair(otp, 3).startsWith("OTP"));
        assertFalse(otp.findViewById(R.id.transcation_btn_layout).isShown());

        TransationActivity cancelled = open(TransationActivity.class, "T0005");
        // The 13-character account shows as its first three characters, 012, followed by ten '*'.
        assertEquals("轉出帳號:|012**********", pair(cancelled, 4));
        assertFalse(cancelled.findViewById(R.id.transcation_btn_layout).isShown());
        assertEquals("交易已取消", ((TextView) cancelled.findViewById(R.id.transcation_detail_status_textview)).getText().toString());

        // The screen opened with an empty TxnID is checked through row 2's value and a visible
        // accept button.
        TransationActivity newest = open(TransationActivity.class, "");
        assertEquals("交易識別碼:|A7K3Q9", pair(newest, 2));
        assertTrue(newest.findViewById(R.id.transcation_accept_btn).isShown());
    }

    /** Detail rule: once T0008 (TxnAction 0) is verified, its first account value, already holding '*', shows masked. */
    @Test
    public void finishedOtpTransactionMasksAnAccountValueHoldingStars() throws Exception {
        CaldaViaBoxAPI api = CaldaViaBoxAPI.getInstance();
        // JobSupport.await waits for verifySignOTP's listener, so T0008 is already verified on the
        // server before the detail screen is built.
        JobSupport.await(l -> api.verifySignOTP(api.getDeviceID(), "T0008", l));
        TranscationDetailActivity detail = open(TranscationDetailActivity.class, "T0008");
        assertEquals("登入帳號:|A12*******", pair(detail, 4));
        assertEquals("登入IP:|203.0.113.25", pair(detail, 5));
    }

    /** The counter withdrawal's QR button opens QrCodeActivity, whose image decodes to value1 + code + amount. */
    @Test
    public void counterWithdrawalDetailShowsItsQrCode() throws Exception {
        TranscationDetailActivity detail = open(TranscationDetailActivity.class, "T0003");
        assertEquals("交易成功", ((TextView) detail.findViewById(R.id.transcation_detail_status_textview)).getText().toString());
        Button qr = detail.findViewById(R.id.buttonQrcode);
        assertTrue(qr.isShown() && qr.isEnabled());
        qr.performClick();

        Intent next = shadowOf(detail).getNextStartedActivity();
        // The extra is a plain join of three parts of 13, 4 and 13 digits, 30 characters in all.
        String expected = "1023456789012" + "6218" + "0000000015000";
        assertEquals(expected, next.getStringExtra("qrcodeStringSource"));
        QrCodeActivity shown = Robolectric.buildActivity(QrCodeActivity.class, next).setup().get();
        // The drawn image must decode to the same 30 characters, using the same ZXing path as
        // QrCodeActivityTest.
        assertEquals(expected, decode(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.imageView8)).getDrawable()).getBitmap()));
    }

    /** Detail rules: withdrawn (05) shows the QR button disabled; a non-counter transaction has none. */
    @Test
    public void qrButtonOnlyForCounterWithdrawalAndDisabledWhenWithdrawn() throws Exception {
        Button withdrawn = open(TranscationDetailActivity.class, "T0004").findViewById(R.id.buttonQrcode);
        assertTrue(withdrawn.isShown());
        assertFalse(withdrawn.isEnabled());
        // INVISIBLE rather than GONE: the button is hidden but still takes its layout space.
        assertEquals(View.INVISIBLE, open(TranscationDetailActivity.class, "T0005").findViewById(R.id.buttonQrcode).getVisibility());
    }

    /** Approval screen: an optional update reported again on a new start leaves no dialog after continue. */
    @Test
    public void approvalScreenOptionalUpdateTwiceClosesOnContinue() throws Exception {
        // Both screens use one helper, which differs only in the activity class.
        optionalUpdateTwiceClosesOnContinue(TransationActivity.class);
    }

    /** The same on the detail screen. */
    @Test
    public void detailScreenOptionalUpdateTwiceClosesOnContinue() throws Exception {
        optionalUpdateTwiceClosesOnContinue(TranscationDetailActivity.class);
    }

    /** A data message opens TransationActivity for its TxnID and leaves a notification. */
    @Test
    public void pushOpensTheTransactionAndNotifies() throws Exception {
        push("T0002", "您有一筆交易待驗證");

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TransationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("T0002", opened.getStringExtra("TxnID"));
        Notification n = onlyNotification();
        assertEquals("您有一筆交易待驗證", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        TransationActivity screen = Robolectric.buildActivity(TransationActivity.class, opened).setup().get();
        JobSupport.settle(2000);
        assertEquals("交易名稱:|非約定帳戶轉帳", pair(screen, 1));
    }

    /** Push rule: while locked nothing opens, the notification alone leads to the transaction. */
    @Test
    public void pushWhileLockedOnlyNotifies() throws Exception {
        // The restricted-input keyguard is the locked state this test uses; with it set, the push
        // must start nothing.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        push("T0001", "交易待驗證");

        assertNull(shadowOf(app).getNextStartedActivity());
        // getSavedIntent unwraps the notification's PendingIntent to read the activity intent a
        // tap would start.
        Intent inside = shadowOf(onlyNotification().contentIntent).getSavedIntent();
        assertEquals(TransationActivity.class.getName(), inside.getComponent().getClassName());
        assertEquals("T0001", inside.getStringExtra("TxnID"));
    }

    // ---- helpers

    private <T extends Activity> T open(Class<T> cls, String txnId) throws InterruptedException {
        // Every screen here gets a TxnID extra and two seconds for its server replies before it is
        // returned.
        T a = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("TxnID", txnId)).setup().get();
        JobSupport.settle(2000);
        return a;
    }

    private void optionalUpdateTwiceClosesOnContinue(Class<? extends Activity> cls) throws Exception {
        // setVersions changes what the stub server reports before the screen is built, and this
        // test relies on it producing an update dialog; "1.0" matches the app version stored in
        // @Before.
        StubServers.setVersions("1.0", "1.1");
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("TxnID", "T0003")).setup();
        JobSupport.settle(1000);
        Dialog first = ShadowDialog.getLatestDialog();
        // Stopping and restarting the same activity makes it check again. The new dialog must
        // differ from the first, and pressing btnContinute on it must also leave the first one
        // closed.
        screen.pause().stop().restart().start().resume();
        JobSupport.settle(1000);
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
        second.findViewById(R.id.btnContinute).performClick();
        assertFalse(first.isShowing());
    }

    private void push(String txnId, String msg) {
        // The intent carries the messaging-event action, with TxnID and msg as extras, the form in
        // which a data message arrives.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender").putExtra("TxnID", txnId).putExtra("msg", msg);
        // The service is built and given the intent directly, so the test chooses the TxnID and
        // msg without any real message delivery.
        Robolectric.buildService(KTBFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private Notification onlyNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification must exist, so any extra notification left by the push fails
        // here.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String serverStatus(String txnId) throws Exception {
        CaldaViaBoxAPI api = CaldaViaBoxAPI.getInstance();
        // await waits for getTxn's listener and returns its result; TxnStatus is read as a string
        // such as 00 or 04.
        return JobSupport.await(l -> api.getTxn(api.getDeviceID(), txnId, l)).getString("TxnStatus");
    }

    private static String row(ListView list, int i) {
        // getView with a null convertView inflates a fresh row, so reading it does not depend on
        // what the ListView has laid out.
        View v = list.getAdapter().getView(i, null, list);
        return text(v, R.id.TXN_DATA1) + "|" + text(v, R.id.TXN_DATA2) + "|" + text(v, R.id.TXN_DATA3);
    }

    private static String tap(Activity main, ListView list, int i) {
        // performItemClick calls the list's item click listener directly, with position and id
        // both i. The started intent is then read from the activity that owns the list.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Intent next = shadowOf(main).getNextStartedActivity();
        return next.getComponent().getShortClassName().replace(".", "") + " " + next.getStringExtra("TxnID");
    }

    private static View rowView(Activity a, int i) {
        // The approval and detail screens both show their fields in transcation_detail_listView,
        // one KEY/VALUE row per field, which is what pair() reads.
        ListView list = a.findViewById(R.id.transcation_detail_listView);
        return list.getAdapter().getView(i, null, list);
    }

    private static String pair(Activity a, int i) {
        View v = rowView(a, i);
        return text(v, R.id.KEY) + "|" + text(v, R.id.VALUE);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // QRCodeReader.decode throws if no code can be read, which fails the calling test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
