/*
 * Binds a list of ad items into rows that each show an image, a title, a description and a
 * download button. Rows are recycled through a ViewHolder kept as the view's tag. setListData
 * swaps the backing list and triggers a redraw. Tapping a row's button opens the item's URL and
 * logs a click event under the prefix given to the constructor.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.HomeBottomAdItem;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.RoundImageView;

public class HomeBottomAdAdapter extends BaseAdapter implements IHHListAdapter<HomeBottomAdItem> {

  private List<HomeBottomAdItem> adList;
  private final BaseActivity activity;
  private LayoutInflater inflater;
  private final String prefix;

  public HomeBottomAdAdapter(BaseActivity activity, String prefix) {
    this.activity = activity;
    this.prefix = prefix;
    // The inflater comes from the application context, not the activity, and is reused for every
    // row that getView inflates.
    inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return adList == null ? 0 : adList.size();
  }

  @Override
  public HomeBottomAdItem getItem(int position) {
    // Returns null when no list has been set; getCount reports zero in that state, so there are no
    // row positions to request.
    return adList == null ? null : adList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.home_bottom_ad_element, null);
      holder = new ViewHolder();
      holder.imageView = (RoundImageView) convertView.findViewById(R.id.ImageView);
      holder.titleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);
      holder.descriptionTextView = (TextView) convertView.findViewById(R.id.DescriptionTextView);
      holder.downloadButton = convertView.findViewById(R.id.DownloadButton);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final HomeBottomAdItem adItem = getItem(position);
    // The placeholder goes in first and any load still pending for this recycled view is
    // cancelled, so an image requested for an earlier row cannot land on this one. A new load
    // starts only when the item has a non-empty URL.
    holder.imageView.setImageResource(R.drawable.default_image);
    ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
    if (!TextUtils.isEmpty(adItem.getImageUrl())) {
      ImageLoader.getInstance().displayImage(adItem.getImageUrl(), holder.imageView);
    }
    holder.titleTextView.setText(adItem.getTitle());
    holder.descriptionTextView.setText(adItem.getDescription());
    // A new listener is attached on every bind so that it captures this row's item and position.
    // The event name ends with the zero-based position, e.g. row 0 logs "ad.click0".
    holder.downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        OcherUtils.openUrl(activity, adItem.getUrl());
        activity.trackEvent(prefix, "ad.click" + position);
      }
    });

    return convertView;
  }

  @Override
  public List<HomeBottomAdItem> getListData() {
    return adList;
  }

  @Override
  public boolean setListData(List<HomeBottomAdItem> data) {
    this.adList = data;
    this.notifyDataSetChanged();
    return false;
  }

  private class ViewHolder {
    public RoundImageView imageView;
    public TextView titleTextView;
    public TextView descriptionTextView;
    public View downloadButton;
  }
}
