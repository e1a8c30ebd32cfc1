/*
 * Lists the episodes of a variety series for one selected video source, using a map from source to
 * video group built by SeriesUtils.sortVarietyVideos. The constructor builds the map and reads the
 * latest watched video from the series' follow activity into highlightedVideo. setSource picks the
 * group that getCount, getItem and getView read, and switchOrder flips between stored and reversed
 * indexing. A row click goes through playVideo, which hands a one-id playlist to the
 * SeriesViewListener, logs an event and moves the highlight to the clicked video, so the selected
 * row follows playback.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.VarietyVideoSet;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.view.seriesview.SeriesViewListener;
import tv.renvalio.android.widget.SeriesEpisodeAdapter;

public class SeriesVarietyEpisodeAdapter extends SeriesEpisodeAdapter {
    /**
     * True reads positions in the stored order of the group; false reverses them in both getItem
     * and getWatchingVideoPosition.
     */
    private boolean order = true;
    private final Context context;
    private final Series series;
    private final SeriesViewListener listener;
    private final String prefix;
    /**
     * Never null once init has run: a null series gives an empty map, so the lookups below can
     * call containsKey directly.
     */
    private Map<String, VarietyVideoSet> videoSourceMap;
    private String selectedVideoSource;
    private final String category;
    private final View.OnClickListener episodeOnClickListener;

    private Video highlightedVideo;

    public static final int EPISODE_COUNT_PER_LINE = 5;

    public SeriesVarietyEpisodeAdapter(Context context,
                                       Series series,
                                       SeriesViewListener mListener,
                                       String mPrefix,
                                       String mCategory) {
        this.context = context;
        this.series = series;
        this.listener = mListener;
        this.prefix = mPrefix;
        this.category = mCategory;
        // One listener is shared by every row; it reads the Video that getView stores under
        // R.id.videoTitle, so a row must have passed through getView before it is clicked.
        this.episodeOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Video tag = (Video) v.getTag(R.id.videoTitle);
                playVideo(tag, true);
            }
        };

        // Runs after all final fields are assigned because init reads series.
        init();
    }

    private void init() {
        if (series != null) {
            videoSourceMap = SeriesUtils.sortVarietyVideos(series.getVideos());

            if (series.getFollowActivity() != null) {
                highlightedVideo = series.getFollowActivity().getWatchedLatestVideo();
            }
        } else {
            videoSourceMap = new HashMap<String, VarietyVideoSet>();
        }
    }

    @Override
    public int getCount() {
        // With no source selected, or a source missing from the map, the list shows no rows.
        if (!TextUtils.isEmpty(selectedVideoSource) && videoSourceMap.containsKey(selectedVideoSource)) {
            return videoSourceMap.get(selectedVideoSource).getVideos().size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Video getItem(int position) {
        Video result = null;
        // Out-of-range positions return null instead of throwing, and getView then leaves that
        // row's text as it was.
        if (!TextUtils.isEmpty(selectedVideoSource) && videoSourceMap.containsKey(selectedVideoSource) &&
                position < videoSourceMap.get(selectedVideoSource).getVideos().size()) {
            // Reverse mapping: with 10 videos, position 0 reads index 9 and position 9 reads index
            // 0.
            if (!order) {
                position = videoSourceMap.get(selectedVideoSource).getVideos().size() - 1 - position;
            }
            result = videoSourceMap.get(selectedVideoSource).getVideos().get(position);
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.variety_video_item, null);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.Title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Video video = getItem(position);
        if (video != null) {
            String text;
            // Label priority: a non-zero published time gives month-day, followed by ": name" when
            // a name exists; otherwise the name alone; otherwise a numbered label built from
            // getNumber.
            if (video.getPublishedTime() != null && video.getPublishedTime() != 0) {
                // The published time is taken as seconds and multiplied by 1000 to get the
                // milliseconds that Date expects.
                Date date = new Date(video.getPublishedTime() * 1000);
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd", new Locale("CN"));
                text = dateFormat.format(date) + (TextUtils.isEmpty(video.getName()) ? "" : ": " + video.getName());
            } else if (!TextUtils.isEmpty(video.getName())) {
                text = video.getName();
            } else {
                text = "第 " + video.getNumber() + " 期";
            }
            holder.textView.setText(text);

            // The row is marked selected when its id equals the highlighted video's id, so a
            // highlight taken from the follow activity matches the list entry even if it is a
            // different object.
            holder.textView.setSelected(highlightedVideo != null && highlightedVideo.getId().equals(video.getId()));
        }

        convertView.setTag(R.id.videoTitle, video);
        convertView.setOnClickListener(episodeOnClickListener);

        return convertView;
    }

    @Override
    public int getWatchingVideoPosition() {
        int result = 0;
        // Searches the group of the highlighted video's own source, not the selected source; the
        // result is 0 when nothing is highlighted or its source is absent.
        if (highlightedVideo != null && videoSourceMap.containsKey(highlightedVideo.getSource())) {
            int size = videoSourceMap.get(highlightedVideo.getSource()).getVideos().size();
            for (int i = 0; i < size; i++) {
                Video video = videoSourceMap.get(highlightedVideo.getSource()).getVideos().get(i);
                if (highlightedVideo.getId().equals(video.getId())) {
                    result = i;
                    break;
                }
            }

            // Converts the stored index to a displayed position, e.g. index 2 of 8 becomes 5; when
            // no id matched, the result stays 0 and becomes size - 1 here.
            if (!order) {
                result = size - 1 - result;
            }
        }
        return result;
    }

    @Override
    public void playVideo(Video video, boolean trackEvent) {
        List<String> playlist = new ArrayList<String>();
        playlist.add(video.getId());

        if (listener != null) {
            String title;
            // The title uses a different priority from the row label: name first, then the
            // month-day date, then a numbered label.
            if (!TextUtils.isEmpty(video.getName())) {
                title = video.getName();
            } else if (video.getPublishedTime() != null && video.getPublishedTime() != 0L) {
                Date date = new Date(video.getPublishedTime() * 1000);
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd", new Locale("CN"));
                title = dateFormat.format(date);
            } else {
                title = "第" + video.getNumber();
            }
            // The -1 and the published time (0 when absent) are passed through unchanged; their
            // meaning is left to the listener.
            listener.playVideo(playlist,
                    -1,
                    video.getPublishedTime() != null ? video.getPublishedTime() : 0,
                    title);
            listener.trackEvent(prefix, category + "_play");
        }

        // The highlight moves even when no listener is set, and notifyDataSetChanged redraws the
        // rows with the new selection.
        highlightedVideo = video;

        notifyDataSetChanged();
    }

    @Override
    public void setSource(String source) {
        if (selectedVideoSource == null || !selectedVideoSource.equals(source)) {
            selectedVideoSource = source;
        }

        // Runs whether or not the source changed.
        notifyDataSetChanged();
    }

    @Override
    public void switchOrder() {
        order = !order;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        public TextView textView;
    }
}
