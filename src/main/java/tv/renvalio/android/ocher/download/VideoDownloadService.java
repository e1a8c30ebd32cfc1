package tv.renvalio.android.ocher.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.greenrobot.event.EventBus;

/**
 * Hands the download requests the app sends as Intents to its VideoDownloadManager. The intent
 * extra "type" picks the request:
 * <ul>
 * <li>1 start: resume the tasks saved on disk</li>
 * <li>2 add: "seriesId", "videoId", "seriesName", "title", "videoPageUrl"</li>
 * <li>4 pause, 5 continue, 6 delete: "videoId"</li>
 * <li>11 report the state of every task</li>
 * <li>12 / 13 the manager screen is shown / hidden: progress is reported every second while
 * shown</li>
 * </ul>
 * Results come back as VideoDownloadMessage events on EventBus.
 */
public class VideoDownloadService extends Service {
    private static final int TYPE_START = 1;
    private static final int TYPE_ADD = 2;
    private static final int TYPE_PAUSE = 4;
    private static final int TYPE_CONTINUE = 5;
    private static final int TYPE_DELETE = 6;
    private static final int TYPE_REPORT = 11;
    private static final int TYPE_UI_SHOWN = 12;
    private static final int TYPE_UI_HIDDEN = 13;

    private VideoDownloadManager mDownloadManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadManager = new VideoDownloadManager(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_STICKY;
        }

        switch (intent.getIntExtra("type", -1)) {
            case TYPE_START:
                mDownloadManager.startManage();
                break;
            case TYPE_ADD: {
                VideoDownloadTask.VideoDownloadTaskInfo taskInfo = new VideoDownloadTask.VideoDownloadTaskInfo();
                taskInfo.setSeriesId(intent.getStringExtra("seriesId"));
                taskInfo.setVideoId(intent.getStringExtra("videoId"));
                taskInfo.setSeriesName(intent.getStringExtra("seriesName"));
                taskInfo.setTitle(intent.getStringExtra("title"));
                taskInfo.setVideoPageUrl(intent.getStringExtra("videoPageUrl"));
                mDownloadManager.addTask(taskInfo);
                break;
            }
            case TYPE_PAUSE:
                mDownloadManager.pauseTask(intent.getStringExtra("videoId"));
                break;
            case TYPE_CONTINUE:
                mDownloadManager.continueTask(intent.getStringExtra("videoId"));
                break;
            case TYPE_DELETE:
                mDownloadManager.deleteTask(intent.getStringExtra("videoId"));
                break;
            case TYPE_REPORT:
                mDownloadManager.reportAllTasksStatus();
                break;
            case TYPE_UI_SHOWN:
                mDownloadManager.setNeedReport(true);
                break;
            case TYPE_UI_HIDDEN:
                mDownloadManager.setNeedReport(false);
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mDownloadManager.close();
        // The manager registered itself on EventBus in its constructor.
        EventBus.getDefault().unregister(mDownloadManager);
        super.onDestroy();
    }
}
