/*
 * Gives each Robolectric test a loopback HTTP server that serves whatever byte arrays the test
 * puts in files, honours Range headers, and can hold any body halfway on a latch. The constructor
 * clears okdownload's and FileProvider's static state and then installs its own okdownload
 * instance. launch registers the service binder before building MainActivity. idleFor and
 * waitUntil advance background threads and the main looper together.
 */
package com.privalio.crowcity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.core.connection.DownloadUrlConnection;
import com.privalio.crowcity.service.DownloadService;
import com.privalio.crowcity.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The host's part under Robolectric: a local server, okdownload routed to it, DownloadService bound. */
public class AppHost {

    /**
     * Bodies are keyed by request path and written by tests while the server thread reads them,
     * hence the concurrent map; a path with no entry gets a 404 with no body.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** While set, the body of a file is sent in two halves with this latch awaited between them. */
    public volatile CountDownLatch hold;
    /**
     * Counted down when the first half is flushed; with a count of 1 it signals only the first
     * held response in a fixture's life.
     */
    public final CountDownLatch halfSent = new CountDownLatch(1);
    public final HttpServer server;

    public AppHost() throws Exception {
        // Port 0 makes the OS choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // the Range requests that okdownload sends for its trial and for resuming
            int from = 0;
            int to = body.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // Handles both "bytes=from-to" and the open-ended "bytes=from-"; the -1 limit
                // keeps the empty second part, so "bytes=100-" on a 300-byte body serves bytes 100
                // to 299 with status 206.
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(bounds[0]);
                to = bounds[1].isEmpty() ? to : Integer.parseInt(bounds[1]);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            byte[] part = Arrays.copyOfRange(body, from, to + 1);
            exchange.sendResponseHeaders(range == null ? 200 : 206, part.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // hold is read once, so a test clearing it mid-response cannot change this branch;
                // bodies of one byte or fewer are never split.
                CountDownLatch latch = hold;
                if (latch != null && part.length > 1) {
                    out.write(part, 0, part.length / 2);
                    out.flush();
                    halfSent.countDown();
                    // Blocks this server thread until the test releases the latch, leaving the
                    // client partway through the body.
                    latch.await();
                    out.write(part, part.length / 2, part.length - part.length / 2);
                } else {
                    out.write(part);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        // Registers large free-space figures for "/" so StatFs queries made during downloads do
        // not see an empty disk.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        // a new process: no okdownload instance and no FileProvider roots left from an earlier test
        Field singleton = OkDownload.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // every address the app names is answered by the local server, same path
        OkDownload.setSingletonInstance(new OkDownload.Builder(RuntimeEnvironment.getApplication())
                .connectionFactory(url -> new DownloadUrlConnection.Factory().create(url(new URL(url).getPath())))
                .build());
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the app at MainActivity with the real DownloadService bound to it. */
    public MainActivity launch() {
        // The binder must be registered before the activity is built so that the activity's
        // bindService resolves to this service instance.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs queued main-thread work, such as the service connection callback, before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lets the app's threads and the main looper run for the given time. */
    public static void idleFor(long millis) throws InterruptedException {
        // Sleeps in 20 ms steps so background threads make real progress, and moves the paused
        // main looper on by the same step; 500 ms is 25 steps.
        for (long i = 0; i < millis; i += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times, about 10 seconds, then checks once more before failing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleFor(20);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * The same size and seed always give the same bytes.
     */
    public static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }
}
