/*
 * Fills a grid of channel shortcuts, each cell showing an image and a title from a ChannelItem. A
 * cell with a URL opens it through OcherUtils.openUrl and records a tracking event. Data is
 * replaced through setListData, which refreshes the grid.
 */
package tv.renvalio.android.ocher.widget;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.ChannelItem;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.widget.IHHListAdapter;

/**
 * 频道列表的adapter
 */
public class ChannelNavigationListAdapter extends BaseAdapter implements ListAdapter, IHHListAdapter<ChannelItem> {
    private final BaseActivity activity;
    private final String prefix;
    private LayoutInflater inflater;
    /**
     * Null until setListData, and getCount reports 0 in the meantime.
     */
    private List<ChannelItem> channelItemList;

    private class ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public View rightDivider;
    }

    public ChannelNavigationListAdapter(BaseActivity activity, String prefix) {
        this.activity = activity;
        this.prefix = prefix;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return channelItemList == null ? 0 : channelItemList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public List<ChannelItem> getListData() {
        return channelItemList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view = convertView;
        // Only a missing convertView is inflated, and its holder is stored in the tag for reuse.
        if (view == null) {
            view = inflater.inflate(R.layout.channel_navigation_grid_item, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.Image);
            viewHolder.textView = (TextView) view.findViewById(R.id.Text);
            viewHolder.rightDivider = view.findViewById(R.id.RightDivider);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final ChannelItem item = channelItemList.get(position);
        // The image is requested on every bind from the item's image URL.
        ImageLoader.getInstance().displayImage(item.getImageUrl(), viewHolder.imageView);
        viewHolder.textView.setText(item.getTitle());
        // Every fourth cell hides its right divider: positions 3, 7 and 11 give (position + 1) % 4
        // == 0.
        viewHolder.rightDivider.setVisibility((position + 1) % 4 == 0 ? View.GONE : View.VISIBLE);

        // The listener is cleared explicitly because a recycled cell would otherwise keep the
        // previous item's click action.
        if (TextUtils.isEmpty(item.getUrl())) {
            view.setOnClickListener(null);
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OcherUtils.openUrl(activity, item.getUrl());
                    // The label is built from the position, the title and ".click", so the title
                    // "News" at position 2 gives "2_News.click".
                    activity.trackEvent(prefix, position + "_" + item.getTitle() + ".click");
                }
            });
        }

        return view;
    }

    @Override
    public boolean setListData(List<ChannelItem> data) {
        // Stores the given list reference and always returns false.
        channelItemList = data;
        notifyDataSetChanged();
        return false;
    }
}
