/*
 * Lists the series' videos returned by getVideosOfType(1) by title and hands the tapped one to a
 * SeriesViewListener to play. The video list is fetched once in the constructor, so a null series
 * leaves it null and getCount at zero. getView stores each video under the R.id.videoTitle tag,
 * and the shared click listener reads it back and calls playVideo. playVideo passes a one-id list
 * and a title to the listener and sends a tracking event. setSource and switchOrder have empty
 * bodies, and getWatchingVideoPosition returns 0.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.view.seriesview.SeriesViewListener;
import tv.renvalio.android.widget.SeriesEpisodeAdapter;

public class SeriesMovieClipVideoAdapter
extends SeriesEpisodeAdapter{

    private final View.OnClickListener episodeOnClickListener;

    private List<Video> clipVideos;
    private final Context context;
    private final SeriesViewListener listener;
    private final String prefix;
    private final String category;
    private final Series series;

    public SeriesMovieClipVideoAdapter(Context context, Series series, SeriesViewListener mListener, String mPrefix, String mCategory){
        this.context = context;
        this.series = series;
        this.listener = mListener;
        this.prefix = mPrefix;
        this.category = mCategory;

        // Shared by every row; it reads the video from the R.id.videoTitle tag set in getView and
        // always passes alwaysTrack as true.
        episodeOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Video video = (Video) view.getTag(R.id.videoTitle);
                playVideo(video, true);
            }
        };

        if (series != null){
            this.clipVideos = series.getVideosOfType(1);
        }
    }

    @Override
    public int getCount() {
        return clipVideos == null ? 0 : clipVideos.size();
    }

    @Override
    public Video getItem(int position) {
        return clipVideos == null ? null : clipVideos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.variety_video_item, null);

            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.Title);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Video video = getItem(position);
        if (video != null){
            String title = video.getName();
            // An empty name falls back to the series name plus the trailer suffix. playVideo uses
            // the same fallback, so the row title and the playback title match.
            if (TextUtils.isEmpty(title)){
                title = series.getName() + "预告片";
            }

            viewHolder.textView.setText(title);
        }

        convertView.setTag(R.id.videoTitle, video);
        convertView.setOnClickListener(episodeOnClickListener);

        return convertView;
    }

    @Override
    public int getWatchingVideoPosition() {
        return 0;
    }

    /**
     * Nothing happens without a listener, including tracking. The id list always holds just this
     * video, and the event label is the category followed by "_clip_play". The alwaysTrack flag is
     * not read here.
     */
    @Override
    public void playVideo(Video video, boolean alwaysTrack) {
        List<String> videoIds = new ArrayList<String>();
        videoIds.add(video.getId());

        if (listener != null){
            String title = video.getName();
            if (TextUtils.isEmpty(title)){
                title = series.getName() + "预告片";
            }

            listener.playVideo(videoIds, -1, 0, title);
            listener.trackEvent(prefix, category + "_clip_play");
        }
    }

    @Override
    public void setSource(String source) {

    }

    @Override
    public void switchOrder() {

    }

    private class ViewHolder{
        public TextView textView;
    }
}
