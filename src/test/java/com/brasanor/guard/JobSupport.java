package com.brasanor.guard;

import android.app.Application;
import android.os.Looper;

import com.brasanor.util.Md5Hasher;
import com.brasanor.util.PreferenceStore;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;
import com.caldavia.brasanor.api.listener.CaldaViaBrasaNorListener;
import com.caldavia.crypto.DeviceIdentity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

import stubs.server.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: a device as the app leaves it, and waiting for the SDK's background calls. */
public final class JobSupport {

    private JobSupport() {
    }

    private static Application preparedFor;

    /** The device's AndroidKeyStore, the stub servers with fresh data, the phone permission granted. */
    public static Application prepare() {
        if (RuntimeEnvironment.getApplication() != preparedFor) {
            dropEarlierTestsAnswers();
            preparedFor = RuntimeEnvironment.getApplication();
        }
        stubs.keystore.AndroidKeyStoreProvider.install();
        StubServers.ensureStarted();
        StubServers.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        DeviceIdentity.getInstance(app).reset();
        return app;
    }

    /**
     * A request an earlier test left running (AsyncTask) answers on the main looper after Robolectric has
     * reset the app, and its SDK callback then reads that test's DATA1/DATA2 with this test's device ID
     * (DATA2 decrypts to garbage, TokenEncoder index 65485). Wait for such requests and drop their answers.
     */
    private static void dropEarlierTestsAnswers() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            for (long end = System.currentTimeMillis() + 15000; (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            java.lang.reflect.Method mainHandler = android.os.AsyncTask.class.getDeclaredMethod("getMainHandler");
            mainHandler.setAccessible(true);
            ((android.os.Handler) mainHandler.invoke(null)).removeCallbacksAndMessages(null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs the device up as SignupActivity does and keeps its ID as LaunchActivity does; returns the ID. */
    public static String signUp(String userId, String activationCode) throws Exception {
        Application app = prepare();
        CaldaViaBoxAPI api = CaldaViaBoxAPI.getInstance();
        assertEquals("0000", api.initSDK(app, BuildConfig.SDK_SERVER));
        JSONObject reply = await(l -> api.signupDevice(userId, activationCode, "push-token", l));
        assertEquals("0000", reply.getString("ReturnCode"));
        String deviceId = api.getDeviceID();
        PreferenceStore.setDeviceId(app, Md5Hasher.toHex(Md5Hasher.md5Digest(deviceId.getBytes())));
        return deviceId;
    }

    /** What LaunchActivity leaves for the later screens: the app version (their update check) and the branch list. */
    public static void launched(Application app) throws java.io.IOException {
        PreferenceStore.setAppVersion(app, "1.0");
        PreferenceStore.setLottery(app, new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                System.getProperty("stub.data.dir", "stubs/server/data"), "branches.json")), "UTF-8"));
    }

    /** Runs an SDK call and waits for its answer; fails on onFailure. */
    public static JSONObject await(Consumer<CaldaViaBrasaNorListener> call) throws Exception {
        String[] answer = answer(call);
        assertNull("failure", answer[1]);
        return new JSONObject(answer[0]);
    }

    /** Runs an SDK call and waits for its answer; returns the code given to onFailure, fails on onSuccess. */
    public static String failureOf(Consumer<CaldaViaBrasaNorListener> call) throws Exception {
        String[] answer = answer(call);
        assertNull("success", answer[0]);
        return answer[1];
    }

    /** {onSuccess message, onFailure code} of an SDK call, whichever comes first (15 s at most). */
    private static String[] answer(Consumer<CaldaViaBrasaNorListener> call) throws InterruptedException {
        final String[] answer = new String[2];
        call.accept(new CaldaViaBrasaNorListener() {
            @Override public void onBegin() { }
            @Override public void onFinish() { }
            @Override public void onSuccess(String msg) { if (answer[0] == null) answer[0] = msg; }
            @Override public void onFailure(String code) { if (answer[1] == null) answer[1] = code; }
        });
        for (long end = System.currentTimeMillis() + 15000; answer[0] == null && answer[1] == null
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer;
    }

    /** One POST to the stub transaction server, as a bank-side caller or another device would make it. */
    public static JSONObject txnServer(String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(BuildConfig.TXN_SERVER).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.io.InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** Lets the screens' background work (server calls, delayed posts) run and reach the main looper. */
    public static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
