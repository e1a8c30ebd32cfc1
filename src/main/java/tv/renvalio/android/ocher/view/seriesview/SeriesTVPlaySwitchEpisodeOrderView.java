/*
 * Builds the episode-order strip of a TV-play series page: a one-line updating summary and a
 * switch button whose click is passed to the listener as event 11. getView inflates the layout and
 * then fills the summary through showHints, which needs that view to exist.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import in.renvalio.peterson.api.ApiCallResponse;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.misc.StringUtils;
import tv.renvalio.android.ocher.R;

public class SeriesTVPlaySwitchEpisodeOrderView implements SeriesViewItem {

	private Context context;
	private Series series;
	private SeriesViewListener listener;
	private String prefix;

	private final LayoutInflater inflater;
	private View view;
	
	public SeriesTVPlaySwitchEpisodeOrderView(Context context, Series series, SeriesViewListener listener, String prefix) {
		this.context = context;
		this.series = series;
		this.listener = listener;
		this.prefix = prefix;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
	}

	@Override
	public void onEvent(SeriesViewItemEvent event) {
	}

	@Override
	public View getView() {
		view = inflater.inflate(R.layout.series_tvplay_switch_episode_order_view, null);
		
		showHints();
		view.findViewById(R.id.SwitchButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onEvent(new SeriesViewItemEvent(11));
			}
		});

		return view;
	}
	
	private void showHints() {
		List<String> hints = new ArrayList<String>();
		// An ended series shows only the total count, or a finished label when the count is
		// unknown. An updating series can show both the latest episode number and the total; for
		// example, latest 12 and total 40 give two hints.
		if (series.isUpdatingEnded()) {
			if (series.getTotalEpisodeCount() != null) {
				hints.add(series.getTotalEpisodeCount() + "集完");
			} else {
				hints.add("已完结");
			}
		} else {
			Video latestVideo = series.getLatestVideo();
			if (latestVideo != null) {
				hints.add("更新至第" + series.getLatestVideo().getNumber() + "集");
			}
			if (series.getTotalEpisodeCount() != null) {
				hints.add("共" + series.getTotalEpisodeCount() + "集");
			}
		}
		// With no hints, as for an updating series with neither a latest video nor a total, the
		// line is hidden.
		if (hints.size() > 0) {
			((TextView)view.findViewById(R.id.UpdatingText)).setText(StringUtils.implode(hints, " / ")); 
		} else {
			view.findViewById(R.id.UpdatingText).setVisibility(View.GONE);
		}
	}

}
