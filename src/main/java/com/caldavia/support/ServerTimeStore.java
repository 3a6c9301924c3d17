/*
 * Reads and writes strings in the private "DATA" shared preferences: the saved server time, which
 * the time-step counter reads, and a value under "KeySupKeystore".
 */
package com.caldavia.support;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerTimeStore {

    /**
     * Returns null when nothing has been saved.
     */
    public static String getKeySupKeystore(Context context) {
        return context.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("KeySupKeystore", null);
    }
    /**
     * apply writes to disk in the background, unlike the commit in setServerTime.
     */
    public static void setKeySupKeystore(Context context, String keySup) {
        SharedPreferences.Editor editor = context.getSharedPreferences("DATA",
                Context.MODE_PRIVATE).edit();
        editor.putString("KeySupKeystore", keySup).apply();
    }

    /**
     * A missing value comes back as an empty string rather than null.
     */
    public static String getServerTime(Context context) {
        return getPreferences(context).getString("SERVER_TIME", "");
    }

    /**
     * commit writes synchronously, so the value is stored before this returns.
     */
    public static void setServerTime(Context context, String serverTime) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString("SERVER_TIME", serverTime);
        editor.commit();
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit();
    }


    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
    }

}
