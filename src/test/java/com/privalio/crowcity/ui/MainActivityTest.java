/*
 * Robolectric tests of MainActivity against AppHost's server and the real DownloadService.
 * Launching must show two buttons and four progress bars, start and bind the service, and ask for
 * write-storage permission unless it is already granted. It must then download a fixed queue of
 * four files without any click. Further tests drive the start and cancel buttons through the
 * service and check that they do nothing before it is bound.
 */
package com.privalio.crowcity.ui;

import static com.privalio.crowcity.AppHost.bytes;
import static com.privalio.crowcity.AppHost.idleFor;
import static com.privalio.crowcity.AppHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.privalio.crowcity.AppHost;
import com.privalio.crowcity.R;
import com.privalio.crowcity.service.DownloadService;
import com.privalio.crowcity.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Paths in queue order; each file is saved under its path's last segment, such as
     * mukewang.apk.
     */
    private static final String[] PATHS = {"/mobile/mukewang.apk", "/chatapk/channel/liaoke_fy46.apk",
            "/channel/hkfy1.apk", "/huajian/hj_AZRONG_su1.apk"};
    /**
     * Progress bar ids, paired by index with PATHS.
     */
    private static final int[] BARS = {R.id.progress1, R.id.progress2, R.id.progress3, R.id.progress4};

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Every test gets a fresh AppHost, and with it fresh okdownload and FileProvider state.
        host = new AppHost();
    }

    private void serveQueue() {
        for (int i = 0; i < PATHS.length; i++) {
            // Sizes step by 1000 bytes and seeds by index, so entry 2 is 302000 bytes from seed 2
            // and no two files are alike.
            host.files.put(PATHS[i], bytes(300_000 + i * 1000, i));
        }
    }

    private static byte[] read(File file) {
        try {
            // A missing or unreadable file reads as an empty array, so comparisons fail instead of
            // throwing.
            return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private boolean queueDone(MainActivity activity) {
        for (int i = 0; i < PATHS.length; i++) {
            File file = new File(FileUtils.getParentFile(activity), PATHS[i].substring(PATHS[i].lastIndexOf('/') + 1));
            ProgressBar bar = activity.findViewById(BARS[i]);
            // Done requires each bar at 100 and each saved file byte-equal to what the server
            // holds.
            if (bar.getProgress() != 100 || !Arrays.equals(host.files.get(PATHS[i]), read(file))) {
                return false;
            }
        }
        // Counts completion lines under the shared logger's tag; exactly four are needed, one per
        // queued file, so more also fails.
        return ShadowLog.getLogsForTag("CrowCity").stream().filter(log -> log.msg.startsWith("taskEnd-completed")).count() == 4;
    }

    @Test
    public void opensWithButtonsBarsServiceAndPermissionRequest() {
        MainActivity activity = host.launch();
        assertEquals("开始下载", ((Button) activity.findViewById(R.id.start_download)).getText().toString());
        assertEquals("取消下载", ((Button) activity.findViewById(R.id.cancel_download)).getText().toString());
        for (int id : BARS) {
            assertEquals(100, ((ProgressBar) activity.findViewById(id)).getMax());
        }
        Application app = RuntimeEnvironment.getApplication();
        // Launch must both start the service and hold exactly one binding to it.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 1 is the code refusedPermissionClosesTheScreen passes back to
        // onRequestPermissionsResult.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void grantedPermissionIsNotAskedAgain() {
        // Granted before launch, so the activity sees the permission at creation and makes no
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(host.launch()).getLastRequestedPermission());
    }

    @Test
    public void queueDownloadsEachFileAndFillsItsProgressBar() throws Exception {
        serveQueue();
        MainActivity activity = host.launch();
        // Launch alone starts the queue; no button is pressed.
        waitUntil(() -> queueDone(activity));
    }

    @Test
    public void refusedPermissionClosesTheScreen() {
        MainActivity activity = host.launch();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("拒绝权限将无法使用程序", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startButtonDownloadsAndCancelButtonStopsIt() throws Exception {
        serveQueue();
        MainActivity activity = host.launch();
        waitUntil(() -> queueDone(activity));
        File file = new File(FileUtils.getParentFile(activity), "mukewang.apk");
        byte[] served = host.files.get(PATHS[0]);
        // Deleting the first queued file lets the later checks tell a partial write from a full
        // one.
        assertTrue(file.delete());

        // Holding the server makes the next response stop halfway, so the cancel click lands
        // mid-transfer.
        host.hold = new CountDownLatch(1);
        activity.findViewById(R.id.start_download).performClick();
        assertTrue(host.halfSent.await(10, TimeUnit.SECONDS));
        activity.findViewById(R.id.cancel_download).performClick();
        // cancelDownload shows its toast at once, so it is checked before the server is released.
        assertEquals("下载已取消", ShadowToast.getTextOfLatestToast());
        // Releasing the latch and clearing hold lets the cancelled connection finish and keeps
        // later responses whole.
        host.hold.countDown();
        host.hold = null;
        idleFor(500);
        // Half a second later the cancelled task has left neither a full file nor a success toast.
        assertFalse(Arrays.equals(served, read(file)));
        assertFalse(ShadowToast.showedToast("下载成功"));

        // A second click must fetch the whole file again and toast success.
        activity.findViewById(R.id.start_download).performClick();
        waitUntil(() -> ShadowToast.showedToast("下载成功"));
        assertArrayEquals(served, read(file));
    }

    @Test
    public void buttonsDoNothingBeforeTheServiceIsBound() throws Exception {
        // Built without launch, so no DownloadService binder is registered; the clicks must then
        // produce no toast, even after 500 ms.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.start_download).performClick();
        activity.findViewById(R.id.cancel_download).performClick();
        idleFor(500);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
