// Stand-in for com.astra.md5jni.SignTool (a native library): isTrueSign(context, expected) tells whether
// the MD5 of the app's signing certificate, in hex (colons and case ignored), is the expected value.
// It holds no key of its own: an app without exactly one signing certificate of that digest fails.
package com.astra.md5jni;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignTool {

    public static boolean isTrueSign(Context context, String expected) {
        if (expected == null) {
            return false;
        }
        Signature[] signers;
        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = info.signingInfo;
                signers = signingInfo == null ? null : signingInfo.getApkContentsSigners();
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                signers = info.signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (signers == null || signers.length != 1 || signers[0] == null) {
            return false;
        }
        String want = expected.replace(":", "");
        return md5Hex(signers[0].toByteArray()).equalsIgnoreCase(want);
    }

    private static String md5Hex(byte[] certificate) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(certificate)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
