/*
 * Binds series that carry promotional text into rows showing a cover, the name, an optional
 * bracketed status, a follow count, an intro line and an "updated to" line. Only the first
 * displayCount entries of the list are shown. displayCount starts at zero, so no rows appear until
 * setDisplayCount is called with a positive value. Both setListData and setDisplayCount trigger a
 * redraw. Rows reuse views through a ViewHolder, and a tap starts SeriesActivity with the series
 * id and logs a one-based click event under the prefix.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.SellingPointSeries;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class HomeSellingPointSeriesAdapter extends ImageAdapter implements IHHListAdapter<SellingPointSeries> {

  private List<SellingPointSeries> homeFeatureSerieses;
  private final BaseActivity activity;
  private final String prefix;
  private int displayCount;

  public HomeSellingPointSeriesAdapter(BaseActivity activity, String prefix) {
    this.activity = activity;
    this.prefix = prefix;
  }

  @Override
  public int getCount() {
    // Caps the row count at displayCount. For example, ten series with displayCount 4 give four
    // rows, and any list with displayCount 0 gives none.
    return homeFeatureSerieses == null ? 0 : Math.min(homeFeatureSerieses.size(), displayCount);
  }

  @Override
  public SellingPointSeries getItem(int position) {
    // Positions index the full list, but because of the cap in getCount only its leading entries
    // are ever asked for.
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
      convertView = activity.getLayoutInflater().inflate(R.layout.selling_point_series_item, null);
      holder.Image = (ImageView) convertView.findViewById(R.id.Image);
      holder.TitleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);
      holder.StatusTextView = (TextView) convertView.findViewById(R.id.StatusTextView);
      holder.StatContainer = convertView.findViewById(R.id.StatContainer);
      holder.FollowCountIcon = convertView.findViewById(R.id.FollowCountIcon);
      holder.SeriesFollowCount = (TextView) convertView.findViewById(R.id.SeriesFollowCount);
      holder.SellingPointTextView = (TextView) convertView.findViewById(R.id.SellingPointTextView);
      holder.UpdateContainer = convertView.findViewById(R.id.UpdateContainer);
      holder.UpdateTextView = (TextView) convertView.findViewById(R.id.UpdateTextView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final SellingPointSeries series = getItem(position);

    // The pending load is cancelled before the placeholder is reset, so a cover requested for the
    // view's previous row cannot appear here. The 108 by 144 image is loaded only when its URL is
    // non-empty.
    ImageLoader.getInstance().cancelDisplayTask(holder.Image);
    holder.Image.setImageResource(R.drawable.default_image_vertical);
    String imageUrl = series.getImageUrl(108, 144);
    if (!TextUtils.isEmpty(imageUrl)) {
      ImageLoader.getInstance().displayImage(imageUrl, holder.Image);
    }

    holder.TitleTextView.setText(series.getName());
    // The status and the intro both come from getFeature. Each is hidden when the feature is
    // missing or its text is empty, and the status is wrapped in square brackets.
    if (series.getFeature() != null && !TextUtils.isEmpty(series.getFeature().getStatus())) {
      holder.StatusTextView.setVisibility(View.VISIBLE);
      holder.StatusTextView.setText("[" + series.getFeature().getStatus() + "]");
    } else {
      holder.StatusTextView.setVisibility(View.GONE);
    }

    // Only the follow count feeds hasStat here, so the stat container is visible exactly when that
    // count is positive.
    boolean hasStat = false;
    if (series.getFollowCount() > 0) {
      holder.SeriesFollowCount.setText("" + series.getFollowCount());
      holder.SeriesFollowCount.setVisibility(View.VISIBLE);
      holder.FollowCountIcon.setVisibility(View.VISIBLE);
      hasStat = true;
    } else {
      holder.SeriesFollowCount.setVisibility(View.GONE);
      holder.FollowCountIcon.setVisibility(View.GONE);
    }
    holder.StatContainer.setVisibility(hasStat ? View.VISIBLE : View.GONE);

    if (series.getFeature() != null && !TextUtils.isEmpty(series.getFeature().getIntro())) {
      holder.SellingPointTextView.setVisibility(View.VISIBLE);
      holder.SellingPointTextView.setText(series.getFeature().getIntro());
    } else {
      holder.SellingPointTextView.setVisibility(View.GONE);
    }

    // The topic title is used when the episode topic has a non-empty title and the latest video
    // number is either missing or not above the topic's episode number. Otherwise the latest video
    // number is shown as an episode label. For example, latest video 12 with topic episode 10
    // shows episode 12, while 10 and 10 shows the topic title. When neither source is available,
    // the update line is hidden.
    if (series.getSeriesEpisodeTopic() != null && series.getSeriesEpisodeTopic().getTopic() != null
        && !TextUtils.isEmpty(series.getSeriesEpisodeTopic().getTopic().getTitle())
        && (series.getLatestVideo() == null || series.getLatestVideo().getNumber() == null
          || series.getLatestVideo().getNumber() <= series.getSeriesEpisodeTopic().getEpNumber())) {
      holder.UpdateContainer.setVisibility(View.VISIBLE);
      holder.UpdateTextView.setText("更新至: " + series.getSeriesEpisodeTopic().getTopic().getTitle());
    } else if (series.getLatestVideo() != null && series.getLatestVideo().getNumber() != null) {
      holder.UpdateContainer.setVisibility(View.VISIBLE);
      holder.UpdateTextView.setText("更新至: 第" + series.getLatestVideo().getNumber() + "集");
    } else {
      holder.UpdateContainer.setVisibility(View.GONE);
    }

    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(HomeSellingPointSeriesAdapter.this.activity.getApplicationContext(),
            SeriesActivity.class);
        i.putExtra("seriesId", series.getId());
        activity.trackEvent(prefix, "sellingPointSeries." + (position + 1) + ".click");
        activity.startActivity(i);
      }
    });
    return convertView;
  }

  @Override
  public List<SellingPointSeries> getListData() {
    return homeFeatureSerieses;
  }

  @Override
  public boolean setListData(List<SellingPointSeries> data) {
    homeFeatureSerieses = data;
    this.notifyDataSetChanged();
    return false;
  }

  @Override
  public int getDefaultImageResource() {
    return R.drawable.default_image_vertical;
  }

  private class ViewHolder {
    public ImageView Image;
    public TextView TitleTextView;
    public TextView StatusTextView;
    public TextView SeriesFollowCount;
    public View StatContainer;
    public View FollowCountIcon;
    public TextView SellingPointTextView;
    public View UpdateContainer;
    public TextView UpdateTextView;
  }

  public int getDisplayCount() {
    return displayCount;
  }

  /**
   * Redrawing here lets the new cap in getCount take effect without resetting the list.
   */
  public void setDisplayCount(int displayCount) {
    this.displayCount = displayCount;
    this.notifyDataSetChanged();
  }
}
