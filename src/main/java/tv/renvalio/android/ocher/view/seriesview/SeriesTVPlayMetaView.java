/*
 * Builds the play panel of a TV-play series page: it picks the episode the play button will start
 * and shows the last-watched line, or a not-playable tip when there are no playable videos.
 * refreshVideoPlayProgress reads the local play record and, through selectNextPlayVideo, sets the
 * nextVideo field that the play button's click handler sends to the listener. getView must run
 * before onEvent, because the refresh writes into the inflated view.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import in.renvalio.peterson.api.ApiCallResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.videolan.libvlc.LibVlcUtil;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.data.VideoPlayRecord;
import tv.renvalio.android.data.VideoSourceIcon;
import tv.renvalio.android.misc.VideoPlayRecordUtils;
import tv.renvalio.android.ocher.R;

public class SeriesTVPlayMetaView implements SeriesViewItem {

	private final Context context;
	private final Series series;
	private final SeriesViewListener listener;
	private final String prefix;
	private final LayoutInflater INFLATER;

	private List<Video> videos;
	private View view;
	private Video nextVideo;
	private Map<String, String> videoSourceIconMap;

	public SeriesTVPlayMetaView(Context context, Series series, SeriesViewListener listener, String prefix) {
		this.context = context;
		this.series = series;
		this.listener= listener;
		this.prefix = prefix;
		// Only videos of types 0 and 2 are kept, and every lookup here, episode selection
		// included, works on this filtered list.
		videos = series.getVideosOfType(new int[]{0, 2});
		INFLATER = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.videoSourceIconMap = new HashMap<String, String>();
		if (series.getVideoSourceIcons() != null && series.getVideoSourceIcons().length > 0) {
			for (VideoSourceIcon videoSourceIcon : series.getVideoSourceIcons()) {
				videoSourceIconMap.put(videoSourceIcon.getSource(), videoSourceIcon.getIcon());
			}
		}
	}
	
	@Override
	public void onDestroy() {
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
		
	}
	
	@Override
	public void onEvent(SeriesViewItemEvent event) {
		switch(event.getCode()) {
		// Code 9 re-reads the play record and redraws the hint without sending show events.
		case 9:
			refreshVideoPlayProgress(false);
			break;
		}
	}

	private void refreshVideoPlayProgress(boolean first) {
		VideoPlayRecord localPlayRecord = VideoPlayRecordUtils.getLocalPlayRecord(series.getId());
		String hintText = "";

		if (localPlayRecord != null) {
			Video videoBlock = getVideo(localPlayRecord.getVideoId());
			if (videoBlock != null) {
				// 有本地播放记录，则从之后重新播放
				nextVideo = videoBlock;
				// With a negative progress, the recorded episode becomes the starting point and
				// selectNextPlayVideo moves on to the following episode; with zero or positive
				// progress, the recorded episode itself is resumed.
				if (localPlayRecord.getProgress() < 0) {
					hintText = "上次已看完：第" + videoBlock.getNumber() + "集";
					selectNextPlayVideo();
				} else if (localPlayRecord.getProgress() == 0) {
					hintText = "上次已看至：第" + videoBlock.getNumber() + "集";
				} else {
					// Progress is stored in seconds and is scaled to milliseconds for formatting;
					// for example, 125 becomes 125000.
					hintText = "上次已看至：第" + videoBlock.getNumber() + "集 " + LibVlcUtil.millisToString(localPlayRecord.getProgress() * 1000);
				}
			} else {
				// 有本地播放记录，但视频已经被删除，从头开始播放
				selectNextPlayVideo();
			}
		} else {
			selectNextPlayVideo();
		}
		
		// An empty hint means there is nothing to resume, so the button reads play rather than
		// continue; the click handler later compares against this same label to choose its
		// tracking event.
		if (TextUtils.isEmpty(hintText)) {
			view.findViewById(R.id.PlayRecord).setVisibility(View.INVISIBLE);
			((TextView)view.findViewById(R.id.SeriesPlayButtonText)).setText("播放");
			if (first && listener != null) {
				this.listener.trackEvent(prefix, "startPlay.show");
			}
		} else {
			view.findViewById(R.id.PlayRecord).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.PlayRecord)).setText(hintText);
			((TextView)view.findViewById(R.id.SeriesPlayButtonText)).setText("继续");
			if (first && listener != null) {
				this.listener.trackEvent(prefix, "continuePlay.show");
			}
		}
	}

	private Video getVideo(String videoId) {
		if (videos != null) {
			for (Video video : videos) {
				if (video.getId().equals(videoId)) {
					return video;
				}
			}
		}
		return null;
	}
	

	@Override
	public View getView() {
		view = INFLATER.inflate(R.layout.series_tvplay_meta, null);
		
		if (videos == null || videos.size() == 0) {
			view.findViewById(R.id.PlayRecord).setVisibility(View.GONE);
			view.findViewById(R.id.PlayBlock).setVisibility(View.GONE);
			TextView tipsView = ((TextView)view.findViewById(R.id.NotplayableTips));
			tipsView.setVisibility(View.VISIBLE);
			long now = System.currentTimeMillis();
			// Released time is in seconds, so it is multiplied by 1000 before comparing with now.
			// A pre-release series whose time is missing or past gets the plain not-yet-released
			// text, and other statuses leave the tip text unchanged.
			if (series.getStatus() == Series.STATUS_PRE_RELEASE && series.getReleasedTime() != null && series.getReleasedTime() * 1000L > now) {
				Date date = new Date(series.getReleasedTime() * 1000L);
				SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日", new Locale("CN"));
				tipsView.setText(df.format(date) + "开播");
			} else if (series.getStatus() == Series.STATUS_PRE_RELEASE){
				tipsView.setText("尚未开播");
			}
		} else {

			refreshVideoPlayProgress(true);
	
			// 设置点击事件
			view.findViewById(R.id.SeriesPlayButton).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Null when selectNextPlayVideo found no match, for example when the series
					// has no source order.
					if (nextVideo == null) {
						listener.showToast("抱歉，暂时无法播放", 0);
					} else {
						SeriesViewItemEvent event = new SeriesViewItemEvent(7);
						event.setObject(nextVideo);
						listener.onEvent(event);
						if (((TextView)view.findViewById(R.id.SeriesPlayButtonText)).getText().toString().equals("播放")) {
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
					// The button's selected state decides whether event 5 or 6 is sent and is
					// flipped after each click.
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
	
	private void selectNextPlayVideo() {
		Video selectedNextVideo = null;
		if (videos != null && videos.size() > 0) {
			// Groups videos by episode number, then by source, skipping any video missing either;
			// a later video with the same number and source replaces an earlier one.
			Map<Integer, HashMap<String, Video>> number2Videos = new HashMap<Integer, HashMap<String, Video>>();
			int minNumber = -1;
			for (Video video : videos) {
				Integer number = video.getNumber();
				String source = video.getSource();
				if (number == null || source == null) {
					continue;
				}
				if (number2Videos.get(number) == null) {
					number2Videos.put(number, new HashMap<String, Video>());
				}
				number2Videos.get(number).put(source, video);
				if (minNumber == -1) {
					minNumber = number;
				} else {
					minNumber = Math.min(minNumber, number);
				}
			}

			// 当前是正在播放视频，选择同源的下一集
			search:
			if (nextVideo != null) {
				// Looks for episode number plus one, trying the same source first and then the
				// first source in the series' order that has it. For example, with episode 3 from
				// source a, episode 4 only from b and order [b, a], episode 4 from b is chosen.
				int number = nextVideo.getNumber() + 1;
				String source = nextVideo.getSource();
				if (number2Videos.get(number) != null) {
					if (source != null && number2Videos.get(number).get(source) != null) {
						selectedNextVideo = number2Videos.get(number).get(source); 
					} else if (series.getVideoSourceOrder() != null) {
						for (String sourceItem : series.getVideoSourceOrder()) {
							if (number2Videos.get(number).get(sourceItem) != null) {
								selectedNextVideo = number2Videos.get(number).get(sourceItem);
								break search;
							}
						}
					}
				}
			}
			// 当前没有正在播放的视频，选择优先源的集数最小的一集
			// 或者，有正在播放的视频，但是同源的下一集并未更新
			if (selectedNextVideo == null && number2Videos.get(minNumber) != null && series.getVideoSourceOrder() != null) {
				// Fallback when no next episode was found or nothing was playing: take the
				// lowest-numbered episode from the first listed source that has it. Without a
				// source order, the result stays null.
				for (String sourceItem : series.getVideoSourceOrder()) {
					if (number2Videos.get(minNumber).get(sourceItem) != null) {
						selectedNextVideo = number2Videos.get(minNumber).get(sourceItem);
						break;
					}
				}
			}
		}
		// Overwrites nextVideo even with null, so a failed search clears the previous choice.
		nextVideo = selectedNextVideo;
	}
}
