/*
 * Sets up a camera scanner that reads only QR codes under a toolbar, and hands the first decoded
 * text back to the caller through setResult. onCreate configures the scanner and arms one decode
 * with decodeSingle. onResume and onPause start and stop the camera, and onResume starts it only
 * while the camera permission is granted. The scan type in the launch intent picks the path in
 * barcodeResult. The generic path returns the text at once. The networking path first reads the
 * participant's networking node and, when it exists, writes a favourite in a transaction before
 * finishing.
 */
package com.dorvanor.conference.jollibee.qr.barcode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.PermissionUtil;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.themed.ThemedActivity;

import java.util.Collections;

/**
 * A toolbar over the camera's QR scanner. The text of the first QR code read is the result
 * (RESULT_OK, EXTRA_SCANNED_TEXT); without the camera permission the screen closes. For
 * networking's scan type the text is a participant's uid: a participant who shares networking
 * info in the event is first added to my favourites, any other code is refused and closes the
 * screen without a result.
 */
public class ScanQrWithToolbarActivity extends ThemedActivity implements BarcodeCallback {
    private static final String TAG = ScanQrWithToolbarActivity.class.getSimpleName();
    /**
     * Intent extra holding the int scan type. Every read uses the default 0, so an intent without
     * the extra takes the generic path.
     */
    private static final String EXTRA_SCAN_TYPE = "scan_type";
    /** The scan type NetworkingFragment starts this screen with. */
    public static final int SCAN_TYPE_NETWORKING = 3;
    /**
     * Key of the result intent's extra. On the generic path it holds the scanned text; on the
     * networking path it holds the participant uid.
     */
    public static final String EXTRA_SCANNED_TEXT = "scanned_text";

    /**
     * Scanner view from the layout. It is set in onCreate, then resumed and paused along with the
     * activity.
     */
    private DecoratedBarcodeView mBarcodeView;

    /**
     * Builds the launch intent. A scanType of SCAN_TYPE_NETWORKING selects the favourites path;
     * any other value returns the raw text.
     */
    public static Intent newIntent(Context context, int scanType) {
        return new Intent(context, ScanQrWithToolbarActivity.class).putExtra(EXTRA_SCAN_TYPE, scanType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_with_toolbar);
        // mToolbar is a field inherited from ThemedActivity; it receives the toolbar that
        // SystemUtils builds for this screen.
        mToolbar = SystemUtils.setupToolbar(this, true);
        FragmentNavigationHelper.setToolbarTitle(this, getString(R.string.label_scan_qr), false);
        Log.d(TAG, "Scan type " + getIntent().getIntExtra(EXTRA_SCAN_TYPE, 0));

        mBarcodeView = findViewById(R.id.barcode_scanner);
        // Limits decoding to QR codes, so other barcode formats in front of the camera are not
        // reported.
        mBarcodeView.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        mBarcodeView.setStatusText(getString(R.string.text_scan_qr));
        // decodeSingle reports one result and then stops decoding, so barcodeResult runs once per
        // call. The camera itself is started in onResume.
        mBarcodeView.decodeSingle(this);
    }

    /** The scanner read a code from a camera frame. */
    @Override
    public void barcodeResult(BarcodeResult result) {
        // Compares with SCAN_TYPE_NETWORKING (3). A missing extra reads as 0 and falls through to
        // the generic result.
        if (getIntent().getIntExtra(EXTRA_SCAN_TYPE, 0) == SCAN_TYPE_NETWORKING) {
            // On the networking path the database callbacks set the result and finish the screen,
            // hence the early return.
            addParticipantToFavorites(result.getText());
            return;
        }
        // The decoded text is returned unchanged.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SCANNED_TEXT, result.getText()));
        finish();
    }

    /**
     * Adds the participant to my favourites when they share networking info in the event (an
     * existing favourite keeps its note, a new one gets ""), then returns the uid as the result.
     */
    private void addParticipantToFavorites(final String participantId) {
        // Both the root reference and the event id come from the application singleton, so a
        // current event must be set before a networking scan.
        final DatabaseReference root = ConferenceApplication.getInstance().getRootFirebaseDatabaseReference();
        final String eventId = ConferenceApplication.getInstance().getEvent().getEventId();
        // One read of the scanned participant's networking node in the current event; the scanned
        // text is used as the participant id exactly as read.
        DatabaseTablesHelper.getEventParticipantNetworkingDatabaseReference(root, eventId, participantId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An absent node means the code does not belong to a participant sharing
                // networking info in this event. The toast is shown and the screen closes with no
                // result set, which the caller receives as RESULT_CANCELED.
                if (dataSnapshot.getValue() == null) {
                    ToastUtil.makeToast(ScanQrWithToolbarActivity.this, getString(R.string.error_message_scan_qr_participant));
                    finish();
                    return;
                }
                // Runs a transaction on the current user's favourites entry for this participant;
                // getFirebaseUser() must return a user here.
                DatabaseTablesHelper.getEventParticipantFavoritesDatabaseReference(root, eventId,
                        ConferenceApplication.getInstance().getFirebaseUser().getUid()).child(participantId)
                        .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // Only an absent entry is set to the empty string; an existing favourite
                        // keeps whatever value it holds.
                        if (mutableData.getValue() == null) {
                            mutableData.setValue("");
                        }
                        // For an existing entry the data is committed unchanged.
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    }
                });
                // These three steps run right after the transaction is started, and onComplete is
                // empty, so the toast and the result are set before the write finishes.
                ToastUtil.makeToast(ScanQrWithToolbarActivity.this, getString(R.string.text_scan_qr_favorite_added));
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_SCANNED_TEXT, participantId));
                finish();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read is logged and the screen closes with no result.
                Log.e(TAG, databaseError.getMessage());
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera starts only while the permission is granted; otherwise the scanner stays idle
        // in this call.
        if (new PermissionUtil(this, Manifest.permission.CAMERA).isPermissionGranted()) {
            mBarcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera whenever the activity leaves the foreground; onResume starts it again.
        mBarcodeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was interrupted. It is handled like a
        // denial: a toast is shown and the screen closes.
        if (requestCode == PermissionUtil.REQUEST_CODE_CAMERA
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            ToastUtil.makeToast(this, getString(R.string.error_message_camera_permission));
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen with no result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
