/*
 * Builds the episode panel for a series played as one main video: a row of source labels, one play
 * button for type-0 videos and up to two buttons for type-1 clip videos, or a no-video tip when
 * the series has no videos. getView runs showVideoSources before the two handlers, so
 * videoSourceItemContainer and the first selectedVideoSource are set before any click can read
 * them. The play click groups type-0 video ids by source and plays the selected source's list. If
 * the selected source has none, it falls back to the first source in the series' source order that
 * has videos.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.renvalio.peterson.api.ApiCallResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.ocher.R;

public class SeriesMovieEpisodeView implements SeriesViewItem {

	private final Context context;
	private final Series series;
	private final LayoutInflater INFLATER;
	private final SeriesViewListener listener;
	private final String prefix;
	private final String category;
	/**
	 * Starts as the first entry of the source order, is changed by a label tap, and is replaced by
	 * the fallback source when a play click cannot find it.
	 */
	private String selectedVideoSource;

	/**
	 * Holds one label per source, in source order; setSelectedSource walks its children to
	 * recolour them.
	 */
	private LinearLayout videoSourceItemContainer;
	
	public SeriesMovieEpisodeView(Context mContext, Series mSeries, SeriesViewListener mListener, String mPrefix, String mCategory) {
		this.context = mContext;
		this.series = mSeries;
		this.listener = mListener;
		this.prefix = mPrefix;
		this.category = mCategory;

		this.INFLATER = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView() {
		View view = INFLATER.inflate(R.layout.series_movie_episode, null);
		
		// A null video list and an empty one are handled alike: the tip is shown and no source row
		// or buttons are set up.
		if (this.series.getVideos() == null || this.series.getVideos().size() == 0) {
			// No Video
			view.findViewById(R.id.VideoContainer).setVisibility(View.GONE);
			view.findViewById(R.id.noVideoTips).setVisibility(View.VISIBLE);
		} else {
			showVideoSources(view); // Show video sources
			handleNormalVideo(view);
			handleClipVideo(view);
		}
		
		return view;
	}

	@Override
	public void onDestroy() {
		
	}

	private void handleClipVideo(View view) {
		// Handle Clip Videos
		final List<Video> clipVideos = this.series.getVideosOfType(1);
		if (this.listener != null && clipVideos != null && clipVideos.size() != 0) {
			List<Button> clipButtons = new ArrayList<Button>();
			clipButtons.add((Button) view.findViewById(R.id.ClipEpisodeButton1));
			clipButtons.add((Button) view.findViewById(R.id.ClipEpisodeButton2));
			// Only two clip buttons exist, so a third or later clip gets no button.
			for (int i = 0; i < 2 && i < clipVideos.size() && i < clipButtons.size(); i++) {
				clipButtons.get(i).setVisibility(View.VISIBLE);
				
				final Video video = clipVideos.get(i);
				
				clipButtons.get(i).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						List<String> videoIds = new ArrayList<String>();
						videoIds.add(video.getId());
						listener.playVideo(videoIds, 0, 0, null);
					}
				});
			}
		}
	}

	private void handleNormalVideo(View view) {
		final View normalPlayButton = view.findViewById(R.id.NormalEpisodeButton);
		// A series that needs payment gets different text on its play label; the click behaviour
		// does not change.
		if (this.series.isPaymentNeeded()) {
			((TextView) view.findViewById(R.id.BtnPlay)).setText("试  看 ");
		}
		
		// Handle Normal Videos
		if (this.series.getVideosOfType(0) == null || this.series.getVideosOfType(0).size() == 0) {
			// No Video Avaliable
			normalPlayButton.setVisibility(View.GONE);
			
			if (this.listener != null) {
				// The page path joins prefix, category and follow state, e.g. prefix "series",
				// category "movie", followed and no type-0 video gives
				// "series/movie_followed_noplay".
				this.listener.trackPageView(new StringBuilder(this.prefix).append("/").append(this.category).append("_").append(this.series.isFollowed() ? "followed_" : "unfollowed_").append("noplay").toString());
			}
		} else {
			if (this.listener != null) {
				// Without a listener the button gets no visibility change or click handler here.
				normalPlayButton.setVisibility(View.VISIBLE);
				this.listener.trackPageView(new StringBuilder(this.prefix).append("/").append(this.category).append("_").append(this.series.isFollowed() ? "followed_" : "unfollowed_").append("play").toString());
				normalPlayButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Fetch Videos
						List<Video> videos = series.getVideosOfType(0);
						
						// Group by source
						Map<String, List<String>> videoSourceMap = new HashMap<String, List<String>>();
						// Ids are appended in the order the videos come, so each source keeps its
						// episodes in list order.
						for (Video video: videos) {
							if (!videoSourceMap.containsKey(video.getSource())) {
								videoSourceMap.put(video.getSource(), new ArrayList<String>());
							}
							
							videoSourceMap.get(video.getSource()).add(video.getId());
						}
						
						String firstAvaliableSource = null;
						List<String> firstAvaliableVideoIds = null;
						
						List<String> videoIds = null;
						
						// A null source order is treated as empty, so no source is found and the
						// error toast follows.
						for (String source: series.getVideoSourceOrder() != null ? series.getVideoSourceOrder() : new ArrayList<String>()) {
							if (videoSourceMap.containsKey(source) && videoSourceMap.get(source).size() > 0) {
								if (firstAvaliableSource == null) {
									firstAvaliableSource = source;
									firstAvaliableVideoIds = videoSourceMap.get(source);
								}
								
								// The first source with videos is remembered even when it is not
								// the selected one; e.g. order [A, B, C], videos only in B and C,
								// selected A: the loop ends with B as the fallback and videoIds
								// still null.
								if (selectedVideoSource != null && selectedVideoSource.equals(source)) {
									videoIds = videoSourceMap.get(source);
									break;
								}
							}
						}
						
						// TextUtils.isEmpty covers both null and the empty string.
						if (videoIds == null && !TextUtils.isEmpty(firstAvaliableSource)) {
							if (listener != null) {
								listener.showToast("未找到相关播放源，已切换到" + firstAvaliableSource, Toast.LENGTH_SHORT);
							}
							// Storing the fallback means the next click goes straight to this
							// source without another toast.
							setSelectedSource(firstAvaliableSource);
							videoIds = firstAvaliableVideoIds;
						}
						
						if (videoIds == null) {
							if (listener != null) {
								listener.showToast("非常抱歉，无法播放视频", Toast.LENGTH_SHORT);
							}
						} else {
							// Play
							if (listener != null) {
								listener.playVideo(videoIds, 0, 0, null);
								listener.trackEvent(prefix, (new StringBuilder(category)).append("_play").toString());
							}
						}
					}
					
				});
			}
			
		}
	}

	@Override
	public void onEvent(SeriesViewItemEvent event) {
		
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
		
	}

