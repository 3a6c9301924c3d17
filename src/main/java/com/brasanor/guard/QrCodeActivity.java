/*
 * Shows a QR code for the "qrcodeStringSource" intent extra in imageView8, sized to the screen
 * density, with the window at full brightness. onCreate reads the display metrics before
 * showQrCode uses them, and the back button finishes the activity. onResume applies the stored
 * screenshot setting to the window.
 */
package com.brasanor.guard;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brasanor.util.Log;
import com.brasanor.util.PreferenceStore;

import net.glxn.qrgen.android.QRCode;

public class QrCodeActivity extends AppCompatActivity {

    /**
     * Filled in onCreate before showQrCode reads densityDpi; calling showQrCode earlier would find
     * it null.
     */
    DisplayMetrics displayMetrics;


    private View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * The density ranges do not overlap, so exactly one bitmap is rendered: above 480 gives 800
     * px, 321–480 gives 600, 241–320 gives 400, 161–240 gives 300 and 160 or below gives 200. For
     * example, densityDpi 420 yields a 600×600 code.
     */
    private void showQrCode() {

        Bundle bundle = getIntent().getExtras();
        String qrCode = bundle.getString("qrcodeStringSource");
        Log.logVerbose("QrCodeActivity", "qrcodeStringSource=" + qrCode);
        int densityDpi = displayMetrics.densityDpi;

        // the QR code size grows with the screen density
        if (densityDpi > 480){
            Bitmap renderBitmap = QRCode.from(qrCode).withSize(800, 800).bitmap();
            ((ImageView) findViewById(R.id.imageView8)).setImageBitmap(renderBitmap);
        }
        if(densityDpi > 320 && densityDpi <= 480){
            Bitmap renderBitmap = QRCode.from(qrCode).withSize(600, 600).bitmap();
            ((ImageView) findViewById(R.id.imageView8)).setImageBitmap(renderBitmap);
        }
        if(densityDpi > 240 && densityDpi <= 320){
            Bitmap renderBitmap = QRCode.from(qrCode).withSize(400, 400).bitmap();
            ((ImageView) findViewById(R.id.imageView8)).setImageBitmap(renderBitmap);
        }
        if(densityDpi > 160 && densityDpi <= 240){
            Bitmap renderBitmap = QRCode.from(qrCode).withSize(300, 300).bitmap();
            ((ImageView) findViewById(R.id.imageView8)).setImageBitmap(renderBitmap);
        }
        if(densityDpi <= 160){
            Bitmap renderBitmap = QRCode.from(qrCode).withSize(200, 200).bitmap();
            ((ImageView) findViewById(R.id.imageView8)).setImageBitmap(renderBitmap);
        }
    }

    private void setMaxBrightness() {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // 1F is full brightness for this window only; the system setting is unchanged.
        layout.screenBrightness = 1F;
        getWindow().setAttributes(layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr_code);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        setMaxBrightness();

        ((ImageButton) findViewById(R.id.transcation_back_imgBtn)).setOnClickListener(finishClickListener);

        showQrCode();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Window window = getWindow();
        // "1" allows screenshots by clearing FLAG_SECURE; any other value blocks them, checked
        // again on each resume.
        if (PreferenceStore.getScreenshot(this).equals("1")) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
