/*
 * Builds the hint strip of a TV-play series page: a hint line, an updating summary and a follow
 * toggle. getView inflates a new layout on each call and then runs showHints and
 * updateFollowButton against it, so both helpers need the view field to be set first.
 * updateFollowButton also stores the tracking key that the follow click handler reads.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import tv.renvalio.android.api.SeriesFollowApi;
import tv.renvalio.android.api.SeriesUnfollowApi;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.ocher.R;

public class SeriesTVPlayHintsView implements SeriesViewItem {

	private Context context;
	private Series series;
	private SeriesViewListener listener;
	private String prefix;

	private final LayoutInflater inflater;
	private View view;
	
	private final String TRACK_KEY_NOTIFY_UPDATING = "notifyUpdating";
	private final String TRACK_KEY_UPDATING = "updating";
	private final String TRACK_KEY_UPDATING_ENDED = "updatingEnded";
	/**
	 * Null until getView runs; updateFollowButton sets it and the follow click handler appends it
	 * to the click event name.
	 */
	private String followButtonTrackKey;
	
	public SeriesTVPlayHintsView(Context context, Series series, SeriesViewListener listener, String prefix) {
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
		view = inflater.inflate(R.layout.series_updating_hints_view, null);
		
		if (!TextUtils.isEmpty(series.getHint()) && !series.isUpdatingEnded()) {
			((TextView)view.findViewById(R.id.HintTextView)).setText(series.getHint());
		} else {
			view.findViewById(R.id.HintTextView).setVisibility(View.GONE);
		}

		// Runs after the hint text step because, for an ended series, it overwrites and re-shows
		// HintTextView with the updating summary.
		showHints();
		updateFollowButton(true);

		view.findViewById(R.id.FollowButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The API is chosen before the flag flips, so a followed series gets the unfollow
				// call.
				if (series.isFollowed()) {
					NetworkMgr.getInstance().startSync(new SeriesUnfollowApi(series.getId()));
				} else {
					NetworkMgr.getInstance().startSync(new SeriesFollowApi(series.getId()));
				}
				// The local flag and the button change as soon as the sync call is started,
				// without checking its result; passing false skips a second show event.
				series.setFollowed(!series.isFollowed());
				updateFollowButton(false);
				listener.trackEvent(prefix, "follow." + followButtonTrackKey + ".click");
			}
			
		});

		return view;
	}
	
	private void showHints() {
		String hintsText = SeriesUtils.getTVPlayUpdatingHints(series);
		if (TextUtils.isEmpty(hintsText)) {
			view.findViewById(R.id.UpdatingText).setVisibility(View.GONE);
		} else {
			if (series.isUpdatingEnded()) {
				((TextView)view.findViewById(R.id.HintTextView)).setText(hintsText);
				view.findViewById(R.id.HintTextView).setVisibility(View.VISIBLE);
				view.findViewById(R.id.UpdatingText).setVisibility(View.GONE);
			} else {
				((TextView)view.findViewById(R.id.UpdatingText)).setText(hintsText);
			}
		}
	}
	
	private void updateFollowButton(boolean show) {
		// Updating with a hint and updating without one share the same label and differ only in
		// tracking key; an ended series gets the other label.
		if (!series.isUpdatingEnded() && !TextUtils.isEmpty(series.getHint())) {
			((TextView)view.findViewById(R.id.FollowText)).setText("更新提醒");
			followButtonTrackKey = TRACK_KEY_NOTIFY_UPDATING;
		} else if (!series.isUpdatingEnded()) {
			((TextView)view.findViewById(R.id.FollowText)).setText("更新提醒");
			followButtonTrackKey = TRACK_KEY_UPDATING;
		} else {
			followButtonTrackKey = TRACK_KEY_UPDATING_ENDED;
			((TextView)view.findViewById(R.id.FollowText)).setText("　收藏　");
		}
		
		view.findViewById(R.id.FollowButton).setSelected(series.isFollowed());

		if (show) {
			listener.trackEvent(prefix, "follow." + followButtonTrackKey + ".show");
		}
	}

}
