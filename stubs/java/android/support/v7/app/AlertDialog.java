// Stand-in for android.support.v7.app.AlertDialog (support library appcompat-v7), which the app also
// names android.support.v7.app.b. The framework's android.app.AlertDialog does the work; the builder
// keeps the obfuscated names AlertDialogs calls: a(int) = setIcon, a(boolean) = setCancelable,
// a(CharSequence) = setTitle, b(CharSequence) = setMessage, b() = create.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Context context;
        private final int themeResId;
        private int iconId;
        private boolean cancelable = true;
        private CharSequence title;
        private CharSequence message;

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        /** setIcon(int); 0 means no icon. */
        public Builder a(int iconId) {
            this.iconId = iconId;
            return this;
        }

        /** setCancelable(boolean). */
        public Builder a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** setTitle(CharSequence). */
        public Builder a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** setMessage(CharSequence). */
        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** create(): the dialog, not yet shown. */
        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(context, themeResId);
            dialog.setIcon(iconId);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            if (cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            return dialog;
        }
    }
}
