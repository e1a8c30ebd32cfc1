/*
 * Adapts a growing list of series into rows with a title, metadata, score, image and a status tip,
 * grouped under sticky headers by the year and month of release. setListData appends new series
 * whose ids have not been seen before and refreshes the list. getView reads movie and TV-play tags
 * to choose the tip, starts an image load through ImageAdapter, and tags each row with its
 * position and series. The shared SeriesListener reads those tags on click to open the series
 * screen and record a tracking event using the prefix given at construction.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.misc.StringUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.widget.ImageAdapter;

public class WebShowMovieAdapter extends ImageAdapter implements StickyListHeadersAdapter<Series> {

  private final BaseActivity activity;
  private List<Series> serieses;
  private final String prefix;
  private final SeriesListener seriesListener;

  /**
   * Holds every id added so far so repeated pages of data never add the same series twice; it only
   * grows.
   */
  private Set<String> existedIds;

  /**
   * The list starts empty; rows appear only after setListData is called.
   */
  public WebShowMovieAdapter(final BaseActivity activity, String prefix) {
    this.activity = activity;
    this.serieses = new ArrayList<Series>();
    this.prefix = prefix;
    this.seriesListener = new SeriesListener();
    this.existedIds = new HashSet<String>();
  }

  @Override
  public int getCount() {
    return this.serieses.size();
  }

  @Override
  public Series getItem(int position) {
    return this.serieses.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getDefaultImageResource() {
    return R.drawable.default_image;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    // View-holder pattern: the child views are looked up once per inflated row and reused through
    // the tag on later calls.
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = this.activity.getLayoutInflater().inflate(R.layout.series_element, null);
      holder.Image = (ImageView) convertView.findViewById(R.id.Image);
      holder.Title = (TextView) convertView.findViewById(R.id.Title);
      holder.Tips = (TextView) convertView.findViewById(R.id.Tips);
      holder.Score = (TextView) convertView.findViewById(R.id.Score);
      holder.Meta1 = (TextView) convertView.findViewById(R.id.Meta1);
      holder.Meta2 = (TextView) convertView.findViewById(R.id.Meta2);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    Series series = this.serieses.get(position);
    holder.Title.setText(series.getName());

    // Detect movie and TV play by their type-4 tags.
    boolean isMovie = false;
    boolean isTVPlay = false;
    List<Tag> tagList = series.getTags();
    for (Tag tag : tagList) {
      // A series can carry both tags, setting both flags; continue only moves on to the next tag.
      if (tag.getT() == 4 && tag.getName().equals("电影")) {
        isMovie = true;
        continue;
      }

      if (tag.getT() == 4 && tag.getName().equals("电视剧")) {
        isTVPlay = true;
        continue;
      }
    }

    holder.Meta1.setText(StringUtils.implode(SeriesUtils.getSeriesBasicMetas(series), " / "));

    // A null or non-positive score hides the score view instead of showing zero.
    if (series.getScore() != null && series.getScore() > 0) {
      holder.Score.setText(String.valueOf(series.getScore()));
      holder.Score.setVisibility(View.VISIBLE);
    } else {
      holder.Score.setVisibility(View.GONE);
    }

    List<String> staffMetas = SeriesUtils.getSeriesStaffMetas(series);
    if (staffMetas.size() > 0) {
      holder.Meta2.setText(StringUtils.implode(staffMetas, " / "));
      holder.Meta2.setVisibility(View.VISIBLE);
    } else {
      holder.Meta2.setVisibility(View.GONE);
    }

    String imageUrl = series.getImageUrl(
        this.activity.getApplicationContext().getResources().getDimensionPixelSize(
            R.dimen.hs_global_list_series_image_width),
        this.activity.getApplicationContext().getResources().getDimensionPixelSize(
            R.dimen.hs_global_list_series_image_height));

    // The default image is set first so a recycled row does not show the previous series' picture
    // while the new one loads, or at all if the URL is empty.
    holder.Image.setImageResource(R.drawable.default_image);
    if (!TextUtils.isEmpty(imageUrl)) {
      loadImage(imageUrl, holder.Image);
    }

    // The tips are checked in order: a pre-release movie gets the first tip even when it has no
    // episodes, a released movie with a null or zero episode count gets the second, and a
    // pre-release TV play the third.
    if (isMovie && series.getStatus() == Series.STATUS_PRE_RELEASE) {
      holder.Tips.setText("预告片");
      holder.Tips.setVisibility(View.VISIBLE);
    } else if (isMovie && (series.getTotalEpisodeCount() == null
        || series.getTotalEpisodeCount() == 0)) {
      holder.Tips.setText("暂无片源");
      holder.Tips.setVisibility(View.VISIBLE);
    } else if (isTVPlay && series.getStatus() == Series.STATUS_PRE_RELEASE) {
      holder.Tips.setText("尚未开播");
      holder.Tips.setVisibility(View.VISIBLE);
    } else {
      holder.Tips.setVisibility(View.GONE);
    }

    // SeriesListener reads these two tags back on click.
    convertView.setTag(R.id.Position, position);
    convertView.setTag(R.id.Series, series);
    convertView.setOnClickListener(this.seriesListener);

    return convertView;
  }

  @Override
  public View getHeaderView(int position, View convertView,
      ViewGroup parent) {
    HeaderViewHolder holder;

    if (convertView == null) {
      holder = new HeaderViewHolder();
      convertView = this.activity.getLayoutInflater().inflate(
          R.layout.web_show_movie_header, null);
      holder.title = (TextView) convertView.findViewById(R.id.Title);
      convertView.setTag(holder);
    } else {
      holder = (HeaderViewHolder) convertView.getTag();
    }

    Series series = this.serieses.get(position);
    if (series != null) {

      long releasedTime = series.getReleasedTime();
      Calendar cal = Calendar.getInstance();
      // The release time is in seconds, so it is scaled to milliseconds for Calendar, using the
      // device's default time zone.
      cal.setTimeInMillis(releasedTime * 1000);

      // Calendar.MONTH is zero-based, hence the +1 for display.
      holder.title.setText(cal.get(Calendar.YEAR) + "年" + (cal.get(Calendar.MONTH) + 1) + "月影院上映");
    }

    return convertView;
  }

  @Override
  public long getHeaderId(int position) {
    Series series = getItem(position);
    if (series == null) {
      return position;
    }

    long releasedTime = series.getReleasedTime();
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(releasedTime * 1000);
    // Year times 10000 plus the zero-based month gives one id per calendar month, so all series
    // released in the same month share a header; for year Y and month index 2 the id is Y*10000+2.
    return cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH);
  }

  @Override
  public List<Series> getListData() {
    return this.serieses;
  }

  @Override
  public boolean setListData(List<Series> data) {
    // Duplicates within the same batch are skipped too, since each id is recorded as soon as it is
    // added.
    for (Series series : data) {
      if (!existedIds.contains(series.getId())) {
        existedIds.add(series.getId());
        this.serieses.add(series);
      }
    }

    notifyDataSetChanged();

    // Always returns false, whatever was added.
    return false;
  }

  private class ViewHolder {
    public ImageView Image;
    public TextView Title;
    public TextView Tips;
    public TextView Score;
    public TextView Meta1;
    public TextView Meta2;
  }

  private class HeaderViewHolder {
    public TextView title;
  }

  /**
   * One instance is shared by every row; it relies on the tags getView set on the clicked view.
   */
  public class SeriesListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      int position = (Integer) view.getTag(R.id.Position);
      Series series = (Series) view.getTag(R.id.Series);

      Intent intent = new Intent(activity, SeriesActivity.class);
      intent.putExtra("series", series);
      activity.startActivity(intent);

      // The position is zero-based, so the event name is one-based: the first row yields
      // "series_1_" followed by the series name and ".click".
      activity.trackEvent(prefix, "series_" + (position + 1) + "_"
          + series.getName() + ".click");
    }
  }

}
