/*
 * Configures the TV-play variant of the series page: the base SeriesView calls these overrides to
 * get its head items, meta item, order switch, episode adapter, intro intent and button drawables.
 * Every item receives the same series, the same listener and the same analytics prefix, so their
 * tracking events share one namespace. The constructor reports a page view right after the base
 * constructor has set the listener and series fields.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import in.renvalio.peterson.api.ApiCallResponse;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.ocher.DownloadSelectionActivity;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesTVPlayIntroActivity;
import tv.renvalio.android.ocher.widget.SeriesTVPlayEpisodeAdapter;
import tv.renvalio.android.widget.SeriesEpisodeAdapter;

public class SeriesTVPlayView extends SeriesView {

	private static final String GA_PREFIX = "series/tvPlay";
	
	public SeriesTVPlayView(Activity activity,
			Series series, SeriesViewListener listener) {
		super(activity, series, listener);
		if (this.listener != null) {
			// The path is built as the prefix, a slash, the series category, an underscore, then
			// followed_ or unfollowed_ by the current flag, and finally play.
			this.listener.trackPageView(new StringBuilder(this.getGAPrefix()).append("/")
					.append(SeriesUtils.getCategory(this.series)).append("_")
					.append(this.series.isFollowed() ? "followed_" : "unfollowed_")
					.append("play").toString());
		}
	}

	@Override
	public int getFollowButtonBackgroundResource() {
		return R.drawable.series_follow_btn_background;
	}

	@Override
	public List<SeriesViewItem> getHeadItems() {
		// Items are added in this order: hints, episode topic, topic-type selection, then stick
		// topic; the last two also receive the activity itself.
		List<SeriesViewItem> headItems = new ArrayList<SeriesViewItem>();
		headItems.add(new SeriesTVPlayHintsView(activity.getApplicationContext(), series, listener, GA_PREFIX));
		headItems.add(new SeriesEpisodeTopicView(activity.getApplicationContext(), series, listener, GA_PREFIX));
		headItems.add(new SeriesTopicTypeSelectionView(activity, activity.getApplicationContext(), series, listener, GA_PREFIX));
		headItems.add(new SeriesStickTopicView(activity, activity.getApplicationContext(), series, listener, GA_PREFIX));
		return headItems;
	}

	@Override
	public SeriesViewItem getMetaItem() {
		return new SeriesTVPlayMetaView(activity.getApplicationContext(), series, listener, getGAPrefix());
	}

	@Override
	public SeriesViewItem getSwitchOrderView() {
		return new SeriesTVPlaySwitchEpisodeOrderView(activity.getApplicationContext(), series, listener, GA_PREFIX);
	}

	@Override
	public int getPageType() {
		return 3;
	}

	@Override
	public int getUnFollowButtonBackgroundResource() {
		return R.drawable.series_unfollow_btn_background;
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onDownload() {
		if (listener != null) {
			// Checks all of the series' videos, not only the types the meta panel plays; when
			// there are none, a toast is shown and no activity starts.
			if (series.getVideos() == null || series.getVideos().size() <= 0) {
				Toast.makeText(activity.getApplicationContext(), "抱歉，暂时无法下载", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(activity.getApplicationContext(), DownloadSelectionActivity.class);
			// The whole series is passed in the intent under the key series.
			intent.putExtra("series", series);
			listener.startActivity(intent);
		}
	}

	@Override
	public String getGAPrefix() {
		return GA_PREFIX;
	}

	@Override
	public Intent getIntroIntent(Context context) {
		return new Intent(context, SeriesTVPlayIntroActivity.class);
	}

	@Override
	public SeriesEpisodeAdapter getEpisodeAdapter() {
		return new SeriesTVPlayEpisodeAdapter(activity.getApplicationContext(), series, listener, GA_PREFIX);
	}
}
