/*
 * Binds featured series into rows that show a cover image, the name, a short line of tag names,
 * and follow and topic counts. getView reuses row views through a ViewHolder. For each series it
 * reorders the tags by type before taking up to five names. It hides each count and its icon when
 * the count is not positive, and hides the whole stat area when neither count is shown. A tap
 * starts SeriesActivity with the series id and logs a click under the constructor's prefix.
 * setListData replaces the list and redraws.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.misc.StringUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class HomeFeatureSeriesAdapter extends ImageAdapter implements IHHListAdapter<Series> {

  private List<Series> homeFeatureSerieses;
  private final BaseActivity activity;
  private final String prefix;

  public HomeFeatureSeriesAdapter(BaseActivity activity, String prefix) {
    this.activity = activity;
    this.prefix = prefix;
  }

  @Override
  public int getCount() {
    return homeFeatureSerieses == null ? 0 : homeFeatureSerieses.size();
  }

  @Override
  public Series getItem(int position) {
    return homeFeatureSerieses == null ? null : homeFeatureSerieses.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = activity.getLayoutInflater().inflate(R.layout.home_feature_series_element, null);
      holder.Image = (ImageView) convertView.findViewById(R.id.Image);
      holder.TitleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);
      holder.MetaTextView = (TextView) convertView.findViewById(R.id.MetaTextView);
      holder.FollowCountIcon = convertView.findViewById(R.id.FollowCountIcon);
      holder.SeriesFollowCount = (TextView) convertView.findViewById(R.id.SeriesFollowCount);
      holder.TopicCountIcon = convertView.findViewById(R.id.TopicCountIcon);
      holder.SeriesTopicCount = (TextView) convertView.findViewById(R.id.SeriesTopicCount);
      holder.StatContainer = convertView.findViewById(R.id.StatContainer);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final Series homeFeatureSeries = getItem(position);

    // The pending load is cancelled before the vertical placeholder is set, so a load started for
    // the row this view showed earlier cannot overwrite it. The cover is requested at 108 by 144
    // and loaded only when a non-empty URL comes back.
    ImageLoader.getInstance().cancelDisplayTask(holder.Image);
    holder.Image.setImageResource(R.drawable.default_image_vertical);
    String imageUrl = homeFeatureSeries.getImageUrl(108, 144);
    if (!TextUtils.isEmpty(imageUrl)) {
      ImageLoader.getInstance().displayImage(imageUrl, holder.Image);
    }
    holder.TitleTextView.setText(homeFeatureSeries.getName());
    List<String> metas = new ArrayList<String>();
    List<Tag> tagList = homeFeatureSeries.getTags();
    // Sorts the list returned by getTags in place: type 10 first, then 8, then 7, then 3. All
    // other pairs compare as equal. Collections.sort is stable, so tags of equal rank keep their
    // incoming order; e.g. types [4, 3, 10, 7] become [10, 7, 3, 4].
    Collections.sort(tagList, new Comparator<Tag>() {
      @Override
      public int compare(Tag tag1, Tag tag2) {
        int compareValue = 0;
        if(tag1.getT() == 10 && tag2.getT() != 10) {
          compareValue = -1;
        } else if (tag2.getT() == 10 && tag1.getT() != 10) {
          compareValue = 1;
        } else if (tag1.getT() == 8 && tag2.getT() != 8) {
          compareValue = -1;
        } else if (tag2.getT() == 8 && tag1.getT() != 8) {
          compareValue = 1;
        } else if (tag1.getT() == 7 && tag2.getT() != 7) {
          compareValue = -1;
        } else if (tag2.getT() == 7 && tag1.getT() != 7) {
          compareValue = 1;
        } else if (tag1.getT() == 3 && tag2.getT() != 3) {
          compareValue = -1;
        } else if (tag2.getT() == 3 && tag1.getT() != 3) {
          compareValue = 1;
        }
        return compareValue;
      }
    });
    // Looks only at the first five sorted tags and skips any of type 4, so fewer than five names
    // can appear. For example, sorted types [10, 8, 7, 4, 5, 6] yield names for the tags of type
    // 10, 8, 7 and 5.
    for(int i = 0; i < 5 && i < tagList.size(); i++) {
      if(tagList.get(i).getT() != 4) {
        metas.add(tagList.get(i).getName());
      }
    }
    // The chosen names are joined with single spaces, in sorted order.
    holder.MetaTextView.setText(StringUtils.implode(metas, " "));
    boolean hasStat = false;
    // The follow count is compared with zero directly, while the topic count is checked for null
    // first. hasStat records whether either count was shown, so the container around both is
    // hidden when both are zero or absent.
    if(homeFeatureSeries.getFollowCount() > 0) {
      holder.SeriesFollowCount.setText(""+homeFeatureSeries.getFollowCount());
      holder.SeriesFollowCount.setVisibility(View.VISIBLE);
      holder.FollowCountIcon.setVisibility(View.VISIBLE);
      hasStat = true;
    } else {
      holder.SeriesFollowCount.setVisibility(View.GONE);
      holder.FollowCountIcon.setVisibility(View.GONE);
    }
    if(homeFeatureSeries.getTopicCount() != null && homeFeatureSeries.getTopicCount() > 0) {
      holder.SeriesTopicCount.setText(""+homeFeatureSeries.getTopicCount());
      holder.SeriesTopicCount.setVisibility(View.VISIBLE);
      holder.TopicCountIcon.setVisibility(View.VISIBLE);
      hasStat = true;
    } else {
      holder.SeriesTopicCount.setVisibility(View.GONE);
      holder.TopicCountIcon.setVisibility(View.GONE);
    }
    holder.StatContainer.setVisibility(hasStat?View.VISIBLE:View.GONE);

    // The listener is replaced on every bind so that it refers to this row's series. The logged
    // position is one-based, e.g. row 0 logs "homeFeatureSeries.1.click".
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(HomeFeatureSeriesAdapter.this.activity.getApplicationContext(),
            SeriesActivity.class);
        i.putExtra("seriesId", homeFeatureSeries.getId());
        activity.trackEvent(prefix, "homeFeatureSeries." + (position + 1) + ".click");
        activity.startActivity(i);
      }
    });
    return convertView;
  }

  @Override
  public List<Series> getListData() {
    return homeFeatureSerieses;
  }

  @Override
  public boolean setListData(List<Series> data) {
    homeFeatureSerieses = data;
    this.notifyDataSetChanged();
    return false;
  }

  /**
   * This is the same vertical placeholder that getView sets before loading a cover.
   */
  @Override
  public int getDefaultImageResource() {
    return R.drawable.default_image_vertical;
  }

  private class ViewHolder {
    public ImageView Image;
    public TextView TitleTextView;
    public TextView MetaTextView;
    public View FollowCountIcon;
    public TextView SeriesFollowCount;
    public View TopicCountIcon;
    public TextView SeriesTopicCount;
    public View StatContainer;
  }
}
