/*
 * Binds a list of auto-follow activities, each carrying a Series, to rows of the series_element
 * layout, and handles taps on those rows. setListData appends activities whose ids have not been
 * seen before. getView fills a recycled row from the activity at its position and stores that
 * position and activity as keyed view tags, which the shared click listener reads back. In normal
 * mode a tap opens SeriesActivity for the series; after setEdit(true) each row shows its delete
 * icon, and a tap removes the row and sends a PlayRecordDeleteApi request. Both tap paths send a
 * tracking event only when the series has a mapped category.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.api.PlayRecordDeleteApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.ActivityDeviceSeriesAutoFollow;
import tv.renvalio.android.data.ActivityUserSeriesAutoFollow;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class ActivitySeriesAutoFollowAdapter extends ImageAdapter implements IHHListAdapter<Activity> {
	/**
	 * True when any type-4 tag of the series has the fixed name compared here. The loop reads the
	 * tag list directly, so a null list from getTagsOfType would throw.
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

	/**
	 * Rows in display order. setListData appends to it and edit-mode taps shrink it, and
	 * getListData returns this same list.
	 */
	private List<Activity> activityUserSeriesFollows;
	private final BaseActivity activity;
	private final AdapterOnClickListener onClickListener;
	private final String prefix;
	/**
	 * When true, getView shows each row's delete icon and a tap deletes the row instead of opening
	 * the series.
	 */
	private boolean isEdit = false;
	// maps category tag names to English names used in tracking events
	private HashMap<String, String> cateMap;
	/**
	 * Filled once by the constructor; getCategory drops any tag name that has no entry here.
	 */
	private void initCateMap() {
		cateMap = new HashMap<String, String>();
		cateMap.put("电视剧","tvplay");
		cateMap.put("电影","movie");
		cateMap.put("明星","star");
		cateMap.put("综艺","variety");
		cateMap.put("动漫","anime");
		cateMap.put("纪录片","documentary");
	}
	/**
	 * Joins the mapped names of the series' type-4 tags with underscores, in tag order, and skips
	 * names with no mapping. It returns an empty string for a null series, a null or empty tag
	 * list, or no mapped name, and the click listener then sends no tracking event. Example: two
	 * tags that map to tvplay and movie give tvplay_movie.
	 */
	private String getCategory(Series series) {
		String category = "";
		if (series == null || series.getTagsOfType(4) == null) {
			return "";
		}
		StringBuilder categories = new StringBuilder();
		List<Tag> tags = series.getTagsOfType(4);
		if (series != null && tags != null && tags.size() != 0) {
			for (int i = 0; i < tags.size(); i++) {
				String name = cateMap.get(tags.get(i).getName());
				if (name == null) {
					continue;
				}
				if (categories.length() > 0) {
					categories.append("_");
				}
				categories.append(name);
			}
			category = categories.toString();
		}
		return category;
	}

	public ActivitySeriesAutoFollowAdapter(BaseActivity activity, String prefix) {
		this.activity = activity;
		activityUserSeriesFollows = new ArrayList<Activity>();
		this.prefix = prefix;
		onClickListener = new AdapterOnClickListener();

		// cateMap must exist before the first tap, because getCategory reads it without a null
		// check.
		initCateMap();
		// Created here rather than at its declaration further down; setListData reads it and needs
		// it non-null.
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

	/**
	 * Returns the position itself, not the Activity; getView reads row data straight from
	 * activityUserSeriesFollows.
	 */
	@Override
	public Object getItem(int position) {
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
		// A null convertView means there is no row to recycle. One is inflated, and its child
		// views are cached in a ViewHolder stored as the untagged view tag, so later binds skip
		// findViewById.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = activity.getLayoutInflater().inflate(R.layout.series_element, null);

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
		// Set on every bind because a recycled row may still carry the visibility from the
		// previous mode.
		if (isEdit) {
			holder.deleteImage.setVisibility(View.VISIBLE);
		} else {
			holder.deleteImage.setVisibility(View.GONE);
		}
		Activity activityOnPosition = activityUserSeriesFollows.get(position);

		// The keyed tags are rewritten on each bind, so the click listener sees the activity this
		// row shows now, not the one it showed before it was recycled.
		convertView.setTag(R.id.Position, position);
		convertView.setTag(R.id.Activity, activityOnPosition);

		Series series = null;
		// Only the two auto-follow activity types yield a series. Any other type leaves series
		// null, and the row keeps the texts its recycled view already had.
		if (activityOnPosition instanceof ActivityUserSeriesAutoFollow) {
			series = ((ActivityUserSeriesAutoFollow)activityOnPosition).getRelatedObject();
		} else if (activityOnPosition instanceof ActivityDeviceSeriesAutoFollow) {
			series = ((ActivityDeviceSeriesAutoFollow)activityOnPosition).getRelatedObject();
		}

		if (series != null) {
			holder.Title.setText(series.getName());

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

			// Checks at most the first five sorted tags and skips the type-4 ones. meta1 therefore
			// holds up to five names, each followed by a space, and every type-4 tag among those
			// five lowers the count.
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
			// The default image goes in first, so the previous series' picture is replaced before
			// loadImage is asked for the new one.
			holder.Image.setImageResource(getDefaultImageResource());
			loadImage(imageUrl, holder.Image);

		}

		convertView.setOnClickListener(onClickListener);
		return convertView;
	}

	/**
	 * notifyDataSetChanged rebinds every row, and that rebind is what shows or hides the delete
	 * icons.
	 */
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
		notifyDataSetChanged();
	}

	/**
	 * Ids of every activity ever appended. Removing a row in edit mode leaves its id here, so a
	 * later call will not append that activity again.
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

	public class AdapterOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The unboxing cast needs the Position tag, which getView sets when it binds this
			// view.
			final int position = (Integer)v.getTag(R.id.Position);
			Activity activityOnPosition = (Activity)v.getTag(R.id.Activity);
			final ViewHolder holder = (ViewHolder)v.getTag();

			Series series = null;

			if (activityOnPosition instanceof ActivityUserSeriesAutoFollow) {
				series = ((ActivityUserSeriesAutoFollow)activityOnPosition).getRelatedObject();
			} else if (activityOnPosition instanceof ActivityDeviceSeriesAutoFollow) {
				series = ((ActivityDeviceSeriesAutoFollow)activityOnPosition).getRelatedObject();
			}

			if (series != null) {
				if (isEdit) {
					// The stored position may be stale until the rows rebind, so the row is found
					// by its Activity. The row leaves the list before the delete request is sent.
					int index = activityUserSeriesFollows.indexOf(activityOnPosition);
					// If the activity is no longer in the list, nothing is removed and no request
					// is sent.
					if (index < 0) {
						return;
					}
					activityUserSeriesFollows.remove(index);
					notifyDataSetChanged();
					NetworkMgr.getInstance().startSync(new PlayRecordDeleteApi(series.getId()));
					// The bound position plus one goes into the event, so the first row reports 1.
					// For category tvplay the label is tvplayseries_delete1.
					if (!getCategory(series).equals("")) {
						activity.trackEvent(prefix ,getCategory(series)+"series_delete" + (position + 1));
					}
				} else {
					// The whole Series is passed as the series extra; putExtra accepts it only
					// because Series is Serializable or Parcelable.
					Intent intent = new Intent(activity, SeriesActivity.class);
					intent.putExtra("series", series);
					activity.startActivity(intent);
					if (!getCategory(series).equals("")) {
						activity.trackEvent(prefix ,getCategory(series)+"series_click" + (position + 1));
					}
				}
			}

		}
	}

}
