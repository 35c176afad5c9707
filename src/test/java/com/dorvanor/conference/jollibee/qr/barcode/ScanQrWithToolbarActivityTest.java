/*
 * Robolectric tests of the QR scan screen without a camera: scan() draws a QR image of a uid and
 * passes it through the screen's own decoder to barcodeResult. Scanning a participant who shares
 * networking info finishes with RESULT_OK and the uid, keeps any existing favourite note, and adds
 * the participant to the Networking favourites tab. An unknown uid is refused with a toast and
 * RESULT_CANCELED, and nothing is written. Denying the camera permission closes the screen with a
 * toast.
 */
package com.dorvanor.conference.jollibee.qr.barcode;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.fragments.networking.NetworkingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanQrWithToolbarActivityTest {

    /**
     * The signed-in user's favourites, keyed by the uid of each favourite.
     */
    private static final String FAVOURITES = "event-participant-favorites/summit2024/" + SampleData.UID;

    /**
     * The application grants permissions and builds the start intent.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        DashboardScreen.signIn();
    }

    private ScanQrWithToolbarActivity start() {
        return Robolectric.buildActivity(ScanQrWithToolbarActivity.class,
                ScanQrWithToolbarActivity.newIntent(mApp, 3)).setup().get();
    }

    /** The camera is a device: the screen's decoder is handed a QR image of the text as a frame, and what it reads goes to the screen. */
    private static void scan(ScanQrWithToolbarActivity activity, String text) throws Exception {
        // A 200 by 200 module matrix for the text.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            // Index i maps to column i % 200 and row i / 200, so i = 401 is x = 1, y = 2. Set
            // modules become opaque black, and the others opaque white.
            pixels[i] = qr.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        }

        DecoratedBarcodeView scanner = activity.findViewById(R.id.barcode_scanner);
        // The decoder comes from the scanner view's factory, with no hints. The result is wrapped
        // with no camera source data, since there is no frame.
        activity.barcodeResult(new BarcodeResult(scanner.getDecoderFactory().createDecoder(Collections.emptyMap())
                .decode(new RGBLuminanceSource(200, 200, pixels)), null));
        // Idling lets the screen's database lookups and writes finish.
        ShadowLooper.idleMainLooper();
    }

    /** u-jun shares networking info and is already a favourite, with a note. */
    @Test
    public void aQrImageOfASharingParticipantGivesTheUidAsTheResultAndKeepsTheNote() throws Exception {
        // The permission is granted before the start; otherwise the screen asks for it, as the
        // last test shows.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        ScanQrWithToolbarActivity activity = start();
        scan(activity, "u-jun");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("u-jun", shadowOf(activity).getResultIntent().getStringExtra(ScanQrWithToolbarActivity.EXTRA_SCANNED_TEXT));
        // The existing favourite is left unchanged, so its note survives the scan.
        assertEquals("{note=Ask about the supply chain}", String.valueOf(SampleData.read(FAVOURITES + "/u-jun")));
    }

    @Test
    public void aScannedParticipantAppearsInTheFavouritesTabAndAnUnknownCodeIsRefused() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        // Gives the signed-in user a networking record before the Networking screen opens.
        SampleData.write("event-participants/summit2024/" + SampleData.UID + "/networking", "{'email': 'attendee@example.com'}");
        ShadowActivity dashboard = shadowOf(DashboardScreen.open("Networking"));
        dashboard.clickMenuItem(R.id.item_scan_qr);
        // The scanner's intent is captured from the dashboard and then used to build the screen.
        Intent scanQr = dashboard.getNextStartedActivity();
        ScanQrWithToolbarActivity activity = Robolectric.buildActivity(ScanQrWithToolbarActivity.class, scanQr).setup().get();
        scan(activity, "u-maria");
        assertEquals(activity.getString(R.string.text_scan_qr_favorite_added), ShadowToast.getTextOfLatestToast());
        // The scan result is handed back to the dashboard, as if the scanner had returned.
        dashboard.receiveResult(scanQr, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());

        // Networking is opened anew so the favourites list reads the new entry.
        NetworkingFragment networking = (NetworkingFragment) DashboardScreen.shown(DashboardScreen.open("Networking"));
        // The second child fragment is the favourites tab; u-jun was already a favourite, and
        // u-maria is added by the scan.
        View favourites = networking.getChildFragmentManager().getFragments().get(1).getView();
        assertEquals(Arrays.asList("Jun Cruz", "Maria Santos"), DashboardScreen.texts(DashboardScreen.list(favourites, R.id.recycler_user_list), R.id.textview_networking_name));

        // The same intent is reused for a second scan.
        activity = Robolectric.buildActivity(ScanQrWithToolbarActivity.class, scanQr).setup().get();
        scan(activity, "u-nobody");
        assertEquals(activity.getString(R.string.error_message_scan_qr_participant), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // A refused scan writes no favourite.
        assertNull(SampleData.read(FAVOURITES + "/u-nobody"));
    }

    @Test
    public void withoutTheCameraPermissionTheScreenCloses() {
        ScanQrWithToolbarActivity activity = start();
        // Without the permission the screen asks for the camera as soon as it starts.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered by hand, since Robolectric shows no permission dialog.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.error_message_camera_permission), ShadowToast.getTextOfLatestToast());
    }
}
