/*
 * Starts and binds a download service, asks for permission to write to external storage, and on
 * creation queues four file downloads that run one after another, each reporting progress to its
 * own progress bar. onCreate builds the two maps and the bar array before queueTask reads them.
 * queueTask pairs each URL with a bar by index, and the queue's listener finds the bar and the
 * total length by task URL. The start and cancel buttons act only through the bound service
 * binder, and onDestroy shuts the queue down and unbinds.
 */
package com.privalio.crowcity.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.privalio.crowcity.R;
import com.privalio.crowcity.service.DownloadService;
import com.privalio.crowcity.utils.FileUtils;
import com.privalio.uiadapter.logger.LoggerFactory;
import com.liulishuo.okdownload.DownloadSerialQueue;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Null until onServiceConnected runs; onClick checks it, so button presses before binding do
     * nothing.
     */
    private DownloadService.DownloadBinder downloadBinder;

    /**
     * Index i of this array is paired with progress[i] in queueTask, so the array must not be
     * longer than the progress bar array.
     */
    private String taskUrl[] = {
            "https://www.imooc.com/mobile/mukewang.apk",
            "https://bd.apps-one.example/chatapk/channel/liaoke_fy46.apk",
            "https://apk.apps-two.example/channel/hkfy1.apk",
            "https://static.apps-three.example/huajian/hj_AZRONG_su1.apk"
    };

    /**
     * Task URL to the progress bar that shows that task, filled in queueTask.
     */
    private Map<String,ProgressBar> taskMap;
    private ProgressBar progressBar1;
    private ProgressBar progressBar2;
    private ProgressBar progressBar3;
    private ProgressBar progressBar4;
    private ProgressBar[] progress  = null;

    /**
     * Task URL to total length in bytes, seeded with 0 when the task is queued and replaced in
     * infoReady once the length is known.
     */
    private Map<String,Long> progressMap;

    private DownloadSerialQueue serialQueue;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadBinder = (DownloadService.DownloadBinder) service;
            System.out.println("绑定了");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    //队列执行下载任务
    public void queueTask() {

        LoggerFactory.getDefault().beginMethod();

        serialQueue = new DownloadSerialQueue(new
                DownloadListener4WithSpeed() {
                    @Override
                    public void taskStart(@NonNull DownloadTask task) {
                        LoggerFactory.getDefault().d("taskStart任务标记" + task.getTag() + "文件名称" + task.getFilename());
                    }

                    @Override
                    public void connectStart(@NonNull DownloadTask task, int
                            blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {

                    }

                    @Override
                    public void connectEnd(@NonNull DownloadTask task, int blockIndex,
                                           int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

                    }

                    @Override
                    public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info,
                                          boolean fromBreakpoint,
			@NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {

                        // Stores the real length so that progress can compute a percentage for
                        // this URL.
                        progressMap.put(info.getUrl(), info.getTotalLength());
                    }

                    @Override
                    public void progressBlock(@NonNull DownloadTask task, int blockIndex,
                                              long currentBlockOffset, @NonNull SpeedCalculator blockSpeed) {

                    }

                    @Override
                    public void progress(@NonNull DownloadTask task, long currentOffset,
                                         @NonNull SpeedCalculator taskSpeed) {

                        String taskUrl = task.getUrl() ;
                        Long totalLength = progressMap.get(taskUrl);
                        // Example: 512 of 1024 bytes gives 0.5 × 100 = 50. While the stored length
                        // is still 0 the bar stays at 0, which also avoids dividing by zero.
                        int progress  = totalLength > 0 ? (int) (currentOffset*1.0f/totalLength*100f) : 0 ;
                        taskMap.get(taskUrl).setProgress(progress);
                    }

                    @Override
                    public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info,
                                         @NonNull SpeedCalculator blockSpeed) {

                    }

                    @Override
                    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable
                            Exception realCause, @NonNull SpeedCalculator taskSpeed) {

                        if (cause == EndCause.COMPLETED) {
                            LoggerFactory.getDefault().d("taskEnd-completed任务标记" + task.getTag() + "文件名称" + task.getFilename());
                        } else {
                            LoggerFactory.getDefault().d("taskEnd-error任务标记" + task.getTag() + "文件名称" + task.getFilename());
                        }
                    }
                });

        for(int i = 0 ; i<taskUrl.length;i++) {

            String url=taskUrl[i];

            //设置文件保存名字
            String[] s = url.split("/");
            // The save name is the last path segment, so a URL ending in "/dir/app.apk" is saved
            // as "app.apk".
            String fileName = (s == null) ? url.substring(url.length() - 10, url.length() - 1) : s[s.length - 1];

            DownloadTask task = new DownloadTask
                    .Builder(url, FileUtils.getParentFile(MainActivity.this) )
                    .setFilename(fileName)
                    .setMinIntervalMillisCallbackProcess(16)
                    .setPassIfAlreadyCompleted(false)
                    .build();

            // A freshly built task has no tag, so it is tagged with its URL, which the start and
            // end logs print.
            if(task.getTag()==null){
                task.setTag(url);
            }

            // Both maps are keyed by the task's URL, the same key the listener callbacks read back
            // with task.getUrl().
            taskMap.put( task.getUrl(),progress[i]) ;
            progressMap.put(task.getUrl(),0L) ;

            serialQueue.enqueue(task);
        }

        // The queue is run from a new thread rather than from the main thread that called
        // onCreate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                serialQueue.run();
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Button startDownload = findViewById(R.id.start_download);
        Button cancelDownload = findViewById(R.id.cancel_download);
        startDownload.setOnClickListener(this);
        cancelDownload.setOnClickListener(this);
        Intent intent = new Intent(this, DownloadService.class);
        // The service is started as well as bound, so under Android's rules it keeps running after
        // this screen unbinds.
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.
                WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the code that onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.
                    WRITE_EXTERNAL_STORAGE}, 1);
        }

        // The maps and the bar array must exist before queueTask runs, because it writes to both
        // maps and reads progress[i].
        taskMap=new HashMap<>();
        progressMap=new HashMap<>();

        progressBar1=findViewById(R.id.progress1) ;
        progressBar2=findViewById(R.id.progress2) ;
        progressBar3=findViewById(R.id.progress3) ;
        progressBar4=findViewById(R.id.progress4) ;


        progress =new ProgressBar[]{progressBar1,progressBar2,progressBar3,progressBar4} ;

        queueTask();
    }

    @Override
    public void onClick(View v) {
        if (downloadBinder == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.start_download:
                // The start button downloads one fixed URL through the service and does not use
                // the queue.
                String url = "https://www.imooc.com/mobile/mukewang.apk";
                downloadBinder.startDownload(url);
                break;
            case R.id.cancel_download:
                downloadBinder.cancelDownload();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[]
            permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Denying the permission closes the screen. An empty result array, as when the
                // request is interrupted, leaves it open.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "拒绝权限将无法使用程序", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is shut down before the activity unbinds from the service.
        serialQueue.shutdown();
        unbindService(connection);
    }
}
