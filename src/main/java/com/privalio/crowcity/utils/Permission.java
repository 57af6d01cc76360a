/*
 * Requests a set of runtime permissions and interprets the result, both only on Android 6.0 (API
 * 23) and later. requestPermission asks for the whole array with request code 321 when any entry
 * is missing. onPermissionResult takes the platform's result arrays and shows a toast on success,
 * or on a denial for which the platform suggests showing a rationale.
 */
package com.privalio.crowcity.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class Permission {

    //手动权限申请使用
    //申请权限
    public static void requestPermission(Activity mactivity, String[] permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //如果 API level 是大于等于 23(Android 6.0) 时
            //判断是否具有权限
            int checkSelfPermission = PackageManager.PERMISSION_GRANTED;
            // One missing permission is enough to request all of them again.
            for (String p : permission) {
                if (ContextCompat.checkSelfPermission(mactivity, p) != PackageManager.PERMISSION_GRANTED) {
                    checkSelfPermission = PackageManager.PERMISSION_DENIED;
                }
            }
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                //请求权限
                ActivityCompat.requestPermissions(mactivity, permission, 321);
            } else {
                Toast.makeText(mactivity, "已经有权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens this app's system settings page with request code 123.
     */
    private void goToAppSetting(Activity mactivity) {
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.fromParts("package", mactivity.getPackageName(), null);
        intent.setData(uri);

        mactivity.startActivityForResult(intent, 123);
    }

    //回调的判断处理
    public static void onPermissionResult(Activity mactivity, int requestCode, @NonNull String[] permissions,
                                          @NonNull int[] grantResults) {
        // The request code is not checked, so every request is interpreted the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 0) {
            int i = 0;
            // Stops at the first denied entry or at the last entry. For results granted, denied,
            // granted, i stops at 1. If all are granted, i ends at the last index, which passes
            // the check below.
            while (i < grantResults.length - 1 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                i++;
            }
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (mactivity.shouldShowRequestPermissionRationale(permissions[i])) {
                    Toast.makeText(mactivity, "不想看", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mactivity, "权限获取成功", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
