/*
 * Lists the latest episodes of a variety series grouped by video source, with a row of source
 * names that switches the list. On the first getView call, the series videos are grouped per
 * source and the sources are ordered by the series' source order. showVideoSources builds the
 * clickable source labels and selects the first one, which fills the episode list through
 * showLatestEpisode. Selecting a source also tells the listener, and tapping an episode asks the
 * listener to play it. The API and event callbacks do nothing here.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.renvalio.peterson.api.ApiCallResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.VarietyVideoSet;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesVarietyVideoListActivity;

public class SeriesVarietyEpisodeView implements SeriesViewItem {
  /**
   * Caps the number of episode rows shown; the full list opens from the show-all link.
   */
  private final static int MAX_VIDEO_COUNT = 7;

  private final Context context;
  private final LayoutInflater inflater;
  private final Series series;
  private Map<String, VarietyVideoSet> videoSetMap;
  private final String prefix;
  private final String category;
  private final SeriesViewListener listener;
  private LinearLayout videoContainer;

  private List<String> videoSources = new ArrayList<String>();
  private String selectedVideoSource;
  private LinearLayout videoSourceItemContainer;

  public SeriesVarietyEpisodeView(
      Context context,
      Series series,
      SeriesViewListener listener,
      String prefix,
      String category) {
    this.context = context;
    this.series = series;
    this.listener = listener;
    this.prefix = prefix;
    this.category = category;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getView() {
    View view = inflater.inflate(R.layout.series_variety_episode, null);
    videoContainer = (LinearLayout)view.findViewById(R.id.VideoContainerLinearLayout);

    // Grouping runs only once. Later getView calls reuse the map and the source list, so
    // videoSources is not filled twice.
    if (videoSetMap == null) {
      videoSetMap = SeriesUtils.sortVarietyVideos(series.getVideos());
      if (series.getVideoSourceOrder() != null) {
        for (int i = 0; i < series.getVideoSourceOrder().size(); ++i) {
          String videoSource = series.getVideoSourceOrder().get(i);
          // Sources named in the series order but without grouped videos are dropped. Sources
          // missing from that order are never offered.
          if (videoSetMap.containsKey(videoSource)) {
            videoSources.add(videoSource);
          }
        }
      }
    }
    showVideoSources(view);
    showLatestEpisode();

    view.findViewById(R.id.showAllEpisode).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, SeriesVarietyVideoListActivity.class);
        intent.putExtra("series", series);
        if (listener != null) {
          listener.startActivity(intent);
        }
      }
    });

    return view;
  }

  @Override
  public void onEvent(SeriesViewItemEvent event) {

  }

  @Override
  public void onDestroy() {

  }

  @Override
  public void onApiCallFinished(ApiCallResponse<?> response) {

  }

  /**
   * Must run after showVideoSources has assigned videoSourceItemContainer. Labels are matched to
   * the source by their text, so the chosen one turns dark gray and the rest light gray.
   */
  private void setSelectedSource(String source) {
    selectedVideoSource = source;
    if(listener != null) {
      listener.setVideoSource(source);
    }
    for(int i = 0; i < videoSourceItemContainer.getChildCount(); i ++) {
      TextView view = (TextView)videoSourceItemContainer.getChildAt(i);
      int color = Color.parseColor("#cccccc");
      if (view.getText().toString().equals(source)) {
        color = Color.parseColor("#696969");
      }
      view.setTextColor(color);
    }

    showLatestEpisode();
  }

  private void showLatestEpisode() {
    // Returns without clearing when the selected source has no video set, which leaves any earlier
    // rows in place.
    if(videoSetMap.get(selectedVideoSource) == null) return;

    videoContainer.removeAllViews();
    List<Video> videos = videoSetMap.get(selectedVideoSource).getVideos();

    for (int index = 0; index < videos.size() && index < MAX_VIDEO_COUNT; ++index) {
      Video video = videos.get(index);
      View view = inflater.inflate(R.layout.variety_video_item, null);
      String title;
      if (video.getPublishedTime() != null && video.getPublishedTime() != 0) {
        // Published time is in seconds. Multiplying by 1000 gives the milliseconds Date expects,
        // so 60 becomes 60000.
        Date date = new Date(video.getPublishedTime() * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", new Locale("CN"));
        // A dated row shows the MM-dd date followed by ": name", or just the date when the name is
        // empty.
        title = sdf.format(date) + (TextUtils.isEmpty(video.getName()) ? "" : ": " + video.getName());
      } else {
        if (!TextUtils.isEmpty(video.getName())) {
          title = video.getName();
        } else {
          // Videos with no date and no name fall back to their number, so number 5 gives 第 5 期.
          title = "第 "+ video.getNumber() + " 期";
        }
      }
      ((TextView) view.findViewById(R.id.Title)).setText(title);
      // The tag carries the Video to the shared click listener, which reads it back from the
      // clicked row.
      view.setTag(video);
      view.setOnClickListener(onVideoClickListener);
      videoContainer.addView(view);
    }
  }

  private void showVideoSources(View view) {
    if(videoSources.size() == 0) {
      return;
    }
    videoSourceItemContainer = (LinearLayout)view.findViewById(R.id.videoSourceItemContainer);
    videoSourceItemContainer.removeAllViews();
    for(int i = 0; i < videoSources.size(); ++i) {
      final String videoSource = videoSources.get(i);
      TextView textView = new TextView(context);
      textView.setText(videoSource);
      textView.setTextColor(Color.rgb(0xcc, 0xcc, 0xcc));
      textView.setPadding(5, 0, 5, 0);
      textView.setTextSize(18);
      textView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          setSelectedSource(videoSource);
          if (listener != null) {
            listener.trackEvent(prefix,
                    "play.selection_change.source.to." + videoSource);
          }
        }
      });
      videoSourceItemContainer.addView(textView);
    }
    // The first source in series order starts selected, which also fills the episode list.
    if(videoSources.size() > 0) {
      setSelectedSource(videoSources.get(0));
    }
  }

  /**
   * One listener serves every row. It plays a list holding a single video id and builds the title
   * in a different priority than the row label: name first, then date, then 第 plus the number.
   */
  private final View.OnClickListener onVideoClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Video video = (Video)v.getTag();
      List<String> videos = new ArrayList<String>();
      videos.add(video.getId());
      if (listener != null) {
        String title;
        if(!TextUtils.isEmpty(video.getName())) {
          title = video.getName();
        }
        else if(video.getPublishedTime() != null && video.getPublishedTime() != 0l) {
          Date date = new Date(video.getPublishedTime() * 1000);
          SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", new Locale("CN")); 
          title = sdf.format(date);
        }
        else {
          title = "第" + video.getNumber();
        }
        // A missing published time is passed as 0.
        listener.playVideo(videos, -1, video.getPublishedTime() != null ? video.getPublishedTime() : 0, title);
        listener.trackEvent(prefix, category + "_play");
      }
    }
  };
}
