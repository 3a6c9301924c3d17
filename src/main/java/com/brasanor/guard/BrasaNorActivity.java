/*
 * Hosts the app's main screen: it swaps content fragments in the R.id.brasanor_fragment container,
 * tracks the device position and runs a server version check. initViews wires four buttons. Their
 * listeners check the network and then call replaceFragment, which hands the chosen fragment to
 * showFragment. The validate-record and info fragments are cached in fields and reused. onCreate
 * starts location updates when permission allows and fetches an FCM token in the background. Both
 * onStart and the token fetch call checkUpdate with pushId, which may put a forced or optional
 * update dialog into the shared dialog field.
 */
package com.brasanor.guard;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;
import com.caldavia.brasanor.api.listener.CaldaViaBrasaNorListener;
import com.brasanor.guard.branch.BranchListParser;
import com.brasanor.guard.fragment.AllBankFragment;
import com.brasanor.guard.fragment.ChooseCityFragment;
import com.brasanor.guard.fragment.InfoFragment;
import com.brasanor.guard.fragment.NearbyBankFragment;
import com.brasanor.guard.fragment.TransactionFragment;
import com.brasanor.util.AlertDialogs;
import com.brasanor.util.ErrorMessages;
import com.brasanor.util.JsonHelper;
import com.brasanor.util.Log;
import com.brasanor.util.Md5Hasher;
import com.brasanor.util.PreferenceStore;

/**
 * Main screen. It hosts the branch-finder, validate-record and info fragments in
 * R.id.brasanor_fragment and tracks the device location in latitude/longitude as a LocationListener.
 */
public class BrasaNorActivity extends AppCompatActivity implements LocationListener {

    private final String logTag = getClass().getSimpleName();
    /**
     * Set in initViews, which runs from onCreate, so it exists before onStart calls checkUpdate.
     */
    private CaldaViaBoxAPI boxApi;

    private LocationManager locationManager;
    /**
     * Created fresh for each activity instance and handed out through getBankDataHolder.
     */
    private BranchListParser bankDataHolder;

    // version update
    Dialog dialog;

    // fragment
    TransactionFragment validateRecordFragment;
    /**
     * Cached so that repeated clicks show the same instance; the info click listener compares it
     * with the fragment currently in the container.
     */
    InfoFragment infoFragment;

    // button main view
    private Button nearBankButton;
    private Button allBankButton;
    private ImageButton validateRecordButton;
    private ImageButton infoButton;

    /**
     * 推播ID
     */
    private String pushId = "";
    /**
     * Filled by the first successful request in fetchFcmToken and not requested again while it is
     * non-null.
     */
    private String fcmToken;

    /**
     * Both coordinates stay 0 until the first fix arrives through onLocationChanged, which
     * overwrites both together.
     */
    public double latitude = 0; // latitude
    public double longitude = 0; // longitude

    /**
     * Lets the AsyncTask in fetchFcmToken reach the activity, since `this` there is the task.
     */
    private Activity activity = this;

    /**
     * Called from onCreate with the intent extras, so boxApi and locationManager exist before
     * checkLocationSettings and checkUpdate use them. It also picks the first fragment from the
     * "callType" extra: "nearBank", "allBank" and "validateRecord" map to their fragments, and any
     * other non-null value shows the info fragment. With no extras or no callType, the transaction
     * fragment is shown.
     */
    private void initViews(Bundle b) {
        this.boxApi = CaldaViaBoxAPI.getInstance();
        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        bankDataHolder = new BranchListParser();

        // main view button
        nearBankButton = (Button) findViewById(R.id.brasanor_near_bank_btn);
        nearBankButton.setOnClickListener(nearBankClickListener);

        allBankButton = (Button) findViewById(R.id.brasanor_all_bank_btn);
        allBankButton.setOnClickListener(allBankClickListener);

        validateRecordButton = (ImageButton) findViewById(R.id.brasanor_validate_record_imgBtn);
        validateRecordButton.setOnClickListener(validateRecordClickListener);

        infoButton = (ImageButton) findViewById(R.id.brasanor_info_imgBtn);
        infoButton.setOnClickListener(infoClickListener);

        if (b != null && b.getString("callType") != null) {

            String callType = b.getString("callType");

            Fragment newFragment = null;

            if (callType.equals("nearBank")) {
                newFragment = new NearbyBankFragment();
            } else if (callType.equals("allBank")) {
                newFragment = new AllBankFragment();
            } else if (callType.equals("validateRecord")) {
                // On a fresh activity the cached field is still null, so a new instance is created
                // and then stored.
                newFragment = validateRecordFragment != null ? validateRecordFragment : new TransactionFragment();
                validateRecordFragment = (TransactionFragment) newFragment;
            } else {// info
                newFragment = infoFragment != null ? infoFragment : new InfoFragment();
                infoFragment = (InfoFragment) newFragment;
            }

            showFragment(newFragment);

        } else {
            validateRecordFragment = validateRecordFragment != null ? validateRecordFragment : new TransactionFragment();
            showFragment(validateRecordFragment);
        }
    }

