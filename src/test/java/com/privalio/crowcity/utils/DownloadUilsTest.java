/*
 * Robolectric tests of DownloadUils.startDownLoad and its PopLoading dialog, run against AppHost's
 * server with storage permission granted and MainActivity launched. They cover rejected URLs,
 * percentage progress followed by the package installer opening on the file in the cache
 * directory, a 404 that toasts and hides the dialog, a cancelled download completed by a second
 * call, and a cached file that opens without a download. The final two tests drive PopLoading
 * directly.
 */
package com.privalio.crowcity.utils;

import static com.privalio.crowcity.AppHost.bytes;
import static com.privalio.crowcity.AppHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.liulishuo.okdownload.OkDownload;
import com.privalio.crowcity.AppHost;
import com.privalio.crowcity.R;
import com.privalio.crowcity.bean.ADBean;
import com.privalio.crowcity.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadUilsTest {

    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Granted before launch so the activity makes no permission request during setUp.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch();
    }

    @After
    public void tearDown() {
        // PopLoading is reached through getInstance, so it is hidden after every test.
        PopLoading.getInstance().hide(activity);
    }

    private static ADBean bean(String url) {
        // Only the download URL varies; the other fields are fixed sample values.
        return new ADBean("ad001", "", "", url, "聊客", "com.qingshu520.chat", "正在直播");
    }

    private static void assertInstallerOpened(String fileName) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://com.privalio.crowcity.fileprovider/cache/" + fileName, intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void emptyOrInvalidUrlDownloadsNothing() {
        // An empty URL and a non-URL each get their own toast; neither opens the dialog or starts
        // an activity.
        DownloadUils.startDownLoad(bean(""), activity);
        assertEquals("哎呀,迷路了!", ShadowToast.getTextOfLatestToast());
        DownloadUils.startDownLoad(bean("not a web address"), activity);
        assertEquals("链接地址不合法", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void downloadShowsProgressThenOpensInstaller() throws Exception {
        byte[] apk = bytes(200_000, 7);
        host.files.put("/app/game.apk", apk);
        // Holding the body halfway keeps the download running long enough to see the dialog and a
        // percentage.
        host.hold = new CountDownLatch(1);
        DownloadUils.startDownLoad(bean(host.url("/app/game.apk")), activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(host.halfSent.await(10, TimeUnit.SECONDS));
        TextView text = dialog.findViewById(R.id.textView_content);
        // Text such as "50%" matches: digits followed by a percent sign.
        waitUntil(() -> text.getText().toString().matches("\\d+%"));
        host.hold.countDown();
        waitUntil(() -> !dialog.isShowing());

        // Saved in the cache directory under the URL's last segment, byte for byte as served.
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "game.apk").toPath()));
        assertInstallerOpened("game.apk");
        // A finished download is also reported under both analytics log tags.
        assertFalse(ShadowLog.getLogsForTag("MobclickAgent").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("StatService").isEmpty());
    }

    @Test
    public void serverErrorToastsItsCause() throws Exception {
        // No body is registered for this path, so the server answers 404.
        DownloadUils.startDownLoad(bean(host.url("/app/missing.apk")), activity);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the HTTP status, and the dialog is hidden without opening the
        // installer.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void interruptedDownloadIsResumedBeforeItOpens() throws Exception {
        byte[] apk = bytes(200_000, 3);
        host.files.put("/app/game.apk", apk);
        host.hold = new CountDownLatch(1);
        DownloadUils.startDownLoad(bean(host.url("/app/game.apk")), activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(host.halfSent.await(10, TimeUnit.SECONDS));
        // Cancelling every okdownload task while the server is held leaves the first download
        // interrupted partway.
        OkDownload.with().downloadDispatcher().cancelAll();
        host.hold.countDown();
        waitUntil(() -> !dialog.isShowing());
        // Cleared only after the dialog hides, so the second request's response is sent whole.
        host.hold = null;

        DownloadUils.startDownLoad(bean(host.url("/app/game.apk")), activity);
        // peek leaves the intent queued for assertInstallerOpened to take.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "game.apk").toPath()));
        assertInstallerOpened("game.apk");
    }

    @Test
    public void cachedApkOpensAtOnce() throws Exception {
        // A file already in the cache directory under the URL's last segment opens at once; its
        // 100 bytes are never compared with the server, which has no such path.
        Files.write(new File(activity.getCacheDir(), "cached.apk").toPath(), bytes(100, 1));
        DownloadUils.startDownLoad(bean(host.url("/app/cached.apk")), activity);
        assertInstallerOpened("cached.apk");
        // No dialog means no download was started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void popLoadingShowsTextProgressErrorAndHides() {
        PopLoading.getInstance().setText("加载中").show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.textView_content);
        assertTrue(dialog.isShowing());
        assertEquals("加载中", text.getText().toString());
        // For example, 42 shows "42%"; setError then replaces that text.
        PopLoading.getInstance().setProgress(42);
        assertEquals("42%", text.getText().toString());
        PopLoading.getInstance().setError(FinalTags.ERROR_DOWNLOAD);
        assertEquals(FinalTags.ERROR_DOWNLOAD, text.getText().toString());
        PopLoading.getInstance().hide(activity);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void popLoadingShowsOnTheNextActivityWhenTheFirstFinishedShowingIt() {
        PopLoading.getInstance().show(activity);
        // Finishing the activity that showed the dialog must not stop PopLoading from showing on
        // another one.
        activity.finish();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        PopLoading.getInstance().show(next);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // scanForActivity must resolve the new dialog's context to the second activity, not the
        // finished one.
        assertSame(next, PopLoading.getInstance().scanForActivity(dialog.getContext()));
    }
}
