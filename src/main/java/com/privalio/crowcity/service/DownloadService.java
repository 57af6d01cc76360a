/*
 * Bound service through which clients start and cancel okdownload tasks, saving files into the
 * directory FileUtils returns. startDownload builds and enqueues a task and keeps it in
 * downloadTask, the only state the binder methods share. When that same task ends, the listener
 * clears the field and shows a success or failure toast. cancelDownload cancels whatever task the
 * field holds.
 */
package com.privalio.crowcity.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener2;
import com.privalio.crowcity.utils.FileUtils;
import com.privalio.crowcity.utils.FinalTags;

public class DownloadService extends Service {

    private DownloadTask downloadTask;

    private DownloadBinder mBinder = new DownloadBinder();

    public class DownloadBinder extends Binder {

        public void startDownload(String url) {
            //设置文件保存名字
            String[] s = url.split("/");
            downloadTask = new DownloadTask
                    .Builder(url, FileUtils.getParentFile(DownloadService.this))
                    .setFilename(s[s.length - 1])
                    .build();
            downloadTask.enqueue(new DownloadListener2() {
                @Override
                public void taskStart(@NonNull DownloadTask task) {
                }

                @Override
                public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
                    // Ignores the end of a task no longer held, such as one replaced by a later
                    // startDownload or already cleared by cancelDownload, so the end cannot null
                    // out a newer task.
                    if (task != downloadTask) {
                        return;
                    }
                    downloadTask = null;
                    if (cause == EndCause.COMPLETED) {
                        Toast.makeText(DownloadService.this, "下载成功", Toast.LENGTH_SHORT).show();
                    } else if (cause != EndCause.CANCELED) {
                        Toast.makeText(DownloadService.this, FinalTags.ERROR_DOWNLOAD, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * Does nothing when no task is held, so there is no toast before a download starts or
         * after one ends.
         */
        public void cancelDownload() {
            if (downloadTask != null) {
                downloadTask.cancel();
                downloadTask = null;
                Toast.makeText(DownloadService.this, "下载已取消", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
