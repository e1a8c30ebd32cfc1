/*
 * Supplies the parts of a series page for a film (an episode adapter, three head items, a meta
 * item, the tracking prefix and the follow button backgrounds) and handles adding the film to
 * offline downloads. onDownload loads the ids of existing download tasks once, stops if any of the
 * series' videos is already queued, keeps the downloadable videos, and asks the user to confirm,
 * naming the top-ranked source. On confirmation it sends a DownloadUrlApi request.
 * onApiCallFinished recognises that request by reference and starts VideoDownloadService for the
 * first returned URL. taskVideoIds and downloadUrlApi are the state these two methods share.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.api.DownloadUrlApi;
import tv.renvalio.android.api.VideoDownloadReportApi;
import tv.renvalio.android.data.DownloadUrl;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.download.VideoDownloadService;
import tv.renvalio.android.ocher.download.VideoDownloadTask;
import tv.renvalio.android.ocher.download.VideoDownloadUtils;
import tv.renvalio.android.ocher.widget.SeriesMovieClipVideoAdapter;
import tv.renvalio.android.widget.SeriesEpisodeAdapter;

public class SeriesMovieView extends SeriesView {

    /**
     * Passed to every item and adapter built here and returned by getGAPrefix, so their tracked
     * events share one prefix.
     */
    private static final String GA_PREFIX          = "series/movie";

    private DownloadUrlApi downloadUrlApi;
    /**
     * Stays null until the first onDownload call, then holds the video ids of known download
     * tasks; onApiCallFinished appends each newly started video.
     */
    private List<String>   taskVideoIds;

    public SeriesMovieView(final Activity mActivity, final Series mSeries, final SeriesViewListener mListener) {
        super(mActivity, mSeries, mListener);
    }

    @Override
    public SeriesEpisodeAdapter getEpisodeAdapter() {
        // A new adapter is built on each call, tagged with the series category.
        return new SeriesMovieClipVideoAdapter(activity.getApplicationContext(), series, listener,
                GA_PREFIX, SeriesUtils.getCategory(series));
    }

    @Override
    public int getFollowButtonBackgroundResource() {
        return R.drawable.series_collect_btn_background;
    }

    @Override
    public String getGAPrefix() {
        return GA_PREFIX;
    }

    @Override
    public List<SeriesViewItem> getHeadItems() {
        // Items are returned in the order they are added: episode topic, topic type selection,
        // then sticky topics.
        final List<SeriesViewItem> headItems = new ArrayList<SeriesViewItem>();
        headItems.add(new SeriesEpisodeTopicView(activity.getApplicationContext(), series, listener,
                GA_PREFIX));
        headItems.add(new SeriesTopicTypeSelectionView(activity,
                activity.getApplicationContext(), series, listener, GA_PREFIX));
        headItems.add(new SeriesStickTopicView(activity, activity.getApplicationContext(), series,
                listener, GA_PREFIX));
        return headItems;
    }

    @Override
    public SeriesViewItem getMetaItem() {
        return new SeriesMovieMetaView(activity.getApplicationContext(), series, listener,
                SeriesUtils.getCategory(series), GA_PREFIX);
    }

    @Override
    public int getPageType() {
        return 1;
    }

    @Override
    public int getUnFollowButtonBackgroundResource() {
        return R.drawable.series_uncollect_btn_background;
    }

    @Override
    public void onApiCallFinished(final ApiCallResponse<?> response) {
        // Compared by reference, so responses for other APIs are ignored, and so is the response
        // of an earlier request whose field was replaced by a later confirmation.
        if (response.getApi() == downloadUrlApi) {
            if (response.isSucceeded() && response.getData() != null) {
                // The cast assumes the data of a DownloadUrlApi response is a DownloadUrl array.
                final DownloadUrl[] urls = (DownloadUrl[]) response.getData();

                // Only the first URL is used; if two video ids were sent and two URLs come back,
                // only urls[0] becomes a download.
                if (urls != null && urls.length > 0) {
                    final Intent intent = new Intent(activity.getApplicationContext(),
                            VideoDownloadService.class);
                    intent.putExtra("type", 2);
                    intent.putExtra("seriesId", series.getId());
                    intent.putExtra("videoId", urls[0].getVideoId());
                    intent.putExtra("seriesName", series.getName());
                    intent.putExtra("title", "正片");
                    intent.putExtra("videoPageUrl", urls[0].getUrl());

                    activity.startService(intent);
                    // Recording the id makes a later onDownload on this page report the task as
                    // already existing; the null check covers a response arriving before
                    // onDownload built the list.
                    if (taskVideoIds != null) {
                        taskVideoIds.add(urls[0].getVideoId());
                    }
                    Toast.makeText(activity, "离线任务添加完成", 0).show();
                    // The analytics event and the downloadStart report to the server are both sent
                    // only when a listener is present.
                    if (listener != null) {
                        listener.countEvent("download_task_utils",
                                "start_video_download#" + urls[0].getVideoId());

                        final VideoDownloadReportApi videoDownloadReportApi = new VideoDownloadReportApi(
                                "downloadStart");
                        videoDownloadReportApi.setVideoIds(new String[] { urls[0].getVideoId() });
                        NetworkMgr.getInstance().startSync(videoDownloadReportApi);
                    }
                }
            } else {
                // Also reached when the call succeeded but returned no data.
                Toast.makeText(activity, "离线任务添加失败", 0).show();
            }
            // Hides the progress notification shown by the dialog's confirm button, in both the
            // success and the failure case.
            if (listener != null) {
                listener.hideProgressNotification();
            }
        }

    }

    @Override
    public void onDestroy() {
        // nothing to do
    }

    @Override
    public void onDownload() {
        // 获取任务列表
        if (taskVideoIds == null) {
            // The list is built on the first call only and then reused; tasks queued from this
            // page are added to it when their download starts.
            final List<VideoDownloadTask.VideoDownloadTaskInfo> taskInfos = VideoDownloadUtils
                    .resumeTaskInfo(activity.getApplicationContext());
            taskVideoIds = new ArrayList<String>();
            // Only the video id of each resumed task is kept; the list is used purely for
            // membership checks.
            for (final VideoDownloadTask.VideoDownloadTaskInfo taskInfo : taskInfos) {
                taskVideoIds.add(taskInfo.getVideoId());
            }
        }

        // 判断片子是否已经加入离线
        if (series.getVideos() != null) {
            // One match among any of the series' videos, downloadable or not, aborts the whole
            // request.
            for (final Video video : series.getVideos()) {
                if (taskVideoIds.contains(video.getId())) {
                    Toast.makeText(activity, "离线任务已存在，请到离线管理中查看:)", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // 筛选可以下载的片子
        if (series != null && series.getVideos() != null) {
            final List<Video> downloadableVideos = new ArrayList<Video>();
            for (int i = 0; i < series.getVideos().size(); i++) {
                final Video video = series.getVideos().get(i);
                // 判断视频是否可以下载
                if (video.getDownloadable() && video.getT().equals(0)) {
                    downloadableVideos.add(video);
                }
            }

            if (downloadableVideos.size() == 0) {
                Toast.makeText(activity, "暂无片源，添加离线失败:)", Toast.LENGTH_SHORT).show();
            } else {
                // Sized to the downloadable videos only.
                final String[] sVideos = new String[downloadableVideos.size()];
                // Collects the ids of the chosen videos; the anonymous dialog listener captures
                // this array, which is why it is final.
                for (int i = 0; i < downloadableVideos.size(); i++) {
                    sVideos[i] = downloadableVideos.get(i).getId();
                }

                String source;
                // 选一个rank最高的source展示给用户
                if (series.getVideoSourceOrder() != null && series.getVideoSourceOrder().size() > 0) {
                    source = series.getVideoSourceOrder().get(0);
                } else {
                    source = downloadableVideos.get(0).getSource();
                }

                new AlertDialog.Builder(activity).setTitle("温馨提示")
                        .setMessage("即将离线" + source + "的视频")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (listener != null) {
                                    listener.showProgressNotification("正在添加离线任务...");
                                }
                                // The field is set before the request starts so that
                                // onApiCallFinished can recognise the response by reference.
                                downloadUrlApi = new DownloadUrlApi(sVideos);
                                NetworkMgr.getInstance().startSync(downloadUrlApi);
                            }
                        })
                        .setNegativeButton("取消离线", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                            }
                        }).create().show();
            }
        } else {
            // Reached when the series or its video list is null.
            Toast.makeText(activity, "暂无片源，添加离线失败:)", Toast.LENGTH_SHORT).show();
        }
    }
}
