/*
 * Builds the play, follow and play record section of a series page. The constructor takes type 0
 * videos as playable and type 1 as clips. getView then picks one of three states. Playable videos
 * show the play and follow buttons plus the last play progress. Clips alone turn the play button
 * into a toggle that sends events 12 and 6 to the listener. With neither, only the not-playable
 * tip is shown. Follow clicks start a follow or unfollow call, then flip the local flag and the
 * button's selection. onEvent with code 9 reads the local play record again to refresh the button
 * text and hint.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.videolan.libvlc.LibVlcUtil;

import tv.renvalio.android.api.SeriesFollowApi;
import tv.renvalio.android.api.SeriesUnfollowApi;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.data.VideoPlayRecord;
import tv.renvalio.android.misc.VideoPlayRecordUtils;
import tv.renvalio.android.ocher.R;

/**
 * 剧集页中的子view，包括：播放\预告按钮、追剧按钮和播放记录
 *
 */
public class SeriesMovieMetaView implements SeriesViewItem {

    private final Context context;
    private final String category;
    private final Series series;
    private final SeriesViewListener listener;
    private final String prefix;
    private View view;
    private List<Video> videos;
    private List<Video> clipVideos;
    private final LayoutInflater INFLATER;

    public SeriesMovieMetaView(Context mContext, Series mSeries,
            SeriesViewListener mListener, String mCategory,
            String mPrefix) {
        this.context = mContext;
        this.category = mCategory;
        this.series = mSeries;
        this.listener = mListener;
        this.prefix = mPrefix;
        // Type 0 videos drive playback and progress. Type 1 videos only drive the trailer toggle.
        this.videos = series.getVideosOfType(0);
        this.clipVideos = series.getVideosOfType(1);
        INFLATER = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView() {
        view = INFLATER.inflate(R.layout.series_movie_meta, null);

        if (videos != null && videos.size() > 0) {
            view.findViewById(R.id.NotplayableTips).setVisibility(View.GONE);
            view.findViewById(R.id.SeriesPlayButton)
                    .setVisibility(View.VISIBLE);
            view.findViewById(R.id.FollowButton).setVisibility(View.VISIBLE);

            if (listener != null) {
                view.findViewById(R.id.SeriesPlayButton).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Groups video ids by source and keeps each source's order: videos
                                // A (source x), B (y), C (x) give x -> [A, C] and y -> [B].
                                Map<String, List<String>> videoSourceMap = new HashMap<String, List<String>>();
                                for (Video video : videos) {
                                    if (!videoSourceMap.containsKey(video
                                            .getSource())) {
                                        videoSourceMap.put(video.getSource(),
                                                new ArrayList<String>());
                                    }
                                    videoSourceMap.get(video.getSource()).add(
                                            video.getId());
                                }

                                List<String> videoIds = null;
                                // The first source in the series' order that has ids wins. Sources
                                // missing from that order are never played, and a null order means
                                // no match, so the toast is shown.
                                for (String videoSource : series.getVideoSourceOrder() != null ? series.getVideoSourceOrder() : new ArrayList<String>()) {
                                    if (videoSourceMap
                                            .containsKey(videoSource)
                                            && videoSourceMap.get(videoSource)
                                            .size() > 0) {
                                        videoIds = videoSourceMap
                                                .get(videoSource);
                                        break;
                                    }
                                }

                                if (videoIds == null) {
                                    if (listener != null)
                                        listener.showToast("非常抱歉，无法播放视频",
                                                0);
                                } else {
                                    if (listener != null) {
                                        // Playback starts from the first id at position 0L.
                                        listener.playVideo(videoIds, 0, 0L, null);

                                        // Whether start or continue is tracked depends on the
                                        // button text that refreshVideoPlayProgress last set.
                                        if (((TextView) view
                                                .findViewById(R.id.SeriesPlayButtonText))
                                                .getText().toString()
                                                .equals("播放")) {
                                            listener.trackEvent(prefix, "startPlay.click");
                                        } else {
                                            listener.trackEvent(prefix, "continuePlay.click");
                                        }
                                    }
                                }
                            }
                        });
                view.findViewById(R.id.FollowButton).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (series.isFollowed()) {
                                    // The request follows the flag's value before the flip, so a
                                    // followed series gets an unfollow call. The flag and button
                                    // are flipped right after, without waiting for a response, and
                                    // onApiCallFinished ignores responses.
                                    NetworkMgr
                                            .getInstance()
                                            .startSync(
                                                    new SeriesUnfollowApi(series
                                                            .getId()));
                                } else {
                                    NetworkMgr
                                            .getInstance()
                                            .startSync(
                                                    new SeriesFollowApi(series
                                                            .getId()));
                                }

                                listener.trackEvent(prefix, "follow.click");

                                series.setFollowed(!series.isFollowed());
                                showFollowStatus();
                            }
                        });
            }

            // Passing true reports the initial show event. Progress is computed only in this
            // playable branch.
            refreshVideoPlayProgress(true);
        } else if (clipVideos != null && clipVideos.size() > 0) {
            ((TextView) view.findViewById(R.id.SeriesPlayButtonText))
                    .setText("预告");
            view.findViewById(R.id.NotplayableTips).setVisibility(View.GONE);
            view.findViewById(R.id.SeriesPlayButton)
                    .setVisibility(View.VISIBLE);
            view.findViewById(R.id.FollowButton).setVisibility(View.VISIBLE);
            view.findViewById(R.id.SeriesPlayButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button's selected state records whether the clip list is open.
                            // An unselected click sends 12 and selects the button; a selected
                            // click sends 6 and clears it.
                            if (v.isSelected()) {
                                listener.onEvent(new SeriesViewItemEvent(6));
                                listener.trackEvent(prefix, "selectClipVideo.hide.click");
                            } else {
                                listener.onEvent(new SeriesViewItemEvent(12));
                                listener.trackEvent(prefix, "selectClipVideo.show.click");
                            }

                            v.setSelected(!v.isSelected());
                        }
                    });
            view.findViewById(R.id.FollowButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (series.isFollowed()) {
                                NetworkMgr
                                        .getInstance()
                                        .startSync(
                                                new SeriesUnfollowApi(series.getId()));
                            } else {
                                NetworkMgr
                                        .getInstance()
                                        .startSync(
                                                new SeriesFollowApi(series.getId()));
                            }

                            listener.trackEvent(prefix, "follow.click");

                            series.setFollowed(!series.isFollowed());
                            showFollowStatus();
                        }
                    });
        } else {
            view.findViewById(R.id.NotplayableTips)
                    .setVisibility(View.VISIBLE);
            view.findViewById(R.id.SeriesPlayButton).setVisibility(View.GONE);
            view.findViewById(R.id.FollowButton).setVisibility(View.GONE);
        }

        // Runs in all three states, so the follow button's selection always reflects
        // series.isFollowed, even when the button is hidden.
        showFollowStatus();

        return view;
    }

    /**
     * Relies on view, so it may only run after getView.
     */
    private void showFollowStatus() {
        view.findViewById(R.id.FollowButton).setSelected(series.isFollowed());
    }
    
    private void refreshVideoPlayProgress(boolean firstShow) {
        VideoPlayRecord videoPlayRecord = VideoPlayRecordUtils
                .getLocalPlayRecord(series.getId());
        String playRecordHint = "";
        boolean continuePlay = false;
        if (videoPlayRecord != null && videos != null && videos.size() > 0) {
            // A negative progress means finished. A positive one is seconds watched, multiplied by
            // 1000 for millisToString, so 90 becomes 90000 ms. Zero leaves no hint and the play
            // label.
            if (videoPlayRecord.getProgress() < 0) {
                playRecordHint = "上次已看完。";
            } else if (videoPlayRecord.getProgress() > 0) {
                continuePlay = true;
                playRecordHint = "上次已看至："
                        + LibVlcUtil.millisToString(videoPlayRecord
                                .getProgress() * 1000);
            }
        }

        if (TextUtils.isEmpty(playRecordHint)) {
            view.findViewById(R.id.PlayRecord).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.PlayRecord).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.PlayRecord))
                    .setText(playRecordHint);
        }

        // The label set here later decides which play click event is tracked.
        if (continuePlay) {
            ((TextView) view.findViewById(R.id.SeriesPlayButtonText))
                    .setText("继续");

            // firstShow is false when called from onEvent, so a refresh updates the view without
            // reporting the show again.
            if (firstShow && listener != null) {
                listener.trackEvent(prefix, "continuePlay.show");
            }
        } else {
            ((TextView) view.findViewById(R.id.SeriesPlayButtonText))
                    .setText("播放");

            if (firstShow && listener != null) {
                listener.trackEvent(prefix, "startPlay.show");
            }
        }
    }

    @Override
    public void onEvent(SeriesViewItemEvent event) {
        switch (event.getCode()) {
            case 9:
                // The refresh runs only when playable videos exist, since the progress views are
                // filled only in that state.
                if (videos != null && videos.size() > 0) {
                    refreshVideoPlayProgress(false);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // API responses, including follow results, are ignored here.
        return;
    }

    @Override
    public void onDestroy() {
        return;
    }
}
