/*
 * Shows one pending transaction for the user to approve or reject, after an app update check and a
 * device check. Each time the activity starts, it requires the update flag and the phone
 * permission, initializes the CaldaViaBoxAPI SDK and asks the server about updates; a "Y" or "U"
 * answer shows an update dialog, otherwise loadData runs. loadData queries the transaction named
 * by the TxnID extra, or, when that is empty, runs the one-time security checks and takes the
 * first ID from the server's list. The parsed Transaction fills a read-only key/value list, and
 * the accept or cancel button sends the answer and then hands over to BrasaNorActivity. Every
 * server call first compares the stored device ID with the SDK's; a mismatch calls removePerso and
 * restarts at LaunchActivity.
 */
package com.brasanor.guard;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.caldavia.RootChecker;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The fields txnId and transaction carry state from the load path to the button handlers, and
 * dialog carries the current update dialog to its button listeners.
 */
public class TransationActivity extends AppCompatActivity {
	/**
	 * Last transaction put on screen; the accept and cancel callbacks read its OpenUrlScheme to
	 * choose how to open BrasaNorActivity.
	 */
	private Transaction transaction;
	private Button acceptButton;
	private Button cancelButton;
	private TextView statusText;
	/**
	 * ID of the transaction on screen; it comes from the TxnID extra, or from fetchLatestTxnId
	 * when that extra was empty.
	 */
	private String txnId;
	private LinearLayout buttonLayout;
	private LinearLayout statusLayout;
	private ListView detailList;
	private String pushId;
	private ImageButton backButton;
	private String logTag = getClass().getSimpleName();
	private CaldaViaBoxAPI caldaViaApi;
	/**
	 * Shared loading dialog built in initViews; each API listener shows it in onBegin and
	 * dismisses it in onFinish.
	 */
	private com.afollestad.materialdialogs.MaterialDialog progressDialog = null;
	/**
	 * Approves the transaction: once the device-ID guard passes, verifySignOTP sends txnId;
	 * success leads to BrasaNorActivity, failure shows the mapped error and keeps this screen.
	 */
	private View.OnClickListener acceptClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String storedMd5 = PreferenceStore.getDeviceId(TransationActivity.this);
			String serverDevId = caldaViaApi.getDeviceID();
			// Compares the stored device ID with the SDK's through Md5Hasher.checkMd5; when they
			// differ, removePerso is called and the user restarts at LaunchActivity, and this
			// activity finishes.
			if (Md5Hasher.checkMd5(storedMd5, serverDevId)) {
				caldaViaApi.verifySignOTP(caldaViaApi.getDeviceID(), txnId, new CaldaViaBrasaNorListener() {
					@Override
					public void onBegin() {
						if (progressDialog != null)
							progressDialog.show();
					}

					@Override
					public void onFinish() {
						if (progressDialog != null)
							progressDialog.dismiss();
					}

					@Override
					public void onSuccess(String message) {
						Log.logVerbose(logTag, "verify txn message:" + message);
						// A non-empty scheme is passed on to BrasaNorActivity. If starting that
						// activity throws, an alert offers to open it without the scheme.
						if (!transaction.getOpenUrlScheme().isEmpty()) {
							try {
								openBrasaNor(transaction.getOpenUrlScheme());

							} catch (Exception e) {
								e.printStackTrace();
								AlertDialog builder = AlertDialogs.showAlert(TransationActivity.this, "", "請確認是否已安裝範例行動網銀APP", false);
								builder.setButton(DialogInterface.BUTTON_POSITIVE, "確認", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										openBrasaNor("");
									}
								});
								builder.show();
							}
						} else {
							// An empty scheme returns to BrasaNorActivity with no extra.
							openBrasaNor("");
						}
					}

					@Override
					public void onFailure(String errorCode) {
						// ErrorMessages turns the code into text; the buttons stay visible so the
						// user can press again.
						showAlert("", ErrorMessages.getMessage(TransationActivity.this, errorCode));
					}
				});
			} else {
				caldaViaApi.removePerso();
				startActivity(new Intent(TransationActivity.this, LaunchActivity.class));
				finish();
			}
		}
	};
	/**
	 * Rejects the transaction through cancelVerifying; the device-ID guard, the progress handling
	 * and the hand-over to BrasaNorActivity match acceptClickListener.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String storedMd5 = PreferenceStore.getDeviceId(TransationActivity.this);
			String serverDevId = caldaViaApi.getDeviceID();
			if (Md5Hasher.checkMd5(storedMd5, serverDevId)) {
				caldaViaApi.cancelVerifying(caldaViaApi.getDeviceID(), txnId, new CaldaViaBrasaNorListener() {

					@Override
					public void onBegin() {
						if (progressDialog != null)
							progressDialog.show();
					}

					@Override
					public void onFinish() {
						if (progressDialog != null)
							progressDialog.dismiss();
					}

					@Override
					public void onSuccess(String message) {
						Log.logVerbose(logTag, "cancel Transaction message:" + message);
						// Same routing by OpenUrlScheme as after approval, including the alert
						// when starting the activity throws.
						if (!transaction.getOpenUrlScheme().isEmpty()) {

							try {
								openBrasaNor(transaction.getOpenUrlScheme());
							} catch (Exception e) {
								e.printStackTrace();
								AlertDialog builder = AlertDialogs.showAlert(TransationActivity.this, "", "請確認是否已安裝範例行動網銀APP", false);
								builder.setButton(DialogInterface.BUTTON_POSITIVE, "確認", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										openBrasaNor("");
									}
								});
								builder.show();
							}
						} else {
							openBrasaNor("");
						}
					}

					@Override
					public void onFailure(String errorCode) {
						showAlert("", ErrorMessages.getMessage(TransationActivity.this, errorCode));
					}
				});
			} else {
				caldaViaApi.removePerso();
				startActivity(new Intent(TransationActivity.this, LaunchActivity.class));
				finish();
			}
		}
	};
	/**
	 * Leaves without answering the transaction.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(TransationActivity.this, BrasaNorActivity.class);
			// Same task clearing as openBrasaNor, without any extra.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	};
	/**
	 * Attached to the update button of both update dialogs.
	 */
	private View.OnClickListener updateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closes the update dialog before leaving for the store page.
			dialog.dismiss();
			final String appPackageName = getPackageName();
			try {
				// Tries the store app's market URI first; if no activity handles it, the web page
				// for the same package name opens instead.
				startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			}
			Log.logVerbose("onSuccess", "前往GOOGLEPLAY更新");
			// The activity finishes after opening the store, so this screen does not stay behind
			// it.
			finish();
		}
	};
	/**
	 * Update dialog from the latest checkUpdate answer; the update and continue listeners dismiss
	 * it.
	 */
	Dialog dialog;
	/**
	 * Only on the "U" dialog: closes it and loads the transaction as if no update were pending.
	 */
	private View.OnClickListener continueClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			loadData();
		}
	};

	/**
	 * Builds the rows for a normal transaction: channel, type, AuthCode and date, then the
	 * item/value pairs, and passes them to showDetailList.
	 */
	private void showTransaction(Transaction transaction) {
		this.transaction = transaction;

		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("KEY", "交易通路:");
		map.put("VALUE", transaction.getTxnChannel());
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("KEY", "交易名稱:");
		map.put("VALUE", transaction.getTxnType());
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("KEY", "交易識別碼:");
		map.put("VALUE", transaction.getAuthCode());
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("KEY", "交易日期:");
		map.put("VALUE", transaction.getTxnDate());
		list.add(map);

		String item[] = transaction.getTxnItem();
		String value[] = transaction.getTxnValue();
		// Pairs are shown only when both arrays exist, are non-empty and have equal length;
		// otherwise only the four fixed rows appear.
		if (item != null && value != null && item.length != 0 && item.length == value.length) {
			for (int i = 0; i < item.length; i++) {

				map = new HashMap<String, Object>();
				map.put("KEY", item[i] + ":");
				// Mask the first account number after its first three characters
				if (item[i].contains("帳號") && !"01".equals(transaction.getTxnStatus()) && i == 0) {
					// Masking covers only the first pair (i == 0), only when its label contains 帳號
					// and only when the status is not "01"; with status "01" the value shows in
					// full.
					String orgAn = value[i];
					String preAn = orgAn.substring(3);
					String repAn = "";
					for (int j = 0; j < preAn.length(); j++) {
						repAn = repAn + "*";
					}
					// Example: value "1234567890" keeps "123" and gets seven asterisks, one per
					// remaining character, giving "123*******".
					String masked = orgAn.substring(0, 3) + repAn;
					map.put("VALUE", masked);
				} else {
					map.put("VALUE", value[i]);
				}
				list.add(map);
			}
		}

		showDetailList(list);
	}

	/**
	 * Variant used for TxnAction "0": it has no AuthCode row, but it has an OTP row holding the
	 * code from the server reply, placed before the item pairs. The pair check and the masking
	 * match showTransaction.
	 */
	private void showOtpTransaction(Transaction transaction, String otp) {
		Log.logVerbose(logTag, "Qsend OTP");
		this.transaction = transaction;

		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("KEY", "交易通路:");
		map.put("VALUE", transaction.getTxnChannel());
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("KEY", "交易名稱:");
		map.put("VALUE", transaction.getTxnType());
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("KEY", "交易日期:");
		map.put("VALUE", transaction.getTxnDate());
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("KEY", "OTP");
		map.put("VALUE", otp);
		list.add(map);

		String item[] = transaction.getTxnItem();
		String value[] = transaction.getTxnValue();
		if (item != null && value != null && item.length != 0 && item.length == value.length) {
			for (int i = 0; i < item.length; i++) {

				map = new HashMap<String, Object>();
				map.put("KEY", item[i] + ":");
				// Mask the first account number after its first three characters
				if (item[i].contains("帳號") && !"01".equals(transaction.getTxnStatus()) && i == 0) {
					String orgAn = value[i];
					String preAn = orgAn.substring(3);
					String repAn = "";
					for (int j = 0; j < preAn.length(); j++) {
						repAn = repAn + "*";
					}
					String masked = orgAn.substring(0, 3) + repAn;
					map.put("VALUE", masked);
				} else {
					map.put("VALUE", value[i]);
				}
				list.add(map);
			}
		}

		showDetailList(list);
	}

	/**
	 * Shows a message with one OK button whose listener does nothing, so pressing it only closes
	 * the dialog.
	 */
	private void showAlert(String title, String message) {
		AlertDialog builder = AlertDialogs.showAlert(this, title, message, false);

		builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.show();
	}

	/**
	 * Binds each map's KEY and VALUE entries to the two text views of listview_info_item, one row
	 * per map in list order.
	 */
	private void showDetailList(List<HashMap<String, Object>> list) {

		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.listview_info_item,
				new String[] { "KEY", "VALUE" },
				new int[] { R.id.KEY, R.id.VALUE }) {
			// Every row reports itself disabled, so the list shows data but rows cannot be clicked
			// or selected.
			@Override
			public boolean isEnabled(int position) {
				return false;
			}

			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}
		};
		detailList.setAdapter(adapter);
	}

	/**
	 * Runs in onCreate before any server call: it builds progressDialog, fetches the
	 * CaldaViaBoxAPI singleton and wires the three buttons.
	 */
	private void initViews() {
		progressDialog = MaterialDialogs
				.buildDialog(this, getString(R.string.progress_message_loading)).build();

		caldaViaApi = CaldaViaBoxAPI.getInstance();

		detailList = (ListView) findViewById(R.id.transcation_detail_listView);
		acceptButton = (Button) findViewById(R.id.transcation_accept_btn);
		acceptButton.setOnClickListener(acceptClickListener);

		cancelButton = (Button) findViewById(R.id.transcation_cancel_btn);
		cancelButton.setOnClickListener(cancelClickListener);

		backButton = (ImageButton) findViewById(R.id.transcation_back_imgBtn);
		backButton.setOnClickListener(backClickListener);

		statusText = (TextView) findViewById(R.id.transcation_detail_status_textview); // 交易狀態
	}

	/**
	 * For any status other than "01", the prompt text is cleared, the accept/cancel buttons are
	 * hidden and the status layout shows text from TransactionStatusText; with "01" the buttons
	 * stay.
	 */
	private void updateStatusView(Transaction transaction) {
		final String status = transaction.getTxnStatus();
		if (!status.equals("01")) {
			TextView promptText = (TextView) findViewById(R.id.transcation_textview);
			promptText.setText("");
			buttonLayout = (LinearLayout) findViewById(R.id.transcation_btn_layout);
			buttonLayout.setVisibility(View.GONE);
			statusLayout = (LinearLayout) findViewById(R.id.transcation_txt_layout);
			statusLayout.setVisibility(View.VISIBLE);
			statusText.setText(TransactionStatusText.getTxnStatusText(this, status));
		}
	}

	/**
	 * Fetches one transaction with getTxn, parses the reply into a Transaction and chooses the OTP
	 * view or the normal view.
	 */
	void queryTxn(String txnId) {
		String storedMd5 = PreferenceStore.getDeviceId(this);
		String serverDevId = caldaViaApi.getDeviceID();
		if (Md5Hasher.checkMd5(storedMd5, serverDevId)) {
			caldaViaApi.getTxn(caldaViaApi.getDeviceID(), txnId, new CaldaViaBrasaNorListener() {
				@Override
				public void onBegin() {
					if (progressDialog != null)
						progressDialog.show();
				}

				@Override
				public void onFinish() {
					if (progressDialog != null)
						progressDialog.dismiss();
				}

				@Override
				public void onSuccess(String message) {
					Log.logVerbose(logTag, "txn message received");
					String retCode = JsonHelper.optJsonString(message, "ReturnCode");
					// Any ReturnCode other than "0000" stops here with an alert, and the list
					// stays empty.
					if (!"0000".equals(retCode)) {
						showAlert("", ErrorMessages.getMessage(TransationActivity.this, retCode));
						return;
					}

					String txnStatus = JsonHelper.optJsonString(message, "TxnStatus");
					// TxnData is itself a JSON string; the fields below are read from it, while
					// TxnStatus and OTP come from the outer reply.
					String txnData = JsonHelper.optJsonString(message, "TxnData");

					Transaction transaction = new Transaction();

					transaction.setTxnStatus(txnStatus);
					transaction.setTxnData(txnData);
					transaction.setTxnAction(JsonHelper.optJsonString(txnData, "TxnAction"));
					transaction.setTxnID(JsonHelper.optJsonString(txnData, "TxnID"));
					transaction.setChallenge(JsonHelper.optJsonString(txnData, "Challenge"));
					transaction.setAuthCode(JsonHelper.optJsonString(txnData, "AuthCode"));

					transaction.setTxnChannel(JsonHelper.optJsonString(txnData, "TxnChannel"));
					transaction.setTxnType(JsonHelper.optJsonString(txnData, "TxnType"));
					transaction.setTxnDate(JsonHelper.optJsonString(txnData, "TxnDate"));
					transaction.setTxnCode(JsonHelper.optJsonString(txnData, "TxnCode"));
					transaction.setTxnValue1(JsonHelper.optJsonString(txnData, "TxnValue1"));
					transaction.setTxnValue2(JsonHelper.optJsonString(txnData, "TxnValue2"));
					transaction.setTxnValue3(JsonHelper.optJsonString(txnData, "TxnValue3"));
					transaction.setTxnValue4(JsonHelper.optJsonString(txnData, "TxnValue4"));
					transaction.setTxnValue5(JsonHelper.optJsonString(txnData, "TxnValue5"));
					transaction.setTxnValue6(JsonHelper.optJsonString(txnData, "TxnValue6"));
					transaction.setTxnItem1(JsonHelper.optJsonString(txnData, "TxnItem1"));
					transaction.setTxnItem2(JsonHelper.optJsonString(txnData, "TxnItem2"));
					transaction.setTxnItem3(JsonHelper.optJsonString(txnData, "TxnItem3"));
					transaction.setTxnItem4(JsonHelper.optJsonString(txnData, "TxnItem4"));
					transaction.setTxnItem5(JsonHelper.optJsonString(txnData, "TxnItem5"));
					transaction.setTxnItem6(JsonHelper.optJsonString(txnData, "TxnItem6"));
					transaction.setOpenUrlScheme(JsonHelper.optJsonString(txnData, "OpenUrlScheme"));

					List<String> items = new ArrayList<String>();
					List<String> values = new ArrayList<String>();
					// Collects pairs 1 to 6 in order and stops at the first empty item. Example:
					// TxnItem1 and TxnItem2 set, TxnItem3 empty and TxnItem4 set gives two pairs,
					// and TxnItem4 is dropped. A value is kept even when it is empty.
					for (int i = 1; i < 7; i++) {
						String item = JsonHelper.optJsonString(txnData, "TxnItem" + i);
						String value = JsonHelper.optJsonString(txnData, "TxnValue" + i);
						if (item != null && !item.isEmpty()) {
							items.add(item);
							values.add(value);
						} else {
							break;
						}
					}

					transaction.setTxnItem(items.toArray(new String[items.size()]));
					transaction.setTxnValue(values.toArray(new String[values.size()]));

					// TxnAction "0" shows the OTP view with the prompt and buttons hidden, so
					// there is nothing to accept or cancel; any other action shows the normal view
					// and applies its status.
					if ("0".equals(transaction.getTxnAction())) {
						String otp = JsonHelper.optJsonString(message, "OTP"); // 展示otp接口
						showOtpTransaction(transaction, otp);
						findViewById(R.id.transcation_textview).setVisibility(View.GONE);
						findViewById(R.id.transcation_btn_layout).setVisibility(View.GONE);
					} else {
						showTransaction(transaction);
						updateStatusView(transaction);
					}
				}

				@Override
				public void onFailure(String errorCode) {
					showAlert("", ErrorMessages.getMessage(TransationActivity.this, errorCode));
				}
			});
		} else {
			caldaViaApi.removePerso();
			startActivity(new Intent(this, LaunchActivity.class));
			finish();
		}
	}

	/**
	 * Only reads TxnID after initViews; loading waits for onStart, which runs the update check
	 * first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transation_validate);
		initViews();
		txnId = getIntent().getExtras().getString("TxnID");

	}

	/**
	 * Runs on every resume, so a changed screenshot preference takes effect: "1" allows
	 * screenshots, and any other value sets FLAG_SECURE.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Window window = getWindow();
		if (PreferenceStore.getScreenshot(this).equals("1")) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * Runs each time the activity becomes visible, so the update check and the data load repeat
	 * after returning from another app.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		int phonePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		// Both the update flag and a granted phone permission are needed to continue. Otherwise
		// the user goes back to LaunchActivity.
		if (PreferenceStore.getUpdateM036Flag(this) && phonePermission == PackageManager.PERMISSION_GRANTED) {
			// pushId is assigned only here, from the stored GCM token.
			if (pushId == null || pushId.isEmpty()) {
				pushId = PreferenceStore.getGcmToken(this);
			}
			startUpdateCheck(pushId);
		} else {
			startActivity(new Intent(this, LaunchActivity.class));
			finish();
		}
	}

	/**
	 * initSDK must return "0000"; with any other result nothing further runs. After the device-ID
	 * guard, checkUpdate sends the device ID, the push token and the stored app version.
	 */
	private void startUpdateCheck(String pushId) {
		String storedMd5 = PreferenceStore.getDeviceId(this);
		String init = CaldaViaBoxAPI.getInstance().initSDK(getApplicationContext(),
				BuildConfig.TXN_SERVER);
		if (init.equals("0000")) {
			String serverDevId = caldaViaApi.getDeviceID();
			boolean checkDevId = Md5Hasher.checkMd5(storedMd5, serverDevId);
			if (checkDevId) {
				Log.logVerbose("DEVLOG@@@@@@", "CheckIdHelper.checkDevId: true");
				caldaViaApi.checkUpdate(caldaViaApi.getDeviceID(), pushId,
						PreferenceStore.getAppVersion(this), new CaldaViaBrasaNorListener() {
							@Override
							public void onBegin() {
								if (progressDialog != null)
									progressDialog.show();
							}

							@Override
							public void onFinish() {
								if (progressDialog != null)
									progressDialog.dismiss();
							}

							@Override
							public void onSuccess(String message) {
								Log.logVerbose(logTag, "check Update message:" + message);
								String verupdate = JsonHelper.optJsonString(message, "VerUpdate");
								// A dialog an earlier check left open; the new one replaces it on
								// screen too.
								Dialog earlier = dialog;

								// "Y" shows dialog_verup_info with only an update button, and the
								// dialog cannot be cancelled, so continuing is not offered.
								if ("Y".equals(verupdate)) {
									dialog = new Dialog(TransationActivity.this);
									dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
									dialog.setContentView(R.layout.dialog_verup_info);

									Button btnUpdate = (Button) dialog.findViewById(R.id.button13);
									btnUpdate.setOnClickListener(updateClickListener);
									if (earlier != null) earlier.dismiss();
									dialog.show();
									// Setting this after show still applies: the back key and
									// outside taps do not close the dialog.
									dialog.setCancelable(false);
								} else if ("U".equals(verupdate)) {
									dialog = new Dialog(TransationActivity.this);
									dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
									dialog.setContentView(R.layout.dialog_verup_continute);

									Button btnUpdate = (Button) dialog.findViewById(R.id.btnUpdate);
									btnUpdate.setOnClickListener(updateClickListener);
									Button btnContinute = (Button) dialog.findViewById(R.id.btnContinute);
									btnContinute.setOnClickListener(continueClickListener);
									if (earlier != null) earlier.dismiss();
									dialog.show();
									dialog.setCancelable(false);
								} else {
									// Any other VerUpdate value, including none, loads the
									// transaction directly.
									loadData();

								}
							}

							@Override
							public void onFailure(String errorCode) {
								// Only the error is shown; loadData is not called, so the list
								// stays empty.
								String msg = ErrorMessages.getMessage(TransationActivity.this, errorCode);
								showAlert("", msg);
							}
						});
			} else {
				caldaViaApi.removePerso();
				startActivity(new Intent(this, LaunchActivity.class));
				finish();
			}
		}
	}

	/**
	 * Root warning with a red centred title. After OK, the consent dialog follows if the "v2"
	 * consent is not yet stored, so rooted devices still pass through consent.
	 */
	private void showWarningDialog(String message, String body) {

		TextView title = new TextView(this);
		title.setText(message);
		title.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.brasanor_red));
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(22);

		AlertDialog builder = AlertDialogs.showAlert(TransationActivity.this, message, body, false);
		builder.setCustomTitle(title);
		builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (!PreferenceStore.isPermissionGranted(TransationActivity.this, "v2")) {
							showConsentDialog("提醒您", getString(R.string.alert_permissions));
						}
					}
				});
		builder.show();

	}

	private void openBrasaNor(String url) {
		Intent i = new Intent(this, BrasaNorActivity.class);
		// Clears the task so BrasaNorActivity becomes the only activity. The "openurlscheme" extra
		// is added only for a non-empty URL.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (!url.isEmpty()) {
			i.putExtra("openurlscheme", url);
		}
		startActivity(i);
		finish();
	}

	/**
	 * Used for the emulator case: its only button ends the process through Process.killProcess, so
	 * the app cannot continue past it.
	 */
	private void showFatalAlert(String title, String message) {

		AlertDialog builder = AlertDialogs.showAlert(TransationActivity.this, title, message, false);
		builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Process.killProcess(Process.myPid()); // 应用程序中关闭当前进程
					}
				});
		builder.show();

	}

	/**
	 * Asks for the "v2" consent with an HTML body. Agreeing stores the consent; disagreeing
	 * finishes this activity.
	 */
	private void showConsentDialog(String message, String body) {
		TextView title = new TextView(this);
		title.setText(message);
		title.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.brasanor_red));
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(22);
		AlertDialog builder = AlertDialogs.showHtmlAlert(TransationActivity.this, message, body, false);
		builder.setCustomTitle(title);
		builder.setButton(DialogInterface.BUTTON_POSITIVE, "同意",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						PreferenceStore.setPermissionGranted(TransationActivity.this, "v2");
					}
				});
		builder.setButton(DialogInterface.BUTTON_NEGATIVE, "不同意",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						TransationActivity.this.finish();
					}
				});
		// The dialog's message view exists only after show, so link handling is set afterwards; it
		// makes links in the HTML body clickable.
		builder.show();
		((TextView) builder.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Gets the transaction list after the device-ID guard and queries its first entry.
	 */
	void fetchLatestTxnId() {
		String storedMd5 = PreferenceStore.getDeviceId(this);
		String serverDevId = caldaViaApi.getDeviceID();
		if (Md5Hasher.checkMd5(storedMd5, serverDevId)) {
			caldaViaApi.getXTxnList(caldaViaApi.getDeviceID(), new CaldaViaBrasaNorListener() {
				@Override
				public void onBegin() {
					if (progressDialog != null)
						progressDialog.show();
				}

				@Override
				public void onFinish() {
					if (progressDialog != null)
						progressDialog.dismiss();
				}

				@Override
				public void onSuccess(String message) {
					String data = JsonHelper.optJsonString(message, "TxnList");
					// Reset first so that a failed parse leaves it empty. getJSONObject(0) throws
					// on an empty array and optString gives "" for a missing TxnID; both cases end
					// in the early return with no alert. Example: [{"TxnID":"A1"},{"TxnID":"A2"}]
					// picks "A1".
					txnId = "";
					try {
						JSONArray array = new JSONArray(data);
						txnId = array.getJSONObject(0).optString("TxnID");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (txnId.isEmpty()) {
						return;
					}
					queryTxn(txnId);
				}

				@Override
				public void onFailure(String errorCode) {
					showAlert("", ErrorMessages.getMessage(TransationActivity.this, errorCode));
				}
			});
		} else {
			caldaViaApi.removePerso();
			startActivity(new Intent(this, LaunchActivity.class));
			finish();
		}
	}

	/**
	 * Entry point after the update check. With no txnId, the security checks run until the
	 * application is marked initialized, then the latest ID is fetched; otherwise the given ID is
	 * queried. Because fetchLatestTxnId stores the ID it finds, later calls take the second
	 * branch.
	 */
	void loadData() {
		if (txnId.isEmpty()) {
			if (!((BrasaNorApplication) getApplicationContext()).isInitialized()) {
				Log.logVerbose("DEVLOG@@@@@@", "檢查ROOT");
				checkSecurity();
			}
			fetchLatestTxnId();
		} else {
			Log.logVerbose(logTag, "txnId:" + txnId);
			queryTxn(txnId);
		}
	}

	/**
	 * Informational alert with a red centred title whose OK button only closes it; used for the
	 * ADB case.
	 */
	private void showInfoAlert(String message, String body) {
		TextView title = new TextView(this);
		title.setText(message);
		title.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.brasanor_red));
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(22);

		AlertDialog builder = AlertDialogs.showAlert(TransationActivity.this, message, body, false);
		builder.setCustomTitle(title);
		builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();

	}

	/**
	 * Joins seven Build fields, lowercases them and returns true if any listed marker occurs
	 * anywhere in the result. Example: a fingerprint containing "generic" gives true. Any
	 * exception gives false.
	 */
	static boolean isEmulator() {
		try {
			String buildDetails = (Build.FINGERPRINT + Build.DEVICE + Build.MODEL + Build.BRAND + Build.PRODUCT + Build.MANUFACTURER + Build.HARDWARE).toLowerCase();
			if (buildDetails.contains("generic") ||
					buildDetails.contains("unknown") ||
					buildDetails.contains("emulator") ||
					buildDetails.contains("sdk") ||
					buildDetails.contains("genymotion") ||
					buildDetails.contains("x86") ||
					buildDetails.contains("goldfish") ||
					buildDetails.contains("test-keys")) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Checks run in this order and at most one of these dialogs opens directly: emulator (fatal),
	 * root (warning, then consent), missing consent, then ADB debugging on. The application is
	 * marked initialized whatever the outcome, so loadData does not repeat these checks.
	 */
	private void checkSecurity() {
		RootChecker rootChecker = new RootChecker(this);
		Log.logVerbose(logTag, "isRoot:" + rootChecker.isRooted());
		if (isEmulator()) {
			showFatalAlert("", ErrorMessages.getMessage(this, "A003"));
		} else if (rootChecker.isRooted()) {
			showWarningDialog(getString(R.string.alert_message_root_title), getString(R.string.alert_message_root));
		} else if (!PreferenceStore.isPermissionGranted(this, "v2")) {
			showConsentDialog("提醒您", getString(R.string.alert_permissions));
		} else if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1) {
			showInfoAlert(getString(R.string.alert_message_root_title), getString(R.string.alert_message_adb));
		}

		((BrasaNorApplication) getApplicationContext()).setInitialized(true);
	}
}
