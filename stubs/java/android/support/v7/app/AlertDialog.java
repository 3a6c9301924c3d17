// Stand-in for android.support.v7.app.AlertDialog (support library appcompat-v7). The framework's
// android.app.AlertDialog does the work; the builder has what AlertDialogs calls.
package android.support.v7.app;

import android.content.Context;

/**
 * Builder only records the icon, title, message and cancelable flag. create() sets them on a
 * framework-based dialog and, when the dialog is cancelable, lets a touch outside cancel it, as
 * the library does.
 */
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

        /** 0 means no icon. */
        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The dialog, not yet shown. */
        public AlertDialog create() {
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
