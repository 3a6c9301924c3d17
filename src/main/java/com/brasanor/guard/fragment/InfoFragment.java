package com.brasanor.guard.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;
import com.caldavia.brasanor.api.listener.CaldaViaBrasaNorListener;
import com.brasanor.guard.DeviceNameEditActivity;
import com.brasanor.guard.LaunchActivity;
import com.brasanor.guard.R;
import com.brasanor.guard.model.BranchBrief;
import com.brasanor.util.AlertDialogs;
import com.brasanor.util.ErrorMessages;
import com.brasanor.util.JsonHelper;
import com.brasanor.util.Log;
import com.brasanor.util.Md5Hasher;
import com.brasanor.util.PreferenceStore;
import com.brasanor.util.MaterialDialogs;

/**
 * Shows the device's name, status, registration date and id plus the app version, and lets the
 * user allow or block screenshots and open the name editor. onCreateView wires the screenshot
 * switch and the name row and calls initProgressDialog, which also fetches the CaldaViaBoxAPI
 * instance; onResume then calls loadDeviceInfo, so each return to the screen fetches the data
 * again. loadDeviceInfo first checks the stored device id against the API's id; on a mismatch it
 * calls removePerso and restarts at LaunchActivity, otherwise getDevInfo's listener shows
 * progress, fills deviceInfo from the JSON reply and calls showDeviceInfo, or shows an error with
 * Retry.
 */
public class InfoFragment extends Fragment {
    private View rootView;
    private Activity hostActivity;
    private CaldaViaBoxAPI deviceApi;

    private LinearLayout deviceLayout;
    private Switch secureSwitch;

    private String tag = getClass().getSimpleName();

    private MaterialDialog progressDialog = null;
    /**
     * Reused holder for the reply: title keeps DeviceName, content DeviceStatus and detail
     * RegisterDate.
     */
    private BranchBrief deviceInfo = new BranchBrief();

    /**
     * Maps the numeric status string to a label: 0 to info_normal, 1 to info_resgistering, 2 to
     * info_locked and 3 to info_blocked. Any other number, and text that does not parse such as ""
     * or "x", gives an empty string.
     */
    private String statusToText(String status) {
	try {
	    switch (Integer.parseInt(status)) {
		case 0:
		    return getString(R.string.info_normal);
		case 1:
		    return getString(R.string.info_resgistering);
		case 2:
		    return getString(R.string.info_locked);
		case 3:
		    return getString(R.string.info_blocked);
		default:
		    return "";
	    }
	} catch (NumberFormatException e) {
	    return "";
	}
    }

    private void loadDeviceInfo() {
	// Runs before any request. If checkMd5 fails, removePerso is called, LaunchActivity is started
	// and the host is finished, so nothing else on this screen loads.
	if (!Md5Hasher.checkMd5(PreferenceStore.getDeviceId(getActivity()), deviceApi.getDeviceID())) {
	    deviceApi.removePerso();
	    startActivity(new Intent(getActivity(), LaunchActivity.class));
	    getActivity().finish();
	    return;
	}

	deviceApi.getDevInfo(deviceApi.getDeviceID(), new CaldaViaBrasaNorListener() {
	    @Override
	    public void onBegin() {
		if (progressDialog != null) {
		    progressDialog.show();
		}
	    }

	    @Override
	    public void onFailure(String msg) {
		// ErrorMessages turns the API's message into display text for the alert that offers Retry
		// and OK.
		showError("", ErrorMessages.getMessage(hostActivity, msg));
	    }

	    @Override
	    public void onFinish() {
		if (progressDialog != null) {
		    progressDialog.dismiss();
		}
	    }

	    @Override
	    public void onSuccess(String msg) {
		Log.logVerbose(tag, "deviceInfo message:" + msg);
		    deviceInfo.setTitle(JsonHelper.optJsonString(msg, "DeviceName"));
		    deviceInfo.setContent(JsonHelper.optJsonString(msg, "DeviceStatus"));
		    deviceInfo.setDetail(JsonHelper.optJsonString(msg, "RegisterDate"));

		    // Drawn only after all three fields are stored, since showDeviceInfo reads them back
		    // from deviceInfo.
		    showDeviceInfo();
		}
	});
    }

