/*
 * Builds the episode grid for a multi-episode series: a source label row and pages of numbered
 * buttons, five per inflated line, for videos of type 0 and type 2. Type 2 is drawn with a preview
 * background. getView stores the inflated view and runs showVideoSources before showEpisodes.
 * Later clicks, paging and onEvent codes redraw that stored view through showEpisodes. The fields
 * shared across these calls are highlightVideoNumber (the marked episode, read from the follow
 * activity while it is 0), videoPageNumber (-1 means recompute the page from the highlight),
 * maxVideoNumber and selectedVideoSource. playVideo collects the episode's ids from the selected
 * source, falls back to another source in the source order, tracks the click, plays through the
 * listener and redraws with the played episode highlighted.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.misc.CounterUtils;
import tv.renvalio.android.ocher.R;

public class SeriesTVPlayEpisodeView implements SeriesViewItem {


	/**
	 * Reads the episode number that showEpisodes stores as the button tag and plays it with
	 * tracking on.
	 */
	public class EpisodeOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Button button = (Button) view;
			int number = (Integer) button.getTag();
			
			playVideo(number, true);
		}	
	}

	/**
	 * Only types 0 and 2 are matched, the same types the grid shows.
	 */
	private void playVideo(int number, boolean track) {
		List<String> videoIds = new ArrayList<String>();
		Map<String, Video> videosOtherSource = new HashMap<String, Video>();
		boolean isPreview = false;
		for (Video v: series.getVideos()) {
			if (v == null) continue;
			
			if (v.getT() != 0 && v.getT() != 2) continue;
			if (v.getNumber() != null && v.getNumber() == number) {
				// With no selected source, every source is accepted. Otherwise, other-source
				// videos are keyed by source, so a later video from the same other source replaces
				// an earlier one.
				if (!TextUtils.isEmpty(selectedVideoSource) && !selectedVideoSource.equals(v.getSource())) {
					videosOtherSource.put(v.getSource(), v);
				} else {
					videoIds.add(v.getId());
				}
				
				// The preview flag is set by any matching type-2 video, even one from another
				// source.
				if (v.getT() == 2) {
					isPreview = true;
				}
			}
		}
			
		// Track
		if (listener != null && track) {
			List<String> actions = new ArrayList<String>();
			
			listener.trackEvent(prefix, isPreview ? "play.selection_play.preview" : "play.selection_play.normal");
			
			// Several events can fire together; e.g. highlight 5 and max 12: clicking 5 sends
			// "play.directly", "recorded.current" and "recorded.click", clicking 6 sends
			// "recorded.next", and clicking 11 sends "lasttwo".
			if (number == highlightVideoNumber) {
				listener.trackEvent(prefix, "play.directly");
			}
			
			if (number == 1) {
				listener.trackEvent(prefix, "play.first.episode.click");
				actions.add("play.first.episode.click");
			}
			
			// With maxVideoNumber 12, episodes 11 and 12 count as the last two.
			if (number == maxVideoNumber || number == maxVideoNumber - 1) {
				listener.trackEvent(prefix, "play.lasttwo.episode.click");
				actions.add("play.lasttwo.episode.click");
			}
			
			if (highlightVideoNumber > 0) {
				if (number == highlightVideoNumber) {
					listener.trackEvent(prefix, "play.recorded.current.click");
					actions.add("play.recorded.current.click");
				}
				
				if (number == highlightVideoNumber + 1) {
					listener.trackEvent(prefix, "play.recorded.next.click");
					actions.add("play.recorded.next.click");
				}
			}
			
			listener.trackEvent(prefix, "play." + (highlightVideoNumber == 0 ? "notrecorded" : "recorded") + ".click");
			actions.add("play." + (highlightVideoNumber == 0 ? "notrecorded" : "recorded") + ".click");
		}
		
			
		List<String> playedVideoIds = new ArrayList<String>();
		if (videoIds.size() > 0) {
			playedVideoIds = videoIds;
		}
		
		// The fallback runs only when the selected source gave no id. It takes the first source in
		// the source order that has this episode and plays that single id, and switching the
		// selection also informs the listener.
		if (playedVideoIds.size() == 0 && videosOtherSource.size() > 0 && series.getVideoSourceOrder() != null) {
			for (int i = 0; i < series.getVideoSourceOrder().size(); i++) {
				String videoSource = series.getVideoSourceOrder().get(i);
				
				if (videosOtherSource.containsKey(videoSource)) {
					// Now Play this
					if (listener != null) {
						listener.showToast(selectedVideoSource + "无可播放源，已切换到" + videoSource, Toast.LENGTH_LONG);
					}
					
					playedVideoIds.add(videosOtherSource.get(videoSource).getId());
					setSelectedSource(videoSource);
					break;
				}
			}
		}
		
		// Play This
		if (listener != null) {
			if (playedVideoIds.size() > 0) {
				// The episode number is passed on, together with a title built around it.
				listener.playVideo(playedVideoIds, number, 0, "第" + number + "集");		
			} else {
				listener.showToast("无可用播放源", Toast.LENGTH_SHORT);
			}
		}
		
		// Remember the played episode
		highlightVideoNumber = number;
		videoPageNumber = -1;
		// Refresh
		showEpisodes();
	}

	private final Context context;
	private final Series series;
	private final SeriesViewListener listener;
	private final String prefix;
	private final String category;
	private final LayoutInflater inflater;
	
	/**
	 * 0 means no episode is marked yet.
	 */
	private int highlightVideoNumber = 0;
	private View view;
	
	private String selectedVideoSource;
	private LinearLayout videoSourceItemContainer;
	
	private int videoPageNumber = -1;
	/**
	 * Recomputed on every showEpisodes; playVideo uses it for the last-two check.
	 */
	private int maxVideoNumber;
	
	/**
	 * Makes the grid-show event go out only once for each instance, however often the grid is
	 * redrawn.
	 */
	private boolean episodeShowTracked = false;
	
	public SeriesTVPlayEpisodeView(Context mContext, Series mSeries, SeriesViewListener mListener,
			String mPrefix, String mCategory) {
		this.context = mContext;
		this.series = mSeries;
		this.listener = mListener;
		this.prefix = mPrefix;
		this.category = mCategory;

		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView() {
		// Kept so later redraws and events can find views in it.
		view = inflater.inflate(R.layout.series_tvplay_episode, null);
			
		showVideoSources();
		showEpisodes();
		
		return view;
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onEvent(SeriesViewItemEvent event) {
		switch (event.getCode()) {
		// Code 0 carries a video id; the matching video becomes the follow activity's latest
		// watched video, creating the activity if needed. Resetting highlight to 0 makes
		// showEpisodes read the number back from it. With no match, the grid is still redrawn
		// unchanged.
		case 0:
			String videoId = String.valueOf(event.getObject());
		
			for (Video video: this.series.getVideos()) {
				if (video.getId().equals(videoId)) {
					// Found this video
					if (this.series.getFollowActivity() == null) {
						this.series.setFollowActivity(new Activity());
					}
					
					this.series.getFollowActivity().setWatchedLatestVideo(video);
					highlightVideoNumber = 0;
					videoPageNumber = -1;
					break;
				}
			}
			
			// Refresh
			showEpisodes();
			break;
		case 5:
			// Codes 5 and 6 show and hide the whole container.
			view.findViewById(R.id.Container).setVisibility(View.VISIBLE);
			break;
		case 6:
			view.findViewById(R.id.Container).setVisibility(View.GONE);
			break;
		case 7:
			// Code 7 selects the video's source first, so playVideo looks up ids in that source,
			// and plays without tracking.
			Video video = (Video) event.getObject();
			if (video != null) {
				setSelectedSource(video.getSource());
				playVideo(video.getNumber(), false);
			}
			break;
		case 11:
			// Switch Selection
			String source = String.valueOf(event.getObject());
			// setSelectedSource itself sends a code-11 event to the listener; this check makes an
			// incoming code 11 for the current source do nothing.
			if (!selectedVideoSource.equals(source)) {
				setSelectedSource(source);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
	}

	private void setSelectedSource(String source) {
		selectedVideoSource = source;
		
		if (this.listener != null) {
			this.listener.setVideoSource(source);
			// Tells the listener's other items which source is now selected.
			SeriesViewItemEvent videoSourceChanged = new SeriesViewItemEvent(11);
			videoSourceChanged.setObject(source);
			this.listener.onEvent(videoSourceChanged);
		}
		
		// Only the label whose text equals the source gets the darker colour; all others are reset
		// to the default grey.
		for (int i = 0; i < videoSourceItemContainer.getChildCount(); i ++) {
			TextView videoSourceItem = (TextView) videoSourceItemContainer.getChildAt(i);
			
			int color = Color.parseColor("#cccccc");
			if (videoSourceItem.getText().toString().equals(source)) {
				color = Color.parseColor("#696969");
			}
			
			videoSourceItem.setTextColor(color);
		}
	}

	private void showEpisodes() {
		List<Video> videos = this.series.getVideosOfType(new int[]{0, 2});
		if (videos == null || videos.size() == 0) {
			view.findViewById(R.id.noVideoTips).setVisibility(View.VISIBLE);
			view.findViewById(R.id.videoContainer).setVisibility(View.GONE);
			return;
		}	
		
		// The highlight comes from the follow activity while no highlight is set, for example
		// before anything is played in this view or after a newly watched video is reported.
		if (highlightVideoNumber == 0 && this.series.getFollowActivity() != null && 
				this.series.getFollowActivity().getWatchedLatestVideo() != null &&
				this.series.getFollowActivity().getWatchedLatestVideo().getNumber() != null) {
			highlightVideoNumber = this.series.getFollowActivity().getWatchedLatestVideo().getNumber();
		}
		
		if (videoPageNumber == -1) {
			// The page is chosen so the highlight is on it: highlight 45 gives (45 - 1) / 20 = 2,
			// and highlight 0 or 1 gives page 0.
			videoPageNumber = Math.max(0, highlightVideoNumber - 1)/20;
		}
				
		final int MAX_BUTTONS_PER_PAGE = 20;
		// Page 2 covers episodes 41 to 60.
		int beginVideoNumber = videoPageNumber * MAX_BUTTONS_PER_PAGE + 1;
		int endVideoNumber = videoPageNumber * MAX_BUTTONS_PER_PAGE + MAX_BUTTONS_PER_PAGE;
		maxVideoNumber = 0;
		
		Set<Integer> videoNumbers = new HashSet<Integer>();
		Set<Integer> previewVideoNumbers = new HashSet<Integer>();
		for (Video video: videos) {
			if (video.getNumber() != null) {
				maxVideoNumber = Math.max(maxVideoNumber, video.getNumber());
			}
			
			// Null numbers are added too, but no int episode number can match them.
			videoNumbers.add(video.getNumber());
			
			if (video.getT() == 2) {
				previewVideoNumbers.add(video.getNumber());
			}
		}
		
		// Up to 25 episodes are shown on a single page
		if (maxVideoNumber <= 25) {
			beginVideoNumber = 1;
			endVideoNumber = maxVideoNumber;
		} else {
			endVideoNumber = Math.min(maxVideoNumber, endVideoNumber);
		}
		
		LinearLayout videoListLayout = (LinearLayout) view.findViewById(R.id.EpisodeList);
		videoListLayout.removeAllViews();
		
		EpisodeOnClickListener episodeOnClickListener = new EpisodeOnClickListener();
		
		int[] buttonIds = {R.id.Button1, R.id.Button2, R.id.Button3, R.id.Button4, R.id.Button5};
		int counter = 0;
		
		View line = null;
		// The counter wraps every five buttons, and a new line is inflated at each wrap. Buttons
		// after the last episode on a partial line are not touched.
		for (int epNum = beginVideoNumber; epNum <= endVideoNumber; epNum++) {
			counter = counter % 5;
			if (counter == 0) {
				line = inflater.inflate(R.layout.tag_5_flat_buttons_line, null);
				videoListLayout.addView(line);
			}
			
			Button button = (Button) line.findViewById(buttonIds[counter]);
			
			// Assign Background
			if (!videoNumbers.contains(epNum)) {
				button.setText(String.valueOf(epNum));
				button.setEnabled(false);
			} else {
				// The highlighted episode, or episode 1 when nothing is highlighted, gets the play
				// background and no number.
				if (epNum == highlightVideoNumber || (highlightVideoNumber == 0 && epNum == 1)) {
					button.setText("");
					button.setBackgroundResource(R.drawable.series_play_flat_button_background);	
				} else {
					if (previewVideoNumbers.contains(epNum)) {
						button.setText(String.valueOf(epNum));	
						button.setBackgroundResource(R.drawable.series_preview_play_flat_button_background);	
					} else {
						button.setText(String.valueOf(epNum));	
					}
				}
			}
			
			button.setOnClickListener(episodeOnClickListener);
			button.setVisibility(View.VISIBLE);
			button.setTag(epNum);
			
			counter++;
		}
		
		TextView lefTextView = (TextView) view.findViewById(R.id.EpisodeListEndLeft);
		// The left arrow appears only in paged mode, and only after the first page.
		if (videoPageNumber > 0 && maxVideoNumber > 25) {
			lefTextView.setVisibility(View.VISIBLE);
			lefTextView.setEnabled(true);
			lefTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					videoPageNumber --;
					showEpisodes();
				}
			});
		} else {
			lefTextView.setVisibility(View.INVISIBLE);
			lefTextView.setEnabled(false);
		}
		
		TextView rightTextView = (TextView) view.findViewById(R.id.EpisodeListEndRight);
		// The last page index is (maxVideoNumber - 1) / 20, e.g. 47 gives 2, so the right arrow
		// appears on pages 0 and 1.
		if (maxVideoNumber > 25 && videoPageNumber < ((maxVideoNumber - 1) / MAX_BUTTONS_PER_PAGE)) {
			rightTextView.setVisibility(View.VISIBLE);
			rightTextView.setEnabled(true);
			rightTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					videoPageNumber ++;
					showEpisodes();
				}
			});
		} else {
			rightTextView.setVisibility(View.INVISIBLE);
			rightTextView.setEnabled(false);
		}
		
		// Once hidden here, the arrow bar is never made visible again in this code.
		if (lefTextView.getVisibility() == View.INVISIBLE && rightTextView.getVisibility() == View.INVISIBLE) {
			view.findViewById(R.id.EpisodeListEnd).setVisibility(View.GONE);
		}
		
		if (listener != null && !episodeShowTracked) {
			episodeShowTracked = true;
			
			// Tracking
			listener.trackEvent(prefix, "episode." + (highlightVideoNumber == 0 ? "notrecorded" : "recorded") + ".show");
			
			// Add Counter
			CounterUtils.countEvent(prefix, "episode." + (highlightVideoNumber == 0 ? "notrecorded" : "recorded") + ".show");
		}
		
	}
	
	@SuppressLint("NewApi")
	private void showVideoSources() {
		List<String> videoSources = this.series.getVideoSourceOrder();
		
		if (videoSources != null) {
			videoSourceItemContainer = (LinearLayout) view.findViewById(R.id.videoSourceItemContainer);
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
						setSelectedSource(videoSource);
						
						if (listener != null) {
							listener.trackEvent(prefix, "play.selection_change.source.to." + videoSource);
						}		
					}
				});
				
				
				videoSourceItemContainer.addView(videoSourceItem);
			}
			
			if (videoSources.size() > 0) {
				this.setSelectedSource(videoSources.get(0));
			}
		}
	}
}
