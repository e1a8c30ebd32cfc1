/*
 * Runs HHDownloadService under Robolectric, fed with the intents the application started plus add,
 * pause and continue commands, against a small HTTP server bound to the proxy port. The server
 * sends the first, unranged answer only half-way, then blocks on a latch. That fixes the partial
 * file at exactly HALF bytes when the pause is sent. The test releases the latch only after
 * pausing, waits for the paused event on EventBus, then continues. It checks the Range headers the
 * server recorded, the rebuilt bytes and the removal of the partial file.
 */
package tv.renvalio.hhdownloadmanager.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import de.greenrobot.event.EventBus;

import tv.renvalio.android.ocher.AppHost;
import tv.renvalio.android.ocher.download.VideoDownloadUtils;

/**
 * A section download paused (type 3) and continued (type 5), with the intents that
 * VideoDownloadTask sends, goes on from the partial file with a Range request.
 *
 * The API stand-in answers every request with the whole file, so this test's video host is a
 * small server on the proxy port that honours Range and holds the first answer half-way until the
 * test lets it go.
 */
@RunWith(RobolectricTestRunner.class)
public class HHDownloadServiceTest {
    /**
     * Filled with a pattern at class setup, so bytes written at the wrong position fail the final
     * comparison.
     */
    private static final byte[] VIDEO = new byte[40000];
    private static final int HALF = 20000;
    /**
     * Handler threads add to this list while the test reads it, hence the synchronized list; it
     * holds "none" or the Range header, in arrival order.
     */
    private static final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The test releases this latch after pausing; the first answer waits on it for at most 20
     * seconds.
     */
    private static final CountDownLatch cut = new CountDownLatch(1);
    private static HttpServer videoHost;
    private static ExecutorService videoHostThreads;

    /** Receives the progress maps that HHDownloadManager posts. */
    public static class Progress {
        /**
         * Events may be added from another thread; pausedReported holds the list's lock while
         * iterating, as synchronizedList requires.
         */
        final List<HashMap<String, Object>> events =
                Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());

        public void onEvent(HashMap<String, Object> event) {
            events.add(event);
        }

        boolean pausedReported() {
            synchronized (events) {
                for (HashMap<String, Object> e : events) {
                    // A pause report is a type-0 event with is_paused set to TRUE; calling equals
                    // on the constants also covers missing keys.
                    if (Integer.valueOf(0).equals(e.get("type")) && Boolean.TRUE.equals(e.get("is_paused"))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @BeforeClass
    public static void startVideoHost() throws Exception {
        for (int i = 0; i < VIDEO.length; i++) {
            // The cast keeps the low byte: i = 9 gives 279, stored as 23.
            VIDEO[i] = (byte) (i * 31);
        }
        videoHost = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(System.getProperty("http.proxyPort"))), 0);
        videoHost.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            OutputStream out;
            // Only video.example URLs are served; anything else gets 404 with no body.
            if (!exchange.getRequestURI().toString().contains("video.example")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (range == null) {
                ranges.add("none");
                // The full 40000-byte length is announced, but only HALF bytes are sent before the
                // wait, so the client gets a short body when the exchange closes.
                exchange.sendResponseHeaders(200, VIDEO.length);
                out = exchange.getResponseBody();
                out.write(VIDEO, 0, HALF);
                out.flush();
                try {
                    cut.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                ranges.add(range);
                // Takes the N from "bytes=N-", e.g. "bytes=20000-" gives 20000, so Content-Range
                // is "bytes 20000-39999/40000" and 20000 bytes follow with status 206.
                int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (VIDEO.length - 1) + "/" + VIDEO.length);
                exchange.sendResponseHeaders(206, VIDEO.length - from);
                out = exchange.getResponseBody();
                out.write(VIDEO, from, VIDEO.length - from);
            }
            exchange.close();
        });
        // Handlers run on their own threads, so the first exchange, held on the latch, does not
        // stop the Range request from being served.
        videoHostThreads = Executors.newCachedThreadPool();
        videoHost.setExecutor(videoHostThreads);
        videoHost.start();
    }

    @AfterClass
    public static void stopVideoHost() {
        videoHost.stop(0);
        // shutdownNow interrupts a handler still waiting on the latch.
        videoHostThreads.shutdownNow();
    }

    @Test
    public void pausedDownloadContinuesFromThePartialFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.mountStorage();
        AppHost.wifi(true);
        Progress progress = new Progress();
        EventBus.getDefault().register(progress);
        // The start intents (type 2 with root_path, type 12) that OcherApplication sent.
        ServiceController<HHDownloadService> service = null;
        Intent intent;
        // Replays each service start the application queued: the first builds and creates the
        // service, later ones reuse it with a new intent, and other components are skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(HHDownloadService.class.getName())) {
                service = service == null ? Robolectric.buildService(HHDownloadService.class, intent).create()
                        : service.withIntent(intent);
                service.startCommand(0, 1);
            }
        }
        String path = VideoDownloadUtils.getDownloadFolderPath(app) + "v2/";
        new File(path).mkdirs();
        Intent add = new Intent(app, HHDownloadService.class);
        add.putExtra("type", 6);
        add.putExtra("id", "section-1");
        add.putExtra("path", path);
        add.putExtra("file_name", "1.mp4");
        add.putExtra("url", "http://video.example/v2/1.mp4");
        // Type 6 adds section-1 with its folder, file name and URL; the start ids only increase
        // across the test.
        service.withIntent(add).startCommand(0, 2);

        final File partial = new File(path, "1.mp4.download");
        // Reaching exactly HALF means the server has sent its half and is holding the stream open.
        AppHost.idleUntil(() -> partial.length() == HALF, 20000);
        // Pausing before the latch is released makes the stream end only after the pause.
        service.withIntent(command(app, 3)).startCommand(0, 3);
        cut.countDown();
        AppHost.idleUntil(progress::pausedReported, 20000);
        // The paused partial file must still hold exactly the first half.
        assertEquals(HALF, partial.length());

        service.withIntent(command(app, 5)).startCommand(0, 4);
        final File file = new File(path, "1.mp4");
        AppHost.idleUntil(file::exists, 20000);
        EventBus.getDefault().unregister(progress);

        // Exactly two requests reached the server: the first with no Range header, the second
        // starting at HALF.
        assertEquals(Arrays.asList("none", "bytes=" + HALF + "-"), ranges);
        assertArrayEquals(VIDEO, Files.readAllBytes(file.toPath()));
        assertFalse(partial.exists());
    }

    /**
     * Builds the type-only commands for section-1, here 3 to pause and 5 to continue.
     */
    private static Intent command(Application app, int type) {
        Intent intent = new Intent(app, HHDownloadService.class);
        intent.putExtra("type", type);
        intent.putExtra("id", "section-1");
        return intent;
    }
}
