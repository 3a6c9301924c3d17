/*
 * A process-wide singleton facade that checks caller input and local device state, then forwards
 * each request to a KtbApi client and turns its results into JSON strings. initSDK must succeed
 * first. It stores the context, builds the KtbApi with an optional TLS context made from the
 * certificates under assets/cer, and sets sdkInitialized, which getDeviceID, checkPerso and the
 * guard in most public calls read. Asynchronous calls report through a CaldaViaBrasaNorListener:
 * its onBegin, onFailure and onFinish are passed straight through from the KtbApi callback, while
 * onSuccess receives a JSON string built from the KtbResult. Synchronous calls return either JSON
 * text or a bare error code string, so callers tell them apart by content.
 */
package com.caldavia.brasanor.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.caldavia.crypto.ByteCodec;
import com.caldavia.crypto.DeviceIdentity;
import com.caldavia.brasanor.api.listener.CaldaViaBrasaNorListener;
import com.caldavia.brasanor.api.vo.KtbResult;
import com.caldavia.brasanor.api.vo.KtbTxn;
import com.caldavia.support.AppLogger;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CaldaViaBoxAPI
 *
 */
public class CaldaViaBoxAPI {

    // current class tag

    private final String tag = CaldaViaBoxAPI.class.getSimpleName();
    /**
     * Set to true only at the end of a successful initSDK and never reset in this class. While it
     * is false, apiClient is unset, and the guarded calls stop at the M035 check before touching
     * it.
     */
    private boolean sdkInitialized = false;

    /**
     * Eagerly created at class load. The static field ends up holding the Android Context stored
     * by initSDK for the life of the process, which is what the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak") private static CaldaViaBoxAPI sharedInstance = new CaldaViaBoxAPI();
    /**
     * Replaced by a new KtbApi on every successful initSDK, so calling initSDK again with another
     * server switches all later calls to that server.
     */
    private KtbApi apiClient;
    /**
     * Stays null until initSDK runs. While it is null, the device-status checks in the public
     * calls are skipped and the M035 check answers instead.
     */
    private Context context;

    /**
     * Returns the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name
     * comes back: "root.cer" gives "cer" and "readme" gives "readme".
     */
    private String getFileExtension(String path) {
        return path.substring(path.lastIndexOf(".") + 1, path.length());
    }

    /**
     * Builds a TLS context whose key and trust managers both come from one in-memory PKCS12 store
     * filled with the X.509 certificates under assets/cer. Any exception is printed and the result
     * becomes null, which initSDK passes to KtbApi unchanged.
     */
    private SSLContext createSslContext(Context ctx) {

        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");

            // Load the key store.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // Loading with a null stream creates an empty store, and this must happen before any
            // entry can be added.
            ks.load(null, null);

            // add every .cer file bundled under assets/cer as a trusted certificate

            String[] certs = ctx.getAssets().list("cer");

            // An empty or missing folder leaves the store empty, and the context is still built
            // from it.
            if(certs!=null && certs.length !=0){
                for (int i = 0; i<certs.length; i++){
                    // Only names ending in "cer" after the last dot are loaded and other assets
                    // are skipped. The alias index i still counts the skipped ones, so aliases can
                    // jump, for example trust0 then trust2.
                    if(getFileExtension(certs[i]).equals("cer")){
                        InputStream cert = ctx.getAssets().open("cer/" + certs[i]);
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        Certificate ca = cf.generateCertificate(cert);
                        // Aliases use the array index so each certificate gets its own entry;
                        // reusing an alias would overwrite the earlier certificate.
                        ks.setCertificateEntry("trust" + i, ca);
                    }
                }
            }

            // Create a key manager factory from the key store.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store holds only certificate entries, so the resulting key managers carry no
            // private keys.
            kmf.init(ks, null);

            // Create a trust manager factory from the trust store.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same store feeds the trust managers, so server certificates are checked against
            // the bundled certificates.
            tmf.init(ks);

            // Create an SSL context and initialise.
            sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as an unreadable asset or a bad certificate, discards the partly
            // built context. Callers then get null rather than an SSLContext that was never
            // initialised.
            sc = null;
        }

