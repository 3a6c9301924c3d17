/*
 * Maps a two-digit transaction status code, 00 to 05, to its localized label, and returns an empty
 * string for any other code.
 */
package com.brasanor.util;

import android.content.Context;

import com.brasanor.guard.R;

public class TransactionStatusText {

    public static String getTxnStatusText(Context context, String code) {
        int msgId;
        // code must be non-null; equals is called on it, so null throws a NullPointerException
        // rather than giving an empty string.
        if (code.equals("00")) {
            msgId = R.string.transactiondetail_successful;
        } else if (code.equals("01")) {
            msgId = R.string.transactiondetail_waiting;
        } else if (code.equals("02")) {
            msgId = R.string.transactiondetail_unsuccessful;
        } else if (code.equals("03")) {
            msgId = R.string.transactiondetail_overtime;
        } else if (code.equals("04")) {
            msgId = R.string.transactiondetail_cancel;
        } else if (code.equals("05")) {
            msgId = R.string.transactiondetail_withdrawn;
        } else {
            return "";
        }
        return context.getString(msgId);
    }
}
