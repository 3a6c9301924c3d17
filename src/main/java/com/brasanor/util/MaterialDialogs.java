/*
 * Prepares an unbuilt, non-cancelable light-theme dialog with an indeterminate spinner and a
 * message. The caller must build, show and later dismiss it, since back presses and outside taps
 * cannot close it.
 */
package com.brasanor.util;

import android.content.Context;
import android.graphics.Color;

import com.brasanor.guard.R;

public class MaterialDialogs {

    public static com.afollestad.materialdialogs.MaterialDialog.Builder buildDialog(Context context, String message) {
        return new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                .widgetColorRes(R.color.brasanor_red)
                .negativeColorRes(R.color.brasanor_red)
                .contentColor(Color.BLACK)
                .theme(com.afollestad.materialdialogs.Theme.LIGHT)
                .cancelable(false)
                .content(message)
                .progress(true, 0);
    }
}
