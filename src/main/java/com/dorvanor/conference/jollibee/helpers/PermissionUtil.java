package com.dorvanor.conference.jollibee.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks one runtime permission and, when it is missing, requests it with the code that the
 * screens' onRequestPermissionsResult handle: CAMERA 1, READ_EXTERNAL_STORAGE 2,
 * WRITE_EXTERNAL_STORAGE 3.
 */
public class PermissionUtil {
    private static final String TAG = PermissionUtil.class.getSimpleName();

    public static final int REQUEST_CODE_CAMERA = 1;
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 2;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 3;

    private Context mContext;
    private String mPermission;

    public PermissionUtil(Context context, String permission) {
        mContext = context;
        mPermission = permission;
    }

    /**
     * True when the permission is held. Otherwise it is requested and false is returned; the
     * answer arrives in onRequestPermissionsResult.
     */
    public boolean isPermissionGranted() {
        if (ContextCompat.checkSelfPermission(mContext, mPermission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermission();
        return false;
    }

    private int getRequestCode() {
        switch (mPermission) {
            case Manifest.permission.CAMERA:
                return REQUEST_CODE_CAMERA;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return REQUEST_CODE_READ_EXTERNAL_STORAGE;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return REQUEST_CODE_WRITE_EXTERNAL_STORAGE;
            default:
                return 0;
        }
    }

    /**
     * Screens hand over their activity even from a fragment: the request goes through the
     * activity, and the dashboard passes the result on to its fragments.
     */
    private void requestPermission() {
        if (!(mContext instanceof Activity)) {
            Log.w(TAG, "No activity to request " + mPermission + " from");
            return;
        }
        ActivityCompat.requestPermissions((Activity) mContext, new String[] {mPermission}, getRequestCode());
    }
}
