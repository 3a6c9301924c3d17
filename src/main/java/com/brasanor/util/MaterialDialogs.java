package com.brasanor.util;

import android.content.Context;
import android.graphics.Color;

import com.brasanor.guard.R;

public class MaterialDialogs {

    /**
     * Returns the configured builder rather than a dialog, so the caller does the build.
     */
    public static com.afollestad.materialdialogs.MaterialDialog.Builder buildDialog(Context context, String message) {
        return new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                .e(R.color.brasanor_red)
                .c(R.color.brasanor_red)
                .a(Color.BLACK)
                .a(com.afollestad.materialdialogs.Theme.LIGHT)
                .a(false)
                .a(message)
                .a(true, 0);
    }
}
