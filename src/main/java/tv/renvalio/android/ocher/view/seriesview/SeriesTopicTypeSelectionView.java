/*
 * Builds the topic-type row of a series page, which holds the tieba entry. getView inflates the
 * layout, shows the entry and sends a show event only when the series has a tieba with a non-empty
 * URL, and otherwise hides the entry.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import in.renvalio.peterson.api.ApiCallResponse;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesTiebaActivity;

public class SeriesTopicTypeSelectionView implements SeriesViewItem {

	private final Activity activity;
	private final Context context;
	private final Series series;
	private final SeriesViewListener listener;
	private final String prefix;
	private final LayoutInflater inflater;
	
	private View view;
	
	public SeriesTopicTypeSelectionView(Activity activity, Context context, Series series, SeriesViewListener listener, String prefix) {
		this.activity = activity;
		this.context = context;
		this.series = series;
		this.listener = listener;
		this.prefix = prefix;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onEvent(SeriesViewItemEvent event) {
	}

	@Override
	public View getView() {
		view = inflater.inflate(R.layout.series_topic_type_selection_view, null);
		
		if (series.getTieba() != null && !TextUtils.isEmpty(series.getTieba().getUrl())) {
			if (listener != null) {
				this.listener.trackEvent(prefix, "series.tieba.show");
			}
		} else {
			view.findViewById(R.id.Tieba).setVisibility(View.GONE);
		}
		
		// The click handler is attached whenever a listener exists, even when the entry is hidden;
		// a GONE view receives no clicks, so it fires only for a visible entry. The intent is
		// built from the context passed in, which SeriesTVPlayView supplies as the application
		// context, and is launched through the listener.
		if (listener != null) {
			view.findViewById(R.id.Tieba).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, SeriesTiebaActivity.class);
					intent.putExtra("series", series);
					listener.startActivity(intent);
					listener.trackEvent(prefix, "switch_topic_type_tieba");
				}
			});
		}
		
		return view;
	}

}
