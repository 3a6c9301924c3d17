/*
 * Runs the app's launch screen as a chain of steps, most of them started from dialog button
 * callbacks: an app-signature check, the READ_PHONE_STATE permission, SDK initialization, a
 * background fetch of a JSON list into preferences, emulator, root, screenshot and ADB checks, and
 * a server version check. When no update is forced, a background task picks the next activity from
 * the SDK's personalization state and fetches an FCM token. The screen then opens that activity
 * after at least splashDelayMs and passes the token as an extra. Fields carry state along the
 * chain: progressDialog and delayHandler are created in loadRemoteConfig and used by later steps,
 * and dialog holds the current update prompt for its button listeners. onRestart starts the chain
 * again from the permission check, which is how a return from the settings screen picks it back
 * up.
 */
package com.brasanor.guard;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.astra.md5jni.SignTool;
import com.google.firebase.iid.FirebaseInstanceId;
import com.caldavia.RootChecker;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;
import com.caldavia.brasanor.api.listener.CaldaViaBrasaNorListener;
import com.brasanor.util.AlertDialogs;
import com.brasanor.util.ErrorMessages;
import com.brasanor.util.JsonHelper;
import com.brasanor.util.Log;
import com.brasanor.util.Md5Hasher;
import com.brasanor.util.MaterialDialogs;
import com.brasanor.util.PreferenceStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;

public class LaunchActivity extends Activity {
    /**
     * Simple class name, "LaunchActivity", used as the tag for most log lines here.
     */
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Minimum time in milliseconds the splash stays up, counted from the start of the preload
     * task; navigateWhenReady delays the next screen by whatever is left of it.
     */
    private final int splashDelayMs = 1000;
    private Handler delayHandler;
    /**
     * Set on the UI thread in the preload task's onPreExecute; finishPreload subtracts it from the
     * current time to get elapsedTime.
     */
    private long startTime;
    private long elapsedTime;
    /**
     * Null until loadRemoteConfig builds it, so every user checks for null before show or dismiss;
     * the same instance serves the update check and the preload task.
     */
    private MaterialDialog progressDialog = null;
    /**
     * Starts empty so finishPreload's isEmpty check works even when no token was fetched;
     * fetchPushId overwrites it and openNextScreen passes it on.
     */
    private String pushId = "";
    private String cachedPushId;
    /**
     * Written by resolveTargetActivity on the preload task's background thread and read by
     * openNextScreen; it stays null if preload never ran, and openNextScreen then just finishes.
     */
    private Class nextActivity;
    /**
     * Must stay a compile-time constant (final with a literal value) because
     * onRequestPermissionsResult uses it as a case label.
     */
    private final int permissionRequestCode = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // The signature check gates the whole launch: only a true result goes on to the permission
        // step, and anything else shows a fatal alert that ends the process when confirmed.
        Boolean result = SignTool.isTrueSign(this, "");
        Log.logVerbose("@@@", "isTrueSign: " + result);
        Log.logVerbose("@@@", "BuildConfig.BUILD_TYPE: " + BuildConfig.BUILD_TYPE);

