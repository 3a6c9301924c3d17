/*
 * Runs the ID-only signup screen. A debounced Next tap checks that the ID has 8 to 10 characters,
 * then sends it to CaldaViaBoxAPI.simpleSignup along with the push ID, after uppercasing it and
 * passing it through FullWidthConverter.toHalfWidth. The push ID comes from the launching intent's
 * GCM_KEY extra, or from a background Firebase fetch when that extra is absent, and the fetch also
 * saves it to PreferenceStore. Results are handled as in SignupActivity: return code 0000 stores
 * an MD5 hex of the device ID, 0098 opens a store-update dialog and other codes show a mapped
 * message. The activation-code field only receives a hint, and the request carries the ID and the
 * push ID alone.
 */
package com.brasanor.guard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

/**
 * Simplified signup screen that takes only the ID, with no activation code. It calls simpleSignup
 * and on success opens BrasaNorActivity. Both the back key and the back button return to
 * SignupActivity.
 */
public class SimpSignupActivity extends AppCompatActivity {

    private final String tag = getClass().getSimpleName();
    private MaterialDialog progressDialog = null;
    /**
     * Starts empty, but readGcmKey in onCreate replaces it with the GCM_KEY extra or "none"; the
     * Firebase fetch may overwrite it later from a worker thread.
     */
    private String pushId = "";
    private String fcmToken;
    private Activity activity = this;
    private EditText idEditText;
    private EditText activeCodeEditText;
    private Button nextButton;
    private Button backButton;
    private TextView noteView;
    Dialog verUpDialog;

    private CaldaViaBoxAPI caldaViaApi;

    /**
     * Time in milliseconds of the last accepted Next tap; it is 0 at start, so the first tap
     * always passes.
     */
    private long lastClickTime;

    private View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Ignores a tap within 500 ms of the last accepted one. Taps at 2000 and 2400 ms drop
            // the second, and the ignored tap leaves lastClickTime unchanged.
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();

