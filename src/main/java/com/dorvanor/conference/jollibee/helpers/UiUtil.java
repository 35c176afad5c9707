package com.dorvanor.conference.jollibee.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.Rotate;
import com.dorvanor.conference.jollibee.glide.GlideApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small UI helpers shared by the screens: progress dialogs, toasts, colours and image loading
 * (through the app's Glide module).
 */
public class UiUtil {
    private static final String TAG = UiUtil.class.getSimpleName();

    /**
     * A non-cancelable progress dialog with the given message; the caller shows and dismisses it.
     */
    public static ProgressDialog initializeProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public static void showToastMessage(Context context, String message) {
        ToastUtil.makeToast(context, message);
    }

    public static int getColorResource(@ColorRes int colorId, Context context) {
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * Loads the image at the url as a circle, turned by the stored orientation (degrees).
     */
    public static void loadImageCircle(Context context, Uri url, @DrawableRes int placeholder,
                                       ImageView imageView, int orientation) {
        GlideApp.with(context)
                .load(url)
                .placeholder(placeholder)
                .transform(new Rotate(orientation), new CircleCrop())
                .into(imageView);
    }

    /**
     * Shows a picked or taken photo (already turned upright) as a circle.
     */
    public static void loadImageCircle(Context context, Bitmap bitmap, @DrawableRes int placeholder,
                                       ImageView imageView) {
        GlideApp.with(context)
                .load(bitmap)
                .placeholder(placeholder)
                .circleCrop()
                .into(imageView);
    }

    /**
     * Loads a post's photo, turned by its stored orientation (degrees).
     */
    public static void loadImageNewsFeedPost(Context context, Uri uri, @DrawableRes int placeholder,
                                             ImageView imageView, int orientation) {
        GlideApp.with(context)
                .load(uri)
                .placeholder(placeholder)
                .transform(new Rotate(orientation))
                .into(imageView);
    }

    /**
     * Shows the photo attached to a post that is being written.
     */
    public static void loadImageNewsFeedPost(Context context, Bitmap bitmap, @DrawableRes int placeholder,
                                             ImageView imageView) {
        GlideApp.with(context)
                .load(bitmap)
                .placeholder(placeholder)
                .into(imageView);
    }

    /**
     * Saves the bitmap as a JPEG file in the cache folder and returns its file Uri; removeSaveUri
     * deletes it again. Null when the file cannot be written.
     */
    public static Uri getImageUri(Context context, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            return Uri.fromFile(file);
        } catch (IOException e) {
            Log.e(TAG, "Could not save the image", e);
            return null;
        }
    }

    public static void removeSaveUri(Context context, Uri uri) {
        if (uri != null && uri.getPath() != null && !new File(uri.getPath()).delete()) {
            Log.w(TAG, "Could not delete " + uri);
        }
    }
}
