package com.dorvanor.conference.jollibee.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvanor.conference.jollibee.activities.newsfeed.WritePostActivity;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;

import java.io.ByteArrayOutputStream;

/**
 * Takes a photo with the device's camera app (MediaStore.ACTION_IMAGE_CAPTURE). Without
 * EXTRA_OUTPUT the camera returns its picture as a bitmap in the "data" extra; its JPEG bytes are
 * handed on through WritePostActivity.temporaryByte with RESULT_OK. A cancelled camera, or none,
 * gives RESULT_CANCELED.
 */
public class NewCameraActivity extends AppCompatActivity {
    private static final String TAG = NewCameraActivity.class.getSimpleName();
    private static final int REQUEST_CODE_CAPTURE = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the camera app is already open.
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAPTURE);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No camera app", e);
                ToastUtil.makeToast(this, "Sorry, no camera app was found");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_CAPTURE) {
            return;
        }
        Object photo = data != null && data.getExtras() != null ? data.getExtras().get("data") : null;
        if (resultCode == Activity.RESULT_OK && photo instanceof Bitmap) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ((Bitmap) photo).compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            WritePostActivity.temporaryByte = outputStream.toByteArray();
            setResult(Activity.RESULT_OK);
        } else {
            Log.w(TAG, "No photo taken");
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
