/*
 * Binds a list of series-follow activities to series_element rows and handles taps on those rows.
 * Rows whose series id is in the Notification.UpdatedSeriesList setting get an update tip.
 * setListData appends activities with new ids, and removeAll empties both the rows and the seen
 * ids. getView fills a recycled row and stores its activity and position as keyed view tags for
 * the shared click listener. A tap opens SeriesActivity and hides the row's tip; after
 * setEdit(true) it removes the row and sends a SeriesUnfollowApi request instead.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import in.renvalio.peterson.network.NetworkMgr;

import tv.renvalio.android.api.SeriesUnfollowApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.ActivityDeviceSeriesFollow;
import tv.renvalio.android.data.ActivityUserSeriesFollow;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class ActivitySeriesFollowAdapter extends ImageAdapter implements IHHListAdapter<Activity> {
	/**
	 * True when any type-4 tag has the fixed name compared here; a null tag list from
	 * getTagsOfType would throw.
	 */
	private static boolean isTVSeries(Series series) {
		List<Tag> tags = series.getTagsOfType(4);
		for (Tag tag : tags) {
			if ("电视剧".equals(tag.getName())) {
				return true;
			}
		}
		return false;
	}

	private List<Activity> activityUserSeriesFollows;
	private final BaseActivity activity;
	private final AdapterOnClickListener onClickListener;
	private final String prefix;
	/**
	 * Ids of series with updates, read once in the constructor. It stays null when the setting is
	 * missing or its value is not a Set, and getView then shows no update tips.
	 */
	private Set<String> updatedSeriesIds;
	private boolean isEdit = false;

	public ActivitySeriesFollowAdapter(BaseActivity activity, String prefix) {
		this.activity = activity;
		activityUserSeriesFollows = new ArrayList<Activity>();
		this.prefix = prefix;
		onClickListener = new AdapterOnClickListener();

		Setting setting = DataMgr.getInstance().getSetting("Notification.UpdatedSeriesList");

		if (setting != null && setting.getValue() instanceof Set) {
			// Only the container type is checked, so the elements are assumed to be the String ids
			// that getView compares with series.getId().
			updatedSeriesIds = (Set<String>)setting.getValue();
		}
		displayedActivityIds = new HashSet<String>();
	}

	@Override
	public int getCount() {
		return activityUserSeriesFollows.size();
	}

	@Override
	public int getDefaultImageResource() {
		return R.drawable.default_image_vertical;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Activity; getView reads row data straight from
		// activityUserSeriesFollows.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public List<Activity> getListData() {
		return activityUserSeriesFollows;
	}

	private class ViewHolder {
		public View UpdateTip;
		public TextView Title;
		public TextView Score;
		public ImageView Image;
		public TextView Meta1;
		public TextView Meta2;
		public ImageView deleteImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// With no row to recycle, one is inflated and its child views are cached in a ViewHolder
		// stored as the untagged view tag.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = activity.getLayoutInflater().inflate(R.layout.series_element, null);

			holder.UpdateTip = convertView.findViewById(R.id.UpdateTip);
			holder.Title = (TextView)convertView.findViewById(R.id.Title);
			holder.Score = (TextView)convertView.findViewById(R.id.Score);
			holder.Image = (ImageView)convertView.findViewById(R.id.Image);
			holder.Meta1 = (TextView)convertView.findViewById(R.id.Meta1);
			holder.Meta2 = (TextView)convertView.findViewById(R.id.Meta2);
			holder.deleteImage = (ImageView)convertView.findViewById(R.id.DeleteImage);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// Reset on every bind because a recycled row keeps the icon state of its last mode.
		holder.deleteImage.setVisibility(isEdit ? View.VISIBLE : View.GONE);

		Activity activityOnPosition = activityUserSeriesFollows.get(position);

		// Rewritten on each bind, so the click listener reads the activity this row shows now.
		convertView.setTag(R.id.Position, position);
		convertView.setTag(R.id.Activity, activityOnPosition);
		Series series = null;
		if (activityOnPosition instanceof ActivityUserSeriesFollow) {
			series = ((ActivityUserSeriesFollow)activityOnPosition).getRelatedObject();
		} else if (activityOnPosition instanceof ActivityDeviceSeriesFollow) {
			series = ((ActivityDeviceSeriesFollow)activityOnPosition).getRelatedObject();
		}


		// Hidden before the series check, so a recycled row never keeps the tip of the series it
		// showed before.
		holder.UpdateTip.setVisibility(View.GONE);

		if (series != null) {
			holder.Title.setText(series.getName());

			if (updatedSeriesIds != null && updatedSeriesIds.contains(series.getId())) {
				holder.UpdateTip.setVisibility(View.VISIBLE);
			}

			// A null, zero or negative score hides the score view.
			if (null != series.getScore() && series.getScore() > 0) {
				holder.Score.setText(String.valueOf(series.getScore()));
				holder.Score.setVisibility(View.VISIBLE);
			} else {
				holder.Score.setVisibility(View.GONE);
			}

			StringBuilder meta1 = new StringBuilder();

			List<Tag> tags = series.getTags();
			// tag types 10, 8, 7 and 3 come first, in that order
			Collections.sort(tags, new Comparator<Tag>() {
				public int compare(Tag lhs, Tag rhs) {
					if (lhs.getT() == 10 && rhs.getT() != 10) {
						return -1;
					} else if (lhs.getT() != 10 && rhs.getT() == 10) {
						return 1;
					} else if (lhs.getT() == 8 && rhs.getT() != 8) {
						return -1;
					} else if (lhs.getT() != 8 && rhs.getT() == 8) {
						return 1;
					} else if (lhs.getT() == 7 && rhs.getT() != 7) {
						return -1;
					} else if (lhs.getT() != 7 && rhs.getT() == 7) {
						return 1;
					} else if (lhs.getT() == 3 && rhs.getT() != 3) {
						return -1;
					} else if (lhs.getT() != 3 && rhs.getT() == 3) {
						return 1;
					} else {
						return 0;
					}
				}
			});

			// Reads at most the first five sorted tags and skips type-4 ones, so meta1 gets up to
			// five space-terminated names.
			for (int i = 0; i < 5 && i < tags.size(); ++i) {
				if (tags.get(i).getT() != 4) {
					meta1.append(tags.get(i).getName()).append(" ");
				}
			}

			// updating hints are shown only for TV series
			String metaDetail = null;
			if (isTVSeries(series)) {
				metaDetail = SeriesUtils.getTVPlayUpdatingHints(series);
			}
			if (TextUtils.isEmpty(metaDetail)) {
				holder.Meta2.setVisibility(View.GONE);
			} else {
				holder.Meta2.setText(metaDetail);
				holder.Meta2.setVisibility(View.VISIBLE);
			}

			holder.Meta1.setText(meta1.toString());
			String imageUrl = series.getImageUrl(
					activity.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.hs_global_list_series_image_width),
					activity.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.hs_global_list_series_image_height));
			// The default image goes in first, so the old series' picture is replaced before
			// loadImage is asked for the new one.
			holder.Image.setImageResource(getDefaultImageResource());
			loadImage(imageUrl, holder.Image);
		}

		// A second copy of the position under its own key. Only the tracking label reads it, and
		// it is zero-based, so the third row reports series_2.click.
		convertView.setTag(R.id.Series, position);
		convertView.setOnClickListener(onClickListener);

		return convertView;
	}

	/**
	 * Ids of every activity appended since the last removeAll; unfollowing a row leaves its id
	 * here.
	 */
	private Set<String> displayedActivityIds;
	@Override
	public boolean setListData(List<Activity> acts) {
		for (Activity act : acts) {
			String id = act.getId();
			if (!displayedActivityIds.contains(id)) {
				displayedActivityIds.add(id);
				activityUserSeriesFollows.add(act);
			}
		}
		notifyDataSetChanged();
		return false;
	}

	/**
	 * Clearing the seen ids as well means activities delivered again after this call are accepted
	 * as new rows.
	 */
	public void removeAll() {
		displayedActivityIds.clear();
		activityUserSeriesFollows.clear();
	}

	/**
	 * In edit mode a tap on a row unfollows its series instead of opening it. Every row is rebound
	 * so the delete icons follow the new state.
	 */
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
		notifyDataSetChanged();
	}

	public class AdapterOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Activity activityOnPosition = (Activity)v.getTag(R.id.Activity);
			final ViewHolder holder = (ViewHolder)v.getTag();

			Series series = null;

			if (activityOnPosition instanceof ActivityUserSeriesFollow) {
				series = ((ActivityUserSeriesFollow)activityOnPosition).getRelatedObject();
			} else if (activityOnPosition instanceof ActivityDeviceSeriesFollow) {
				series = ((ActivityDeviceSeriesFollow)activityOnPosition).getRelatedObject();
			}

			// The row is removed by its Activity object, not by a stored position, and it leaves
			// the list before the unfollow request is sent.
			if (series != null && isEdit) {
				activityUserSeriesFollows.remove(activityOnPosition);
				notifyDataSetChanged();
				NetworkMgr.getInstance().startSync(new SeriesUnfollowApi(series.getId()));
			} else if (series != null) {
				Intent intent = new Intent(activity, SeriesActivity.class);
				intent.putExtra("series", series);
				activity.startActivity(intent);
				activity.trackEvent(prefix, "series_" + ((Integer)v.getTag(R.id.Series)) + ".click");

				// Hides the tip on the tapped row only; the series id stays in updatedSeriesIds.
				holder.UpdateTip.setVisibility(View.GONE);
			}
		}
	}
}
