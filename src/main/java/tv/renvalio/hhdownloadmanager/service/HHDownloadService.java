package tv.renvalio.hhdownloadmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import tv.renvalio.hhdownloadmanager.data.HHDownloadTaskInfo;

/**
 * Hands the requests it gets as Intents to its HHDownloadManager. The intent extra "type" picks
 * the request:
 * <ul>
 * <li>2 start: "max_download_thread_count", "root_path"</li>
 * <li>3 pause: "id"</li>
 * <li>4 cancel: "id"</li>
 * <li>5 continue: "id"</li>
 * <li>6 add: "id", "path", "file_name", "url"</li>
 * <li>12 Wi-Fi only: "is_wifi_only"</li>
 * <li>13 root path: "root_path"</li>
 * </ul>
 * Results come back as EventBus maps posted by the manager.
 */
public class HHDownloadService extends Service {
	private static final int TYPE_START = 2;
	private static final int TYPE_PAUSE = 3;
	private static final int TYPE_CANCEL = 4;
	private static final int TYPE_CONTINUE = 5;
	private static final int TYPE_ADD = 6;
	private static final int TYPE_WIFI_ONLY = 12;
	private static final int TYPE_ROOT_PATH = 13;

	private HHDownloadManager mDownloadManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mDownloadManager = new HHDownloadManager(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return START_STICKY;

		switch (intent.getIntExtra("type", -1)) {
			case TYPE_START:
				mDownloadManager.setMaxDownloadThreadCount(intent.getIntExtra("max_download_thread_count",
						mDownloadManager.getMaxDownloadThreadCount()));
				mDownloadManager.startManage(intent.getStringExtra("root_path"));
				break;
			case TYPE_PAUSE:
				mDownloadManager.pauseTask(intent.getStringExtra("id"));
				break;
			case TYPE_CANCEL:
				mDownloadManager.cancelTask(intent.getStringExtra("id"));
				break;
			case TYPE_CONTINUE:
				mDownloadManager.continueTask(intent.getStringExtra("id"));
				break;
			case TYPE_ADD: {
				final HHDownloadTaskInfo taskInfo = new HHDownloadTaskInfo();
				taskInfo.setId(intent.getStringExtra("id"));
				taskInfo.setPath(intent.getStringExtra("path"));
				taskInfo.setFileName(intent.getStringExtra("file_name"));
				taskInfo.setUrl(intent.getStringExtra("url"));
				mDownloadManager.addTask(taskInfo);
				break;
			}
			case TYPE_WIFI_ONLY:
				mDownloadManager.setWifiOnly(intent.getBooleanExtra("is_wifi_only", true));
				break;
			case TYPE_ROOT_PATH:
				mDownloadManager.setRootPath(intent.getStringExtra("root_path"));
				break;
			default:
				break;
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mDownloadManager.close();
		super.onDestroy();
	}
}
