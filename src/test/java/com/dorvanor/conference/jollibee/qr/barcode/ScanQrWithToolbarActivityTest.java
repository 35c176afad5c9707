package com.dorvanor.conference.jollibee.qr.barcode;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.dorvanor.conference.jollibee.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanQrWithToolbarActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private ScanQrWithToolbarActivity start() {
        return Robolectric.buildActivity(ScanQrWithToolbarActivity.class,
                ScanQrWithToolbarActivity.newIntent(mApp, 3)).setup().get();
    }

    /** The camera is a device: the screen's decoder is handed a QR image as a frame, and what it reads goes to the screen. */
    @Test
    public void aQrImageOfATextGivesThatTextAsTheResult() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        ScanQrWithToolbarActivity activity = start();
        BitMatrix qr = new QRCodeWriter().encode("u-jun", BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = qr.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        }

        DecoratedBarcodeView scanner = activity.findViewById(R.id.barcode_scanner);
        activity.barcodeResult(new BarcodeResult(scanner.getDecoderFactory().createDecoder(Collections.emptyMap())
                .decode(new RGBLuminanceSource(200, 200, pixels)), null));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("u-jun", shadowOf(activity).getResultIntent().getStringExtra(ScanQrWithToolbarActivity.EXTRA_SCANNED_TEXT));
    }

    @Test
    public void withoutTheCameraPermissionTheScreenCloses() {
        ScanQrWithToolbarActivity activity = start();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.error_message_camera_permission), ShadowToast.getTextOfLatestToast());
    }
}
