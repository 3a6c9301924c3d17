/*
 * Checks that QrCodeActivity draws a readable QR code. The test passes a digit string in the
 * qrcodeStringSource extra and lets Robolectric run the activity through setup. It then reads the
 * imageView8 bitmap back through ZXing's QR reader and expects the same text.
 */
package com.brasanor.guard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QrCodeActivityTest {

    /** The counter-withdrawal string QrCodeActivity draws decodes back to itself. */
    @Test
    public void drawnQrCodeDecodesToTheString() throws Exception {
        String source = "123450000000001500";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrCodeActivity.class)
                .putExtra("qrcodeStringSource", source);
        // setup() runs create, start and resume, so the image must be on the ImageView by the end
        // of resume; a drawable that is not a BitmapDrawable makes the cast two lines down throw
        // ClassCastException.
        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class, intent).setup().get();

        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView8)).getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // getPixels copies ARGB ints row by row with stride w, the row-major layout
        // RGBLuminanceSource takes; HybridBinarizer then thresholds them to black and white before
        // decoding.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        assertEquals(source, new QRCodeReader().decode(image).getText());
    }
}
