/*
 * Lays out a series' episode numbers as rows of five number buttons and turns a tap into a play
 * request through the SeriesViewListener. The constructor's init pass indexes the series' videos
 * by episode number and source. It also records which numbers exist and which are previews, and
 * takes the starting highlight from the latest watched video. getView works out each row's numbers
 * from its position, the episode count and the current order, then enables, flags and selects the
 * buttons from those sets. playVideo, reached from a button tap or the Video overload, picks a
 * video by source preference, notifies the listener, optionally tracks, and moves the highlight
 * before redrawing.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.view.seriesview.SeriesViewItemEvent;
import tv.renvalio.android.ocher.view.seriesview.SeriesViewListener;
import tv.renvalio.android.widget.SeriesEpisodeAdapter;

/**
 * 剧集页——平铺数字选集——电视剧
 */
public class SeriesTVPlayEpisodeAdapter extends SeriesEpisodeAdapter {

    /**
     * Holds a row's five buttons in on-screen order, so slot i of the row shows the i-th number
     * computed for that row.
     */
    private class ViewHolder {
        public List<View> buttons;
    }

    /**
     * Buttons per row. getCount, getView and getWatchingVideoPosition all multiply or divide by
     * it, and the holder expects exactly this many buttons, matching the inflated layout.
     */
    public static final int EPISODE_COUNT_PER_LINE = 5;
    int highlightVideoNumber = 0;       // 当前正在播放或者即将要播放的集数

    /**
     * Preferred source key. playVideo tries it first and replaces it when it falls back to another
     * source; null or empty means no preference.
     */
    private String selectedVideoSource;

    private final Context context;
    private final Series series;
    private final SeriesViewListener listener;
    private final String prefix;

    private int maxVideoNumber = 0;             // 最大集数
    private boolean order = true;               // true 表示正序，集数按照从小到大排列，否则按照从大到小排列，默认正序;
    private final View.OnClickListener episodeOnClickListener;
    /**
     * Episode number to (source to video). Only numbers with a type 0 or 2 video get an entry, and
     * a later video with the same number and source replaces the earlier one.
     */
    private final SparseArray<Map<String, Video>> videoNumberMapping;
    /**
     * Numbers having a type 2 video; their enabled buttons show the PreviewFlag.
     */
    private final Set<Integer> previewVideoNumbers = new HashSet<Integer>();
    /**
     * Numbers with at least one type 0 or 2 video. Buttons for any other number in
     * 1..maxVideoNumber are drawn but disabled.
     */
    private final Set<Integer> videoNumbers = new HashSet<Integer>();

