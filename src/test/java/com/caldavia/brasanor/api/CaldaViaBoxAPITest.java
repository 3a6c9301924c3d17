package com.caldavia.brasanor.api;

import android.app.Application;

import com.caldavia.crypto.DeviceIdentity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.keystore.AndroidKeyStoreProvider;

import static com.brasanor.guard.JobSupport.failureOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaldaViaBoxAPITest {

    private static final String SERVER = "http://127.0.0.1:9/WSGW/WSGW.asmx/CaldaviaSvc";
    private static final String PHONE = "android.permission.READ_PHONE_STATE";

    private Application app;

    @Before
    public void setUp() {
        stubs.keystore.AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        DeviceIdentity.getInstance(app).reset();
    }

    @Test
    public void initSdkKeepsTheDeviceFactors() {
        shadowOf(app).grantPermissions(PHONE);
        assertEquals("0000", CaldaViaBoxAPI.getInstance().initSDK(app, SERVER));
        String deviceData = DeviceIdentity.getInstance(app).getInitValue();
        assertNotNull(deviceData);

        // A fresh start reads the factors back from the encrypted store.
        DeviceIdentity.getInstance(app).reset();
        assertEquals("0000", CaldaViaBoxAPI.getInstance().initSDK(app, SERVER));
        assertEquals(deviceData, DeviceIdentity.getInstance(app).getInitValue());
    }

    @Test
    public void factorsKeptInSoftwareMoveUnderTheHardwareKeyWhenItAppears() {
        shadowOf(app).grantPermissions(PHONE);
        AndroidKeyStoreProvider.insideSecureHardware = false;
        try {
            assertEquals("0000", CaldaViaBoxAPI.getInstance().initSDK(app, SERVER));
        } finally {
            AndroidKeyStoreProvider.insideSecureHardware = true;
        }
        String deviceData = DeviceIdentity.getInstance(app).getInitValue();

        // the next start finds secure hardware and moves the factors; the start after reads them under its key
        for (int start = 0; start < 2; start++) {
            DeviceIdentity.getInstance(app).reset();
            assertEquals("0000", CaldaViaBoxAPI.getInstance().initSDK(app, SERVER));
            assertEquals(deviceData, DeviceIdentity.getInstance(app).getInitValue());
        }
    }

    @Test
    public void callsBeforeInitSdkAnswerThatTheSdkIsNotReady() throws Exception {
        shadowOf(app).grantPermissions(PHONE);
        CaldaViaBoxAPI fresh = new CaldaViaBoxAPI();   // as in a process that no screen has initialised yet
        assertEquals("M035", fresh.getOTP("20261218024500"));
        assertEquals("M035", failureOf(l -> fresh.getXTxnList("12345678", l)));
        assertEquals("M035", failureOf(l -> fresh.signupDevice("A123456789", "135790", "push-token", l)));
    }

    @Test
    public void initSdkWithoutPhonePermission() {
        shadowOf(app).denyPermissions(PHONE);
        assertEquals("M034", CaldaViaBoxAPI.getInstance().initSDK(app, SERVER));
    }
}
