/*
 * Builds the play block of a variety series page: a start or continue button, a last-watched line
 * and an episode-list toggle. The constructor caches the type-0 videos and a per-source grouping
 * of them. refreshVideoPlayProgress reads the local play record, picks nextVideo and sets the
 * labels; the play button then hands nextVideo to the listener as event code 7. An incoming event
 * with code 9 reruns the refresh so the labels follow the latest record. Once set, nextVideo is
 * only ever replaced by these methods, never cleared.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import in.renvalio.peterson.api.ApiCallResponse;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.videolan.libvlc.LibVlcUtil;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.VarietyVideoSet;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.data.VideoPlayRecord;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.misc.VideoPlayRecordUtils;
import tv.renvalio.android.ocher.R;

public class SeriesVarietyMetaView implements SeriesViewItem {

    private View view;
    private final Series series;
    private final Context context;
    private final SeriesViewListener listener;
    /**
     * Stays null when the series is null; getView treats null or empty as not playable.
     */
    private List<Video> videos;
    private final LayoutInflater INFLATER;
    private Video nextVideo;
    /**
     * Keys are matched against the series' source order. The map is empty rather than null when
     * there is no series, so selectNextPlayVideo can call isEmpty directly.
     */
    private Map<String, VarietyVideoSet> videoSourceMap;
    private final String prefix;

    public SeriesVarietyMetaView(
            Context mContext, Series mSeries, SeriesViewListener mListener, String mPrefix) {
        context = mContext;
        series = mSeries;
        listener = mListener;
        prefix = mPrefix;
        if (series != null) {
            videos = series.getVideosOfType(0);
        }
        INFLATER = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (series != null) {
            videoSourceMap = SeriesUtils.sortVarietyVideos(series.getVideosOfType(0));
        } else {
            videoSourceMap = new HashMap<>();
        }
    }

    @Override
    public View getView() {
        view = INFLATER.inflate(R.layout.series_variety_meta, null);
        // With no videos, the not-playable tip is shown and no click listeners are attached at
        // all.
        if (videos == null || videos.size() == 0) {
            view.findViewById(R.id.NotplayableTips).setVisibility(View.VISIBLE);
            view.findViewById(R.id.PlayBlock).setVisibility(View.GONE);
        } else {
            // True, so the start or continue show event is tracked once, when the view is built.
            refreshVideoPlayProgress(true);
            view.findViewById(R.id.SeriesPlayButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nextVideo == null) {
                        listener.showToast("抱歉，暂时无法播放", Toast.LENGTH_SHORT);
                    } else {
                        SeriesViewItemEvent event = new SeriesViewItemEvent(7);
                        event.setObject(nextVideo);
                        listener.onEvent(event);
                        // The tracked event depends on the label last set by
                        // refreshVideoPlayProgress: the no-record label counts as a start,
                        // anything else as a continue.
                        if (((TextView)view.findViewById(R.id.SeriesPlayButtonText))
                                .getText().toString().equals("播放")) {
                            listener.trackEvent(prefix, "startPlay.click");
                        } else {
                            listener.trackEvent(prefix, "continuePlay.click");
                        }
                    }
                }
            });
            view.findViewById(R.id.SelectVideoButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected state records whether the episode list is open. An unselected
                    // click sends 5 and selects the button; the next click sends 6 and clears it.
                    if (v.isSelected()) {
                        listener.onEvent(new SeriesViewItemEvent(6));
                        listener.trackEvent(prefix, "selectEpisode.hide.click");
                    } else {
                        listener.onEvent(new SeriesViewItemEvent(5));
                        listener.trackEvent(prefix, "selectEpisode.show.click");
                    }
                    v.setSelected(!v.isSelected());
                }
            });
        }
        return view;
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onEvent(SeriesViewItemEvent event) {
        // Only code 9 is handled; every other code is ignored.
        switch (event.getCode()) {
            case 9:
                refreshVideoPlayProgress(false);
                break;
        }
    }

    private void refreshVideoPlayProgress(boolean firstShow) {
        // Reached only when videos is non-empty, which requires a non-null series at construction,
        // so series is not null-checked here.
        VideoPlayRecord videoPlayRecord = VideoPlayRecordUtils.getLocalPlayRecord(series.getId());
        String playRecordHint = "";
        if (videoPlayRecord != null) {
            Video video = getVideo(videoPlayRecord.getVideoId());
            if (video != null) {
                nextVideo = video;
                // Defaults to the episode number. It is replaced by an MM-dd date when the
                // published time, in seconds, is set and non-zero; multiplying by 1000L turns the
                // seconds into milliseconds in long arithmetic.
                String episodeTip = "第" + video.getNumber() + "期";
                if (video.getPublishedTime() != null && video.getPublishedTime() != 0) {
                    java.util.Date date = new java.util.Date(video.getPublishedTime() * 1000L);
                    SimpleDateFormat format = new SimpleDateFormat("MM-dd", new Locale("CN"));
                    episodeTip = format.format(date) + "期";
                }
                // A negative progress marks the episode as finished, so another video is chosen.
                // Zero shows the tip without a time. A positive value is in seconds: for example,
                // 90 becomes 90000 ms before formatting.
                if (videoPlayRecord.getProgress() < 0) {
                    playRecordHint = "上次已看完：" + episodeTip;
                    // nextVideo was just set to the recorded video, so selectNextPlayVideo takes
                    // its second branch and searches the same source.
                    selectNextPlayVideo();
                } else if (videoPlayRecord.getProgress() == 0) {
                    playRecordHint = "上次已看至：" + episodeTip;
                } else {
                    playRecordHint = "上次已看至：" + episodeTip + " " +
                            LibVlcUtil.millisToString(videoPlayRecord.getProgress() * 1000);
                }
            } else {
                // The record points to a video not in the cached list, so the default choice is
                // used and the hint stays empty.
                selectNextPlayVideo();
            }
        } else {
            selectNextPlayVideo();
        }

        // An empty hint means no usable record was found, so the button shows the start label and
        // the record line is hidden but keeps its space.
        if (TextUtils.isEmpty(playRecordHint)) {
            view.findViewById(R.id.PlayRecord).setVisibility(View.INVISIBLE);
            ((TextView)view.findViewById(R.id.SeriesPlayButtonText)).setText("播放");
            if (firstShow && listener != null) {
                listener.trackEvent(prefix, "startPlay.show");
            }
        } else {
            view.findViewById(R.id.PlayRecord).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.PlayRecord)).setText(playRecordHint);
            ((TextView)view.findViewById(R.id.SeriesPlayButtonText)).setText("继续");
            if (firstShow && listener != null) {
                listener.trackEvent(prefix, "continuePlay.show");
            }
        }
    }

    private Video getVideo(String videoId) {
        if (videos != null) {
            for (Video video: videos) {
                // Returns the first video whose id equals videoId, or null if there is none.
                if (video.getId().equals(videoId)) {
                    return video;
                }
            }
        }
        return null;
    }

    /**
     * Runs in two cases. When nothing is picked yet, it walks the series' source order and takes
     * the last video of the first source present in the map; if no source matches, nextVideo stays
     * null and a click shows the toast. When a numbered video with a source is already picked, it
     * searches that source's list for a lower-numbered video.
     */
    private void selectNextPlayVideo() {
        if (series != null && series.getVideoSourceOrder() != null &&
                nextVideo == null &&
                !videoSourceMap.isEmpty()) {
            for (String source : series.getVideoSourceOrder()) {
                if (videoSourceMap.containsKey(source)) {
                    List<Video> videos = videoSourceMap.get(source).getVideos();
                    nextVideo = videos.get(videos.size() - 1);
                    return;
                }
            }
        } else if (nextVideo != null && nextVideo.getNumber() != null && !TextUtils.isEmpty(nextVideo.getSource())) {
            if (videoSourceMap.containsKey(nextVideo.getSource())) {
                Video latestVideo = null;
                // The scan stops at the first video whose number is not below the current one and
                // keeps the highest number seen before that. For example, numbers 1, 2, 3, 4 with
                // current 3 check 1 and 2, stop at 3, and pick 2.
                for (Video video : videoSourceMap.get(nextVideo.getSource()).getVideos()) {
                    if (video.getNumber() == null || video.getNumber() < nextVideo.getNumber()) {
                        // Videos with a null number pass the first test but are never chosen.
                        if (video.getNumber() != null) {
                            if (latestVideo == null || latestVideo.getNumber() == null ||
                                    latestVideo.getNumber() < video.getNumber()) {
                                latestVideo = video;
                            }
                        }
                    } else {
                        break;
                    }
                }
                if (latestVideo != null) {
                    nextVideo = latestVideo;
                }
            }
        }
    }
}
