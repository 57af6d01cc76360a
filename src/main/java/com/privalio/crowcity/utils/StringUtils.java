/*
 * Offers a null-or-empty string test, and hands a file to the system package installer through a
 * FileProvider content URI.
 */
package com.privalio.crowcity.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.privalio.crowcity.bean.ADBean;

import java.io.File;

public class StringUtils {

    public static boolean isNull(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 调用系统安装器打开下载好的APK
     */
    public static void openFile(Context context, File file, ADBean itemBean) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK allows starting from a non-Activity context, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
