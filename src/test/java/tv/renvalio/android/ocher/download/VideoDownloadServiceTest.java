package tv.renvalio.android.ocher.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.renvalio.android.ocher.AppHost;

/**
 * J12/J13: an episode download handed to VideoDownloadService (as AddDownloadTaskUtils sends it)
 * runs through VideoDownloadTask and HHDownloadService to the file on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadServiceTest {
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    private int startId;

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void episodeDownloadEndsWithTheFileOnDiskAndTheTaskCompleted() throws Exception {
        StringBuilder video = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            video.append("frame ").append(i).append('\n');
        }
        AppHost.answer("video.example/v/ep1.mp4", video.toString());
        AppHost.answer("x.service.example/app_api/v1/video/v1/download_info.json",
                "{\"sections\":[{\"number\":0,\"videoUrl\":\"http://video.example/v/ep1.mp4\"}]}");
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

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
        AppHost.idleUntil(() -> {
            runServices();
            return info.exists() && read(info).contains("\"completed\":true");
        }, 20000);

        assertEquals(video.toString(), read(new File(folder, "1.mp4")));
        assertFalse(new File(folder, "1.mp4.download").exists());
        File hhState = new File(VideoDownloadUtils.getBasePath(app), "download_info.json");
        assertTrue(hhState.exists());
        assertFalse(read(hhState).contains("1.mp4"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The host's part: each service the app started is created once and gets every intent sent to
     * it, as Android keeps one running instance per service.
     */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
                        .create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
