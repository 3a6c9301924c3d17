/*
 * Turns a message code into user-facing text followed by the code in parentheses. The first call
 * to getMessage fills a shared static map from string resources and a few fixed literals. Every
 * later call reads that same map, so the texts come from the context and locale of the first call.
 * Codes not in the map fall back to a generic resource string. The M004 text can be swapped for a
 * different one depending on the date check in isCertValid.
 */
package com.brasanor.util;

import android.content.Context;

import com.brasanor.guard.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ErrorMessages {

    /**
     * Null until the first getMessage call; it is public and static, so any assignment elsewhere
     * replaces the table for every caller.
     */
    public static HashMap<String, String> messages;

    public static String getMessage(Context context, String code) {
        if (messages == null) {
            initMessages(context);
        }
        // HashMap accepts a null key, so a null code reaches the fallback below rather than
        // throwing, and the result then ends in "(null)".
        String message = messages.get(code);
        if (message == null) {
            message = context.getString(R.string.alert_message_null);
        }
        try {
            // The override applies only when the date check passes; if the check fails or throws,
            // the M004 text from the map is kept.
            if ("M004".equals(code) && isCertValid()) {
                message = context.getString(R.string.alert_message_m004_update);
            }
        } catch (Exception e) {
        }
        // Example: an unknown code X999 yields the generic fallback text followed by "(X999)".
        return message + "(" + code + ")";
    }

    /**
     * Overwrites any existing map. Most entries resolve resource ids, so their text follows the
     * context's locale. The entries from M010 to M032 are fixed literals that are the same in
     * every locale, and M007 reuses the M006 resource.
     */
    private static void initMessages(Context context) {
        messages = new HashMap<String, String>();
        messages.put("A001", context.getString(R.string.alert_message_signup_id));
        messages.put("A002", context.getString(R.string.alert_message_signup_pwd));
        messages.put("A003", context.getString(R.string.preventSimulator));
        messages.put("M001", context.getString(R.string.alert_message_m001));
        messages.put("M002", context.getString(R.string.alert_message_m002));
        messages.put("M003", context.getString(R.string.alert_message_m003));
        messages.put("M004", context.getString(R.string.alert_message_m004));
        messages.put("M005", context.getString(R.string.alert_message_m005));
        messages.put("M006", context.getString(R.string.alert_message_m006));
        messages.put("M007", context.getString(R.string.alert_message_m006));
        messages.put("M010", "PersoFile 存檔失敗。");
        messages.put("M012", "Device id儲存失敗。");
        messages.put("M019", "未知名參數錯誤。");
        messages.put("M020", "使用者ID為空值。");
        messages.put("M021", "驗證碼為空值。");
        messages.put("M022", "裝置ID為空值。");
        messages.put("M023", "裝置名稱為空值。");
        messages.put("M024", "交易序號為空值。");
        messages.put("M025", "推播ID為空值。");
        messages.put("M026", "裝置資料為空值。");
        messages.put("M027", "裝置版號為空值。");
        messages.put("M028", "驗證碼為空值。");
        messages.put("M029", "時間參數為空值。");
        messages.put("M030", "PersoData 為空值。");
        messages.put("M031", "版本參數為空。");
        messages.put("M032", "裝置ID與目前登入不符。");
        messages.put("0001", context.getString(R.string.alert_message_0001));
        messages.put("0002", context.getString(R.string.alert_message_0002));
        messages.put("0003", context.getString(R.string.alert_message_0003));
        messages.put("0004", context.getString(R.string.alert_message_0004));
        messages.put("0005", context.getString(R.string.alert_message_0005));
        messages.put("0006", context.getString(R.string.alert_message_0006));
        messages.put("0007", context.getString(R.string.alert_message_0007));
        messages.put("0008", context.getString(R.string.alert_message_0008));
        messages.put("0009", context.getString(R.string.alert_message_0009));
        messages.put("0010", context.getString(R.string.alert_message_0010));
        messages.put("0011", context.getString(R.string.alert_message_0011));
        messages.put("0012", context.getString(R.string.alert_message_0012));
        messages.put("0013", context.getString(R.string.alert_message_0013));
        messages.put("0014", context.getString(R.string.alert_message_0014));
        messages.put("0015", context.getString(R.string.alert_message_0015));
        messages.put("0016", context.getString(R.string.alert_message_0016));
        messages.put("0020", context.getString(R.string.alert_message_0020));
        messages.put("0021", context.getString(R.string.alert_message_0021));
        messages.put("0022", context.getString(R.string.alert_message_0022));
        messages.put("0023", context.getString(R.string.alert_message_0023));
        messages.put("0030", context.getString(R.string.alert_message_0030));
        messages.put("0041", context.getString(R.string.alert_message_0041));
        messages.put("0042", context.getString(R.string.alert_message_0042));
        messages.put("0043", context.getString(R.string.alert_message_0043));
        messages.put("0044", context.getString(R.string.alert_message_0044));
        messages.put("0045", context.getString(R.string.alert_message_0045));
    }

    // True once today is later than 20 days before the fixed reference date.
    private static boolean isCertValid() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        long diff;
        Date d1, d2;
        try {
            d1 = dateFormat.parse("2020-11-27");
            d2 = new Date();
            // The millisecond gap is divided by one day and truncated toward zero, so partial days
            // are dropped: 19.6 days before the reference date gives -19, while 20.4 days before
            // gives -20.
            diff = (d2.getTime() - d1.getTime()) / (24 * 60 * 60 * 1000);
            Log.logVerbose("checkCer", "d1:" + d1);
            Log.logVerbose("checkCer", "d2:" + d2);
            Log.logVerbose("checkCer", "diff:" + diff);
        } catch (Exception e) {
            // A parse failure makes the check report false, so getMessage keeps the normal M004
            // text.
            return false;
        }
        // This stays true for every moment after the reference date as well, since diff only grows
        // as time passes.
        return diff > -20;
    }
}
