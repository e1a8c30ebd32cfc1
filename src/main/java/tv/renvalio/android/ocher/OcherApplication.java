/*
 * Runs once at process start. It stores itself as a static instance, initializes MessageManager
 * and the shared managers, starts the download services with their settings, registers routes and
 * uploads player logs. registerRouter reads getInstance, so the instance must be set before it
 * runs.
 */
package tv.renvalio.android.ocher;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.igexin.slavesdk.MessageManager;

import tv.renvalio.android.misc.VideoPlayerLogUtils;
import tv.renvalio.android.ocher.download.VideoDownloadService;
import tv.renvalio.android.ocher.download.VideoDownloadUtils;
import tv.renvalio.hhdownloadmanager.service.HHDownloadService;

public class OcherApplication extends Application {
    private static OcherApplication instance = null;

    @Override
    public void onCreate() {
        instance = this;

        MessageManager.getInstance().initialize(this);

        OcherUtils.initManagers(getApplicationContext());

        Intent downloadService = new Intent(getApplicationContext(), HHDownloadService.class);
        // Each of the three service starts is selected by its "type" extra. This first one also
        // passes a thread count of 2 and the storage root.
        downloadService.putExtra("type", 2);
        downloadService.putExtra("max_download_thread_count", 2);
        downloadService.putExtra("root_path", VideoDownloadUtils.getBasePath(getApplicationContext()));

        startService(downloadService);

        Intent startIntent = new Intent(getApplicationContext(), HHDownloadService.class);
        startIntent.putExtra("type", 12);
        // Wi-Fi-only is the inverse of the "3G" setting, which defaults to false, so downloads are
        // Wi-Fi-only until that setting is turned on.
        startIntent.putExtra("is_wifi_only", !getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("3G", false));
        startService(startIntent);

        Intent videoDownloadIntent = new Intent(getApplicationContext(), VideoDownloadService.class);
        videoDownloadIntent.putExtra("type", 1);
        startService(videoDownloadIntent);

        OcherUtils.registerRouter();

        VideoPlayerLogUtils.upload();
    }

    public static OcherApplication getInstance() {
        return instance;
    }
}