private void setSelectedSource(String source) {
	selectedVideoSource = source;
	
	if (this.listener != null) {
		this.listener.setVideoSource(source);
	}
	
	// Labels match the source by their text; "#cccccc" is the same grey as rgb(204, 204, 204) used
	// for new labels, and only the matching label gets "#696969".
	for (int i = 0; i < videoSourceItemContainer.getChildCount(); i ++) {
		TextView videoSourceItem = (TextView) videoSourceItemContainer.getChildAt(i);
		
		int color = Color.parseColor("#cccccc");
		if (videoSourceItem.getText().toString().equals(source)) {
			color = Color.parseColor("#696969");
		}
		
		videoSourceItem.setTextColor(color);
	}
}
	
	@SuppressLint("NewApi")
	private void showVideoSources(View view) {
		List<String> videoSources = this.series.getVideoSourceOrder();
		
		if (videoSources != null) {
			videoSourceItemContainer = (LinearLayout) view.findViewById(R.id.videoSourceItemContainer);
			// Clears any children the layout already has, so each source appears once.
			videoSourceItemContainer.removeAllViews();
			
			for (int i = 0; i < videoSources.size(); i ++) {
				
				
				final String videoSource = videoSources.get(i);
				TextView videoSourceItem = new TextView(context);
				videoSourceItem.setText(videoSource);
				videoSourceItem.setTextColor(Color.rgb(204, 204, 204));
				videoSourceItem.setPadding(5, 0, 5, 0);
				
				videoSourceItem.setTextSize(14);
				videoSourceItem.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A tap selects this source and tracks an event such as
						// "play.selection_change.source.to.A".
						setSelectedSource(videoSource);
						
						if (listener != null) {
							listener.trackEvent(prefix, "play.selection_change.source.to." + videoSource);
						}		
					}
				});
				
				
				videoSourceItemContainer.addView(videoSourceItem);
			}
			
			// The first source is preselected; an empty order leaves selectedVideoSource null.
			if (videoSources.size() > 0) {
				this.setSelectedSource(videoSources.get(0));
			}
		}
	}
}
