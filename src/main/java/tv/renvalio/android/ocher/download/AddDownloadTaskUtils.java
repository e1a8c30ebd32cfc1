/*
 * Resolves each queued video into a download URL on a worker thread and hands it to
 * VideoDownloadService. Callers add one or many VideoData items, and the first add starts the
 * thread. run() takes items from the front of the shared list in order and passes each to
 * doDownloadVideo. That method asks DownloadUrlApi for the URL, starts the service with type 2 and
 * the first returned URL, then sends a count event and a downloadStart report. The loop keeps
 * polling while isRunning is set and exits once notifyLeaveActivity clears it and the list is
 * empty.
 */
package tv.renvalio.android.ocher.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.renvalio.android.api.CountApi;
import tv.renvalio.android.api.DownloadUrlApi;
import tv.renvalio.android.api.VideoDownloadReportApi;
import tv.renvalio.android.data.DownloadUrl;
import tv.renvalio.android.ocher.OcherApplication;
import tv.renvalio.android.ocher.R;

public class AddDownloadTaskUtils extends Thread {

    private Context context = null;

    /**
     * Item most recently removed from the list; written only inside run().
     */
    private VideoData curData = null;
    /**
     * Video id taken from the first URL result of the latest successful call, and reused for the
     * intent, the count event and the report.
     */
    private String curVideoId = null;

    private boolean isRunning = false;

    private List<VideoData> list = null;

    private ApiCallResponse<?> response = null;

    private String TAG = "AddDownloadTaskUtils";

    private DownloadUrlApi urlApi = null;

    public AddDownloadTaskUtils() {
        context = OcherApplication.getInstance();
        // Synchronized: the screen adds while run() polls the list on this thread.
        list = Collections.synchronizedList(new ArrayList<VideoData>());
    }

    /**
     * A null item is not added, but it still starts the thread if the thread is not running yet.
     */
    public void addDownloadVideo(VideoData data) {
        if (data != null) {
            list.add(data);
        }
        if (!isRunning) {
            isRunning = true;
            start();
        }
    }

    /**
     * Unlike addDownloadVideo, items are added without a null check; run() skips null entries when
     * it removes them.
     */
    public void addDownloadVideos(List<VideoData> downloadlist) {
        for (VideoData data : downloadlist) {
            list.add(data);
        }
        if (!isRunning) {
            isRunning = true;
            start();
        }
    }

    private void doDownloadVideo(VideoData data) {
        urlApi = new DownloadUrlApi(data.getVideos());
        response = urlApi.call(context);
        if (response.isSucceeded()) {
            if (response.getData() != null) {
                // Only element 0 of the returned array is used. A failed call, null data or an
                // empty array starts nothing and reports nothing.
                DownloadUrl[] downloadUrl = (DownloadUrl[]) response.getData();
                if (downloadUrl != null && downloadUrl.length > 0) {
                    curVideoId = downloadUrl[0].getVideoId();

                    Intent intent = new Intent(context, VideoDownloadService.class);
                    intent.putExtra("type", 2);
                    intent.putExtra("seriesId", data.getSeriesId());
                    intent.putExtra("videoId", curVideoId);
                    intent.putExtra("seriesName", data.getSeriesName());
                    intent.putExtra("title", data.getTitle());
                    intent.putExtra("videoPageUrl", downloadUrl[0].getUrl());
                    context.startService(intent);


                    countEvent("download_task_utils", "start_video_download#" + curVideoId);

                    VideoDownloadReportApi videoDownloadReportApi = new VideoDownloadReportApi("downloadStart");
                    videoDownloadReportApi.setVideoIds(new String[]{curVideoId});
                    NetworkMgr.getInstance().startSync(videoDownloadReportApi);


                }
            }
        }
    }

    /**
     * Only ends run() once the list is also empty; items already queued are still processed.
     */
    public void notifyLeaveActivity() {
        isRunning = false;
    }

    public void run() {
        super.run();
        Log.i(TAG, TAG + "run start");
        // The outer loop keeps the thread alive between additions while isRunning holds. The inner
        // loop empties the list, so the thread ends only when isRunning is false and nothing is
        // left.
        while (isRunning || list.size() > 0) {
            while (list.size() > 0) {
                curData = list.remove(0);
                if (curData != null) {
                    doDownloadVideo(curData);
                }
            }

        }
        Log.i(TAG, TAG + "run end");
    }

    private void countEvent(String page, String action) {
        // Builds a key of the form AppName/AppVersion/page#action, for example
        // AppName/AppVersion/download_task_utils#start_video_download#<videoId>.
        String keywordString = context.getString(R.string.AppName) + '/' + context.getString(R.string.AppVersion) + '/' + page + '#' + action;
        CountApi countApi = new CountApi();
        countApi.addCount(keywordString);
        NetworkMgr.getInstance().startSync(countApi);
    }
}
