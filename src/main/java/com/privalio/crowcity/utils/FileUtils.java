/*
 * Returns the shared external Downloads directory, first asking for it to be created if it does
 * not exist yet.
 */
package com.privalio.crowcity.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * 下载文件的保存目录：外部存储的 Download 目录
     */
    public static File getParentFile(Context context) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
