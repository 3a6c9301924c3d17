/*
 * Runs the full device-signup screen: the user enters an ID and a six-character activation code,
 * and a debounced Next tap checks both lengths and sends them, with the push ID, through
 * CaldaViaBoxAPI.signupDevice. The push ID comes from the launching intent's GCM_KEY extra. When
 * that extra is absent, a background Firebase fetch supplies it and saves it to PreferenceStore,
 * and signup sends whatever value the field holds at tap time. On creation the screen shows a
 * security notice whose OK leads into a consent dialog until consent "v2" is recorded, and it
 * closes after an alert if no network is connected. Return code 0000 stores an MD5 hex of the
 * returned device ID and opens IntroductionActivity, error 0098 shows an update dialog, and other
 * errors show a mapped message.
 */
package com.brasanor.guard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;
import com.caldavia.brasanor.api.listener.CaldaViaBrasaNorListener;
import com.brasanor.util.AlertDialogs;
import com.brasanor.util.ErrorMessages;
import com.brasanor.util.FullWidthConverter;
import com.brasanor.util.JsonHelper;
import com.brasanor.util.Log;
import com.brasanor.util.MaterialDialogs;
import com.brasanor.util.Md5Hasher;
import com.brasanor.util.PreferenceStore;

import java.util.List;

public class SignupActivity extends AppCompatActivity {

    /**
     * Log tag taken from the runtime class's simple name.
     */
    private final String tag = getClass().getSimpleName();
    private MaterialDialog progressDialog = null;
    /**
     * Push ID sent with signup: the GCM_KEY extra, the value "none" when that extra is missing, or
     * a token written later by the background Firebase fetch.
     */
    private String pushId;
    /**
     * Firebase token cached for this activity instance; fetchTokens requests it only while it is
     * still null.
     */
    private String fcmToken;
    /**
     * Outer activity reference used by the AsyncTask's saveFcmPushId for its PreferenceStore
     * calls.
     */
    private Activity activity = this;
    private EditText idEditText;
    private EditText activeCodeEditText;
    private Button nextButton;
    private TextView howToApplyView;
    private TextView hasUserView;
    /**
     * Version-update dialog, created in onFailure for code 0098 and dismissed by
     * upgradeClickListener; it stays null until that failure happens.
     */
    Dialog verUpDialog;

    private CaldaViaBoxAPI caldaViaApi;

    /**
     * Time in milliseconds of the last accepted Next tap; it starts at 0, so the first tap always
     * passes the 500 ms check.
     */
    private long lastClickTime;

    private View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Drops taps that come within 500 ms of the last accepted one, so a double tap sends
            // one request. For taps at 1000 and 1300 ms, 300 < 500 and the second is ignored,
            // while a tap at 1600 ms is accepted. Ignored taps do not move lastClickTime.
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();

