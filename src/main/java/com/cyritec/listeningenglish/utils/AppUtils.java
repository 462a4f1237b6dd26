/*
 * Helpers that open Play Store pages, launch other apps and request the two external storage
 * permissions. openAppOrStore checks isPackageInstalled first, then either launches the app or
 * falls through to openPlayStore. The store helpers append the same fixed referrer query parameter
 * to every store address. requestStoragePermission decides whether to show a rationale dialog, and
 * both of its paths end in requestMissingPermissions, which asks only for what is still denied.
 */
package com.cyritec.listeningenglish.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;

public class AppUtils {

    /**
     * Scales by densityDpi / 160, the baseline density; for example 60 dp on a 480 dpi screen
     * gives 3 × 60 = 180 px.
     */
    public static float dpToPx(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return (metrics.densityDpi / 160f) * dp;
    }

    public static void rateApp(Context context) {

        // Passes this app's own package name, so the store page shown is for the app itself.
        openPlayStore(context, context.getPackageName());

    }

    /**
     * Tries the market: scheme first, which the store app handles. When no activity can take that
     * intent, ActivityNotFoundException switches to the http store address for a browser.
     */
    public static void openPlayStore(Context context, String packageName) {

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Dbbc_android_v2")));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dbbc_android_v2")));
        }

    }

    /**
     * Launches the installed app through its launcher intent from PackageManager, otherwise opens
     * its store page.
     */
    public static void openAppOrStore(Context context, String appPackageName) {

        if (AppUtils.isPackageInstalled(appPackageName, context)) {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(appPackageName));
        } else {
            AppUtils.openPlayStore(context, appPackageName);
        }
    }

    /**
     * Returns at once when read and write are both granted. The rationale check looks only at the
     * write permission. Any dialog cannot be cancelled, so the user must press OK before the
     * system request is made.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestStoragePermission(final Activity activity, final int requestCode) {
        boolean readGranted = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean writeGranted = (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        Logger.logDebug("StoragePermission", "read/write:" + readGranted + "/" + writeGranted);
        if(readGranted && writeGranted)return;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Enable download feature")
                    .setMessage("If you want to download lessons, you should allow app to read and write your storage!")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestMissingPermissions(activity, readGranted, writeGranted, requestCode);

                        }
                    })
                    .setCancelable(false)
                    .create().show();
        } else {
            requestMissingPermissions(activity, readGranted, writeGranted, requestCode);
        }
    }

    /**
     * Builds the request array from only the denied permissions: both when both are missing,
     * otherwise just the one missing. For example, read granted and write denied asks for
     * WRITE_EXTERNAL_STORAGE alone. Nothing is requested when both are granted.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void requestMissingPermissions(Activity activity, boolean readGranted, boolean writeGranted, int requestCode
            ) {
        if(!readGranted || !writeGranted) {
            String[] permissions;
            if(!readGranted && !writeGranted) {
                permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE };
            }
            else{
                if(!readGranted){
                    permissions = new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE };
                }
                else{
                    permissions = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE };
                }
            }
            ActivityCompat.requestPermissions(activity, permissions
                    , requestCode);
        }
    }

    /**
     * Opens only the http store address, with no market: attempt first. Any exception from
     * startActivity is printed and swallowed.
     */
    public static void openWebStore(Context context, String appPackageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName + "&referrer=utm_source%3Dbbc_android_v2")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any package PackageManager knows by this name counts as installed. NameNotFoundException is
     * the not-installed signal and maps to false.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
