// Stand-in for com.afollestad.materialdialogs.MaterialDialog (material-dialogs). Only the progress dialog
// the app builds (MaterialDialogs.buildDialog): a framework Dialog with a spinner or bar, the content text
// and an optional negative button.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds the whole view in the constructor from the Builder's fields. An indeterminate dialog puts
 * a spinner beside the text, and a determinate one puts a horizontal bar above it, tinted by
 * widgetColor. An optional end-aligned borderless negative button follows, and the background is
 * white or dark grey by theme.
 */
public class MaterialDialog extends Dialog {

    /** The callbacks of the dialog's buttons; the app uses the negative one. */
    public abstract static class ButtonCallback {
        public void onNegative(MaterialDialog dialog) {
        }
    }

    protected MaterialDialog(Builder builder) {
        super(builder.context, builder.theme == Theme.DARK
                ? android.R.style.Theme_Material_Dialog : android.R.style.Theme_Material_Light_Dialog);
        Context context = getContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);

        int padding = dp(24);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, dp(8));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(builder.indeterminate ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ProgressBar progressBar = builder.indeterminate
                ? new ProgressBar(context)
                : new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(builder.indeterminate);
        progressBar.setMax(builder.max);
        if (builder.widgetColor != null) {
            ColorStateList tint = ColorStateList.valueOf(builder.widgetColor);
            progressBar.setIndeterminateTintList(tint);
            progressBar.setProgressTintList(tint);
        }
        row.addView(progressBar);

        TextView contentView = new TextView(context);
        contentView.setText(builder.content);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if (builder.contentColor != null) {
            contentView.setTextColor(builder.contentColor);
        }
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (builder.indeterminate) {
            contentParams.leftMargin = padding;
        }
        row.addView(contentView, contentParams);
        root.addView(row);

        if (builder.negativeText != null) {
            final ButtonCallback callback = builder.callback;
            Button negative = new Button(context, null, android.R.attr.borderlessButtonStyle);
            negative.setText(builder.negativeText);
            if (builder.negativeColor != null) {
                negative.setTextColor(builder.negativeColor);
            }
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onNegative(MaterialDialog.this);
                    }
                    // The dialog closes after every negative click, while the library closes it
                    // only while its autoDismiss option is on, which is its default.
                    dismiss();
                }
            });
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.gravity = Gravity.END;
            root.addView(negative, buttonParams);
        }
        root.setBackgroundColor(builder.theme == Theme.DARK ? Color.rgb(0x42, 0x42, 0x42) : Color.WHITE);
        setContentView(root);
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final Context context;
        private Theme theme = Theme.LIGHT;
        private boolean cancelable = true;
        private CharSequence content;
        private Integer contentColor;
        private Integer widgetColor;
        private Integer negativeColor;
        private CharSequence negativeText;
        private ButtonCallback callback;
        private boolean indeterminate = true;
        private int max;

        public Builder(Context context) {
            this.context = context;
        }

        /** The progress colour. */
        public Builder widgetColorRes(int colorRes) {
            widgetColor = context.getColor(colorRes);
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            negativeColor = context.getColor(colorRes);
            return this;
        }

        public Builder contentColor(int color) {
            contentColor = color;
            return this;
        }

        public Builder theme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            this.indeterminate = indeterminate;
            this.max = max;
            return this;
        }

        public Builder negativeText(int textRes) {
            negativeText = context.getText(textRes);
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
