/*
 * Checks and requests runtime permissions for one activity through ContextCompat and
 * ActivityCompat. Each check only reads the current state, and each request hands its code to the
 * system, so the user's answer comes back to that activity's onRequestPermissionsResult. When
 * Android suggests a rationale, a request method shows a toast and makes no request.
 */
package com.evviria.iaarti.instantaarti;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class MarshMallowPermission {

    Activity activity;
    Context mContext;
    /**
     * Request codes returned in onRequestPermissionsResult so the activity can tell which request
     * answered.
     */
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BY_GALLERY = 0;
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BY_INTERNET = 1;
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BY_LOAD_PROFILE = 2;
    public static final int ReadStorage_PERMISSION_REQUEST_CODE = 1;
    public static final int INTERNET_PERMISSION_REQUEST_CODE = 3;

    /**
     * Only stores the reference, so MainActivity can build one in a field initializer before
     * onCreate.
     */
    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
        mContext = activity;
    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is already granted.
     */
    public boolean checkPermissionForExternalStorage() {
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when INTERNET is granted; it asks for nothing.
     */
    public boolean checkPermissionForINTERNET() {
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public boolean checkReadStoragePermission() {
        int result = PackageManager.PERMISSION_GRANTED;
        // Below API 16 result stays PERMISSION_GRANTED, so the check reports granted.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            result = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * If the user denied before and Android suggests a rationale, only a toast is shown and no
     * request is made. codeBy becomes the request code, e.g.
     * EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BY_LOAD_PROFILE from MainActivity.
     */
    public  void requestPermissionForExternalStorage(int codeBy) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(mContext.getApplicationContext(), "External Storage permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codeBy);
        }
    }

    /**
     * Requests INTERNET under INTERNET_PERMISSION_REQUEST_CODE unless a rationale should be shown,
     * in which case only a toast appears.
     */
    public  void requestPermissionForInternet() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.INTERNET)) {
            Toast.makeText(mContext.getApplicationContext(), "Internet permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.INTERNET}, INTERNET_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Requests READ_EXTERNAL_STORAGE under ReadStorage_PERMISSION_REQUEST_CODE. Below API 16 it
     * neither shows a toast nor makes a request.
     */
    public void requestPermissionForReadStorage() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Toast.makeText(mContext.getApplicationContext(), "ReadStorage permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, ReadStorage_PERMISSION_REQUEST_CODE);
        }
    }
}