        return sc;

    }

    /**
     * Below API 26 this returns true without asking. Before initSDK has set the context there is
     * nothing to ask either, and the sdkInitialized check that follows answers M035.
     */
    private boolean hasPhoneStatePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null ||
                context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * getInstance
     *
     * @return CaldaViaBoxAPI
     */
    public static CaldaViaBoxAPI getInstance() {
        // Always returns the one instance created at class load, so state set by initSDK is shared
        // by every caller.
        return sharedInstance;
    }

    /**
     * cancelVerifying
     *
     * @param deviceId               String
     * @param txnId                  String
     * @param caldaViaBrasaNorListener CaldaViaBrasaNorListener
     */
    public void cancelVerifying(final String deviceId, final String txnId,
                                final CaldaViaBrasaNorListener caldaViaBrasaNorListener) {

        // Guards run in a fixed order, and the first one that fails ends the call with a single
        // onFailure and no onBegin or onFinish. The order is permission, then device status, then
        // initialisation, then arguments.
        if (!hasPhoneStatePermission()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED);
            return;
        }

        // A null context counts as "0000" here, so an uninitialised instance falls through to the
        // M035 check. Otherwise any status other than "0000" is forwarded to the caller as the
        // error code itself.
        String fileStatus = context == null ? "0000" : DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
            caldaViaBrasaNorListener.onFailure(fileStatus);
            return;
        }
        
        // Must come before any use of apiClient, which stays null until initSDK has finished.
        if (!sdkInitialized) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING);
            return;
        }

        if ((deviceId == null) || (deviceId.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M022_DEVICEID_EMPTY);
            return;
        }

        // Both IDs must be non-empty before the device comparison runs.
        if ((txnId == null) || (txnId.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M024_TXN_EMPTY);
            return;
        }

        // apiClient is set by now, so its stored ID can be compared. A caller ID that differs is
        // rejected before any request is sent.
        if (!apiClient.getDeviceId().equals(deviceId)) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M032_DEVICEID_NOTMATCH);
            return;
        }

        // checkPerso also needs KtbApi to report the device as activated. Here it runs after the
        // ID match; in getDevInfo and getTxn it runs before, which changes which code a caller
        // sees when both fail.
        if (!checkPerso()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M002_NO_PERSOFILE);
            return;
        }

        // The anonymous callback forwards onBegin, onFailure and onFinish unchanged and only
        // reshapes onSuccess. A JSON error while doing so becomes M005 on onFailure.
        apiClient.cancelTxn(deviceId, txnId, new KtbApi.ResultCallback() {

            @Override
            public void onSuccess(final KtbResult result) {
                try {
                    JSONObject jsObj1 = new JSONObject();
                    // Only the code and message of the server result reach the caller, as
                    // {"ReturnCode":…,"ReturnMsg":…}.
                    jsObj1.put("ReturnCode", result.getReturnCode());
                    jsObj1.put("ReturnMsg", result.getReturnMsg());
                    caldaViaBrasaNorListener.onSuccess(jsObj1.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    caldaViaBrasaNorListener.onFailure(ErrorCode.M005_INCORRECT_RETURNED_DATA);
                }
            }

            @Override
            public void onBegin() {
                caldaViaBrasaNorListener.onBegin();
            }

            @Override
            public void onFailure(final String message) {
                caldaViaBrasaNorListener.onFailure(message);
            }

            @Override
            public void onFinish() {
                caldaViaBrasaNorListener.onFinish();
            }
        });

    }

    /**
     * checkDevice
     *
     * @param deviceId String
     * @return String
     */
    public String checkDevice(final String deviceId) {

        // Synchronous form of the same guards: each failure is returned as the bare code string
        // instead of being sent to a listener.
        if (!hasPhoneStatePermission()) {
            return ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED;
        }

        String fileStatus = context == null ? "0000" : DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
           return fileStatus;
        }

        if (!sdkInitialized) {
            return ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING;
        }

        // Read before the argument check. It would be empty before initialisation, but the M035
        // guard above has already returned in that case.
        String rawDeviceID = getDeviceID();
        if ((deviceId == null) || (deviceId.isEmpty())) {
            return ErrorCode.M022_DEVICEID_EMPTY;
        }
        // The plain stored ID is tried first. A caller passing exactly what getDeviceID returns
        // gets {"ReturnCode":"0000","ReturnMsg":"DeviceID is match"}.
        if (deviceId.equals(rawDeviceID)) {
            JSONObject jsObj1;
            try {
                jsObj1 = new JSONObject();
                jsObj1.put("ReturnCode", "0000");
                jsObj1.put("ReturnMsg", "DeviceID is match");
            } catch (Exception e) {
                e.printStackTrace();
                return ErrorCode.M032_DEVICEID_NOTMATCH;
            }
            return jsObj1.toString();

        } else {
            // the caller may also pass the encoded form of the device ID
            try {
                // The second accepted form is the MD5 digest of the stored ID's bytes in the
                // platform default charset, turned into hex text by ByteCodec. If hashing throws,
                // rawDeviceID keeps the plain ID, which has already failed to match, so the call
                // ends in M032.
                rawDeviceID = ByteCodec.toHexString(ByteCodec.md5(getDeviceID().getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (deviceId.equals(rawDeviceID)) {
                JSONObject jsObj1 = new JSONObject();
                try {
                    jsObj1.put("ReturnCode", "0000");
                    jsObj1.put("ReturnMsg", "DeviceID is match");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return jsObj1.toString();
            }
        }
        // Reached when neither the plain nor the hashed form equals deviceId.
        return ErrorCode.M032_DEVICEID_NOTMATCH;

    }

    /**
     * checkPerso
     *
     * @return boolean
     */
    public boolean checkPerso() {
        // Evaluates sdkInitialized first, so apiClient is never dereferenced before initSDK has
        // created it. A true result also needs KtbApi to report the device as activated.
        return sdkInitialized && apiClient.isDeviceActivated();
    }

    /**
     * @param deviceId               String
     * @param pushToken               String
     * @param caldaViaBrasaNorListener CaldaViaBrasaNorListener
     */
    public void checkUpdate(String deviceId, final String pushToken, final String ver, final CaldaViaBrasaNorListener caldaViaBrasaNorListener) {

        if (!hasPhoneStatePermission()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED);
            return;
        }

        String fileStatus = context == null ? "0000" : DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
            caldaViaBrasaNorListener.onFailure(fileStatus);
            return;
        }

        if (!sdkInitialized) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING);
            return;
        }

        // An empty deviceId is allowed and sent as the literal "blank", which skips the activation
        // check. A non-empty ID must pass checkPerso but, unlike most calls, is not compared with
        // the stored ID.
        if ((deviceId == null) || (deviceId.isEmpty())) {
            deviceId = "blank";
        } else {
            if (!checkPerso()) {
                caldaViaBrasaNorListener.onFailure(ErrorCode.M002_NO_PERSOFILE);
                return;
            }
        }

        // Push token and version are checked after the device ID. A blank ID on an unactivated
        // device can therefore still fail here with M025 or M031.
        if ((pushToken == null) || (pushToken.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M025_PUSH_EMPTY);
            return;
        }

        if ((ver == null) || (ver.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M031_VER_EMPTY);
            return;
        }

        // KtbApi takes the version before the push token, the reverse of this method's parameter
        // order.
        apiClient.checkVersionUpdate(deviceId, ver, pushToken, new KtbApi.ResultCallback() {
            @Override
            public void onSuccess(final KtbResult result) {
                try {
                    JSONObject jsObj1 = new JSONObject();
                    jsObj1.put("ReturnCode", result.getReturnCode());
                    jsObj1.put("ReturnMsg", result.getReturnMsg());
                    // Besides code and message, the caller gets the update flag and the signup
                    // flag from the result.
                    jsObj1.put("VerUpdate", result.getVerUpdate());
                    jsObj1.put("isSignup", result.getIsSignup());
                    caldaViaBrasaNorListener.onSuccess(jsObj1.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    caldaViaBrasaNorListener.onFailure(ErrorCode.M005_INCORRECT_RETURNED_DATA);
                }
            }

            @Override
            public void onBegin() {
                caldaViaBrasaNorListener.onBegin();
            }

            @Override
            public void onFailure(final String message) {
                caldaViaBrasaNorListener.onFailure(message);
            }

            @Override
            public void onFinish() {
                caldaViaBrasaNorListener.onFinish();
            }
        });
        AppLogger.log(tag, "second context:" + context);

    }

    /**
     * @param deviceId               String
     * @param caldaViaBrasaNorListener CaldaViaBrasaNorListener
     */
    public void getDevInfo(final String deviceId, final CaldaViaBrasaNorListener caldaViaBrasaNorListener) {
        if (!hasPhoneStatePermission()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED);
            return;
        }
        String fileStatus = context == null ? "0000" : DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
            caldaViaBrasaNorListener.onFailure(fileStatus);
            return;
        }

        if (!sdkInitialized) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING);
            return;
        }

        if ((deviceId == null) || (deviceId.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M022_DEVICEID_EMPTY);
            return;
        }

        // Activation is checked before the ID match here, so an unactivated device reports M002
        // even when its ID also differs.
        if (!checkPerso()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M002_NO_PERSOFILE);
            return;
        }

        if (!apiClient.getDeviceId().equals(deviceId)) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M032_DEVICEID_NOTMATCH);
            return;
        }

        apiClient.getDeviceInfo(deviceId, new KtbApi.ResultCallback() {
            @Override
            public void onSuccess(final KtbResult result) {
                try {
                    JSONObject jsObj1;
                    // The server message must itself be JSON object text. Its fields become the
                    // top level of the reply, and ReturnCode is then put over any ReturnCode it
                    // already held. A message that is not an object fails with M005.
                    jsObj1 = new JSONObject(result.getReturnMsg());
                    jsObj1.put("ReturnCode", result.getReturnCode());
                    caldaViaBrasaNorListener.onSuccess(jsObj1.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    caldaViaBrasaNorListener.onFailure(ErrorCode.M005_INCORRECT_RETURNED_DATA);
                }
            }

            @Override
            public void onBegin() {
                caldaViaBrasaNorListener.onBegin();
            }

            @Override
            public void onFailure(final String message) {
                caldaViaBrasaNorListener.onFailure(message);
            }

            @Override
            public void onFinish() {
                caldaViaBrasaNorListener.onFinish();
            }
        });

    }

    /**
     * @return String
     */
    public String getDeviceID() {
        // Returns the ID held by KtbApi once initialised and an empty string otherwise. It skips
        // the permission and status checks the other calls make.
        if (sdkInitialized)
            return apiClient.getDeviceId();
        return "";
    }

    /**
     * @param timeStamp String
     * @return String
     */
    public String getOTP(final String timeStamp) {
        if (!hasPhoneStatePermission()) {
            return ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED;
        }
        String fileStatus = context == null ? "0000" : DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
            return fileStatus;
        }

        if (!sdkInitialized) {
            return ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING;
        }

        // Signs only the caller's timestamp with no transaction data. timeStamp is passed on
        // without an empty check.
        String otp = apiClient.signChallenge(null, timeStamp);
        // Seconds left in the current 30-second window, 30 to 1. For example, a clock ending in
        // 47,890 ms gives 47890 % 30000 = 17890, 17890 / 1000 = 17 seconds gone, and 13 left. The
        // cast applies to the remainder before the division.
        int leftTime = 30 - (int) ((System.currentTimeMillis()) % 30000) / 1000;

        JSONObject jsObj1 = new JSONObject();

        try {
            // The reply always carries ReturnCode "0000". Whatever signChallenge returns goes into
            // OTP, and TimeLeft tells the caller how many seconds remain in the window.
            jsObj1.put("ReturnCode", "0000");
            jsObj1.put("ReturnMsg", "generate OTP success");
            jsObj1.put("OTP", otp);
            jsObj1.put("TimeLeft", leftTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsObj1.toString();
    }

    /**
     * @param qrCode String
     * @return String
     */
    public String getOfflineQRCodeOTP(final String qrCode) {

        if (!hasPhoneStatePermission()) {
            return ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED;
        }

        // Same three guards as getOTP, with failures returned as bare codes.
        String fileStatus = context == null ? "0000" : DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
            return fileStatus;
        }

        if (!sdkInitialized) {
            return ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING;
        }

        String qrtime;
        String txnId;
        String encryptedTxnData = "";
        // The QR payload must be JSON object text. Missing keys default to empty strings rather
        // than failing, so at this point only text that cannot be parsed gives M013.
        try {
            JSONObject jsonObj = new JSONObject(qrCode);
            qrtime = jsonObj.optString("UTCServerTime", "");
            txnId = jsonObj.optString("TxnID", "");
            encryptedTxnData = jsonObj.optString("TxnData", "");
        } catch (JSONException e) {
            e.printStackTrace();
            return ErrorCode.M013_QRCODE_FORMAT_ERROR;
        }

        // The encrypted TxnData is decrypted using the transaction ID. signChallenge then receives
        // the decrypted data and the QR code's server time, in that order.
        String txnData = apiClient.decryptTxnData(txnId, encryptedTxnData);

        String otp = apiClient.signChallenge(txnData, qrtime);

        JSONObject jsObj1 = new JSONObject();

        AppLogger.log(tag, "data1:" + txnData);

        try {
            jsObj1.put("ReturnCode", "0000");
            // The decrypted data must itself parse as a JSON object and is nested under ReturnMsg.
            // If it does not parse, the whole call returns M013 even though the QR text was valid.
            jsObj1.put("ReturnMsg", new JSONObject(txnData));
            jsObj1.put("OTP", otp);

        } catch (JSONException e) {
            e.printStackTrace();
            return ErrorCode.M013_QRCODE_FORMAT_ERROR;
        }

        return jsObj1.toString();
    }

    /**
     * @param deviceId               String
     * @param qrCode                 String
     * @param caldaViaBrasaNorListener CaldaViaBrasaNorListener
     */
    public void getQRCodeTxn(final String deviceId, final String qrCode, final CaldaViaBrasaNorListener caldaViaBrasaNorListener) {

        if (!hasPhoneStatePermission()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED);
            return;
        }

        String fileStatus = context == null ? "0000" : DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
            caldaViaBrasaNorListener.onFailure(fileStatus);
            return;
        }

        if (!sdkInitialized) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING);
            return;
        }

        String txnId;

        // Only TxnID is taken from the QR JSON. A missing key gives an empty ID, which getTxn
        // forwards without an emptiness check.
        try {
            JSONObject jsonObj = new JSONObject(qrCode);
            txnId = jsonObj.optString("TxnID", "");
        } catch (JSONException e) {
            e.printStackTrace();
            caldaViaBrasaNorListener.onFailure(ErrorCode.M013_QRCODE_FORMAT_ERROR);
            return;
        }
        // getTxn repeats the permission, status and initialisation guards before its own device
        // checks, so those guards run twice on this path.
        getTxn(deviceId, txnId, caldaViaBrasaNorListener);

    }

    /**
     * @param deviceId               String
     * @param txnId                  String
     * @param caldaViaBrasaNorListener CaldaViaBrasaNorListener
     */
    public void getTxn(final String deviceId, final String txnId, final CaldaViaBrasaNorListener caldaViaBrasaNorListener) {
        if (!hasPhoneStatePermission()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED);
            return;
        }

        String fileStatus = context == null ? "0000" : DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
            caldaViaBrasaNorListener.onFailure(fileStatus);
            return;
        }

        if (!sdkInitialized) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING);
            return;
        }

        if ((deviceId == null) || (deviceId.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M022_DEVICEID_EMPTY);
            return;
        }

        if (!checkPerso()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M002_NO_PERSOFILE);
            return;
        }

        if (!apiClient.getDeviceId().equals(deviceId)) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M032_DEVICEID_NOTMATCH);
            return;
        }

        // The caller's txnId is not checked for empty here, unlike in cancelVerifying and
        // verifySignOTP.
        apiClient.syncTimeThenFetchOtp(deviceId, txnId, new KtbApi.ResultCallback() {
                    @Override
                    public void onSuccess(final KtbResult result) {
                        try {
                            JSONObject jsObj1 = new JSONObject();
                            jsObj1.put("ReturnMsg", result.getReturnMsg());
                            jsObj1.put("ReturnCode", result.getReturnCode());
                            jsObj1.put("TxnStatus", result.getTxnStatus());
                            jsObj1.put("OTP", result.getQsendOTP());
                            // TxnData from the result must be JSON object text and is nested as an
                            // object. Anything else sends M005 to onFailure instead of calling
                            // onSuccess.
                            jsObj1.put("TxnData", new JSONObject(result.getTxnData()));
                            caldaViaBrasaNorListener.onSuccess(jsObj1.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            caldaViaBrasaNorListener.onFailure(ErrorCode.M005_INCORRECT_RETURNED_DATA);
                        }
                    }

                    @Override
                    public void onBegin() {
                        caldaViaBrasaNorListener.onBegin();
                    }

                    @Override
                    public void onFailure(final String message) {
                        caldaViaBrasaNorListener.onFailure(message);
                    }

                    @Override
                    public void onFinish() {
                        caldaViaBrasaNorListener.onFinish();
                    }
                }
        );

    }

    /**
     * @param deviceId               String
     * @param caldaViaBrasaNorListener CaldaViaBrasaNorListener
     */
    public void getXTxnList(final String deviceId, final CaldaViaBrasaNorListener caldaViaBrasaNorListener) {
        if (!hasPhoneStatePermission()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED);
            return;
        }
        String fileStatus = context == null ? "0000" : DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
            caldaViaBrasaNorListener.onFailure(fileStatus);
            return;

        }

        if (!sdkInitialized) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING);
            return;
        }

        if ((deviceId == null) || (deviceId.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M022_DEVICEID_EMPTY);
            return;
        }
        // The ID match comes before activation here, the reverse of getTxn, so a wrong ID yields
        // M032 even on an unactivated device.
        if (!apiClient.getDeviceId().equals(deviceId)) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M032_DEVICEID_NOTMATCH);
            return;
        }

        if (!checkPerso()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M002_NO_PERSOFILE);
            return;
        }

        apiClient.getTxnList(deviceId, new KtbApi.ResultCallback() {
            @Override
            public void onSuccess(final KtbResult result) {
                try {
                    JSONObject jsObj1 = new JSONObject();
                    jsObj1.put("ReturnCode", result.getReturnCode());
                    jsObj1.put("ReturnMsg", result.getReturnMsg());

                    // Each KtbTxn becomes an object with five fields, in list order. An empty list
                    // still yields "TxnList":[] because the array is added whatever the size.
                    ArrayList<KtbTxn> txList = result.getTxnList();
                    JSONArray jsonArray = new JSONArray();

                    if (txList.size() != 0) {
                        for (int j = 0; j < txList.size(); j++) {
                            KtbTxn ktbTxn = txList.get(j);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("TxnID", ktbTxn.getTxnID());
                            jsonObject.put("TxnStatus", ktbTxn.getTxnStatus());
                            jsonObject.put("TxnChannel", ktbTxn.getTxnChannel());
                            jsonObject.put("TxnType", ktbTxn.getTxnType());
                            jsonObject.put("TxnDate", ktbTxn.getTxnDate());
                            jsonArray.put(jsonObject);
                        }
                    }

                    jsObj1.put("TxnList", jsonArray);
                    caldaViaBrasaNorListener.onSuccess(jsObj1.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // JSON errors on this path report M019 rather than the M005 used by the other
                    // callbacks.
                    caldaViaBrasaNorListener.onFailure(ErrorCode.M019_UNKNOW_ERROR);
                }
            }

            @Override
            public void onBegin() {
                caldaViaBrasaNorListener.onBegin();
            }

            @Override
            public void onFailure(final String message) {
                caldaViaBrasaNorListener.onFailure(message);
            }

            @Override
            public void onFinish() {
                caldaViaBrasaNorListener.onFinish();
            }
        });

    }

    /**
     * Initial CaldaViaBoxAPI
     *
     * @param ctx    the Android context
     * @param server String
     * @return String
     */
    public String initSDK(final Context ctx, final String server) {

        // A null context is rejected before anything is stored, so this failure leaves earlier
        // state untouched.
        if (ctx == null) {
            return ErrorCode.M033_CONTEXT_IS_NULL;
        }

        // The context is stored before the permission check, so it stays set even when a later
        // step fails. hasPhoneStatePermission needs it in order to ask the system.
        context = ctx;

        if (!hasPhoneStatePermission()) {
            return ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED;
        }

        // Unlike in the other calls, this status check always runs, because the context is known
        // to be non-null here.
        String fileStatus = DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
            return fileStatus;
        }

        // A null result or "0000" from resolveDeviceId counts as success. Any other code is
        // replaced by M035 rather than passed through.
        String errorCode = DeviceIdentity.getInstance(ctx).resolveDeviceId();
        if (errorCode != null && !errorCode.equals("0000")) {
            return ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING;
        }

        SSLContext sslContext = null;
        if (server.contains("https://")
            && !(server.contains("http://203.0.113.10:16000") ||
            server.contains("http://service.bank.example:20000"))) {
            sslContext = createSslContext(ctx);
        }
        apiClient = new KtbApi(context, server, sslContext);
        // Set only after the new client exists, so calls guarded by this flag never see a null
        // apiClient.
        sdkInitialized = true;
        return "0000";
    }

    /**
     * registerDevice
     *
     * @param deviceId               String
     * @param pushToken              String
     * @param caldaViaBrasaNorListener CaldaViaBrasaNorListener
     */
    public void registerDevice(final String deviceId, final String pushToken, final CaldaViaBrasaNorListener caldaViaBrasaNorListener) {
        if (!hasPhoneStatePermission()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED);
            return;
        }

        String fileStatus = context == null ? "0000" : DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
            caldaViaBrasaNorListener.onFailure(fileStatus);
            return;
        }

        if (!sdkInitialized) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING);
            return;
        }

        if ((deviceId == null) || (deviceId.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M022_DEVICEID_EMPTY);
            return;
        }
        if (!checkPerso()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M002_NO_PERSOFILE);
            return;
        }

        if (!apiClient.getDeviceId().equals(deviceId)) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M032_DEVICEID_NOTMATCH);
            return;
        }

        // pushToken is not checked for empty here, unlike in signupDevice and checkUpdate.
        apiClient.registerDeviceWithId(deviceId, pushToken, new KtbApi.ResultCallback() {
            @Override
            public void onSuccess(final KtbResult result) {
                try {
                    // As in getDevInfo, the server message must be JSON object text. Its fields
                    // are copied, and then ReturnMsg is overwritten with the raw message string.
                    JSONObject jsObj1 = new JSONObject(result.getReturnMsg());
                    jsObj1.put("ReturnCode", result.getReturnCode());
                    jsObj1.put("ReturnMsg", result.getReturnMsg());
                    caldaViaBrasaNorListener.onSuccess(jsObj1.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    caldaViaBrasaNorListener.onFailure(ErrorCode.M005_INCORRECT_RETURNED_DATA);
                }
            }

            @Override
            public void onBegin() {
                caldaViaBrasaNorListener.onBegin();
            }

            @Override
            public void onFailure(final String message) {
                caldaViaBrasaNorListener.onFailure(message);
            }

            @Override
            public void onFinish() {
                caldaViaBrasaNorListener.onFinish();
            }
        });

    }

    /**
     * Clears the stored perso data
     */
    public void removePerso() {
        // Works directly on DeviceIdentity with none of the guards and uses the stored context, so
        // it relies on initSDK having set it. clearData2 runs before saveData1 writes an empty
        // value.
        DeviceIdentity.getInstance(context).clearData2();
        DeviceIdentity.getInstance(context).saveData1("");

    }

    /**
     * @param deviceId               String
     * @param deviceName             String
     * @param caldaViaBrasaNorListener CaldaViaBrasaNorListener
     */
    public void setXDevInfo(final String deviceId, final String deviceName, final CaldaViaBrasaNorListener caldaViaBrasaNorListener) {

        if (!hasPhoneStatePermission()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED);
            return;
        }

        String fileStatus = context == null ? "0000" : DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
            caldaViaBrasaNorListener.onFailure(fileStatus);
            return;
        }

        if (!sdkInitialized) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING);
            return;
        }

        if ((deviceId == null) || (deviceId.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M022_DEVICEID_EMPTY);
            return;
        }
        // The name check comes before the ID match and activation, so a blank name reports M023
        // whatever the device state.
        if ((deviceName == null) || (deviceName.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M023_DEVICE_NAME_EMPTY);
            return;
        }
        if (!apiClient.getDeviceId().equals(deviceId)) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M032_DEVICEID_NOTMATCH);
            return;
        }

        if (!checkPerso()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M002_NO_PERSOFILE);
            return;
        }

        apiClient.setDeviceInfo(deviceId, deviceName, new KtbApi.ResultCallback() {
            @Override
            public void onSuccess(final KtbResult result) {
                try {
                    JSONObject jsObj1 = new JSONObject();
                    jsObj1.put("ReturnCode", result.getReturnCode());
                    jsObj1.put("ReturnMsg", result.getReturnMsg());
                    caldaViaBrasaNorListener.onSuccess(jsObj1.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    caldaViaBrasaNorListener.onFailure(ErrorCode.M005_INCORRECT_RETURNED_DATA);
                }
            }

            @Override
            public void onBegin() {
                caldaViaBrasaNorListener.onBegin();
            }

            @Override
            public void onFailure(final String message) {
                caldaViaBrasaNorListener.onFailure(message);
            }

            @Override
            public void onFinish() {
                caldaViaBrasaNorListener.onFinish();
            }
        });


    }

    /**
     * @param userId                 String
     * @param activeCode             String
     * @param pushToken              String
     * @param caldaViaBrasaNorListener CaldaViaBrasaNorListener
     */
    public void signupDevice(final String userId, final String activeCode, final String pushToken, final CaldaViaBrasaNorListener caldaViaBrasaNorListener) {

        // No device-status check runs in the signup paths; only permission and initialisation are
        // checked before the arguments.
        if (!hasPhoneStatePermission()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED);
            return;
        }

        if (!sdkInitialized) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING);
            return;
        }

        if ((userId == null) || (userId.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M020_USERID_EMPTY);
            return;
        }
        // All three arguments must be non-empty, checked in parameter order, so the first empty
        // one decides the code.
        if ((activeCode == null) || (activeCode.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M021_ACTIVITY_CODE_EMPTY);
            return;
        }
        if ((pushToken == null) || (pushToken.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M025_PUSH_EMPTY);
            return;
        }

        apiClient.activateDeviceExtended(userId, activeCode, pushToken, new KtbApi.ResultCallback() {
            @Override
            public void onSuccess(final KtbResult result) {

                try {
                    JSONObject jsObj1 = new JSONObject();

                    jsObj1.put("ReturnCode", result.getReturnCode());
                    jsObj1.put("ReturnMsg", result.getReturnMsg());
                    // On success the DeviceID from the result is added to code and message.
                    jsObj1.put("DeviceID", result.getDeviceID());
                    caldaViaBrasaNorListener.onSuccess(jsObj1.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                    caldaViaBrasaNorListener.onFailure(ErrorCode.M005_INCORRECT_RETURNED_DATA);
                }
            }

            @Override
            public void onBegin() {
                caldaViaBrasaNorListener.onBegin();
            }

            @Override
            public void onFailure(final String message) {
                caldaViaBrasaNorListener.onFailure(message);
            }

            @Override
            public void onFinish() {
                caldaViaBrasaNorListener.onFinish();
            }
        });
        AppLogger.log(tag, "main context:" + context);

    }

    /**
     * Same flow as signupDevice but without an activation code (the second argument is the push
     * token), calling activateDevice instead of activateDeviceExtended.
     */
    public void simpleSignup(String userId, String pushToken, final CaldaViaBrasaNorListener caldaViaBrasaNorListener){

        if (!hasPhoneStatePermission()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED);
            return;
        }

        if (!sdkInitialized) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING);
            return;
        }

        if ((userId == null) || (userId.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M020_USERID_EMPTY);
            return;
        }

        // Only the user ID and push token are checked here, in that order.
        if ((pushToken == null) || (pushToken.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M025_PUSH_EMPTY);
            return;
        }

        apiClient.activateDevice(userId, pushToken, new KtbApi.ResultCallback() {
            @Override
            public void onSuccess(final KtbResult result) {

                try {
                    JSONObject jsObj1 = new JSONObject();

                    jsObj1.put("ReturnCode", result.getReturnCode());
                    jsObj1.put("ReturnMsg", result.getReturnMsg());
                    jsObj1.put("DeviceID", result.getDeviceID());
                    caldaViaBrasaNorListener.onSuccess(jsObj1.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                    caldaViaBrasaNorListener.onFailure(ErrorCode.M005_INCORRECT_RETURNED_DATA);
                }
            }

            @Override
            public void onBegin() {
                caldaViaBrasaNorListener.onBegin();
            }

            @Override
            public void onFailure(final String message) {
                caldaViaBrasaNorListener.onFailure(message);
            }

            @Override
            public void onFinish() {
                caldaViaBrasaNorListener.onFinish();
            }
        });
        AppLogger.log(tag, "second context:" + context);
    }

    /**
     * @param deviceId               String
     * @param txnId                  String
     * @param caldaViaBrasaNorListener CaldaViaBrasaNorListener
     */
    public void verifyOnlineQRCodeOTP(final String deviceId, final String txnId, final CaldaViaBrasaNorListener caldaViaBrasaNorListener) {

        if (!hasPhoneStatePermission()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED);
            return;
        }

        String fileStatus = context == null ? "0000" : DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
            caldaViaBrasaNorListener.onFailure(fileStatus);
            return;
        }

        if (!sdkInitialized) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING);
            return;
        }

        // Runs the shared guards and then delegates to getTxn, which runs them again and adds the
        // device checks. txnId goes through unchecked.
        getTxn(deviceId, txnId, caldaViaBrasaNorListener);

    }

    /**
     * verifySignOTP
     *
     * @param deviceId               String
     * @param txnId                  String
     * @param caldaViaBrasaNorListener CaldaViaBrasaNorListener
     */
    public void verifySignOTP(final String deviceId, final String txnId, final CaldaViaBrasaNorListener caldaViaBrasaNorListener) {

        if (!hasPhoneStatePermission()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED);
            return;
        }

        String fileStatus = context == null ? "0000" : DeviceIdentity.getInstance(context).checkStatus();
        if (!fileStatus.equals("0000")) {
            caldaViaBrasaNorListener.onFailure(fileStatus);
            return;
        }

        if (!sdkInitialized) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING);
            return;
        }

        if ((deviceId == null) || (deviceId.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M022_DEVICEID_EMPTY);
            return;
        }
        if ((txnId == null) || (txnId.isEmpty())) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M024_TXN_EMPTY);
            return;
        }
        if (!apiClient.getDeviceId().equals(deviceId)) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M032_DEVICEID_NOTMATCH);
            return;
        }
        if (!checkPerso()) {
            caldaViaBrasaNorListener.onFailure(ErrorCode.M002_NO_PERSOFILE);
            return;
        }

        // The result is reduced to code and message only. Nothing else from the server's answer to
        // the confirmation reaches the caller.
        apiClient.syncTimeThenConfirm(deviceId, txnId, new KtbApi.ResultCallback() {
                    @Override
                    public void onSuccess(final KtbResult result) {
                        try {
                            JSONObject jsObj1 = new JSONObject();
                            jsObj1.put("ReturnCode", result.getReturnCode());
                            jsObj1.put("ReturnMsg", result.getReturnMsg());
                            caldaViaBrasaNorListener.onSuccess(jsObj1.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            caldaViaBrasaNorListener.onFailure(ErrorCode.M005_INCORRECT_RETURNED_DATA);
                        }
                    }

                    @Override
                    public void onBegin() {
                        caldaViaBrasaNorListener.onBegin();
                    }

                    @Override
                    public void onFailure(final String message) {
                        caldaViaBrasaNorListener.onFailure(message);
                    }

                    @Override
                    public void onFinish() {
                        caldaViaBrasaNorListener.onFinish();
                    }
                }
        );

    }

}
