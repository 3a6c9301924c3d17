/*
 * Lets the user rename this device. onCreate finds the views and calls initialize, which builds
 * one shared progress dialog and then calls loadDeviceInfo to fetch the current name from
 * CaldaViaBoxAPI into nameTextView. The save button compares the edited text with that loaded name
 * and either alerts, closes, or calls saveDeviceName, whose success opens BrasaNorActivity. Before
 * each server call, the stored device id and the API's device id go to Md5Hasher.checkMd5; if that
 * check fails, personalization is removed and LaunchActivity is started instead. onResume sets or
 * clears FLAG_SECURE from the stored screenshot setting.
 */
package com.brasanor.guard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;
import com.caldavia.brasanor.api.listener.CaldaViaBrasaNorListener;
import com.brasanor.util.AlertDialogs;
import com.brasanor.util.ErrorMessages;
import com.brasanor.util.JsonHelper;
import com.brasanor.util.Log;
import com.brasanor.util.MaterialDialogs;
import com.brasanor.util.Md5Hasher;
import com.brasanor.util.PreferenceStore;

/**
 * Screen for renaming this device. The current name is loaded from the server on create; a save
 * sends the edited name and then opens BrasaNorActivity with callType "info".
 */
public class DeviceNameEditActivity extends AppCompatActivity {

    //tag
    private String tag = this.getClass().getSimpleName();

    //parameters
    EditText nameEditText;
    ImageButton backButton;
    Button saveButton;

    /**
     * Holds the name loaded from the server; saveClickListener compares the edit box text against
     * it to decide whether anything changed.
     */
    private TextView nameTextView;
    /**
     * Shows the character count of nameEditText as "n/20", updated by nameTextWatcher on each text
     * change.
     */
    private TextView lengthTextView;

    /**
     * One dialog serves both the load and the save request: onBegin shows it and onFinish
     * dismisses it. Its cancel button finishes the activity.
     */
    private MaterialDialog progressDialog = null;

    private CaldaViaBoxAPI caldaViaApi;
    /**
     * Set from the "DeviceName" field of the getDevInfo reply; stays empty until a load succeeds.
     */
    private String deviceName = "";