            if (validateInput()) {

                signup();
            }
        }
    };

    private View.OnClickListener howToApplyClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Opens the fixed usage page with ACTION_VIEW, leaving it to whichever app handles the
            // link.
            Uri uri = Uri.parse("https://webatm.bank.example/WebATM/usage.do?actionType=usageAppDev1");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    };

    private View.OnClickListener hasUserClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {

            // Switches to the ID-only signup screen and finishes this one, so Back there does not
            // pop back here; SimpSignupActivity relaunches this screen itself.
            Intent intent = new Intent();
            intent.setClass(SignupActivity.this, SimpSignupActivity.class);
            startActivity(intent);

            SignupActivity.this.finish();
        }
    };

    /**
     * Gives the field a hint whose size is independent of its own text size. The span's true flag
     * reads textSize as dip, so 13 gives a 13 dp hint, and the span covers the whole string from 0
     * to its length.
     */
    private void setHintWithSize(EditText editText, String text, int textSize) {
        SpannableString ss = new SpannableString(text);
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(textSize, true);
        ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int color = getResources().getColor(R.color.hintText);

        // Wraps the spannable in an immutable SpannedString before handing it to the field.
        editText.setHint(new SpannedString(ss));
        editText.setHintTextColor(color);
    }

    private void showAlert(String title, String message){

        // Alert with a single OK button that only closes the dialog, so the user stays on this
        // screen to correct the input.
        AlertDialog dialog = AlertDialogs.showAlert(this, title, message, false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Returns true only when an active network exists and is connected; a roaming connection also
     * yields true, so roaming never blocks signup.
     */
    public static final boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return false;
        if (info.isRoaming()) {
            return true;
        }
        return true;
    }

    private void showAlertAndFinish(String title, String message){
        // Same alert as showAlert, except that OK finishes the activity; it is used when no
        // network is available at start.
        AlertDialog dialog = AlertDialogs.showAlert(this, title, message, false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SignupActivity.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * Shows the security notice with a centred 22 sp brand-red title in place of the default one.
     * On OK it opens the consent dialog unless consent "v2" is already stored, so the consent
     * prompt comes back on each creation of this screen until the user agrees.
     */
    private void showPermissionAlert(String title, String message){

        TextView customTitle = new TextView(this);
        customTitle.setText(title);
        customTitle.setTextColor(ContextCompat.getColor(this, R.color.brasanor_red));
        customTitle.setPadding(10,10,10,10);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextSize(22f);


        AlertDialog dialog = AlertDialogs.showAlert(this, title, message, false);
        dialog.setCustomTitle(customTitle);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (!PreferenceStore.isPermissionGranted(SignupActivity.this, "v2")) {
                    showConsentDialog("提醒您", getString(R.string.alert_permissions));
                }
            }
        });

        dialog.show();
    }

    /**
     * Consent dialog whose message is HTML, with agree as the positive button and decline as the
     * negative one.
     */
    private void showConsentDialog(String title, String message){

        TextView customTitle = new TextView(this);
        customTitle.setText(title);
        customTitle.setTextColor(ContextCompat.getColor(this, R.color.brasanor_red));
        customTitle.setPadding(10,10,10,10);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextSize(22f);

        // 同意
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Recording "v2" is what stops showPermissionAlert from offering this dialog
                // again.
                PreferenceStore.setPermissionGranted(SignupActivity.this, "v2");
            }
        };

        // 不同意
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining closes the signup screen and leaves consent unrecorded, so the dialog
                // returns the next time the screen is created.
                finish();
            }
        };


        AlertDialog alertDialog = AlertDialogs.showHtmlAlert(this, title, message, false);
        alertDialog.setCustomTitle(customTitle);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "同意", okListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "不同意", cancelListener);
        // show() must come first because the dialog builds its views when shown. Only then can the
        // message TextView be found and given LinkMovementMethod, so links in the HTML message
        // respond to taps.
        alertDialog.show();

        ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        showPermissionAlert(getString(R.string.alert_message_root_title), "提醒您注意行動裝置安全，建議您安裝防毒軟體。");
        // initViews must run before setHintWithSize, which needs idEditText and activeCodeEditText
        // to be bound.
        initViews();

        setHintWithSize(idEditText, getString(R.string.signup_id), 13);
        setHintWithSize(activeCodeEditText, getString(R.string.signup_active_code), 13);

        // readGcmKey sets pushId to "none" when the extra is missing, which starts the Firebase
        // fetch; a supplied extra skips that fetch.
        readGcmKey();

        if (null == pushId || pushId.equals("none")) {
            fetchFcmPushId();
        }

        // Without a connected network the screen shows M004 and closes when OK is pressed; the
        // rest of onCreate has already run by then.
        if (!isNetworkAvailable(getApplicationContext())) {
            showAlertAndFinish("", getString(R.string.alert_message_m004));
        }
        // Only logs whether the default keyboard is a non-system app; the result does not change
        // the flow.
        Log.logVerbose(tag, "isUseCustomInput:" + isCustomInputMethodEnabled());
    }

    /**
     * Fetches the push token off the main thread and saves it back on the main thread in
     * onPostExecute.
     */
    private void fetchFcmPushId() {

        AsyncTask task = new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean result) {

                saveFcmPushId(result);
            }

            @Override
            protected Boolean doInBackground(Object... params) {

                return fetchTokens(params);
            }

            private Boolean fetchTokens(Object[] params) {

                // Makes three attempts with no early exit, and each success overwrites pushId. A
                // failed attempt is printed and the next one still runs, and the method returns
                // true whatever happened.
                for (int i = 0; i < 3; i++) {

                    try {

                        // Once fcmToken is set it is not requested again, while pushId is
                        // requested on every attempt.
                        if (null == fcmToken) {
                            fcmToken = FirebaseInstanceId.getInstance().getToken("YOUR_GCM_SENDER_ID", "FCM");
                        }


                        pushId = FirebaseInstanceId.getInstance().getToken("YOUR_GCM_SENDER_ID", "FCM");

                        Log.logVerbose(tag, "fcm pushId:" + pushId);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            private void saveFcmPushId(Boolean result) {

                // Writes pushId to PreferenceStore only when it is non-empty and differs from the
                // stored value, so an unchanged token causes no write.
                String preStoredPushId = PreferenceStore.getGcmToken(activity);
                if (!pushId.isEmpty() && !preStoredPushId.equals(pushId)) {
                    PreferenceStore.setGcmToken(activity, pushId);
                }

            }
        };

        // execute runs doInBackground on a worker thread; the null arguments reach params and are
        // not read.
        task.execute(null, null, null);
    }

    /**
     * Binds the API singleton, the loading dialog that signup's onBegin and onFinish show and
     * dismiss, the input fields and the three tappable views.
     */
    private void initViews(){

        caldaViaApi = CaldaViaBoxAPI.getInstance();

        progressDialog = MaterialDialogs.buildDialog(this, getString(R.string.progress_message_loading)).build();

        idEditText = (EditText) findViewById(R.id.editText5);
        activeCodeEditText = (EditText) findViewById(R.id.editText4);

        nextButton = (Button)findViewById(R.id.button15);
        nextButton.setOnClickListener(nextClickListener);

        howToApplyView = (TextView)findViewById(R.id.textView_how_to_apply);
        howToApplyView.setOnClickListener(howToApplyClickListener);

        hasUserView = (TextView)findViewById(R.id.textView_has_user);
        hasUserView.setOnClickListener(hasUserClickListener);

        TextView tvVersion = (TextView)findViewById(R.id.textView4);

        // The version label falls back to an empty string if the package lookup fails.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        tvVersion.setText(version);
        ((TextView)findViewById(R.id.textView_test)).setVisibility(View.INVISIBLE);

        // From Android 10 (API 29) on, the link to the ID-only signup is hidden, so
        // SimpSignupActivity cannot be reached from this screen.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

            hasUserView.setVisibility(View.GONE);

        }
    }

    private void readGcmKey() {

        Bundle extras = getIntent().getExtras();

        // A missing extras bundle and a missing key both give "none".
        pushId = null != extras && null != extras.getString("GCM_KEY") ? extras.getString("GCM_KEY") : "none";
    }

    /**
     * Checks only the raw field lengths: the ID must have 8 to 10 characters inclusive and the
     * code exactly 6. A 9-character ID with a 6-character code passes, while a 7-character ID
     * fails with A001 before the code is checked. Each failure shows its message and returns
     * false.
     */
    private boolean validateInput(){

        String id = idEditText.getText().toString();
        String activeCode = activeCodeEditText.getText().toString();

        if (!(id.length() >= 8 && id.length() <= 10)) {
            showAlert(getString(R.string.alert_title), ErrorMessages.getMessage(this, "A001"));
            return false;
        }

        if (activeCode.length() != 6) {
            showAlert(getString(R.string.alert_title), ErrorMessages.getMessage(this, "A002"));
            return false;
        }

        return true;
    }



    private void signup() {

        // The ID is uppercased, then passed through FullWidthConverter.toHalfWidth before sending;
        // the length check ran on the unconverted text.
        String userId = FullWidthConverter.toHalfWidth(idEditText.getText().toString().toUpperCase());

        String activeCode = activeCodeEditText.getText().toString();

        // The listener's onBegin and onFinish show and dismiss the loading dialog built in
        // initViews.
        caldaViaApi.signupDevice(userId, activeCode, pushId, new CaldaViaBrasaNorListener() {

            @Override
            public void onSuccess(String message) {

                Log.logVerbose(tag, "message" + message);

                // The M036 flag is reset to false on every success callback, before the return
                // code is inspected.
                PreferenceStore.setM036Flag(SignupActivity.this, false);

                String returnCode = JsonHelper.optJsonString(message, "ReturnCode");
                String returnMessage = JsonHelper.optJsonString(message, "ReturnMsg");
                String deviceId = JsonHelper.optJsonString(message, "DeviceID");

                // Code 0000 stores the device ID as an MD5 hex digest, or the unhashed ID if
                // hashing throws. Any other code stops with M003 when checkPerso() is false. When
                // checkPerso() is true it falls through to openIntroduction without storing a
                // device ID.
                if("0000".equals(returnCode)){
                    try {
                        deviceId = Md5Hasher.toHex(Md5Hasher.md5Digest(deviceId.getBytes()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PreferenceStore.setDeviceId(SignupActivity.this, deviceId);

                }else if(!caldaViaApi.checkPerso()){

                    showAlert("", ErrorMessages.getMessage(SignupActivity.this, "M003"));
                    return;

                }

                openIntroduction();
            }

            @Override
            public void onFailure(String errorCode) {

                Log.logVerbose(tag, "errorCode:" + errorCode);

                // Code 0098 builds a non-cancelable update dialog whose button runs
                // upgradeClickListener, so Back cannot close it and the only way on is the store.
                if ("0098".equals(errorCode)) {//需要更新
                    verUpDialog = new Dialog(SignupActivity.this);
                    verUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    verUpDialog.setContentView(R.layout.dialog_verup_info);
                    Button updateButton = (Button) verUpDialog.findViewById(R.id.button13);
                    updateButton.setOnClickListener(upgradeClickListener);
                    verUpDialog.dismiss();
                    verUpDialog.show();
                    verUpDialog.setCancelable(false);

                } else {
                    // Any other code is mapped to text by ErrorMessages and shown; a 0000 arriving
                    // here shows nothing.
                    if (!errorCode.equals("0000")) {

                        String message = ErrorMessages.getMessage(SignupActivity.this, errorCode);

                        showAlert("", message);

                        return;
                    }
                }

            }

            @Override
            public void onFinish() {

                if (progressDialog != null)
                    progressDialog.dismiss();
            }

            @Override
            public void onBegin() {

                if (progressDialog != null)
                    progressDialog.show();
            }
        });
    }

    /**
     * Closes the update dialog, opens a store search through a market: URI and finishes this
     * screen.
     */
    private View.OnClickListener upgradeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            verUpDialog.dismiss();
            Uri uri = Uri.parse("market://search?q=範例銀行");
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(intent);
            Log.logVerbose("onSuccess", "前往GOOGLEPLAY更新");
            finish();
        }

    };

    /**
     * Finishing after startActivity removes signup from the back stack, so Back from the
     * introduction does not return here.
     */
    private void openIntroduction(){

        Intent intent = new Intent();
        intent.setClass(SignupActivity.this, IntroductionActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Returns true when the enabled input method whose ID matches the secure default input-method
     * setting belongs to an app without FLAG_SYSTEM. It returns false when no entry matches or
     * when the default comes from a system app.
     */
    public boolean isCustomInputMethodEnabled() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        List<InputMethodInfo> imis = imm.getEnabledInputMethodList();
        for (int i = 0, max = imis.size(); i < max; i++) {
            InputMethodInfo imi = imis.get(i);
            if (!imi.getId().equals(Secure.getString(getContentResolver(), Secure.DEFAULT_INPUT_METHOD)))
                continue;
            if ((imi.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Window window = getWindow();

        // Re-applied on every resume so a changed preference takes effect when the user returns.
        // Only the stored value "1" allows screenshots; any other value sets FLAG_SECURE, which
        // blocks screenshots and screen recording of the window.
        if (PreferenceStore.getScreenshot(this).equals("1")) {    // true 允許截圖
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {  // false 不允許截圖
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
