/*
 * Reads and writes the app's persisted settings in one private SharedPreferences file named KTB:
 * device id, app version, push token, a lottery JSON list, screenshot text, two M036 flags and
 * per-key permission marks. Every setter opens an editor and commits synchronously, so the value
 * is on disk when the call returns, but the call blocks the calling thread. Missing keys give
 * defaults: strings come back empty, the lottery list as an empty JSON array and flags as false.
 */
package com.brasanor.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    /**
     * Used by every accessor, including the ones that open the file directly instead of through
     * prefs() and editor(); renaming it orphans all stored values.
     */
    private static final String NS = "KTB";
    private static final String KEY_M036 = "KEY_M036";
    private static final String KEY_UPDATE_M036 = "KEY_UPDATE_M036";
    private static final String KEY_DEV = "KEY_DEV";
    private static final String KEY_APP_VERNO = "KEY_APP_VERNO";
    private static final String KEY_GCM = "KEY_GCM";
    private static final String KEY_LOTTERY = "KEY_LOTTERY";

    public static String getDeviceId(Context context) {
        return prefs(context).getString(KEY_DEV, "");
    }

    public static void setDeviceId(Context context, String deviceId) {
        SharedPreferences.Editor editor = editor(context);
        editor.putString(KEY_DEV, deviceId);
        editor.commit();
    }

    public static void setM036Flag(Context context, boolean isM036) {
        SharedPreferences.Editor editor = editor(context);
        editor.putBoolean(KEY_M036, isM036);
        editor.commit();
    }

    public static String getAppVersion(Context context) {
        return prefs(context).getString(KEY_APP_VERNO, "");
    }

    public static void setAppVersion(Context context, String version) {
        SharedPreferences.Editor editor = editor(context);
        editor.putString(KEY_APP_VERNO, version);
        editor.commit();
    }

    public static void setUpdateM036Flag(Context context, boolean isUpdateM036) {
        SharedPreferences.Editor editor = editor(context);
        editor.putBoolean(KEY_UPDATE_M036, isUpdateM036);
        editor.commit();
    }

    public static String getLottery(Context context) {
        // The "[]" default lets callers parse the result as a JSON array even before anything has
        // been saved.
        return prefs(context).getString(KEY_LOTTERY, "[]");
    }

    public static void setLottery(Context context, String branchListJson) {
        SharedPreferences.Editor editor = editor(context);
        editor.putString(KEY_LOTTERY, branchListJson);
        editor.commit();
    }

    public static String getGcmToken(Context context) {
        return prefs(context).getString(KEY_GCM, "");
    }

    public static void setGcmToken(Context context, String gcm) {
        SharedPreferences.Editor editor = editor(context);
        editor.putString(KEY_GCM, gcm);
        editor.commit();
    }

    public static Boolean getM036Flag(Context context) {
        return context.getSharedPreferences(NS, Context.MODE_PRIVATE).getBoolean(KEY_M036, false);
    }

    /**
     * Stored under "Permissions" plus the key, so CAMERA becomes PermissionsCAMERA. This class has
     * no method that writes false for such a key.
     */
    public static void setPermissionGranted(Context context, String permissionKey) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NS, Context.MODE_PRIVATE).edit();
        editor.putBoolean("Permissions" + permissionKey, true);
        editor.commit();
    }

    public static Boolean getUpdateM036Flag(Context context) {
        return context.getSharedPreferences(NS, Context.MODE_PRIVATE).getBoolean(KEY_UPDATE_M036, false);
    }

    public static Boolean isPermissionGranted(Context context, String permissionKey) {
        return context.getSharedPreferences(NS, Context.MODE_PRIVATE).getBoolean("Permissions" + permissionKey, false) ;
    }

    public static String getScreenshot(Context context) {
        // Uses a literal key rather than a constant, so it must match the one in setScreenshot.
        return context.getSharedPreferences(NS, Context.MODE_PRIVATE).getString("SCREENSHOT", "");
    }

    public static void setScreenshot(Context context, String screenshot) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NS, Context.MODE_PRIVATE).edit();
        editor.putString("SCREENSHOT", screenshot);
        editor.commit();
    }

    private static SharedPreferences.Editor editor(Context context) {
        return context.getSharedPreferences(NS, Context.MODE_PRIVATE).edit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NS, Context.MODE_PRIVATE);
    }
}
