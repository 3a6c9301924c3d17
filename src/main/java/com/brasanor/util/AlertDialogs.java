/*
 * Builds styled support-library alert dialogs and returns them unshown, so the caller adds buttons
 * and calls show(). The two builders differ only in whether the message text is parsed as HTML. A
 * shared listener with an empty body serves buttons whose press should do nothing beyond the
 * dialog's own dismissal.
 */
package com.brasanor.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.brasanor.guard.R;

public class AlertDialogs {

    public static android.support.v7.app.AlertDialog showAlert(Context context, String title, String message, Boolean cancelable) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        alertDialogBuilder.setIcon(0);
        // cancelable is a boxed Boolean, so passing null throws a NullPointerException when it is
        // unboxed here.
        alertDialogBuilder.setCancelable(cancelable.booleanValue());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        return alertDialogBuilder.create();
    }

    public static android.support.v7.app.AlertDialog showHtmlAlert(Context context, String title, String message, Boolean cancelable) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        alertDialogBuilder.setIcon(0);
        alertDialogBuilder.setCancelable(cancelable.booleanValue());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(Html.fromHtml(message));
        return alertDialogBuilder.create();
    }

    public static final DialogInterface.OnClickListener noOpClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
        }
    };
}