            if (validateInput()) {

                simpleSignup();
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Relaunches SignupActivity and finishes, because SignupActivity finished itself when
            // it opened this screen.
            Intent intent = new Intent();
            intent.setClass(SimpSignupActivity.this, SignupActivity.class);
            startActivity(intent);
            SimpSignupActivity.this.finish();
        }
    };

    private View.OnClickListener howToApplyClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Opens the fixed usage page through ACTION_VIEW.
            Uri uri = Uri.parse("https://webatm.bank.example/WebATM/usage.do?actionType=usageAppDev1");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    };

    /**
     * The hint is sized in dip through the span's true flag, so 13 gives a 13 dp hint whatever the
     * field's text size, drawn in the hintText colour.
     */
    private void setHintWithSize(EditText editText, String text, int textSize) {
        SpannableString ss = new SpannableString(text);
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(textSize, true);
        ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int color = getResources().getColor(R.color.hintText);

        editText.setHint(new SpannedString(ss));
        editText.setHintTextColor(color);
    }

    private void showAlert(String title, String message){

        // OK only closes the alert, leaving the user on this screen.
        AlertDialog dialog = AlertDialogs.showAlert(this, title, message, false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * True only for a connected active network; roaming does not change the answer.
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
        // OK finishes the activity; it is used when no network is connected at start.
        AlertDialog dialog = AlertDialogs.showAlert(this, title, message, false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SimpSignupActivity.this.finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simpsignup);

        // initViews binds the fields before setHintWithSize uses them.
        initViews();

        setHintWithSize(idEditText, getString(R.string.signup_id), 13);
        setHintWithSize(activeCodeEditText, getString(R.string.signup_active_code), 13);

        // A missing GCM_KEY gives "none", which triggers the Firebase fetch.
        readGcmKey();

        if (null == pushId || pushId.equals("none")) {
            fetchFcmPushId();
        }

        // With no connection, M004 is shown and the screen closes when OK is pressed.
        if (!isNetworkAvailable(getApplicationContext())) {
            showAlertAndFinish("", getString(R.string.alert_message_m004));
        }
    }

    /**
     * The token fetch runs in doInBackground, and the save runs on the main thread in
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

                // Makes three attempts with no early exit: fcmToken is requested only while it is
                // null, and pushId on every attempt. An exception is printed before the next
                // attempt, and true is returned in all cases.
                for (int i = 0; i < 3; i++) {

                    try {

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

                // Saves pushId only when it is non-empty and differs from the stored token.
                String preStoredPushId = PreferenceStore.getGcmToken(activity);

                if (!pushId.isEmpty() && !preStoredPushId.equals(pushId)) {
                    PreferenceStore.setGcmToken(activity, pushId);
                }

            }
        };

        // The three null arguments are passed as params and are not read.
        task.execute(null, null, null);
    }

    private void initViews(){

        caldaViaApi = CaldaViaBoxAPI.getInstance();

        progressDialog = MaterialDialogs.buildDialog(this, getString(R.string.progress_message_loading)).build();

        idEditText = (EditText) findViewById(R.id.editText5);
        // Puts the cursor in the ID field when the screen opens.
        idEditText.requestFocus();
        activeCodeEditText = (EditText) findViewById(R.id.editText4);

        nextButton = (Button)findViewById(R.id.button15);
        backButton = (Button)findViewById(R.id.btn_back);

        nextButton.setOnClickListener(nextClickListener);
        backButton.setOnClickListener(backClickListener);

        noteView = (TextView)findViewById(R.id.textView_note);
        // The note text is HTML: the reminder title underlined, a line break, then the reminder
        // body.
        noteView.setText(Html.fromHtml("<u>" + getString(R.string.signup_reminder) + "</u><br>" + getString(R.string.signup_reminder_note)));

        TextView tvVersion = (TextView)findViewById(R.id.textView4);

        // The version label stays empty if the package lookup fails.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        tvVersion.setText(version);
        ((TextView)findViewById(R.id.textView_test)).setVisibility(View.INVISIBLE);
    }

    private void readGcmKey() {

        Bundle extras = getIntent().getExtras();

        // A missing extras bundle and a missing key both yield "none".
        pushId = null != extras && null != extras.getString("GCM_KEY") ? extras.getString("GCM_KEY") : "none";
    }

    /**
     * Only the ID length is checked, 8 to 10 characters inclusive on the raw text. A 7-character
     * ID shows A001 with an empty title and returns false, while a 10-character one passes.
     */
    private boolean validateInput(){

        String id = idEditText.getText().toString();
        String activeCode = activeCodeEditText.getText().toString();

        if (!(id.length() >= 8 && id.length() <= 10)) {
            showAlert("", ErrorMessages.getMessage(this, "A001"));
            return false;
        }

        return true;
    }

    private void simpleSignup() {

        // The text is uppercased first, then passed to toHalfWidth; the length check ran on the
        // text before this conversion.
        String userId = FullWidthConverter.toHalfWidth(idEditText.getText().toString().toUpperCase());

        caldaViaApi.simpleSignup(userId, pushId, new CaldaViaBrasaNorListener(){

            @Override
            public void onSuccess(String message)
            {

                Log.logVerbose(tag, "simple message:" + message);
                String returnCode = JsonHelper.optJsonString(message, "ReturnCode");
                String returnMessage = JsonHelper.optJsonString(message, "ReturnMsg");
                String deviceId = JsonHelper.optJsonString(message, "DeviceID");

                // Code 0000 stores the MD5 hex of DeviceID, or the raw ID if hashing throws. A
                // non-0000 code with checkPerso() false shows M003 and stays on this screen. With
                // checkPerso() true it still opens the main screen, without storing a device ID.
                if("0000".equals(returnCode)){
                    try {
                        deviceId = Md5Hasher.toHex(Md5Hasher.md5Digest(deviceId.getBytes()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PreferenceStore.setDeviceId(SimpSignupActivity.this, deviceId);

                }else if(!caldaViaApi.checkPerso()){

                    showAlert("", ErrorMessages.getMessage(SimpSignupActivity.this, "M003"));
                    return;

                }

                openMainScreen();
            }

            @Override
            public void onFailure(String errorCode) {


                Log.logVerbose(tag, "errorCode:" + errorCode);

                // Code 0098 opens a non-cancelable update dialog whose button leads to the store
                // through upgradeClickListener.
                if("0098".equals(errorCode)){//需要更新

                    verUpDialog = new Dialog(SimpSignupActivity.this);
                    verUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    verUpDialog.setContentView(R.layout.dialog_verup_info);
                    Button updateButton = (Button)verUpDialog.findViewById(R.id.button13);
                    updateButton.setOnClickListener(upgradeClickListener);
                    verUpDialog.dismiss();
                    verUpDialog.show();
                    verUpDialog.setCancelable(false);

                }else{
                    // Other codes are mapped to text and shown; a 0000 arriving here shows
                    // nothing.
                    if (!errorCode.equals("0000")) {

                        String message = ErrorMessages.getMessage(SimpSignupActivity.this, errorCode);

                        showAlert("", message);

                        return;
                    }
                }

            }

            @Override
            public void onFinish() {

                // The loading dialog built in initViews is hidden here and shown in onBegin.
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

    private View.OnClickListener upgradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the update dialog, opens a store search by market: URI and finishes.
            verUpDialog.dismiss();
            Uri uri = Uri.parse("market://search?q=範例銀行");
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(intent);
            Log.logVerbose("onSuccess", "前往GOOGLEPLAY更新");
            finish();

        }
    };

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so the default pop is replaced by starting
        // SignupActivity and then finishing.
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens BrasaNorActivity and closes the signup screen.
     */
    private void openMainScreen(){

        Intent intent = new Intent();
        intent.setClass(SimpSignupActivity.this, BrasaNorActivity.class);

        startActivity(intent);
        Log.logVerbose(tag, "confirmPerso onSuccess");

        // Finishing keeps the signup screen out of the back stack under BrasaNorActivity.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Window window = getWindow();

        // Applied on each resume: only "1" allows screenshots, and any other value sets
        // FLAG_SECURE, which blocks screenshots and screen recording of the window.
        if (PreferenceStore.getScreenshot(this).equals("1")) {    // true 允許截圖
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {  // false 不允許截圖
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