        if (result == true) {
            checkPhonePermission();
        } else {
            showFatalAlert("", "您的應用程式版本不正確，請移除後重新安裝。");
        }
    }

    /**
     * Relays the result from the permission request dialog
     * and handles it accordingly.
     *
     * @param requestCode  request code
     * @param permissions  permission
     * @param grantResults grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this activity's own request code is handled here; other codes go to the superclass.
        switch (requestCode) {
            case permissionRequestCode:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0) {
                    // Nothing is shown in that case, so the launch screen simply stays; the chain
                    // resumes only through onRestart.
                    return;
                }

                // Only index 0 is checked because exactly one permission, READ_PHONE_STATE, is
                // requested. On a grant the check runs again, now finds the permission, and moves
                // on to initSdk.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPhonePermission();
                } else {
                    Log.logVerbose(logTag, "onRequestPermissionsResult: no permission");
                    showPermissionDeniedDialog("很可惜", "您尚未允許「電話」權限，我們將無法提供服務，請點選確定將電話權限開啟，即可正常使用");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Suppresses the back key event while on the loading screen.
     */
    @Override
    public void onBackPressed() {
        // Suppress onBackPressed().
    }

    /**
     * Displays a dialog informing the user the permission is denied
     * and forwards the user to the app detail setting screen.
     *
     * @param title title
     * @param msg   message
     */
    private void showPermissionDeniedDialog(String title, String msg) {
        // Custom title view: red, centered, text size 22, with 10-pixel padding; the same block is
        // built for each titled dialog in this class.
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextColor(ContextCompat.getColor(this, R.color.brasanor_red));
        tv.setPadding(10, 10, 10, 10);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);

        AlertDialog alertDialog = AlertDialogs.showAlert(this, title, msg, false);
        alertDialog.setCustomTitle(tv);
        // Opens this app's system details page, where the user can grant the permission. The
        // launch screen stays underneath, and onRestart calls checkPhonePermission again when the
        // user comes back.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        alertDialog.show();
        // Looked up after show(), once the dialog's message view exists; the movement method makes
        // links in the message clickable.
        TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Checks the phone permission; asks for it when missing,
     * otherwise initializes the SDK.
     */
    private void checkPhonePermission() {
        // Both branches lead on: a missing permission goes through the rationale dialog and the
        // system request, and a granted one goes straight to SDK initialization.
        int res = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (res != PackageManager.PERMISSION_GRANTED) {
            showPhonePermissionRationale("提醒您", "請允許提供電話權限，讓我們可以繼續服務您，請放心，我們不會蒐集或運用您的電話號碼及聯絡人資訊");
        } else {
            initSdk();
        }
    }

    /**
     * Displays a dialog listing the app permission requirement
     * and requests the permission accordingly.
     */
    private void showPhonePermissionRationale(String title, String msg) {
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextColor(ContextCompat.getColor(this, R.color.brasanor_red));
        tv.setPadding(10, 10, 10, 10);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);

        AlertDialog alertDialog = AlertDialogs.showAlert(this, title, msg, false);
        alertDialog.setCustomTitle(tv);
        // Agreeing brings up the system permission prompt; its answer arrives in
        // onRequestPermissionsResult under permissionRequestCode.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Request permission.
                String[] permissions = {Manifest.permission.READ_PHONE_STATE};
                ActivityCompat.requestPermissions(LaunchActivity.this, permissions, permissionRequestCode);
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "不同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining closes the launch screen, since no later step of the chain runs
                // without the permission.
                finish();
            }
        });

        alertDialog.show();
        TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Gets the app version and saves it to the shared preferences.
     */
    private void saveAppVersion() {
        try {
            // Reads versionName of this app's own package; checkForUpdate later sends the stored
            // value to the server.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String appVersionNo = pInfo.versionName;
            Log.logVerbose(logTag, "appVersionNo:" + appVersionNo);
            PreferenceStore.setAppVersion(this, appVersionNo);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed while it runs, so the checked exception is
            // rethrown unchecked instead of being handled.
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializes the CaldaVia SDK.
     */
    private void initSdk() {
        // The return code picks the next step; codes other than the two below leave the chain
        // stopped at this point, with no dialog shown.
        String returnCode = CaldaViaBoxAPI.getInstance() // 初始化
                .initSDK(getApplicationContext(), BuildConfig.SDK_SERVER);
        Log.logVerbose(logTag, "returnCode:" + returnCode);


        switch (returnCode) {
            case "0000":
                // A set M036 flag means an earlier pass got M036, so the user sees the retry alert
                // first, and its OK button continues to loadRemoteConfig.
                if (PreferenceStore.getM036Flag(this)) {
                    showRetryAlert("提醒您", getString(R.string.alert_M036));
                } else {
                    loadRemoteConfig();
                }
                PreferenceStore.setUpdateM036Flag(this, true);
                break;
            case "M036":
                // Records the M036 result, clears personalization in the SDK, then starts again
                // from the permission check, which calls initSdk once more; for example, M036
                // followed by 0000 shows the retry alert before continuing.
                PreferenceStore.setM036Flag(this, true);
                CaldaViaBoxAPI.getInstance().removePerso();
                checkPhonePermission();
                break;
        }
    }

    /**
     * Displays a dialog showing the M036 error message.
     *
     * @param title title
     * @param msg   message
     */
    private void showRetryAlert(String title, String msg) {

        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextColor(ContextCompat.getColor(this, R.color.brasanor_red));
        tv.setPadding(10, 10, 10, 10);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);

        AlertDialog alertDialog = AlertDialogs.showHtmlAlert(this, title, msg, false);
        alertDialog.setCustomTitle(tv);
        // OK resumes the normal path that a 0000 result without the flag would have taken.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadRemoteConfig();
            }
        });

        alertDialog.show();
        TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Loads configuration from a remote url in the background.
     */
    private void loadRemoteConfig() {
        // Built here, before any step that shows it: checkForUpdate's onBegin and the preload task
        // both use this instance.
        progressDialog = MaterialDialogs.buildDialog(this, getString(R.string.progress_message_loading)).build();

        // Created on the UI thread, so it posts to the main looper; navigateWhenReady relies on it
        // being set by this point.
        delayHandler = new Handler();

        // Must come before runSecurityChecks, because checkForUpdate reads the stored version.
        saveAppVersion();

        String urlStr = BuildConfig.BRANCH_LIST_URL;
        // Runs the fetch off the UI thread; runSecurityChecks below starts right away and does not
        // wait for the result.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                HttpsURLConnection conn = null;
                BufferedReader br = null;

                try {
                    try {
                        SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
                        sslcontext.init(null, null, new SecureRandom());
                        conn.setSSLSocketFactory(sslcontext.getSocketFactory());
                    } catch (Exception e) {}
                    // The URL must be https for this cast to succeed; openConnection does not
                    // contact the server until connect() is called.
                    conn = (HttpsURLConnection) new URL(urlStr).openConnection();

                    conn.setRequestMethod("GET");
                    conn.connect();

                    // Any status other than 200 is returned as an Integer, which onPostExecute
                    // ignores.
                    int status = conn.getResponseCode();
                    Log.logVerbose(logTag, "status:" + status);

                    switch (status) {
                        case 200:
                            conn.getContentLength();
                            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            // Lines are joined without separators, which keeps JSON intact because
                            // newlines are only whitespace between JSON tokens.
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            br.close();
                            line = sb.toString();
                            Log.logVerbose(logTag, "resp length:" + line.length());
                            return sb.toString();
                        default:
                            return status;
                    }
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                    return 2;
                } catch (SocketTimeoutException ex) {
                    ex.printStackTrace();
                    return 1;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return 0;
                } finally {
                    // A second close after the explicit one in the 200 branch does nothing on a
                    // BufferedReader; this close mainly covers reads that threw partway through.
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Object obj) {
                Log.logVerbose(logTag, "resp obj:" + obj);

                // Only String results are used; Integer status or error codes are logged and
                // dropped.
                if (obj instanceof String) {
                    try {
                        // Parsed only to validate it: a body that is not a JSON array throws and
                        // is never stored, and a valid one is written only when it differs from
                        // the stored copy.
                        new JSONArray(obj.toString());
                        if (!PreferenceStore.getLottery(LaunchActivity.this).equals(obj.toString()))
                            PreferenceStore.setLottery(LaunchActivity.this, obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        }.execute(null, null, null);
        // 取得後台deviceID
        String deviceID = CaldaViaBoxAPI.getInstance().getDeviceID();
        Log.logVerbose(logTag, "deviceId:" + deviceID);


        // Continues the chain at once on the UI thread while the fetch may still be running.
        runSecurityChecks();
    }

    /**
     * Joins seven Build fields, lower-cases them, and reports an emulator when any listed marker
     * appears anywhere in the text; for example, a fingerprint ending in test-keys or a device
     * named generic_x86 matches. Any exception gives false.
     */
    static boolean isEmulator() {
        try {
            String buildDetails = (Build.FINGERPRINT + Build.DEVICE + Build.MODEL + Build.BRAND + Build.PRODUCT + Build.MANUFACTURER + Build.HARDWARE).toLowerCase();
            return buildDetails.contains("generic")
                    || buildDetails.contains("unknown")
                    || buildDetails.contains("emulator")
                    || buildDetails.contains("sdk")
                    || buildDetails.contains("genymotion")
                    || buildDetails.contains("x86")
                    || buildDetails.contains("goldfish")
                    || buildDetails.contains("test-keys");
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Confirming kills the whole process rather than finishing the activity; this is used for the
     * signature mismatch and for the emulator case.
     */
    private void showFatalAlert(String title, String msg) {
        AlertDialog alertDialog = AlertDialogs.showAlert(this, title, msg, false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        alertDialog.show();
    }

    private void checkForUpdate() {

        // Saved by saveAppVersion in loadRemoteConfig, which always runs before this method is
        // reached.
        String appVersionNo = PreferenceStore.getAppVersion(this);

        // The listener's onBegin and onFinish bracket the request with progressDialog; onFailure
        // shows an alert whose OK button finishes the activity.
        CaldaViaBoxAPI.getInstance().checkUpdate("", "none", appVersionNo, new CaldaViaBrasaNorListener() {
            @Override
            public void onBegin() {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                showAlert("", ErrorMessages.getMessage(LaunchActivity.this, errorMessage));
            }

            @Override
            public void onFinish() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(String message) {

                Log.logVerbose(logTag, "message:" + message);
                // VerUpdate decides the path: Y shows a dialog with only an update button, U adds
                // a continue button, and any other value, including a missing key, goes straight
                // to preloading.
                String verUpdate = JsonHelper.optJsonString(message, "VerUpdate");
                // A dialog an earlier check left open; the new one replaces it on screen too.
                Dialog earlier = dialog;
                if ("Y".equals(verUpdate)) {
                    dialog = new Dialog(LaunchActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_verup_info);
                    Button button = (Button) dialog.findViewById(R.id.button13);
                    button.setOnClickListener(updateListener);
                } else if ("U".equals(verUpdate)) {
                    dialog = new Dialog(LaunchActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_verup_continute);

                    Button update = (Button) dialog.findViewById(R.id.btnUpdate);
                    update.setOnClickListener(updateListener);

                    Button continute = (Button) dialog.findViewById(R.id.btnContinute);
                    continute.setOnClickListener(continueListener);
                } else {
                    startPreloadTask();
                    // Returning here skips the dismiss and show below, since no new dialog was
                    // built.
                    return;
                }

                if (earlier != null) earlier.dismiss();

                // Made non-cancelable after showing, so back or an outside tap cannot close it and
                // the user must pick a button.
                dialog.show();
                dialog.setCancelable(false);
            }
        });
    }

    /**
     * Dismisses the dialog field, which must still be the prompt holding this button, then moves
     * on to preloading.
     */
    private View.OnClickListener continueListener = new View.OnClickListener() {
        public void onClick(View v) {
            dialog.dismiss();
            startPreloadTask();
        }
    };

    /**
     * Dismisses the prompt, opens the store page for this package, and closes the launch screen.
     */
    private View.OnClickListener updateListener = new View.OnClickListener() {
        public void onClick(View v) {
            dialog.dismiss();
            String packageName = getPackageName();
            /* open the app's Google Play page */
            try {
                // The market scheme opens the store app; when no activity handles it, the catch
                // falls back to the same page over https in a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            Log.logVerbose("onSuccess", "前往GOOGLEPLAY更新");
            finish();
        }
    };

    /**
     * Current update prompt, written by checkForUpdate's onSuccess and dismissed by both button
     * listeners.
     */
    Dialog dialog;

    /**
     * Checks run in a fixed order and only the first that applies shows a dialog: an emulator ends
     * the app, root shows a warning whose OK runs the remaining checks, an unset screenshot
     * preference asks the user, and enabled ADB shows a warning; otherwise the update check
     * starts.
     */
    private void runSecurityChecks() {
        RootChecker rootChecker = new RootChecker(this);

        Log.logVerbose(logTag, "isRoot:" + rootChecker.isRooted());

        if (isEmulator()) {
            showFatalAlert("", ErrorMessages.getMessage(this, "A003"));
        } else if (rootChecker.isRooted()) {
            showSecurityAlert(getString(R.string.alert_message_root_title), getString(R.string.alert_message_root));
        } else if (PreferenceStore.getScreenshot(this).equals("") || PreferenceStore.getScreenshot(this).isEmpty()) {
            showCloseOrKeepDialog("提醒您", getString(R.string.alert_message_screenshot));
        } else {
            // Reads the ADB setting with 0 as the default when it is absent, so only an explicit 1
            // shows the warning.
            if (Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
                showAdbWarning(getString(R.string.alert_message_root_title), getString(R.string.alert_message_adb));
            } else {
                checkForUpdate();
            }
        }

        // Runs right after any dialog above is shown, not after the user answers it, so the
        // application is marked initialized even while a warning is still open.
        BrasaNorApplication app = (BrasaNorApplication) getApplicationContext();
        app.setInitialized(true);
    }

    private void showAdbWarning(String title, String msg) {

        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextColor(ContextCompat.getColor(this, R.color.brasanor_red));
        tv.setPadding(10, 10, 10, 10);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);

        AlertDialog alertDialog = AlertDialogs.showAlert(this, title, msg, false);
        alertDialog.setCustomTitle(tv);
        // The ADB warning does not stop the launch: OK goes on to the update check.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkForUpdate();
            }
        });
        alertDialog.show();
    }

    private void showSecurityAlert(String title, String msg) {

        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextColor(ContextCompat.getColor(this, R.color.brasanor_red));
        tv.setPadding(10, 10, 10, 10);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);

        AlertDialog alertDialog = AlertDialogs.showAlert(this, title, msg, false);
        alertDialog.setCustomTitle(tv);
        // The root warning does not stop the launch: OK goes on with the same screenshot and ADB
        // checks that runSecurityChecks applies after the root check.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (PreferenceStore.getScreenshot(LaunchActivity.this).equals("") || PreferenceStore.getScreenshot(LaunchActivity.this).isEmpty()) {
                    showCloseOrKeepDialog("提醒您", getString(R.string.alert_message_screenshot));
                } else {
                    if (Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
                        showAdbWarning(getString(R.string.alert_message_root_title), getString(R.string.alert_message_adb));
                    } else {
                        checkForUpdate();
                    }
                }
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this activity, for example from the app details settings opened by the
        // denied-permission dialog, starts the chain again from the permission check.
        checkPhonePermission();
    }

    private void startPreloadTask() {
        // onPreExecute records startTime and shows progress on the UI thread; the work runs in the
        // background, and onPostExecute passes its Boolean back on the UI thread.
        AsyncTask task = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                startTime = System.currentTimeMillis();
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return preloadInBackground(objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                finishPreload((Boolean) o);
            }
        };

        task.execute(null, null, null);
    }

    /**
     * Always returns true; its real outputs are the nextActivity and pushId fields it sets.
     */
    private Boolean preloadInBackground(Object[] objects) {
        // Determine the activity to open.
        resolveTargetActivity();

        // Retrieve the FCM push ID.
        fetchPushId();
        return true;
    }

    private void resolveTargetActivity() {
        // A personalized device goes to BrasaNorActivity, and any other device goes to
        // SignupActivity.
        if (CaldaViaBoxAPI.getInstance().checkPerso()) {
            nextActivity = BrasaNorActivity.class;

            // 從IDGate取得DeviceId
            String deviceId = CaldaViaBoxAPI.getInstance().getDeviceID();

            try {
                // The SDK device ID is stored as the hex MD5 of its bytes; if hashing throws, the
                // unhashed ID is stored instead.
                byte[] result = Md5Hasher.md5Digest(deviceId.getBytes());
                deviceId = Md5Hasher.toHex(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PreferenceStore.setDeviceId(this, deviceId);
        } else {
            nextActivity = SignupActivity.class;
        }
    }

    private void finishPreload(Boolean result) {
        String recordedPushId = PreferenceStore.getGcmToken(this);
        // The stored token is replaced only by a non-empty one that differs from it, so a failed
        // fetch keeps the previous token.
        if (!pushId.isEmpty() && !recordedPushId.equals(pushId)) {
            PreferenceStore.setGcmToken(this, pushId);
        }

        // Time the preload task took, from onPreExecute to here; navigateWhenReady compares it
        // with splashDelayMs.
        elapsedTime = System.currentTimeMillis() - startTime;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        navigateWhenReady();
    }

    private void fetchPushId() {

        // Runs on the preload task's background thread, since this getToken overload blocks on a
        // network call. It tries up to three times and stops at the first non-empty token; an
        // exception uses up an attempt.
        for (int i = 0; i < 3; i++) {
            try {
                if (cachedPushId == null) {
                    cachedPushId = FirebaseInstanceId.getInstance().getToken("YOUR_SENDER_ID", "FCM");
                }

                // Retrieves the push notification token.
                pushId = FirebaseInstanceId.getInstance().getToken("YOUR_SENDER_ID", "FCM");
                Log.logVerbose(logTag, "fcm pushId:" + pushId.length());

                if (!pushId.isEmpty()) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void navigateWhenReady() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                openNextScreen(LaunchActivity.this, nextActivity);
            }
        };

        // Pads the splash to splashDelayMs: a 300 ms preload posts the navigation 700 ms later,
        // while a 1500 ms preload navigates at once.
        if (elapsedTime < splashDelayMs) {
            delayHandler.postDelayed(r, splashDelayMs - elapsedTime);
        } else {
            openNextScreen(this, nextActivity);
        }
    }

    private void openNextScreen(Context context, Class nextActivity) {
        // With no target resolved, the activity just finishes. Otherwise the target receives
        // pushId as the "GCM_KEY" extra.
        if (nextActivity != null) {
            Intent i = new Intent(context, nextActivity);
            Bundle bundle = new Bundle();
            bundle.putString("GCM_KEY", pushId);
            i.putExtras(bundle);
            startActivity(i);
            // finish() after startActivity removes the launch screen from the back stack, so back
            // from the next screen does not return here.
            finish();
        } else {
            finish();
            Log.logVerbose("LaunchActivity.this", "finish");
        }
    }

    /**
     * Displays a dialog with the specified message asking whether
     * the screenshot setting is turned off now or kept on.
     *
     * @param title title
     * @param msg   message
     */
    private void showCloseOrKeepDialog(String title, String msg) {
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextColor(ContextCompat.getColor(this, R.color.brasanor_red));
        tv.setPadding(10, 10, 10, 10);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);

        AlertDialog alertDialog = AlertDialogs.showHtmlAlert(this, title, msg, false);
        alertDialog.setCustomTitle(tv);
        // Both buttons store a choice, 0 for close now and 1 for keep on, then continue with the
        // same ADB check and update step.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "立即關閉", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceStore.setScreenshot(LaunchActivity.this, "0");
                checkAdbThenUpdate();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "保持開啟", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceStore.setScreenshot(LaunchActivity.this, "1");
                checkAdbThenUpdate();
            }
        });
        alertDialog.show();
        TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shared final step of the checks: an ADB warning if ADB is enabled, otherwise the update
     * check.
     */
    private void checkAdbThenUpdate() {
        if (Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
            showAdbWarning(getString(R.string.alert_message_root_title), getString(R.string.alert_message_adb));
        } else {
            checkForUpdate();
        }
    }

    /**
     * Displays a dialog with the specified message.
     * Only a confirm button is available; it closes the launch screen, which back cannot leave.
     *
     * @param title title
     * @param msg   message
     */
    private void showAlert(String title, String msg) {
        AlertDialog alertDialog = AlertDialogs.showAlert(this, title, msg, false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }

}
