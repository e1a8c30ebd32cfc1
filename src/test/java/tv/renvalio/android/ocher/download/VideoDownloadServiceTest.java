/*
 * Drives one episode download end to end under Robolectric. Canned answers are registered for the
 * video body and for the download-info JSON, and storage and Wi-Fi are set up. An add intent then
 * starts VideoDownloadService, and the test keeps running started services until the task's info
 * file reports completion. Finally it checks that the saved file equals the body, that no partial
 * file is left, and that the shared download_info.json under the base path no longer mentions the
 * file.
 */
package tv.renvalio.android.ocher.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.renvalio.android.ocher.AppHost;

/**
 * An episode download handed to VideoDownloadService (as AddDownloadTaskUtils sends it)
 * runs through VideoDownloadTask and HHDownloadService to the file on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadServiceTest {
    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Test
    public void episodeDownloadEndsWithTheFileOnDiskAndTheTaskCompleted() throws Exception {
        StringBuilder video = new StringBuilder();
        // Each line is "frame " plus 1 to 4 digits plus a newline: 3000 × 7 + 10,890 digits =
        // 31,890 characters, so the body is more than a single tiny read.
        for (int i = 0; i < 3000; i++) {
            video.append("frame ").append(i).append('\n');
        }
        AppHost.answer("video.example/v/ep1.mp4", video.toString());
        // The single section, numbered 0, points at the episode URL answered above; the test
        // expects it to be saved as 1.mp4.
        AppHost.answer("x.service.example/app_api/v1/video/v1/download_info.json",
                "{\"sections\":[{\"number\":0,\"videoUrl\":\"http://video.example/v/ep1.mp4\"}]}");
        Application app = RuntimeEnvironment.getApplication();
        AppHost.mountStorage();
        AppHost.wifi(true);

        Intent add = new Intent(app, VideoDownloadService.class);
        add.putExtra("type", 2);
        add.putExtra("seriesId", "s1");
        add.putExtra("videoId", "v1");
        add.putExtra("seriesName", "Sample Series");
        add.putExtra("title", "Episode 1");
        add.putExtra("videoPageUrl", "http://site.example/v1");
        app.startService(add);

        final File folder = new File(VideoDownloadUtils.getDownloadFolderPath(app), "v1");
        final File info = new File(folder, VideoDownloadTask.INFO_FILE_NAME);
        // Robolectric only records intents passed to startService, so each poll runs any started
        // services before checking whether the info file reports "completed":true. The poll gives
        // up after 20000 ms.
        AppHost.idleUntil(() -> {
            AppHost.runStartedServices();
            return info.exists() && read(info).contains("\"completed\":true");
        }, 20000);

        assertEquals(video.toString(), read(new File(folder, "1.mp4")));
        // Once the task completes, no in-progress file with the .download suffix may remain next
        // to 1.mp4.
        assertFalse(new File(folder, "1.mp4.download").exists());
        File hhState = new File(VideoDownloadUtils.getBasePath(app), "download_info.json");
        assertTrue(hhState.exists());
        // The state file must still exist, but it no longer names the finished file.
        assertFalse(read(hhState).contains("1.mp4"));
    }

    /**
     * Reads the whole file and decodes it as UTF-8, so it can be compared with the Java string the
     * answer was built from.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
