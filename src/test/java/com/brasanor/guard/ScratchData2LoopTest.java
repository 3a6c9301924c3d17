package com.brasanor.guard;

import android.app.Application;

import com.caldavia.crypto.DeviceIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(org.robolectric.ParameterizedRobolectricTestRunner.class)
@Config(application = Application.class)
public class ScratchData2LoopTest {
    @org.robolectric.ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static java.util.List<Object[]> params() {
        java.util.List<Object[]> l = new java.util.ArrayList<>();
        for (int i = 0; i < 60; i++) l.add(new Object[]{i});
        return l;
    }
    private final int p;
    public ScratchData2LoopTest(int p) { this.p = p; }
    @Test
    public void loop() throws Exception {
        int n = 2;
        PrintStream orig = System.err;
        int bad = 0;
        for (int i = 0; i < n; i++) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            System.setErr(new PrintStream(buf, true));
            String id;
            try {
                id = JobSupport.signUp(i % 2 == 0 ? "A123456789" : "B223456780", i % 2 == 0 ? "135790" : "246813");
            } finally {
                System.setErr(orig);
            }
            Application app = RuntimeEnvironment.getApplication();
            boolean valid = DeviceIdentity.getInstance(app).isClientValid();
            String err = buf.toString();
            boolean fault = err.contains("StringIndexOutOfBounds") || err.contains("Missing argument");
            if (fault || !valid) {
                bad++;
                orig.println("SCRATCH run " + p + "/" + i + " id=" + id + " valid=" + valid + "\n" + err);
            }
        }
        orig.println("SCRATCH bad=" + bad + " of " + n);
    }
}
