/*
 * Binds tags into rows that show a rounded image, the display name, the series names joined by " /
 * ", and a tip marker for tags flagged imperfect. setListData keeps only non-null tags that have
 * series names, and its return value reports whether the last incoming tag lacked them. One shared
 * TagListener reads the tag and position stored on each row view, starts TagActivity with the tag
 * id and the current series categories, then logs a click.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.renvalio.peterson.misc.JavaLangUtils;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.TagActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;
import tv.renvalio.android.widget.RoundImageView;

public class HomeTagAdapter extends ImageAdapter implements IHHListAdapter<Tag> {

  private final BaseActivity activity;
  private final String prefix;
  private final TagListener tagListener;
  private List<Tag> tags;
  private String[] seriesCategories = new String[0];

  public HomeTagAdapter(BaseActivity activity, String prefix) {
    this(activity, prefix, false);
  }

  /**
   * Both constructors start with an empty, non-null list, so getCount works before any data
   * arrives. They also create one listener that every row shares.
   */
  public HomeTagAdapter(BaseActivity activity, String prefix, boolean newTopic) {
    this.activity = activity;
    this.tags = new ArrayList<Tag>();
    this.prefix = prefix;
    this.tagListener = new TagListener();
  }

  @Override
  public int getCount() {
    return this.tags.size();
  }

  @Override
  public int getDefaultImageResource() {
    return R.drawable.default_image;
  }

  @Override
  public Object getItem(int position) {
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public List<Tag> getListData() {
    return this.tags;
  }

  public String[] getSeriesCategories() {
    return this.seriesCategories;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = activity.getLayoutInflater().inflate(R.layout.home_tag_element,
          null);
      holder.containerLinearLayout = (LinearLayout) convertView
          .findViewById(R.id.containerLinearLayout);
      holder.titleText = (TextView) convertView.findViewById(R.id.Title);
      holder.seriesText = (TextView) convertView.findViewById(R.id.Series);
      holder.imageView = (RoundImageView) convertView.findViewById(R.id.Image);
      // The corner radius of 5dp is converted to pixels once, at inflation. The 10dp padding below
      // is reapplied on every bind.
      holder.imageView.setRectAdius(DensityUtil.dip2px(this.activity.getApplicationContext(), 5));
      holder.tips = (TextView) convertView.findViewById(R.id.Tips);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    int padding = DensityUtil.dip2px(this.activity.getApplicationContext(), 10);
    holder.containerLinearLayout.setPadding(padding, padding, padding, padding);

    Tag t = tags.get(position);
    holder.titleText.setText(t.getDisplayedName());

    if (t.isImperfect()) {
      holder.tips.setVisibility(View.VISIBLE);
    } else {
      holder.tips.setVisibility(View.GONE);
    }

    if(t.getSeriesNames()!=null){
      holder.seriesText.setVisibility(View.VISIBLE);
      String[] seriesNameArray = t.getSeriesNames().toArray(new String[t.getSeriesNames().size()]);
      holder.seriesText.setText(JavaLangUtils.implode(seriesNameArray, " / "));
    }else{
      // INVISIBLE, unlike GONE, keeps the line's space in the layout.
      holder.seriesText.setVisibility(View.INVISIBLE);
    }

    // Prefers getImageUrl and falls back to the image object's URL when that is null or empty. The
    // result can still be empty when it is passed to loadImage.
    String imageUrl = "";
    if (t.getImageUrl() != null) {
      imageUrl = t.getImageUrl();
    }
    if (TextUtils.isEmpty(imageUrl) && t.getImage() != null) {
      imageUrl = t.getImage().getUrl();
    }

    loadImage(imageUrl, holder.imageView);

    // The tag and position are stored under separate keys so that the shared listener can recover
    // them from the clicked view. They are rewritten on every bind, so a recycled view always
    // reports its current row.
    convertView.setTag(R.id.Tag, t);
    convertView.setTag(R.id.Position, position);
    convertView.setOnClickListener(tagListener);

    return convertView;
  }


  /**
   * Null data returns false and leaves the current list unchanged. The stop flag is set only when
   * there are at least two entries and the last one is non-null with no series names. For example,
   * three tags whose last lacks names return true, while a one-tag list always returns false. The
   * kept list is a new list without nulls or tags lacking names.
   */
  @Override
  public boolean setListData(List<Tag> data) {
    boolean forceStop = false;
    if (data == null) {
      forceStop = false;
    } else {
      Tag lastData = null;
      if (data.size() > 1) {
        lastData = data.get(data.size() - 1);
      }

      if (lastData != null && lastData.getSeriesNames() == null) {
        forceStop = true;
      }

      List<Tag> mData = new ArrayList<Tag>();
      for (int i = 0; i < data.size(); i++) {
        Tag t = data.get(i);
        if (t == null) {
          continue;
        }

        if (t.getSeriesNames() != null) {
          mData.add(t);
        }
      }

      this.tags = mData;
      this.notifyDataSetChanged();
    }

    return forceStop;
  }

  /**
   * No redraw is triggered; the listener reads the new array at the next click.
   */
  public void setSeriesCategories(String[] seriesCategories) {
    this.seriesCategories = seriesCategories;
  }

  private class ViewHolder {

    public LinearLayout containerLinearLayout;
    public RoundImageView imageView;
    public TextView titleText;
    public TextView seriesText;
    public TextView tips;

  }

  public class TagListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      // Depends on the keys that getView set. The event is logged after the activity starts, with
      // a zero-based position, e.g. the first row logs "tag.0.click".
      Tag tag = (Tag) view.getTag(R.id.Tag);
      Intent i = new Intent(activity, TagActivity.class);
      Integer position = (Integer) view.getTag(R.id.Position);
      i.putExtra("tagId", tag.getId());
      i.putExtra("seriesCategories", HomeTagAdapter.this.seriesCategories);
      activity.startActivity(i);
      activity.trackEvent(prefix, "tag." + position + ".click");
    }

  }

}
