/*
 * Shows a channel page as a list of blocks, each drawn by a ChannelBlockView picked from the
 * block's display type. setListData rebuilds the list with a placeholder block at position 0,
 * followed by the caller's blocks. getItemViewType maps each block to a type through
 * ChannelBlockView.getDisplayType, and getChannelBlockView creates one renderer per type on first
 * use. After that, every row of a type is drawn by the same renderer instance, which receives the
 * block and its position at bind time.
 */
package tv.renvalio.android.ocher.widget;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.ChannelBlock;
import tv.renvalio.android.data.ChannelItem;
import tv.renvalio.android.ocher.view.channelview.ChannelBlockNavigationView;
import tv.renvalio.android.ocher.view.channelview.ChannelBlockOneColumnFeatureView;
import tv.renvalio.android.ocher.view.channelview.ChannelBlockOneColumnTopicListView;
import tv.renvalio.android.ocher.view.channelview.ChannelBlockPlaceHolderView;
import tv.renvalio.android.ocher.view.channelview.ChannelBlockThreeColumnSeriesListView;
import tv.renvalio.android.ocher.view.channelview.ChannelBlockTwoColumnFeatureView;
import tv.renvalio.android.ocher.view.channelview.ChannelBlockView;
import tv.renvalio.android.widget.IHHListAdapter;

public class ChannelBlockListAdapter extends BaseAdapter implements IHHListAdapter<ChannelBlock> {
    private final BaseActivity activity;
    private final String prefix;
    private final String channelTitle;
    private LayoutInflater inflater;
    private List<ChannelBlock> channelBlockList;
    /**
     * Holds one renderer per display type, shared by every row of that type.
     */
    private SparseArray<ChannelBlockView> channelBlockViewMap;
    private Set<String> displayedIds;

    public ChannelBlockListAdapter(BaseActivity activity, String prefix, String channelTitle) {
        this.activity = activity;
        this.prefix = prefix;
        this.channelTitle = channelTitle;
        channelBlockList = new ArrayList<ChannelBlock>();
        channelBlockViewMap = new SparseArray<ChannelBlockView>();
        displayedIds = new HashSet<String>();
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getViewTypeCount() {
        // Android needs every item view type to fall below this count, so getDisplayType has to
        // return values in the range of the mapping's size.
        return ChannelBlockView.CHANNEL_BLOCK_VIEW_MAPPING.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChannelBlock channelBlock = channelBlockList.get(position);
        if (channelBlock == null) {
            // A null block is marked IGNORE_ITEM_VIEW_TYPE so its view is never recycled, and
            // getView gives it a blank View.
            return IGNORE_ITEM_VIEW_TYPE;
        }
        return ChannelBlockView.getDisplayType(channelBlock.getDisplayType());
    }

    @Override
    public int getCount() {
        return channelBlockList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the block, and callers read blocks from getListData.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public List<ChannelBlock> getListData() {
        return channelBlockList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChannelBlock channelBlock = channelBlockList.get(position);
        ChannelBlockView channelBlockView = channelBlock == null ? null : getChannelBlockView(position);
        // The shared renderer binds the block into convertView, or into a new view, through the
        // inflater. A null block or an unmatched type gives an empty View.
        return channelBlockView == null ? new View(parent.getContext()) : channelBlockView.getView(inflater, convertView, channelBlock, position);
    }

    private ChannelBlockView getChannelBlockView(int position) {
        int channelBlockViewType = getItemViewType(position);

        // The cases are the display types that ChannelBlockView.getDisplayType returns. Whatever
        // the switch yields is cached under that type, including null when no case matches.
        ChannelBlockView channelBlockView = channelBlockViewMap.get(channelBlockViewType, null);
        if (channelBlockView == null) {
            switch (channelBlockViewType) {
                case ChannelBlockView.DISPLAY_TYPE_PLACE_HOLDER:
                    channelBlockView = new ChannelBlockPlaceHolderView();
                    break;
                case ChannelBlockView.DISPLAY_TYPE_CHANNEL_NAVIGATION:
                    channelBlockView = new ChannelBlockNavigationView(activity, prefix, channelTitle);
                    break;
                case ChannelBlockView.DISPLAY_TYPE_ONE_COLUMN_FEATURE:
                    channelBlockView = new ChannelBlockOneColumnFeatureView(activity, prefix, channelTitle);
                    break;
                case ChannelBlockView.DISPLAY_TYPE_TWO_COLUMN_FEATURE:
                    channelBlockView = new ChannelBlockTwoColumnFeatureView(activity, prefix, channelTitle);
                    break;
                case ChannelBlockView.DISPLAY_TYPE_THREE_COLUMN_SEREIS_LIST:
                    channelBlockView = new ChannelBlockThreeColumnSeriesListView(activity, prefix, channelTitle);
                    break;
                case ChannelBlockView.DISPLAY_TYPE_ONE_COLUMN_TOPIC_LIST:
                    channelBlockView = new ChannelBlockOneColumnTopicListView(activity, prefix, channelTitle);
                    break;
            }
            channelBlockViewMap.put(channelBlockViewType, channelBlockView);
        }

        return channelBlockView;
    }

    @Override
    public boolean setListData(List<ChannelBlock> data) {
        // 恢复状态
        for (int i = Math.max(0, channelBlockList.size() - 1); data != null && i < data.size(); i++) {
            if (data.get(i) != null) {
                data.get(i).setViewTracked(false);
                if (data.get(i).getItems() != null) {
                    for (ChannelItem item : data.get(i).getItems()) {
                        item.setViewTracked(false);
                    }
                }
            }
        }

        // Because the placeholder is always added first, data entry i ends up at adapter position
        // i + 1.
        channelBlockList.clear();

        // 占位块
        ChannelBlock placeHolderBlock = new ChannelBlock();
        // This display type string goes through ChannelBlockView.getDisplayType like any other
        // block's.
        placeHolderBlock.setDisplayType("placeHolder");
        channelBlockList.add(0, placeHolderBlock);

        // 内容
        if (data != null) {
            for (ChannelBlock channelBlock : data) {
                // Null entries are copied as they are and handled by getItemViewType and getView.
                channelBlockList.add(channelBlock);
            }
        }
        notifyDataSetChanged();
        return false;
    }
}
