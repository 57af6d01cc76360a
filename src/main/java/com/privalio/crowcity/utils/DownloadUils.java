/*
 * Downloads the APK linked from an ad item into the app cache directory behind a progress dialog,
 * or opens the file directly when it is already fully downloaded. startDownLoad validates the URL
 * and chooses between the two. toggleDownload starts or cancels a task according to its tag.
 * startTask enqueues the task with a listener that drives the shared loading dialog, flags the
 * item, reports completed downloads to two analytics services and opens the finished file.
 * defaultADBean supplies fixed item data.
 */
package com.privalio.crowcity.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Patterns;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.privalio.crowcity.CrowCityApplication;
import com.privalio.crowcity.bean.ADBean;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DownloadUils {

    /**
     * 开始下载
     */
    public static void startDownLoad(final ADBean itemBean, final Context context) {


        // An empty URL, and one that fails the platform web URL pattern, each stop here with a
        // short toast and no download.
        if (StringUtils.isNull(itemBean.getDownloadUrl())) {
            Toast.makeText(CrowCityApplication.getInstance(), "哎呀,迷路了!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Patterns.WEB_URL.matcher(itemBean.getDownloadUrl()).matches()) {
            Toast.makeText(CrowCityApplication.getInstance(), "链接地址不合法", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = itemBean.getDownloadUrl();

        //设置文件保存名字
        String[] s = url.split("/");
        // The file name is the last URL path segment. The same name is used for the existence
        // check, the completion check and the task, so all three refer to one cache file.
        String fileName = (s == null) ? "privalio.apk" : s[s.length - 1];
        File file = new File(CrowCityApplication.getInstance().getCacheDir() + File.separator + fileName);
        // A task is created when the file is missing or the downloader does not record it as
        // complete, so a partial file also leads to a new task; otherwise the existing file is
        // opened below.
        if (!file.exists() || !StatusUtil.isCompleted(url, CrowCityApplication.getInstance().getCacheDir().getPath(), fileName)) {

            final DownloadTask task = new DownloadTask
                    .Builder(url, CrowCityApplication.getInstance().getCacheDir())
                    .setFilename(fileName)
                    .setMinIntervalMillisCallbackProcess(16)
                    .setPassIfAlreadyCompleted(false)
                    .build();




            initStatus(task);
            toggleDownload(task, itemBean, context);
            return;
        }


        StringUtils.openFile(CrowCityApplication.getInstance(), file, itemBean);
    }


    private static void initStatus(DownloadTask task) {
        StatusUtil.Status status = StatusUtil.getStatus(task);

        //可以获取到下载进度
        BreakpointInfo currentInfo = StatusUtil.getCurrentInfo(task);

    }


    public static void toggleDownload(DownloadTask task, ADBean itemBean, Context context) {

        // A tag marks a task that was started here and has not yet ended, since taskEnd clears it.
        // Such a task is cancelled; any other task is started and tagged with the item id.
        if (task.getTag() != null) {
            task.cancel();
        } else {
            startTask(task, itemBean, context);
            task.setTag(itemBean.getItemId());
        }

    }

    public static void startTask(final DownloadTask task, final ADBean itemBean, final Context context) {
        // The shared dialog shown here is hidden in taskEnd with the same context.
        PopLoading.getInstance().show(context);

        task.enqueue(new DownloadListener4WithSpeed() {

            // Each enqueue gets its own listener, so this length belongs to this one task.
            private long totalLength;

            @Override
            public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String,
                    List<String>> requestHeaderFields) {

            }

            @Override
            public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull
            Map<String, List<String>> responseHeaderFields) {

            }

            @Override
            public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean
                    fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {

                this.totalLength = info.getTotalLength();
            }

            @Override
            public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset,
                                      @NonNull SpeedCalculator blockSpeed) {

                System.out.println("WebViewActivity.progressBlock");
            }

            @Override
            public void progress(@NonNull DownloadTask task, long currentOffset,
                                 @NonNull SpeedCalculator taskSpeed) {
                // The item is matched to the task by checking that its download URL contains the
                // task's file name.
                if(itemBean.getDownloadUrl().contains(task.getFilename())){
                    itemBean.setDownloadding(true);
                }

                // Example: 300 of 1200 bytes gives 25. The value stays 0 until infoReady has
                // supplied a positive length.
                int progress = this.totalLength > 0 ? (int) (currentOffset * 1f / this.totalLength * 100f) : 0;
                PopLoading.getInstance().setProgress(progress);
                System.out.println("进度" + progress);
            }

            @Override
            public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull
                    SpeedCalculator blockSpeed) {

            }

            @Override
            public void taskStart(@NonNull DownloadTask task) {

            }

            @Override
            public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, Exception realCause,
                                @NonNull SpeedCalculator taskSpeed) {

                if (realCause != null) {
                    System.out.println(task.getFile().getAbsolutePath() + "WebViewActivity.taskEnd" + realCause.getMessage());
                }
                // Clearing the tag lets a later toggleDownload start this task again instead of
                // cancelling it.
                task.setTag(null);

                // The item is marked as downloaded whenever the file name matches, whatever the
                // end cause.
                if(itemBean.getDownloadUrl().contains(task.getFilename())){
                    itemBean.setDownload(true);
                }
                PopLoading.getInstance().hide(context);
                // Only a completed download is reported to the analytics services and opened. An
                // error shows the exception message or the fixed error text, and other end causes
                // such as cancellation only close the dialog.
                if (cause == EndCause.COMPLETED) {
                    //友盟统计下载
                    MobclickAgent.onEvent(context, FinalTags.TJ_DOWNLOAD, CrowCityApplication.NEW_CHANNEL_NAME);
                    //百度统计下载
                    StatService.onEvent(context, FinalTags.TJ_DOWNLOAD, "下载成功", 1);

                    StringUtils.openFile(context, task.getFile(), itemBean);
                } else if (cause == EndCause.ERROR) {
                    if (realCause != null) {
                        Toast.makeText(context, realCause.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, FinalTags.ERROR_DOWNLOAD, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });



    }

    /**
     * 填充默认的数据显示
     *
     * @return
     */
    public static ADBean defaultADBean() {
        // Returns a fixed item whose two image fields share one GIF URL, used as default display
        // data.
        String imgUrl = "https://f.sinaimg.cn/tech/transform/629/w359h270/20181026/Hius-hmxrkzx0603256.gif";
        return new ADBean(
                "ad001",
                imgUrl,
                imgUrl,
                "https://bd.apps-one.example/chatapk/channel/liaoke_fy46.apk",
                "聊客",
                "com.qingshu520.chat",
                "正在直播");
    }
}
