package com.caldavia.brasanor.api;

import android.app.Application;

import com.brasanor.guard.BuildConfig;
import com.caldavia.crypto.DeviceIdentity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import stubs.server.StubServers;

import static com.brasanor.guard.JobSupport.await;
import static com.brasanor.guard.JobSupport.failureOf;
import static com.brasanor.guard.JobSupport.txnServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up to approval through CaldaViaBoxAPI as the app calls it, against the stand-in transaction server
 * (stubs/server) at the address the build gives BuildConfig.TXN_SERVER.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignupToApprovalTest {

    private Application app;
    private final CaldaViaBoxAPI api = CaldaViaBoxAPI.getInstance();

    @Before
    public void setUp() {
        stubs.keystore.AndroidKeyStoreProvider.install();
        StubServers.ensureStarted();
        StubServers.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        DeviceIdentity.getInstance(app).reset();
    }

    @Test
    public void signUpListAndApproveWithTheDevicesCode() throws Exception {
        assertEquals("0000", api.initSDK(app, BuildConfig.TXN_SERVER));

        JSONObject signup = await(l -> api.signupDevice("A123456789", "135790", "push-token-1", l));
        assertEquals("0000", signup.getString("ReturnCode"));
        String deviceId = signup.getString("DeviceID");
        assertEquals(8, deviceId.length());
        assertTrue(api.checkPerso());
        assertEquals(deviceId, api.getDeviceID());

        // the customer's own transactions, newest first
        JSONArray list = await(l -> api.getXTxnList(deviceId, l)).getJSONArray("TxnList");
        assertEquals(8, list.length());
        assertEquals("T0001", list.getJSONObject(0).getString("TxnID"));
        assertEquals("01", list.getJSONObject(0).getString("TxnStatus"));

        JSONObject txn = await(l -> api.getTxn(deviceId, "T0001", l));
        assertEquals("01", txn.getString("TxnStatus"));
        assertEquals("52810377", txn.getJSONObject("TxnData").getString("Challenge"));
        String otp = txn.getString("OTP");
        assertTrue(otp, otp.matches("\\d{6}"));

        // a wrong transaction code is refused and changes nothing
        String esn = DeviceIdentity.getInstance(app).getClientKey().substring(10);
        String wrong = (otp.charAt(0) == '9' ? "0" : String.valueOf(otp.charAt(0) - '0' + 1)) + otp.substring(1);
        assertEquals("0023", txnServer("Method", "verify_SignOTP", "DeviceID", deviceId, "TxnID", "T0001",
                "SignOTP", wrong, "SignStamp", "", "ESN", esn).getString("ReturnCode"));

        JSONObject verified = await(l -> api.verifySignOTP(deviceId, "T0001", l));
        assertEquals("0000", verified.getString("ReturnCode"));
        assertEquals("00", await(l -> api.getTxn(deviceId, "T0001", l)).getString("TxnStatus"));
    }

    @Test
    public void aPhoneTheBankNoLongerBindsGetsTheBanksCode() throws Exception {
        assertEquals("0000", api.initSDK(app, BuildConfig.TXN_SERVER));
        String deviceId = await(l -> api.signupDevice("A123456789", "135790", "push-token-1", l)).getString("DeviceID");
        // the customer binds another phone, and the bank forgets this one
        assertEquals("0000", txnServer("Method", "signup_Device", "UserIdNum", "A123456789", "ActivPwd", "135790",
                "DeviceData", DeviceIdentity.getInstance(app).getInitValue()).getString("ReturnCode"));

        assertEquals("0001", failureOf(l -> api.verifySignOTP(deviceId, "T0001", l)));
    }
}