    private void showError(String title, String message) {
	AlertDialog dialog = AlertDialogs.showAlert(hostActivity, title, message, false);
	// Retry reruns the whole load, including the device id check.
	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_button_retry),
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			loadDeviceInfo();
		    }
		});
	// OK closes the host activity instead of staying on an empty page.
	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		hostActivity.finish();
	    }
	});
	dialog.show();
    }

    /**
     * Also sets hostActivity and deviceApi, so it has to run before loadDeviceInfo; onCreateView
     * calls it ahead of onResume.
     */
    private void initProgressDialog() {
	hostActivity = getActivity();
	MaterialDialog.Builder builder = MaterialDialogs
		.buildDialog(hostActivity, getString(R.string.progress_message_loading));
	builder.negativeText(R.string.alert_button_cancel);
	builder.callback(new MaterialDialog.ButtonCallback() {
		      @Override
		      public void onNegative(MaterialDialog dialog) {
			  // Cancel only hides the dialog; nothing here stops the pending getDevInfo request,
			  // whose callbacks still run.
			  progressDialog.dismiss();
		      }
		  });

	progressDialog = builder.build();
	deviceApi = CaldaViaBoxAPI.getInstance();
    }

    /**
     * Fills the text views from deviceApi and deviceInfo; the status passes through statusToText,
     * so an unknown code shows as empty.
     */
    private void showDeviceInfo() {
	((TextView) rootView.findViewById(R.id.info_textView3)).setText(R.string.info_device_id);
	((TextView) rootView.findViewById(R.id.info_textView3s)).setText(deviceApi.getDeviceID());
	((TextView) rootView.findViewById(R.id.info_textView10s)).setText(deviceInfo.getTitle());
	((TextView) rootView.findViewById(R.id.info_textView5s)).setText(statusToText(deviceInfo.getContent()));
	((TextView) rootView.findViewById(R.id.info_textView4s)).setText(deviceInfo.getDetail());

	// Stays empty if the package lookup fails.
	String version = "";
	try {
	    PackageManager manager = hostActivity.getPackageManager();
	    PackageInfo info = manager.getPackageInfo(hostActivity.getPackageName(), 0);
	    version = info.versionName;
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}
	((TextView) rootView.findViewById(R.id.info_textView9s)).setText(version);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	super.onCreateView(inflater, container, savedInstanceState);
	
	rootView = inflater.inflate(R.layout.fragment_info, container, false);

	// 螢幕截圖
	secureSwitch = (Switch) rootView.findViewById(R.id.switch1);
	// Stores "1" to allow screenshots and "0" to block them, then reads the preference back and
	// clears or adds FLAG_SECURE on the host window, which blocks screenshots while set.
	secureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
		    PreferenceStore.setScreenshot(getActivity(), "1");
		} else {
		    PreferenceStore.setScreenshot(getActivity(), "0");
		}
		Window w = getActivity().getWindow();
		if (PreferenceStore.getScreenshot(getActivity()).equals("1")) {
		    w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		} else {
		    w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	    }
	});

	// Because the listener is attached first, a state change made here also writes the preference
	// and reapplies the window flag.
	if (PreferenceStore.getScreenshot(getActivity()).equals("1")) {
	    secureSwitch.setChecked(true);
	} else {
	    secureSwitch.setChecked(false);
	}

	deviceLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_button);
	deviceLayout.setOnClickListener(deviceNameClickListener);

	initProgressDialog();

	return rootView;    	
    }

    @Override
    public void onResume() {
	super.onResume();
	// Runs on every resume, so the page fetches the info again after returning from the name
	// editor.
	loadDeviceInfo();
    }

    /**
     * Opens DeviceNameEditActivity; a changed name appears once onResume reloads the info.
     */
    private View.OnClickListener deviceNameClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    Intent intent = new Intent(hostActivity, DeviceNameEditActivity.class);
	    startActivity(intent);
	}
    };
}
