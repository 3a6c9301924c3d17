/*
 * Reads system properties to build a first Intent, with string extras and granted permissions, and
 * can first seed a signed-up state through JobSupport. It then loops: each pass builds the
 * activity named by the current intent, runs the main looper for a while and records that screen.
 * It then takes the next intent from the application or from the activity. The loop ends after six
 * screens, when nothing new was started, or when the next intent has no component. writePng lays
 * out both the activity and the dialog views itself before drawing them.
 */
package com.brasanor.guard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: opens an activity under Robolectric the way `am start` would, with the stub servers
 * and the AndroidKeyStore stand-in from stubs/ in place, then follows each screen it opens. For each screen
 * it prints the texts it shows (its dialog's too) and writes a PNG under target/screens/.
 *
 *   mvn -q test -Dtest=StartApp [-Dstart=LaunchActivity] [-Dextras=TxnID=T001,callType=info] [-Dgrant=READ_PHONE_STATE]
 *       [-Dsignup=USERID:CODE]   (first signs the device up and leaves what the launch leaves, as for a returning user)
 *
 * It is no test: surefire's default includes leave it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Both are set up before any activity is built, since the first screen may use them as
        // soon as setup() runs.
        stubs.keystore.AndroidKeyStoreProvider.install();
        stubs.server.StubServers.ensureStarted();

        String name = System.getProperty("start", "LaunchActivity");
        // A bare name gets the com.brasanor.guard package prefix, and any name with a dot is taken
        // as fully qualified; for example -Dstart=SignupActivity loads
        // com.brasanor.guard.SignupActivity.
        Class<?> cls = Class.forName(name.contains(".") ? name : "com.brasanor.guard." + name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Pairs are split on commas, so a value cannot hold a comma, and each is cut at its first
        // '=', so a value may hold further '='. Pairs with no key (eq of 0 or -1, as in the empty
        // default) are skipped. TxnID=T001,callType=info gives two string extras.
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // A name with no dot gets android.permission. in front, so READ_PHONE_STATE becomes
        // android.permission.READ_PHONE_STATE; the empty default splits into one empty string,
        // which the isEmpty check skips.
        for (String permission : System.getProperty("grant", "").split(",")) {
            if (!permission.isEmpty()) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                        permission.contains(".") ? permission : "android.permission." + permission);
            }
        }

        String signup = System.getProperty("signup", "");
        if (!signup.isEmpty()) {
            android.app.Application app = RuntimeEnvironment.getApplication();
            // The value must have the form USERID:CODE; without a colon, split(":")[1] throws
            // ArrayIndexOutOfBoundsException, and anything after a second colon is dropped.
            JobSupport.signUp(signup.split(":")[0], signup.split(":")[1]);
            JobSupport.launched(app);
            // These are written after JobSupport.launched, so the first screen reads this push
            // token and M036 flag.
            com.brasanor.util.PreferenceStore.setGcmToken(app, com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken());
            com.brasanor.util.PreferenceStore.setUpdateM036Flag(app, true);
        }

        // This is a relative path, resolved against the JVM's working directory.
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int screen = 1; screen <= 6 && intent != null; screen++) {
            // Class.forName returns Class<?>, so the cast to Class<Activity> is unchecked; the
            // class is the component of the intent the previous screen started.
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
            settle();
            // getLatestDialog covers the whole run, so it may return a dialog from an earlier
            // screen; one that is no longer showing is dropped, and only a dialog still up is
            // printed and drawn for this screen.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && !dialog.isShowing()) {
                dialog = null;
            }
            // The name is a two-digit screen number plus the simple class name, so screen 1 of
            // LaunchActivity gives 01-LaunchActivity.png, and files sort in visit order.
            String shot = String.format("%02d-%s.png", screen, activity.getClass().getSimpleName());
            System.out.println("== " + activity.getClass().getSimpleName() + " (" + new File(dir, shot) + ")");
            printTexts(activity.getWindow().getDecorView(), "  ");
            if (dialog != null) {
                System.out.println("  -- dialog:");
                printTexts(dialog.getWindow().getDecorView(), "    ");
            }
            writePng(activity, dialog, new File(dir, shot));

            // Each getNextStartedActivity call takes the intent off its queue. An intent the
            // activity itself started wins over the application-level one, and each intent is
            // followed at most once.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Intent fromActivity = shadowOf(activity).getNextStartedActivity();
            if (fromActivity != null) {
                intent = fromActivity;
            }
            // An intent with no component names no activity to build, so it is printed and the
            // loop stops.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("-> leaves the app: " + intent);
                intent = null;
            }
        }
    }

    /** Lets background work (AsyncTask, server replies, delayed posts) finish and reach the main looper. */
    private static void settle() throws InterruptedException {
        // The wait is given in whole seconds by -Dwait, with a default of 4. Each pass advances
        // the main looper's clock by 100 ms, then sleeps 50 ms of real time so work on other
        // threads can post back before the next pass.
        long seconds = Long.getLong("wait", 4);
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view, String indent) {
        // A view that is not VISIBLE is skipped with its whole subtree. Children of a visible
        // group are visited in child order, all at the same indent.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Line breaks become " / " so each text stays on one printed line.
                System.out.println(indent + text.toString().replace("\n", " / "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    /**
     * The drawing is always 1080 by 1920, whatever display Robolectric emulates. The decor view is
     * laid out at exactly that size and drawn on white. If a dialog is showing, the whole canvas
     * is filled with 0x99000000 before the dialog is drawn centred on top.
     */
    private static void writePng(Activity activity, Dialog dialog, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = 1080, height = 1920;
        layout(root, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null) {
            View dialogRoot = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            // The dialog gets exactly 90% of the width and at most the full height: 1080 * 9 / 10
            // = 972 px, so the translate below shifts it by (1080 - 972) / 2 = 54 px horizontally.
            layoutWrapped(dialogRoot, width * 9 / 10, height);
            // save and restore bracket the translation, so the canvas matrix is back to its
            // earlier state once the dialog is drawn.
            canvas.save();
            canvas.translate((width - dialogRoot.getWidth()) / 2f, (height - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            canvas.restore();
        }
        // try-with-resources closes the stream even if compress throws; PNG is lossless, so the
        // quality of 100 has no effect.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void layout(View view, int width, int height) {
        // EXACTLY on both axes forces the view to the full canvas size, whatever its layout params
        // ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static void layoutWrapped(View view, int width, int maxHeight) {
        // AT_MOST lets the dialog take its own content height up to maxHeight. layout then uses
        // the measured size, which writePng reads back through getWidth and getHeight to centre
        // it.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
