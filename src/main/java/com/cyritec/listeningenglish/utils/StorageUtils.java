/*
 * Permission checks for external storage reads and writes, plus dp-to-pixel conversion. Both
 * checks report granted below API 23, where storage permissions are granted at install and need no
 * runtime check.
 */
package com.cyritec.listeningenglish.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

public class StorageUtils {

    /**
     * Starts from true and turns false only on API 23 and above when the read permission is
     * denied.
     */
    public static boolean isReadStorageGranted(Context context){
        boolean readGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readPermissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readPermissionStatus!= PackageManager.PERMISSION_GRANTED) {
                readGranted = false;
            }
        }
        return readGranted;
    }

    public static boolean isWriteStorageGranted(Context context){
        boolean writeGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermissionStatus = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (writePermissionStatus!= PackageManager.PERMISSION_GRANTED) {
                writeGranted = false;
            }
        }

        return writeGranted;
    }
    /**
     * Same formula as AppUtils.dpToPx: 60 dp at 320 dpi gives 2 × 60 = 120 px.
     */
    public static float dpToPx(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (metrics.densityDpi / 160f) * dp;
    }

}
