/*
 * Passes the photo to WritePostActivity through its static temporaryByte field rather than through
 * the result Intent. In preview mode the bytes are written before launch, and the buttons only
 * choose the result. In pick mode the bytes are written in onActivityResult just before RESULT_OK
 * is set.
 */
package com.dorvanor.conference.jollibee.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.newsfeed.WritePostActivity;
import com.dorvanor.conference.jollibee.helpers.ExifUtil;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Started with "camera_bytes" true, shows the photo in WritePostActivity.temporaryByte: Use
 * returns RESULT_OK, Retake returns RESULT_CANCELED with an Intent for NewCameraActivity carrying
 * "go_to_camera". Otherwise it lets the user pick a photo (ACTION_PICK) and returns RESULT_OK with
 * its JPEG bytes in temporaryByte, or RESULT_CANCELED.
 */
public class GalleryActivity extends AppCompatActivity {
    private static final String TAG = GalleryActivity.class.getSimpleName();
    /**
     * Request code for the system picker; onActivityResult ignores results under any other code.
     */
    private static final int REQUEST_CODE_PICK = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // Preview needs both the extra and the bytes; with the extra but no bytes, the activity
        // falls through to the picker branch.
        if (getIntent().getBooleanExtra("camera_bytes", false) && WritePostActivity.temporaryByte != null) {
            ((ImageView) findViewById(R.id.image_gallery_photo)).setImageBitmap(BitmapFactory.decodeByteArray(
                    WritePostActivity.temporaryByte, 0, WritePostActivity.temporaryByte.length));
            findViewById(R.id.button_use_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
            findViewById(R.id.button_retake_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GalleryActivity.this, NewCameraActivity.class);
                    intent.putExtra("go_to_camera", true);
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            });
        } else if (savedInstanceState == null) {
            // Runs only on first creation: after a recreation such as a rotation, the picker
            // started earlier still delivers its result to onActivityResult, so launching it again
            // would open a second picker.
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        REQUEST_CODE_PICK);
            } catch (ActivityNotFoundException e) {
                // If no app handles ACTION_PICK, the user is told and the caller gets
                // RESULT_CANCELED.
                Log.e(TAG, "No gallery app", e);
                ToastUtil.makeToast(this, "Sorry, no gallery app was found");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_PICK) {
            return;
        }
        // Cancelled is the default, so a cancelled pick, a missing uri, an image that cannot be
        // decoded and an exception all end as RESULT_CANCELED; only the path below that stores the
        // bytes sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri photoUri = data.getData();
            // try-with-resources closes the stream on every path, including after a failed decode.
            try (InputStream inputStream = getContentResolver().openInputStream(photoUri)) {
                // The decoded bitmap passes through ExifUtil.rotateBitmap with the uri; a null
                // result leaves the result cancelled and temporaryByte untouched.
                Bitmap bitmap = ExifUtil.rotateBitmap(this, photoUri, BitmapFactory.decodeStream(inputStream));
                if (bitmap != null) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // Encoded as JPEG at quality 100, the highest, so the stored bytes are a
                    // re-encoded copy of the picked image.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    WritePostActivity.temporaryByte = outputStream.toByteArray();
                    setResult(Activity.RESULT_OK);
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not read " + photoUri, e);
                ToastUtil.makeToast(this, "Sorry, the photo could not be read");
            }
        }
        // Finishes on every path for the pick request, after the result has been set.
        finish();
    }
}
