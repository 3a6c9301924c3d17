package com.caldavia.brasanor.api;

import android.app.Application;

import com.brasanor.util.PreferenceStore;
import com.caldavia.crypto.DeviceIdentity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static com.brasanor.guard.JobSupport.await;
import static com.brasanor.guard.JobSupport.failureOf;
import static com.brasanor.guard.JobSupport.signUp;
import static com.brasanor.guard.JobSupport.txnServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CaldaViaBoxAPI's calls that no screen makes, by a library caller on a signed-up device (stub server). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryCallsTest {

    private final CaldaViaBoxAPI api = CaldaViaBoxAPI.getInstance();

    @Test
    public void callsNoScreenMakesGiveCodesTheServerAccepts() throws Exception {
        String id = signUp("A123456789", "135790");
        Application app = RuntimeEnvironment.getApplication();
        String esn = DeviceIdentity.getInstance(app).getClientKey().substring(10);

        long asked = System.currentTimeMillis();
        JSONObject otp = new JSONObject(api.getOTP(utcNow()));
        long answered = System.currentTimeMillis();
        assertEquals("0000", otp.getString("ReturnCode"));
        // the seconds left in the 30 s window
        int left = otp.getInt("TimeLeft");
        assertTrue(otp.toString(), left == 30 - (int) (asked % 30000) / 1000 || left == 30 - (int) (answered % 30000) / 1000);
        assertEquals("0000", txnServer("Method", "confirm_Signup", "DeviceID", id,
                "OTP", otp.getString("OTP"), "Timestamp", utcNow()).getString("ReturnCode"));

        // offline QR of T0001 as the bank encrypts it; its code approves T0001
        String sealed = txnServer("Method", "get_XTxn", "DeviceID", id, "TxnID", "T0001").getString("TxnData");
        String qr = new JSONObject().put("UTCServerTime", utcNow()).put("TxnID", "T0001").put("TxnData", sealed).toString();
        JSONObject offline = new JSONObject(api.getOfflineQRCodeOTP(qr));
        assertEquals("52810377", offline.getJSONObject("ReturnMsg").getString("Challenge"));
        assertEquals("0000", txnServer("Method", "verify_SignOTP", "DeviceID", id, "TxnID", "T0001",
                "SignOTP", offline.getString("OTP"), "SignStamp", utcNow(), "ESN", esn).getString("ReturnCode"));
        assertEquals("M013", api.getOfflineQRCodeOTP("T0001"));

        // online QR and verifyOnlineQRCodeOTP answer as getTxn does, with a code the server accepts
        JSONObject byQr = await(l -> api.getQRCodeTxn(id, "{\"TxnID\":\"T0002\"}", l));
        JSONObject byTxn = await(l -> api.getTxn(id, "T0002", l));
        assertEquals(byTxn.getJSONObject("TxnData").toString(), byQr.getJSONObject("TxnData").toString());
        assertEquals("01", byQr.getString("TxnStatus"));
        JSONObject online = await(l -> api.verifyOnlineQRCodeOTP(id, "T0008", l));
        assertEquals("T0008", online.getJSONObject("TxnData").getString("TxnID"));
        for (JSONObject t : new JSONObject[] {byQr, online}) {
            assertEquals("0000", txnServer("Method", "verify_SignOTP", "DeviceID", id,
                    "TxnID", t.getJSONObject("TxnData").getString("TxnID"), "SignOTP", t.getString("OTP"),
                    "SignStamp", utcNow(), "ESN", esn).getString("ReturnCode"));
        }

        JSONObject registered = await(l -> api.registerDevice(id, "push-token-2", l));
        assertEquals("0000", registered.getString("ReturnCode"));
        assertTrue(registered.getString("ReturnMsg"), registered.getString("ReturnMsg").contains("push-token-2"));

        String match = "{\"ReturnCode\":\"0000\",\"ReturnMsg\":\"DeviceID is match\"}";
        assertEquals(match, api.checkDevice(id));
        assertEquals(match, api.checkDevice(PreferenceStore.getDeviceId(app)));
        assertEquals("M032", api.checkDevice("00000000"));
    }

    @Test
    public void localChecksComeInEachCallsOrder() throws Exception {
        String id = signUp("B223456780", "246813");
        Application app = RuntimeEnvironment.getApplication();

        shadowOf(app).denyPermissions("android.permission.READ_PHONE_STATE");
        assertEquals("M034", api.getOTP(utcNow()));
        assertEquals("M034", failureOf(l -> api.getTxn(id, "T0101", l)));
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");

        assertEquals("M022", api.checkDevice(""));
        assertEquals("M022", failureOf(l -> api.verifySignOTP("", "", l)));
        assertEquals("M024", failureOf(l -> api.verifySignOTP("00000000", "", l)));
        assertEquals("M032", failureOf(l -> api.verifySignOTP("00000000", "T0101", l)));
        assertEquals("M022", failureOf(l -> api.setXDevInfo("", "", l)));
        assertEquals("M023", failureOf(l -> api.setXDevInfo("00000000", "", l)));
        assertEquals("M013", failureOf(l -> api.getQRCodeTxn(id, "T0101", l)));
        assertEquals("M020", failureOf(l -> api.signupDevice("", "", "", l)));
        assertEquals("M021", failureOf(l -> api.signupDevice("B223456780", "", "", l)));
        assertEquals("M025", failureOf(l -> api.signupDevice("B223456780", "246813", "", l)));

        assertTrue(api.checkPerso());
        api.removePerso();
        assertFalse(api.checkPerso());
        // without perso data getTxn and registerDevice stop at M002; getXTxnList matches the device ID first
        assertEquals("M002", failureOf(l -> api.getTxn(id, "T0101", l)));
        assertEquals("M002", failureOf(l -> api.registerDevice(id, "push-token-2", l)));
        assertEquals("M032", failureOf(l -> api.getXTxnList(id, l)));
    }

    private static String utcNow() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date());
    }
}