    // print what user enter.
    private TextWatcher nameTextWatcher =  new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            Log.logVerbose(tag, "afterTextChanged is call");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            Log.logVerbose(tag, "beforeTextChanged is call");

        }

        @Override
        public void onTextChanged(CharSequence text, int start,
                                  int before, int count) {
            Log.logVerbose(tag, "onTextChanged is call");
            Log.logVerbose(tag, "text:" + text);
                // The count comes from the whole current text, e.g. typing "Kitchen" shows "7/20";
                // this watcher only updates the label.
                lengthTextView.setText(text.length() + "/20");
        }
    };

    /**
     * Its only button closes the dialog and leaves the activity open; used for the empty-name
     * check and for save failures.
     */
    private void showAlert(String title, String message) {
        android.support.v7.app.AlertDialog dlg = AlertDialogs.showAlert(this, title, message, false);

        // set positive button, only closes the dialog
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        dlg.show();
    }

    /**
     * Used when loading the current name fails: the negative button runs loadDeviceInfo again,
     * which shows the progress dialog again, and the positive button closes the activity.
     */
    private void showRetryAlert(String title, String message) {
        android.support.v7.app.AlertDialog dlg = AlertDialogs.showAlert(this, title, message, false);

        // set negative button, retry callback
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_button_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadDeviceInfo();
            }
        });

        // set positive button, close this activity
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        dlg.show();
    }

    /*
     *  Initialize all data
     */
    private void initialize()
    {
        // init load progress dialog
        MaterialDialog.Builder loadDialogBuilder =
                MaterialDialogs.buildDialog(this, getString(R.string.progress_message_loading));
        // Cancelling the loading dialog finishes the activity rather than leaving the user on a
        // screen with no loaded name.
        loadDialogBuilder.negativeText(R.string.alert_button_cancel);
        loadDialogBuilder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog) {
                //close this activity.
            finish();
            }
        });
        // The dialog must be built before loadDeviceInfo runs below, because the load's onBegin
        // shows it.
        progressDialog = loadDialogBuilder.build();

        // get api sdk
        caldaViaApi = CaldaViaBoxAPI.getInstance();

        // load device name when finish init.
        loadDeviceInfo();
    }

    /*
     *  Get device info from server.
     */
    private void loadDeviceInfo()
    {
        // Only when Md5Hasher.checkMd5 accepts this stored value against the API's current device
        // id is the server queried.
        String storedMd5 = PreferenceStore.getDeviceId(this);

        if (Md5Hasher.checkMd5(storedMd5, caldaViaApi.getDeviceID())) {
            caldaViaApi.getDevInfo(caldaViaApi.getDeviceID(), new CaldaViaBrasaNorListener() {
                @Override
                public void onBegin() {
                    if (progressDialog != null)
                        progressDialog.show();
                }

                @Override
                public void onSuccess(String message) {
                    Log.logVerbose(tag, "getDevInfo message:" + message);

                    // Only the "DeviceName" field of the JSON reply is used; it goes into
                    // nameTextView, and the edit box is not filled here.
                    deviceName = JsonHelper.optJsonString(message, "DeviceName");
                    nameTextView.setText(deviceName);

                }

                @Override
                public void onFailure(String message) {

                    String title = getString(R.string.alert_title);
                    String content = ErrorMessages.getMessage(DeviceNameEditActivity.this, message);
                    showRetryAlert(title, content);
                }

                @Override
                public void onFinish() {
                    // Pairs with onBegin above, closing the dialog that it showed.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            });

        } else {
            // id gate has been changed
            // remove personalization
            caldaViaApi.removePerso();

            // jump to launch activity
            Intent intent = new Intent(this, LaunchActivity.class);
            // The activity finishes after starting LaunchActivity, so Back does not return to a
            // screen whose device id no longer matches.
            startActivity(intent);

            // finish current activity
            finish();
        }
    }

    // Save device name
    // Arguments :
    //              devicename : input device name
    public void saveDeviceName(String devicename){

        // Same device id check as loadDeviceInfo. The name is sent exactly as passed in, without
        // the trim used for the empty check.
        String storedMd5 = PreferenceStore.getDeviceId(this);
        if (Md5Hasher.checkMd5(storedMd5, caldaViaApi.getDeviceID())) {

            Log.logVerbose(tag, "getDeviceID:"+caldaViaApi.getDeviceID());
            Log.logVerbose(tag, "set Name:"+devicename);

            caldaViaApi.setXDevInfo(caldaViaApi.getDeviceID(), devicename, new CaldaViaBrasaNorListener() {

                @Override
                public void onBegin() {
                    if (progressDialog != null)
                        progressDialog.show();
                }

                @Override
                public void onFailure(String message) {
                    // A save failure is logged and shown; the activity stays open.
                    Log.logVerbose(tag, "set Devname Error:"+message);
                    showAlert(getString(R.string.alert_title), ErrorMessages.getMessage(DeviceNameEditActivity.this, message));
                }

                @Override
                public void onSuccess(String message) {

                    Log.logVerbose(tag, "set Devname:"+message);

                    // BrasaNorActivity is reopened with callType "info" after a successful save.
                    Bundle bundle = new Bundle();
                    bundle.putString("callType", "info");
                    Intent intent = new Intent(DeviceNameEditActivity.this, BrasaNorActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // Finishing here means Back from BrasaNorActivity does not return to the edit
                    // screen.
                    finish();


                }

                @Override
                public void onFinish() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            });

        } else {
            // id gate has been changed
            // remove personalization
            caldaViaApi.removePerso();

            // jump to launch activity
            Intent intent = new Intent(this, LaunchActivity.class);
            startActivity(intent);

            // finish current activity
            finish();
        }

    }

    // listener for back, to finish this activity
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    // listener for save button, to save the edit data.
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A name of only spaces counts as empty and only shows an alert. Otherwise the raw
            // text is compared with the loaded name: loaded "Office" and typed "Office" closes
            // without a request, typed "Office 2" calls saveDeviceName. The comparison is exact,
            // so "Office " with a trailing space differs and is saved.
            if(nameEditText.getText().toString().trim().isEmpty())
            {
                showAlert(getString(R.string.alert_title),"請輸入裝置暱稱");
            }
            else if(!nameTextView.getText().toString().equals(nameEditText.getText().toString()))
            {
                saveDeviceName(nameEditText.getText().toString());
            }else
            finish();
        }
    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_name_edit);

        //edit text
        nameEditText = (EditText)findViewById(R.id.editText3);
        // add text watcher for edit text
        nameEditText.addTextChangedListener(nameTextWatcher);
        // color for hint text

        nameEditText.setHintTextColor(getResources().getColor(R.color.hintText));

        backButton = (ImageButton)findViewById(R.id.editname_back_imgBtn);
        backButton.setOnClickListener(backClickListener);
        saveButton =(Button)findViewById(R.id.button3);
        saveButton.setOnClickListener(saveClickListener);

        // These lookups must come before initialize below, since the load callback writes
        // nameTextView and the watcher writes lengthTextView.
        nameTextView = (TextView)findViewById(R.id.device_name_textView);
        lengthTextView = (TextView)findViewById(R.id.device_name_length_textView);

        //initialize data
        // init parameters and load device info
        initialize();

    }

    // allow or block screenshots depending on the stored setting
    @Override
    protected void onResume() {
        super.onResume();
        Window window = this.getWindow();
        // Only the exact value "1" allows screenshots; any other stored value sets FLAG_SECURE.
        // Running this in onResume applies the setting each time the screen comes back to the
        // foreground.
        if (PreferenceStore.getScreenshot(this).equals("1")) {
            //allow screenshot
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            //stop screenshot
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
