/*
 * Shows one transaction's details, fetched by the ID passed in the "TxnID" extra, after first
 * asking the server whether the app must or may be updated. Each onStart runs checkForUpdate,
 * whose success either shows an update dialog or calls queryTransaction; the dialog's continue
 * button also leads to queryTransaction. queryTransaction parses the JSON reply into a
 * Transaction, fills the list through showTransactionDetails or showOtpTransactionDetails, then
 * builds the QR string and sets the QR button's state from it. Both server calls first check the
 * stored device ID against the API's and, if that fails, call removePerso and restart at
 * LaunchActivity. The screenshot preference toggles FLAG_SECURE on every resume.
 */
package com.brasanor.guard;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;
import com.caldavia.brasanor.api.listener.CaldaViaBrasaNorListener;
import com.caldavia.brasanor.api.vo.Transaction;
import com.brasanor.util.AlertDialogs;
import com.brasanor.util.ErrorMessages;
import com.brasanor.util.JsonHelper;
import com.brasanor.util.Log;
import com.brasanor.util.MaterialDialogs;
import com.brasanor.util.Md5Hasher;
import com.brasanor.util.PreferenceStore;
import com.brasanor.util.TransactionStatusText;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TranscationDetailActivity extends AppCompatActivity {

    private String logTag = getClass().getSimpleName();

    /**
     * Shared by both server calls: each listener's onBegin shows it and onFinish dismisses it, so
     * it is built once in initViews before any call can start.
     */
    private MaterialDialog progressDialog = null;

    /**
     * Read once in onCreate and reused by every query, including the one started from the update
     * dialog's continue button.
     */
    private String txnId;

    private ListView detailListView;

    private ImageButton backButton;

    private TextView statusTextView;

    private CaldaViaBoxAPI caldaViaBoxAPI;

    /**
     * Starts invisible in onCreate and only becomes visible in showQrCodeButton, after a QR string
     * has been built.
     */
    Button qrcodeButton;

    /**
     * Set only by buildQrCodeString and read by showQrCodeButton and the QR click listener; it
     * stays null until a qualifying transaction is parsed.
     */
    String qrcodeStringSource;
    String txnStatus;

    /**
     * 版本更新彈跳視窗
     */
    Dialog updateDialog;

    /**
     * Cached after the first non-empty read from PreferenceStore, so later onStart calls skip that
     * read.
     */
    private String pushId;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mainpageintent = new Intent(TranscationDetailActivity.this, BrasaNorActivity.class);
            // Clearing the task makes BrasaNorActivity the only screen left, instead of going back
            // through the earlier stack.
            mainpageintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainpageintent);
            finish();
        }
    };

    /**
     * Hands the built QR string to QrCodeActivity as the "qrcodeStringSource" bundle entry; it is
     * attached only when showQrCodeButton enables the button, so the string is set by then.
     */
    private View.OnClickListener qrCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent nextIntent = new Intent();
            nextIntent.setClass(TranscationDetailActivity.this, QrCodeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("qrcodeStringSource", qrcodeStringSource);
            Log.logVerbose("qrcodeStringSource", qrcodeStringSource);
            nextIntent.putExtras(bundle);
            startActivity(nextIntent);
            Log.logVerbose("btnIntentQrCodeListener", "有跳轉成功");
        }
    };

    /**
     * 點選立即更新OnClickListener
     * 前往Google Play更新APP
     */
    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is dismissed before leaving, so it is not left attached to the finishing
            // activity.
            updateDialog.dismiss();
            final String appPackageName = getPackageName();
            // The market: scheme is tried first; if no installed app handles it,
            // ActivityNotFoundException is caught and the same package page is opened as a web URL
            // instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            Log.logVerbose("onSuccess", "前往GOOGLEPLAY更新");
            // Finishing here means the detail screen is not shown again when the user comes back
            // from the store.
            finish();
        }
    };

    /**
     * 點選下次再說后
     * 繼續查詢交易
     */
    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the "U" dialog wires this button, so continuing past an update is possible only
            // when the server suggested rather than forced it.
            updateDialog.dismiss();
            queryTransaction(txnId);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transation_detail);
        qrcodeButton = (Button) findViewById(R.id.buttonQrcode);
        // INVISIBLE rather than GONE keeps the button's space in the layout while no QR string
        // exists.
        qrcodeButton.setVisibility(View.INVISIBLE);

        // getExtras() is used directly, so the starting intent must carry extras, with the
        // transaction ID under "TxnID".
        txnId = getIntent().getExtras().getString("TxnID");

        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible again, for example after returning
        // from QrCodeActivity, so the update check and the transaction query run again each time;
        // pushId may still be null or empty if the preference holds none.
        if (pushId == null || pushId.isEmpty()) {
            pushId = PreferenceStore.getGcmToken(this);
        }
        checkForUpdate(pushId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Window window = getWindow();
        // Only the stored value "1" lets screenshots through; any other value adds FLAG_SECURE,
        // which blocks screenshots and hides the window content in the recent-apps preview. Doing
        // this in onResume picks up a preference changed while the screen was paused.
        if (PreferenceStore.getScreenshot(TranscationDetailActivity.this).equals("1")) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.logVerbose(logTag, "TransactionActivity onPause");
    }

    private void initViews() {
        // Built but not shown; the listeners in queryTransaction and checkForUpdate show and
        // dismiss it around each call.
        progressDialog = MaterialDialogs.buildDialog(this, getString(R.string.progress_message_loading)).build();
        caldaViaBoxAPI = CaldaViaBoxAPI.getInstance();
        detailListView = (ListView) findViewById(R.id.transcation_detail_listView);
        backButton = (ImageButton) findViewById(R.id.transcation_back_imgBtn);
        backButton.setOnClickListener(backClickListener);
        statusTextView = (TextView) findViewById(R.id.transcation_detail_status_textview);
        Log.logVerbose(logTag, "txnId:" + txnId);
    }

    void queryTransaction(final String id) {
        // The same device-ID check guards checkForUpdate; on failure the else branch leaves this
        // screen without making any server call.
        if (Md5Hasher.checkMd5(PreferenceStore.getDeviceId(this), caldaViaBoxAPI.getDeviceID())) {

            caldaViaBoxAPI.getTxn(caldaViaBoxAPI.getDeviceID(), id, new CaldaViaBrasaNorListener() {
                @Override
                public void onBegin() {
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                }

                @Override
                public void onSuccess(String message) {

                    Log.logVerbose(logTag, "txn message received");
                    // Only ReturnCode "0000" takes the parsing branch; any other code, including a
                    // missing one, is turned into a message by ErrorMessages and shown in a
                    // dialog.
                    String returnCode = JsonHelper.optJsonString(message, "ReturnCode");
                    /**
                     * 是否成功.
                     */
                    if ("0000".equals(returnCode)) {
                        txnStatus = JsonHelper.optJsonString(message, "TxnStatus");
                        // TxnData is itself read as a JSON string, so every field below is looked
                        // up in it rather than in the outer message.
                        String txnData = JsonHelper.optJsonString(message, "TxnData");
                        Transaction t = new Transaction();
                        t.setTxnStatus(txnStatus);
                        t.setTxnData(txnData);
                        t.setTxnAction(JsonHelper.optJsonString(txnData, "TxnAction"));
                        t.setTxnID(JsonHelper.optJsonString(txnData, "TxnID"));
                        t.setChallenge(JsonHelper.optJsonString(txnData, "Challenge"));
                        t.setAuthCode(JsonHelper.optJsonString(txnData, "AuthCode"));
                        t.setTxnChannel(JsonHelper.optJsonString(txnData, "TxnChannel"));
                        t.setTxnType(JsonHelper.optJsonString(txnData, "TxnType"));
                        t.setTxnDate(JsonHelper.optJsonString(txnData, "TxnDate"));
                        t.setTxnCode(JsonHelper.optJsonString(txnData, "TxnCode"));
                        t.setTxnValue1(JsonHelper.optJsonString(txnData, "TxnValue1"));
                        t.setTxnValue2(JsonHelper.optJsonString(txnData, "TxnValue2"));
                        t.setTxnValue3(JsonHelper.optJsonString(txnData, "TxnValue3"));
                        t.setTxnValue4(JsonHelper.optJsonString(txnData, "TxnValue4"));
                        t.setTxnValue5(JsonHelper.optJsonString(txnData, "TxnValue5"));
                        t.setTxnValue6(JsonHelper.optJsonString(txnData, "TxnValue6"));
                        t.setTxnItem1(JsonHelper.optJsonString(txnData, "TxnItem1"));
                        t.setTxnItem2(JsonHelper.optJsonString(txnData, "TxnItem2"));
                        t.setTxnItem3(JsonHelper.optJsonString(txnData, "TxnItem3"));
                        t.setTxnItem4(JsonHelper.optJsonString(txnData, "TxnItem4"));
                        t.setTxnItem5(JsonHelper.optJsonString(txnData, "TxnItem5"));
                        t.setTxnItem6(JsonHelper.optJsonString(txnData, "TxnItem6"));
                        t.setOpenUrlScheme(JsonHelper.optJsonString(txnData, "OpenUrlScheme"));

                        List<String> txnItem = new ArrayList<>();
                        List<String> txnValue = new ArrayList<>();
                        // Collects up to six item/value pairs and stops at the first null or empty
                        // item: with TxnItem1 and TxnItem2 set, TxnItem3 empty and TxnItem4 set,
                        // only two pairs are kept. A value is added even when empty, so both
                        // arrays always have the same length, which the display methods require.
                        for (int i = 1; i < 7; i++) {
                            String item = JsonHelper.optJsonString(txnData, "TxnItem" + i);
                            String value = JsonHelper.optJsonString(txnData, "TxnValue" + i);
                            if (item == null || item.isEmpty()) {
                                break;
                            }
                            txnItem.add(item);
                            txnValue.add(value);
                        }
                        t.setTxnItem(txnItem.toArray(new String[txnItem.size()]));
                        t.setTxnValue(txnValue.toArray(new String[txnValue.size()]));

                        // TxnAction "0" takes the OTP layout: the OTP is read from the outer
                        // message, not from TxnData, and the button layout is removed with GONE.
                        if ("0".equals(t.getTxnAction())) {
                            statusTextView.setText("");
                            String otpMessage = JsonHelper.optJsonString(message, "OTP");
                            showOtpTransactionDetails(t, otpMessage);
                            findViewById(R.id.transcation_btn_layout).setVisibility(View.GONE);
                        } else {
                            showTransactionDetails(t);
                        }
                        // buildQrCodeString must run before showQrCodeButton, which decides the
                        // button's state only from whether qrcodeStringSource has been set.
                        buildQrCodeString(t);
                        showQrCodeButton(t);
                        statusTextView.setText(TransactionStatusText.getTxnStatusText(TranscationDetailActivity.this, t.getTxnStatus()));
                    } else {
                        showAlertDialog("", ErrorMessages.getMessage(TranscationDetailActivity.this, returnCode));
                    }
                }

                @Override
                public void onFailure(String message) {
                    // Here the failure text itself is passed to ErrorMessages, whereas the success
                    // branch passes the server's ReturnCode.
                    showAlertDialog("", ErrorMessages.getMessage(TranscationDetailActivity.this, message));
                }

                @Override
                public void onFinish() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        } else {
            // When the device-ID check fails, removePerso is called and the user is sent to
            // LaunchActivity; finish removes this screen so Back does not return to it.
            caldaViaBoxAPI.removePerso();
            Intent launchIntent = new Intent(this, LaunchActivity.class);
            startActivity(launchIntent);
            finish();
        }
    }

    /**
     * Builds four fixed rows (channel, type, auth code, date) followed by one row per collected
     * item/value pair, then hands the list to showDetailList.
     */
    private void showTransactionDetails(Transaction t) {
        List<HashMap<String, Object>> detailList = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put("KEY", "交易通路:");
        valueMap.put("VALUE", t.getTxnChannel());
        detailList.add(valueMap);
        valueMap = new HashMap<String, Object>();
        valueMap.put("KEY", "交易名稱:");
        valueMap.put("VALUE", t.getTxnType());
        detailList.add(valueMap);
        valueMap = new HashMap<String, Object>();
        valueMap.put("KEY", "交易識別碼:");
        valueMap.put("VALUE", t.getAuthCode());
        detailList.add(valueMap);
        valueMap = new HashMap<String, Object>();
        valueMap.put("KEY", "交易日期:");
        valueMap.put("VALUE", t.getTxnDate());
        detailList.add(valueMap);

        String[] txnItem = t.getTxnItem();
        String[] txnValue = t.getTxnValue();
        // Pair rows are added only when both arrays exist, are non-empty and match in length;
        // otherwise only the four fixed rows are shown.
        if ((txnItem != null) &&
                (txnValue != null) &&
                (!(txnItem.length == 0)) && (txnItem.length == txnValue.length)) {
            for (int i = 0; i < txnItem.length; i++) {
                valueMap = new HashMap<String, Object>();
                valueMap.put("KEY", txnItem[i] + ":");
                // Only the first pair is masked, and only when its label contains 帳號 and the
                // status is not "01". For "1234567890" the result is "123*******": seven stars for
                // the seven characters after the third.
                if (txnItem[i].contains("帳號") && !"01".equals(t.getTxnStatus()) && i == 0) {
                    String txnvalue = txnValue[i];
                    txnvalue = txnvalue.substring(3);
                    String value = "";
                    for (int j = 0; j < txnvalue.length(); j++) {
                        value += "*";
                    }
                    // The tail is starred in its place, after the first three characters.
                    valueMap.put("VALUE", txnValue[i].substring(0, 3) + value);
                } else {
                    valueMap.put("VALUE", txnValue[i]);
                }
                detailList.add(valueMap);
            }
        }

        showDetailList(detailList);
    }

    /**
     * Same layout as showTransactionDetails, except that the auth-code row is replaced by an OTP
     * row holding the value read from the outer message.
     */
    private void showOtpTransactionDetails(Transaction t, String otpMessage) {
        Log.logVerbose(logTag, "Qsend OTP");
        List<HashMap<String, Object>> detailList = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put("KEY", "交易通路:");
        valueMap.put("VALUE", t.getTxnChannel());
        detailList.add(valueMap);
        valueMap = new HashMap<String, Object>();
        valueMap.put("KEY", "交易名稱:");
        valueMap.put("VALUE", t.getTxnType());
        detailList.add(valueMap);
        valueMap = new HashMap<String, Object>();
        valueMap.put("KEY", "交易日期:");
        valueMap.put("VALUE", t.getTxnDate());
        detailList.add(valueMap);
        valueMap = new HashMap<String, Object>();
        valueMap.put("KEY", "OTP:");
        valueMap.put("VALUE", otpMessage);
        detailList.add(valueMap);

        String[] txnItem = t.getTxnItem();
        String[] txnValue = t.getTxnValue();
        if ((txnItem != null) &&
                (txnValue != null) &&
                (!(txnItem.length == 0)) && (txnItem.length == txnValue.length)) {
            for (int i = 0; i < txnItem.length; i++) {
                valueMap = new HashMap<String, Object>();
                valueMap.put("KEY", txnItem[i] + ":");
                // Same masking as in showTransactionDetails: with the same conditions,
                // "1234567890" is shown as "123*******".
                if (txnItem[i].contains("帳號") && !"01".equals(t.getTxnStatus()) && i == 0) {
                    String txnvalue = txnValue[i];
                    txnvalue = txnvalue.substring(3);
                    String value = "";
                    for (int j = 0; j < txnvalue.length(); j++) {
                        value += "*";
                    }
                    valueMap.put("VALUE", txnValue[i].substring(0, 3) + value);
                } else {
                    valueMap.put("VALUE", txnValue[i]);
                }
                detailList.add(valueMap);
            }
        }

        showDetailList(detailList);
    }

    /**
     * The positive button's listener is empty; pressing it only closes the dialog, which an
     * AlertDialog button does by default.
     */
    private void showAlertDialog(String title, String content) {
        AlertDialog builder = AlertDialogs.showAlert(this, title, content, false);
        builder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void showDetailList(List<HashMap<String, Object>> detailList) {
        // Each map's "KEY" and "VALUE" entries are bound to the R.id.KEY and R.id.VALUE views of
        // listview_info_item.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, detailList, R.layout.listview_info_item, new String[]{"KEY", "VALUE"}, new int[]{R.id.KEY, R.id.VALUE}) {
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        };
        detailListView.setAdapter(simpleAdapter);
    }

    /**
     * 臨櫃數位取款交易組成QR Code字串
     */
    private void buildQrCodeString(Transaction t) {
        // Only statuses "00" and "05" get a QR string; for any other status qrcodeStringSource
        // keeps whatever value it already had.
        if (!t.getTxnStatus().equals("00") && !t.getTxnStatus().equals("05")) {
            return;
        }

        if (t.getTxnType().equals("臨櫃數位取款")) {
            // The first character of TxnValue1 chooses the branch; every digit 0 to 9 leads to the
            // same computation and anything else returns without setting the string.
            String change = t.getTxnValue1().substring(0, 1);
            // txnValue[0] is TxnValue1 and txnValue[1] is TxnValue2, as collected in
            // queryTransaction, so at least two pairs must have been collected.
            String[] txnValue = t.getTxnValue();
            String txnCode = t.getTxnCode();
            String amt;
            if (change.equals("1")) {
                Log.logVerbose("checkQRCodeTransaction", "txnCode=" + txnCode);
                // The pattern pads the amount with leading zeros to thirteen digits: "1500"
                // becomes "0000000001500". parseInt throws NumberFormatException if the value is
                // not an int.
                DecimalFormat df = new DecimalFormat("0000000000000");
                int amtValue = Integer.parseInt(txnValue[1]);
                amt = df.format(amtValue);
                // The string is TxnValue1, then TxnCode, then the padded amount: values "X", "Y"
                // and 1500 give "XY0000000001500".
                qrcodeStringSource = txnValue[0] + txnCode + amt;
                Log.logVerbose(logTag, "qrcodeStringSource: " + qrcodeStringSource);
                Log.logVerbose(logTag, "amt:" + amt);

            } else if (change.equals("2")) {
                Log.logVerbose("checkQRCodeTransaction", "txnCode=" + txnCode);
                DecimalFormat df = new DecimalFormat("0000000000000");
                int amtValue = Integer.parseInt(txnValue[1]);
                amt = df.format(amtValue);
                qrcodeStringSource = txnValue[0] + txnCode + amt;
            } else if (change.equals("3")) {
                Log.logVerbose("checkQRCodeTransaction", "txnCode=" + txnCode);
                DecimalFormat df = new DecimalFormat("0000000000000");
                int amtValue = Integer.parseInt(txnValue[1]);
                amt = df.format(amtValue);
                qrcodeStringSource = txnValue[0] + txnCode + amt;
            } else if (change.equals("4")) {
                Log.logVerbose("checkQRCodeTransaction", "txnCode=" + txnCode);
                DecimalFormat df = new DecimalFormat("0000000000000");
                int amtValue = Integer.parseInt(txnValue[1]);
                amt = df.format(amtValue);
                qrcodeStringSource = txnValue[0] + txnCode + amt;
            } else if (change.equals("5")) {
                Log.logVerbose("checkQRCodeTransaction", "txnCode=" + txnCode);
                DecimalFormat df = new DecimalFormat("0000000000000");
                int amtValue = Integer.parseInt(txnValue[1]);
                amt = df.format(amtValue);
                qrcodeStringSource = txnValue[0] + txnCode + amt;
            } else if (change.equals("6")) {
                Log.logVerbose("checkQRCodeTransaction", "txnCode=" + txnCode);
                DecimalFormat df = new DecimalFormat("0000000000000");
                int amtValue = Integer.parseInt(txnValue[1]);
                amt = df.format(amtValue);
                qrcodeStringSource = txnValue[0] + txnCode + amt;
            } else if (change.equals("7")) {
                Log.logVerbose("checkQRCodeTransaction", "txnCode=" + txnCode);
                DecimalFormat df = new DecimalFormat("0000000000000");
                int amtValue = Integer.parseInt(txnValue[1]);
                amt = df.format(amtValue);
                qrcodeStringSource = txnValue[0] + txnCode + amt;
            } else if (change.equals("8")) {
                Log.logVerbose("checkQRCodeTransaction", "txnCode=" + txnCode);
                DecimalFormat df = new DecimalFormat("0000000000000");
                int amtValue = Integer.parseInt(txnValue[1]);
                amt = df.format(amtValue);
                qrcodeStringSource = txnValue[0] + txnCode + amt;
            } else if (change.equals("9")) {
                Log.logVerbose("checkQRCodeTransaction", "txnCode=" + txnCode);
                DecimalFormat df = new DecimalFormat("0000000000000");
                int amtValue = Integer.parseInt(txnValue[1]);
                amt = df.format(amtValue);
                qrcodeStringSource = txnValue[0] + txnCode + amt;
            } else if (change.equals("0")) {
                Log.logVerbose("checkQRCodeTransaction", "txnCode=" + txnCode);
                DecimalFormat df = new DecimalFormat("0000000000000");
                int amtValue = Integer.parseInt(txnValue[1]);
                amt = df.format(amtValue);
                qrcodeStringSource = txnValue[0] + txnCode + amt;
            } else {
                return;
            }

        }
    }

    /**
     * 判斷是否有可更新版本
     */
    private void checkForUpdate(final String pushId) {

        // Runs from every onStart; the update reply decides whether the transaction is queried at
        // once or only after the user dismisses an update dialog.
        if (Md5Hasher.checkMd5(PreferenceStore.getDeviceId(this), caldaViaBoxAPI.getDeviceID())) {

            caldaViaBoxAPI.checkUpdate(caldaViaBoxAPI.getDeviceID(), pushId, PreferenceStore.getAppVersion(this), new CaldaViaBrasaNorListener() {

                @Override
                public void onBegin() {
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                }

                @Override
                public void onSuccess(String message) {

                    Log.logVerbose(logTag, "check Update message:" + message);
                    String update = JsonHelper.optJsonString(message, "VerUpdate");
                    // A dialog an earlier check left open; the new one replaces it on screen too.
                    Dialog earlier = updateDialog;
                    /**
                     * VerUpdate:
                     * Y → 強制更新
                     * U → 建議更新
                     * 其他 → 直接查詢交易
                     */
                    if ("Y".equals(update)) {

                        // 設定提示訊息的視窗樣式
                        updateDialog = new Dialog(TranscationDetailActivity.this);
                        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        updateDialog.setContentView(R.layout.dialog_verup_info);

                        Button updateButton = (Button) updateDialog.findViewById(R.id.button13);
                        updateButton.setOnClickListener(updateClickListener);

                    } else if ("U".equals(update)) {

                        // 設定提示訊息的視窗樣式
                        updateDialog = new Dialog(TranscationDetailActivity.this);
                        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        updateDialog.setContentView(R.layout.dialog_verup_continute);

                        Button updateButton = (Button) updateDialog.findViewById(R.id.btnUpdate);

                        updateButton.setOnClickListener(updateClickListener);

                        Button continute = (Button) updateDialog.findViewById(R.id.btnContinute);

                        continute.setOnClickListener(continueClickListener);
                    } else {
                        queryTransaction(txnId);
                        return;
                    }
                    // The older dialog is dismissed only once a new one has been built, so on the
                    // direct-query path an earlier dialog stays as it is.
                    if (earlier != null) earlier.dismiss();
                    updateDialog.show();
                    // Not cancelable, so Back or an outside tap cannot dismiss it; the dialog
                    // closes only through its buttons.
                    updateDialog.setCancelable(false);
                }

                @Override
                public void onFailure(String message) {
                    // On failure no transaction query is made; the user sees only the error
                    // dialog.
                    String content = ErrorMessages.getMessage(TranscationDetailActivity.this, message);
                    showAlertDialog("", content);
                }

                @Override
                public void onFinish() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        } else {

            caldaViaBoxAPI.removePerso();
            Intent launchIntent = new Intent(this, LaunchActivity.class);
            startActivity(launchIntent);
            finish();
        }
    }


    /**
     * Reads only the field set by buildQrCodeString, so it must run after that method for the same
     * transaction.
     */
    private void showQrCodeButton(Transaction t) {

        Log.logVerbose("showQRcodeLink", "qrcodeStringSource" + qrcodeStringSource);

        // With no QR string the button stays invisible, as set in onCreate.
        if (qrcodeStringSource == null) {
            return;
        } else if (t.getTxnStatus().equals("05")) {
            qrcodeButton.setVisibility(View.VISIBLE);
            qrcodeButton.setTextColor(0xff989898);
            qrcodeButton.setEnabled(false);
        } else {
            // Any other status that produced a QR string gets a working button that opens
            // QrCodeActivity.
            qrcodeButton.setVisibility(View.VISIBLE);
            qrcodeButton.setOnClickListener(qrCodeClickListener);
        }
    }
}