    //連接ALL API SERVER SIGNUP v2
    private void checkUpdate(final String pushId) {
        // Goes on only when the stored device ID passes Md5Hasher.checkMd5 against the API's
        // device ID. Otherwise it clears the personalization, opens LaunchActivity and finishes
        // this screen. It runs on every onStart and again from fetchFcmToken when a new token
        // arrives, so it can run twice in a row.
        final String deviceID = PreferenceStore.getDeviceId(this);
        //驗證DeviceID與常數比對
        if (Md5Hasher.checkMd5(deviceID, boxApi.getDeviceID())) {
            boxApi.checkUpdate(boxApi.getDeviceID(), pushId, PreferenceStore.getAppVersion(this), new CaldaViaBrasaNorListener() {
                @Override
                public void onBegin() {

                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onFailure(String message) {
                    // The server message is mapped through ErrorMessages before the fatal dialog
                    // shows it.
                    message = ErrorMessages.getMessage(BrasaNorActivity.this, message);
                    showFatalDialog("", message);
                }

                @Override
                public void onSuccess(String message) {
                    Log.logVerbose(logTag, "check Update message:" + message);
                    // "Y" builds a dialog with only an update button, and "U" one with update and
                    // continue buttons. Any other value, including a missing one, returns early
                    // and leaves an earlier dialog as it is.
                    String VerUpdate = JsonHelper.optJsonString(message, "VerUpdate");
                    // A dialog an earlier check left open; the new one replaces it on screen too.
                    Dialog earlier = dialog;
                    if ("Y".equals(VerUpdate)) {//強制更新
                        dialog = new Dialog(BrasaNorActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_verup_info);
                        Button btnUpdate = (Button) dialog.findViewById(R.id.button13);
                        btnUpdate.setOnClickListener(updateClickListener);
                    } else if ("U".equals(VerUpdate)) {//可更新可繼續
                        dialog = new Dialog(BrasaNorActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_verup_continute);
                        Button btnUpdate = (Button) dialog.findViewById(R.id.btnUpdate);
                        btnUpdate.setOnClickListener(updateClickListener);
                        Button btnContinute = (Button) dialog.findViewById(R.id.btnContinute);
                        btnContinute.setOnClickListener(continueClickListener);
                    } else {
                        return;
                    }
                    // The earlier dialog is dismissed only after a new one has been built, so an
                    // early return keeps it on screen.
                    if (earlier != null) earlier.dismiss();
                    dialog.show();
                    // Back and outside touches cannot close it; only the update or continue
                    // listeners dismiss it, and they act on the dialog field, which is this newest
                    // dialog.
                    dialog.setCancelable(false);
                }
            });
        } else {

            // Clearing personalization before relaunching makes LaunchActivity start without the
            // stored data.
            boxApi.removePerso();
            startActivity(new Intent(BrasaNorActivity.this, LaunchActivity.class));
            finish();

        }
    }

    /**
     * The OK listener adds nothing; the AlertDialog button dismisses the dialog by itself.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog alertDialog = AlertDialogs.showAlert(this, title, message, false);
        alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(R.string.alert_button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Takes the package name from the "openurlscheme" extra. It looks for a matching task and
     * moves it to the front; when none matches, it starts that package's launch intent. Any
     * exception from that start is swallowed, so onCreate goes on.
     */
    private void bringAppToFront(String appPackageName) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        boolean found = false;

        // From Lollipop on, the task list comes from getAppTasks; older releases scan
        // getRunningTasks and match on the top activity's package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                if (task.getClass().getPackage().equals(appPackageName)) {
                    found = true;
                    activityManager.moveTaskToFront(task.getTaskInfo().id, 0);
                    break;
                }
            }
        } else {
            for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
                if (task.topActivity.getPackageName().equals(appPackageName)) {
                    found = true;
                    activityManager.moveTaskToFront(task.id, 0);
                    break;
                }
            }
        }

        // if not found
        if (!found) {
            try {
                startActivity(getPackageManager().getLaunchIntentForPackage(appPackageName));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Pressing OK clears the personalization and finishes the activity only when the message
     * contains "0001"; for any other message it just closes the dialog.
     */
    private void showFatalDialog(String title, final String message) {

        AlertDialog alertDialog = AlertDialogs.showAlert(this, title, message, false);
        alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(R.string.alert_button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (message.contains("0001")) {
                            boxApi.removePerso();

                            finish();
                        }
                    }
                });
        alertDialog.show();
    }

    /**
     * Reapplies the screenshot setting and then picks a fragment for the clicked button id. An
     * empty container always gets NearbyBankFragment, whatever the id. The all-bank id maps to
     * ChooseCityFragment here, whereas initViews maps "allBank" to AllBankFragment. Any unmatched
     * id shows the info fragment.
     */
    private void replaceFragment(int bid) {

        Window window = getWindow();
        if (PreferenceStore.getScreenshot(this).equals("1")) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }


        Fragment newFragment = null;

        if(getFragmentManager().findFragmentById(R.id.brasanor_fragment)==null){
            Log.logVerbose("flag","replaceFragment default");
            newFragment = new NearbyBankFragment();

        }else if (bid == R.id.brasanor_near_bank_btn) {
            Log.logVerbose("flag","replaceFragment brasanor_near_bank_btn");
            newFragment = new NearbyBankFragment();

        } else if (bid == R.id.brasanor_all_bank_btn) {
            Log.logVerbose("flag","replaceFragment brasanor_all_bank_btn");
            newFragment = new ChooseCityFragment();
        } else if (bid == R.id.brasanor_validate_record_imgBtn) {
            newFragment = validateRecordFragment != null ? validateRecordFragment : new TransactionFragment();
            validateRecordFragment = (TransactionFragment) newFragment;
        } else {// bid == R.id.brasanor_info_imgBtn
            newFragment = infoFragment != null ? infoFragment : new InfoFragment();
            infoFragment = (InfoFragment) newFragment;
        }

        showFragment(newFragment);
    }

    /**
     * All four button listeners show the m004 alert when offline and leave the current fragment in
     * place.
     */
    private View.OnClickListener nearBankClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!SignupActivity.isNetworkAvailable(getApplicationContext())) {
                showAlertDialog("", getString(R.string.alert_message_m004));

            } else {
                replaceFragment(R.id.brasanor_near_bank_btn);
            }
        }
    };

    private View.OnClickListener allBankClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!SignupActivity.isNetworkAvailable(getApplicationContext())) {
                showAlertDialog("", getString(R.string.alert_message_m004));

            } else {
                replaceFragment(R.id.brasanor_all_bank_btn);
            }
        }
    };

    private View.OnClickListener validateRecordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!SignupActivity.isNetworkAvailable(getApplicationContext())) {
                showAlertDialog("", getString(R.string.alert_message_m004));

            } else {
                // Taken before the replace, so it records whether this same cached instance is
                // already on screen. If it is, onResume is called by hand so the fragment
                // refreshes its content.
                boolean needUpdate = validateRecordFragment != null
                        && validateRecordFragment == getFragmentManager().findFragmentById(R.id.brasanor_fragment);

                replaceFragment(R.id.brasanor_validate_record_imgBtn);

                if (needUpdate) validateRecordFragment.onResume();
            }
        }
    };

    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!SignupActivity.isNetworkAvailable(getApplicationContext())) {
                showAlertDialog("", getString(R.string.alert_message_m004));

            } else {
                boolean needUpdate = infoFragment != null && infoFragment == getFragmentManager().findFragmentById(R.id.brasanor_fragment);

                replaceFragment(R.id.brasanor_info_imgBtn);

                if (needUpdate) infoFragment.onResume();
            }
        }
    };

    //私訂的onClickListener for checkUpdate()
    private View.OnClickListener updateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The dialog field holds the newest update dialog built by checkUpdate.
            dialog.dismiss();
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            try {
                // Tries the market: scheme first and falls back to the https store page when no
                // app handles it. In both cases the activity then finishes.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            Log.logVerbose("onSuccess", "前往GOOGLEPLAY更新");
            finish();
        }
    };

    //私訂的onClickListener for checkUpdate()
    private View.OnClickListener continueClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dismissing only the dialog lets the user keep using the current version.
            dialog.dismiss();
        }
    };

    @Override
    public void onBackPressed() {
        // Every showFragment call adds a back-stack entry, including the first one. With the
        // initial fragment plus one click the count is 2, so back pops. With only the initial
        // entry, or while the cached validate-record fragment is shown, back finishes the
        // activity.
        FragmentManager fm = getFragmentManager();
        boolean needPop = (validateRecordFragment != fm.findFragmentById(R.id.brasanor_fragment))
                && 1 < fm.getBackStackEntryCount();
        if (needPop) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brasanor);
        Log.logVerbose(this.logTag, "onCreate:" + this);

        // Must run before checkLocationSettings, which needs locationManager.
        initViews(getIntent().getExtras());

        // start location updates if the permission is granted
        checkLocationSettings();

        // negotiate fcm id
        fetchFcmToken();

        // When the launching intent names a package in "openurlscheme", that app is brought
        // forward.
        if (getIntent().getStringExtra("openurlscheme") != null) {
            bringAppToFront(getIntent().getStringExtra("openurlscheme"));
        }

        // Logs whether the stored device ID matches the hash of the box API's device ID.
        try {
            // Only logs the comparison; any exception, for example from a null ID, is printed so
            // onCreate continues.
            String device = PreferenceStore.getDeviceId(this);
            String other = CaldaViaBoxAPI.getInstance().getDeviceID();
            String otherHash = Md5Hasher.toHex(Md5Hasher.md5Digest(other.getBytes()));
            Log.logVerbose(logTag, "DevID match:" + device.equals(otherHash));
        } catch (Exception e) {
            e.printStackTrace();
        }


        //同意聲明
        if(!PreferenceStore.isPermissionGranted(this, "v2")) {
            // Shown on each creation until the positive button stores the "v2" consent flag.
            showConsentDialog("提醒您", getString(R.string.alert_permissions));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the location callbacks so they do not outlive the activity.
        stopLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.logVerbose(this.logTag, "## onLocationChanged is called ");
        // Also called directly by startLocationUpdates with the last known location.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        Log.logVerbose("location", getLocationText());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 handles the location permission and starts updates when granted. Code 2 handles
        // the call permission and only shows a toast. Other codes are only logged.
        switch (requestCode) {

            case 1: {
                // An empty result array, as when the request is cancelled, is treated as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.logVerbose(logTag, "##PERMISSION_GRANTED");

                    startLocationUpdates();

                } else {
                    Log.logVerbose(logTag, "##NOT PERMISSION_GRANTED");
                }
                return;
            }
            case 2: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    Toast.makeText(this, "撥打權限已啟用", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                Log.logVerbose(logTag, "##requestCode:" + requestCode);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Window window = getWindow();
        // A stored value of "1" allows screenshots by clearing FLAG_SECURE; any other value sets
        // it. It is reapplied on every resume.
        if (PreferenceStore.getScreenshot(this).equals("1")) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // pushId is empty until the token fetch fills it or the stored token is loaded. The check
        // runs on every start, including a return from the background.
        if (pushId.isEmpty()) pushId =  PreferenceStore.getGcmToken(activity);
        checkUpdate(pushId);

        // check NetWork
        if (!SignupActivity.isNetworkAvailable(getApplicationContext())) { // 無網
            showAlertDialog("", getString(R.string.alert_message_m004));
        }
    }

    /**
     * Retrieves a token from Google Firebase Service.
     * If it differs from the stored one, it is saved and an update check is run with it.
     */
    private void fetchFcmToken() {
        // Runs the token request off the main thread up to three times, stopping at the first
        // non-empty result. A failed attempt is printed and the loop tries again.
        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                for (int i = 0; i < 3; i++) {
                    try {
                        if (fcmToken == null) {
                            fcmToken = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
                        }
                        pushId = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
                        Log.logVerbose(logTag, "fcm pushId:"+pushId);
                        if (!pushId.isEmpty()) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread. It returns when the token is empty or equals the stored
                // one; for example, a stored "" and a new "abc" mean "abc" is saved and
                // checkUpdate runs again.
                String localPushId = PreferenceStore.getGcmToken(activity);
                if (pushId.isEmpty() || localPushId.equals(pushId)) {
                    return;
                }
                // Save the value for next call of App.
                PreferenceStore.setGcmToken(activity, pushId);
                checkUpdate(pushId);
            }
        }.execute(null, null, null);
    }


    // ------------------ fragment -----------------

    public void showFragment(Fragment newFragment) {

        // Every call is added to the back stack without a name, even when the same fragment is
        // chosen again, and onBackPressed counts these entries.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                android.R.animator.fade_in,
                android.R.animator.fade_out);
        // Replace whatever is in the fragment_container view with this
        // fragment, and add the transaction to the back stack so the user
        // can navigate back
        transaction.replace(R.id.brasanor_fragment, newFragment);
        transaction.addToBackStack(null);
        // Commit the transaction
        transaction.commit();
    }

    /**
     * stop location manager
     */
    public void stopLocationUpdates() {
        // Returns without removing updates when neither fine nor coarse location is granted;
        // otherwise this listener is removed from locationManager.
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(this);
    }

    /**
     * call location manager
     */
    private void startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

		Log.logVerbose(logTag, "currentLocation NETWORK_PROVIDER ");

		// Feeding the last known network location at once gives the coordinates a value before the
		// first live update.
		Location currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		Log.logVerbose(logTag, "currentLocation = " + currentLocation);

		if (currentLocation != null)
			onLocationChanged(currentLocation);

		// Checks that a provider exists, not that it is enabled. Network updates are preferred, at
		// 200 ms minimum time and 1 m minimum distance. GPS is used only when no network provider
		// exists, with 0 m distance.
		if (locationManager.getAllProviders().contains(
				LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 200, 1, this);
		} else if (locationManager.getAllProviders().contains(
				LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 200, 0, this);
		}

	}

    private void checkLocationSettings() {
        // Only logs a disabled network provider; it does not stop the start.
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isNetworkEnabled) Log.logVerbose(logTag, "isNetworkEnabled:" + isNetworkEnabled);
        // From Android M on, updates start only with fine location permission. Older releases go
        // straight to startLocationUpdates, which accepts fine or coarse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.logVerbose(logTag, "checkLocationPermission:" + hasFineLocationPermission());
            if (!hasFineLocationPermission()) {
                return;
            }
        }
        startLocationUpdates();
    }


    public BranchListParser getBankDataHolder() {
        return bankDataHolder;
    }

    public String getLocationText() {
        return "mylat:" + this.latitude + ", mylon:" + this.longitude;
    }

    public boolean hasFineLocationPermission() {
        // checkCallingOrSelfPermission also counts a permission held by a calling process.
        int permissionCheck = checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasCallPhonePermission() {
        int permissionCheck = checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Builds a consent dialog with an HTML message and a red, centered custom title. The positive
     * button stores consent "v2", and the negative one finishes the activity. The link movement
     * method is set after show, because the message view can be found only once the dialog is
     * shown.
     */
    private void showConsentDialog(String title,String message) {
        TextView customTitle = new TextView(this);
        customTitle.setText(title);
        customTitle.setTextColor(ContextCompat.getColor(this,R.color.brasanor_red));
        customTitle.setPadding(10, 10, 10, 10);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextSize(22);
        AlertDialog dialog = AlertDialogs.showHtmlAlert(this, title, message, false);
        dialog.setCustomTitle(customTitle);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "同意", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PreferenceStore.setPermissionGranted(BrasaNorActivity.this, "v2");
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "不同意", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.show();
        TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