    public SeriesTVPlayEpisodeAdapter(Context context, Series series, SeriesViewListener listener, String prefix) {
        super();
        this.context = context;
        this.series = series;
        this.listener = listener;
        this.prefix = prefix;

        // Shared by every button; it reads the episode number that getView stored as the button's
        // tag.
        episodeOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int number = (Integer) v.getTag();
                playVideo(number, true);
            }
        };

        videoNumberMapping = new SparseArray<Map<String, Video>>();
        // Runs after videoNumberMapping exists, since init writes into it.
        init();
    }

    @Override
    public int getCount() {
        // Rows needed for episodes 1..maxVideoNumber, rounded up: 12 episodes give ceil(2.4) = 3
        // rows, and no videos give 0. Gaps in the numbering still take slots.
        return (int) Math.ceil(maxVideoNumber / (float)EPISODE_COUNT_PER_LINE);
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated only for a new row. The holder caches the five buttons and attaches the
            // click listener once, so reuse only rebinds data.
            convertView = LayoutInflater.from(context).inflate(R.layout.tag_5_flat_buttons_line, null);

            holder.buttons = new ArrayList<View>();
            holder.buttons.add(convertView.findViewById(R.id.Button1));
            holder.buttons.add(convertView.findViewById(R.id.Button2));
            holder.buttons.add(convertView.findViewById(R.id.Button3));
            holder.buttons.add(convertView.findViewById(R.id.Button4));
            holder.buttons.add(convertView.findViewById(R.id.Button5));

            for(View button : holder.buttons) {
                button.setOnClickListener(episodeOnClickListener);
            }

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        List<Integer> episodeNumbers = new ArrayList<Integer>();
        int i;
        if(order) {
            // Ascending: row p covers p*5+1 to p*5+5, capped at maxVideoNumber. With 12 episodes,
            // row 2 is 11..12.
            int startEpisodeNumber = position * EPISODE_COUNT_PER_LINE + 1;
            int endEpisodeNumber = startEpisodeNumber + EPISODE_COUNT_PER_LINE - 1;
            endEpisodeNumber = Math.min(endEpisodeNumber, maxVideoNumber);
            for(i=startEpisodeNumber; i<=endEpisodeNumber; i++) {
                episodeNumbers.add(i);
            }
        } else {
            // Descending: row p starts at maxVideoNumber - p*5 and counts down, floored at 1. With
            // 12 episodes, row 0 is 12..8 and row 2 is 2..1.
            int startEpisodeNumber = maxVideoNumber - position * EPISODE_COUNT_PER_LINE;
            int endEpisodeNumber = startEpisodeNumber - EPISODE_COUNT_PER_LINE + 1;
            endEpisodeNumber = Math.max(endEpisodeNumber, 1);

            for(i=startEpisodeNumber; i>=endEpisodeNumber; i--) {
                episodeNumbers.add(i);
            }
        }

        // Slots past the row's numbers become INVISIBLE rather than GONE, so the remaining buttons
        // keep their places in the row.
        for(i=0; i<EPISODE_COUNT_PER_LINE; i++) {
            if(i < episodeNumbers.size()) {
                int epNumber = episodeNumbers.get(i);
                holder.buttons.get(i).setVisibility(View.VISIBLE);
                ((TextView)holder.buttons.get(i).findViewById(R.id.Text)).setText(String.valueOf(epNumber));
                // The shared click listener reads this tag to learn which episode to play.
                holder.buttons.get(i).setTag(epNumber);

                // Numbers without a playable video are shown but disabled and never selected.
                // Enabled buttons take their preview flag and selection from the sets and the
                // highlight.
                if (!videoNumbers.contains(epNumber)) {
                    holder.buttons.get(i).setEnabled(false);
                    holder.buttons.get(i).findViewById(R.id.Text).setEnabled(false);
                    holder.buttons.get(i).findViewById(R.id.PreviewFlag).setVisibility(View.GONE);
                    holder.buttons.get(i).setSelected(false);
                }
                else {
                    holder.buttons.get(i).setEnabled(true);
                    holder.buttons.get(i).findViewById(R.id.Text).setEnabled(true);
                    holder.buttons.get(i).findViewById(R.id.PreviewFlag).setVisibility(previewVideoNumbers.contains(epNumber) ? View.VISIBLE : View.GONE);
                    holder.buttons.get(i).setSelected(highlightVideoNumber == epNumber);
                }
            }
            else {
                holder.buttons.get(i).setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    // 高亮集数所在的行
    @Override
    public int getWatchingVideoPosition() {
        int position = 0;

        // Converts the highlight to a 1-based slot in the current order, then to a row. With 12
        // episodes and episode 7 highlighted, ascending gives ceil(7/5)-1 = 1; descending uses
        // slot 12-7+1 = 6, also row 1. A zero or out-of-range highlight yields row 0.
        if(highlightVideoNumber > 0 && highlightVideoNumber <= maxVideoNumber) {
            int pos = highlightVideoNumber;

            if(!order) {
                pos = maxVideoNumber - highlightVideoNumber + 1;
            }
            position = (int) Math.ceil(pos / (float)EPISODE_COUNT_PER_LINE) - 1;
        }

        return position;
    }

    private void init() {
        if(series != null && series.getVideos() != null) {
            for (Video video : series.getVideos()) {
                // Videos without a number, or of any type other than 0 or 2, are ignored. They
                // neither raise maxVideoNumber nor enable a button.
                if(video.getNumber() != null && (video.getT() == 0 || video.getT() == 2)) {
                    int number = video.getNumber();
                    maxVideoNumber = Math.max(number, maxVideoNumber);
                    videoNumbers.add(number);

                    if(video.getT() == 2) {
                        previewVideoNumbers.add(number);
                    }

                    if(videoNumberMapping.get(number) == null) {
                        videoNumberMapping.put(number, new HashMap<String, Video>());
                    }
                    videoNumberMapping.get(number).put(video.getSource(), video);
                }
            }

            // The highlight starts at the latest watched episode's number when there is one;
            // otherwise it stays 0.
            if(series.getFollowActivity() != null && series.getFollowActivity().getWatchedLatestVideo() != null
                    && series.getFollowActivity().getWatchedLatestVideo().getNumber() != null) {
                highlightVideoNumber = series.getFollowActivity().getWatchedLatestVideo().getNumber();
            }
        }
    }

    @Override
    public void playVideo(Video video, boolean track) {
        // Delegates by number, so the int overload chooses the source again rather than using this
        // Video's own source.
        playVideo(video.getNumber(), track);
    }

    public void playVideo(int number, boolean track) {
        // Picks one video id. The selected source is used if this episode has it; otherwise the
        // first source in the series' order that has it, recorded as newSource. If neither
        // applies, videoIds stays empty.
        List<String> videoIds = new ArrayList<String>();
        String newSource = null;
        if(videoNumberMapping.get(number) != null) {
            if(!TextUtils.isEmpty(selectedVideoSource) && videoNumberMapping.get(number).containsKey(selectedVideoSource)) {
                videoIds.add(videoNumberMapping.get(number).get(selectedVideoSource).getId());
            } else if(series.getVideoSourceOrder() != null) {
                for(String source : series.getVideoSourceOrder()) {
                    if(videoNumberMapping.get(number).containsKey(source)) {
                        videoIds.add(videoNumberMapping.get(number).get(source).getId());
                        newSource = source;
                        break;
                    }
                }
            }
        }

        if(listener != null) {
            // Falling back makes that source the new selection. The user is told, and the listener
            // gets an event carrying the source name, so later episodes prefer it.
            if(!TextUtils.isEmpty(newSource)) {
                listener.showToast(selectedVideoSource + "无可播放源，已切换到" + newSource, 1);
                selectedVideoSource = newSource;

                SeriesViewItemEvent e = new SeriesViewItemEvent(10);
                e.setObject(selectedVideoSource);
                listener.onEvent(e);
            }

            // An empty list means no source exists for this number, and the user gets a toast
            // instead of playback.
            if(videoIds.size() > 0) {
                listener.playVideo(videoIds, number, 0L, "第" + number + "集");
            }
            else {
                listener.showToast("无可用播放源", 0);
            }

            // Tracking runs before the highlight moves, so highlightVideoNumber still holds the
            // previous episode. For example, with 5 highlighted, tapping 6 logs the recorded-next
            // event.
            if(track) {
                List<String> trackIds = new ArrayList<String>();

                boolean isPreview = previewVideoNumbers.contains(number);
                listener.trackEvent(prefix, isPreview ? "play.selection_play.preview" : "play.selection_play.normal");
                if(number == highlightVideoNumber) {
                    listener.trackEvent(prefix, "play.directly");
                }
                if(number == 1) {
                    listener.trackEvent(prefix, "play.first.episode.click");
                    trackIds.add("play.first.episode.click");
                }
                // With 12 episodes, taps on 11 or 12 count as the last two.
                if(number == maxVideoNumber || number == maxVideoNumber - 1) {
                    listener.trackEvent(prefix, "play.lasttwo.episode.click");
                    trackIds.add("play.lasttwo.episode.click");
                }
                if(highlightVideoNumber > 0 && number == highlightVideoNumber) {
                    listener.trackEvent(prefix, "play.recorded.current.click");
                    trackIds.add("play.recorded.current.click");
                }
                if(highlightVideoNumber > 0 && number == highlightVideoNumber + 1) {
                    listener.trackEvent(prefix, "play.recorded.next.click");
                    trackIds.add("play.recorded.next.click");
                }
                listener.trackEvent(prefix, "play." + (highlightVideoNumber == 0 ? "notrecorded" : "recorded") + ".click");
                trackIds.add("play." + (highlightVideoNumber == 0 ? "notrecorded" : "recorded") + ".click");
            }
        }

        // Runs even when nothing could play or no listener is set, so the tapped number is always
        // highlighted afterwards.
        highlightVideoNumber = number;
        notifyDataSetChanged();
    }

    @Override
    public void setSource(String source) {
        if(selectedVideoSource == null || !selectedVideoSource.equals(source)) {
            selectedVideoSource = source;
        }
    }

    @Override
    public void switchOrder() {
        // Flipping the order changes which numbers every row holds; the redraw rebinds all visible
        // buttons.
        order = !order;
        notifyDataSetChanged();
    }
}
