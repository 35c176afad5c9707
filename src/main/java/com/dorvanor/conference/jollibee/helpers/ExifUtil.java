package com.dorvanor.conference.jollibee.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.InputStream;

/**
 * Reads the EXIF orientation of photos (metadata-extractor) and turns them upright.
 */
public class ExifUtil {
    private static final String TAG = ExifUtil.class.getSimpleName();

    /**
     * The clockwise rotation in degrees that an EXIF orientation value asks for, e.g. 6 gives 90.
     */
    public static int getRotation(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The bitmap turned by the orientation stored in the image at the uri; the bitmap itself when
     * the image has none or cannot be read.
     */
    public static Bitmap rotateBitmap(Context context, Uri uri, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int rotation = 0;
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            Metadata metadata = ImageMetadataReader.readMetadata(inputStream);
            ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                rotation = getRotation(directory.getInt(ExifIFD0Directory.TAG_ORIENTATION));
            }
        } catch (Exception e) {
            Log.w(TAG, "No orientation read from " + uri, e);
        }
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
