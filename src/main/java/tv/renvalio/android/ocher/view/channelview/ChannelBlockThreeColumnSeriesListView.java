/*
 * Renders a channel block as a header plus a grid of poster cells, three per row, each with a
 * vertical image, a title and an optional subtitle. The header follows the same pattern as the
 * topic-list block: a title, with a more label and click target only when the block has a URL.
 * getView splits the items into rows of three, resizes the row container to that count, binds each
 * cell, then sets a bottom margin on every row except the last. Clicks open URLs and report
 * through trackEvent and CounterUtils, and show events for each item and for the block are sent
 * once via their viewTracked flags.
 */
package tv.renvalio.android.ocher.view.channelview;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.ChannelBlock;
import tv.renvalio.android.data.ChannelItem;
import tv.renvalio.android.misc.CounterUtils;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;

public class ChannelBlockThreeColumnSeriesListView extends ChannelBlockView {

    private BaseActivity activity;
    private String prefix;
    private String channelTitle;

    public ChannelBlockThreeColumnSeriesListView(BaseActivity activity, String prefix, String channelTitle) {
        this.activity = activity;
        this.prefix = prefix;
        this.channelTitle = channelTitle;
    }

    @Override
    public View getView(LayoutInflater inflater, View itemView, final ChannelBlock channelBlock, final int position) {
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.channel_block_view_three_column_series_list, null);
        }
        // An empty title is set explicitly so a recycled view does not keep the previous block's
        // title.
        if (!TextUtils.isEmpty(channelBlock.getTitle())) {
            ((TextView) itemView.findViewById(R.id.Title)).setText(channelBlock.getTitle());
        } else {
            ((TextView) itemView.findViewById(R.id.Title)).setText("");
        }
        if (TextUtils.isEmpty(channelBlock.getUrl())) {
            itemView.findViewById(R.id.More).setVisibility(View.GONE);
            itemView.findViewById(R.id.BlockHeader).setOnClickListener(null);
        } else {
            itemView.findViewById(R.id.More).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.BlockHeader).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OcherUtils.openUrl(activity, channelBlock.getUrl());
                    // The trackEvent key is position, an underscore, the block title and
                    // _more.click; the CounterUtils key uses the fixed default label as the item
                    // title.
                    activity.trackEvent(prefix, position + "_" + channelBlock.getTitle() + "_more.click");
                    CounterUtils.countEventByApiKey(getBlockItemCountKeyBuilder(channelTitle, position, channelBlock.getTitle(), "更多").toString() + ".click");
                }
            });
            // The label falls back to this fixed text when the block has no URL title of its own.
            String urlTitle = "更多";
            if (!TextUtils.isEmpty(channelBlock.getUrlTitle())) {
                urlTitle = channelBlock.getUrlTitle();
            }
            ((TextView) itemView.findViewById(R.id.MoreText)).setText(urlTitle);
        }
        if (channelBlock != null && channelBlock.getItems() != null) {
            final LinearLayout container = (LinearLayout) itemView.findViewById(R.id.Container);
            List<List<ChannelItem>> items = new ArrayList<List<ChannelItem>>();
            // Only full rows of three are built: 8 items give 8 / 3 = 2 rows covering items 0-5,
            // and items 6 and 7 are not shown.
            for (int i = 0; i < channelBlock.getItems().length / 3; ++i) {
                List<ChannelItem> lineItems = new ArrayList<ChannelItem>();
                lineItems.add(channelBlock.getItems()[i * 3]);
                lineItems.add(channelBlock.getItems()[i * 3 + 1]);
                lineItems.add(channelBlock.getItems()[i * 3 + 2]);
                items.add(lineItems);
            }
            // Row views are matched to the row count; extras are removed from the front, and
            // missing rows are inflated and appended.
            int count = container.getChildCount();
            if (count > items.size()) {
                for (int i = 0; i < count - items.size(); ++i) {
                    container.removeViewAt(0);
                }
            } else if (count < items.size()) {
                for (int i = 0; i < items.size() - count; ++i) {
                    View line = inflater.inflate(R.layout.channel_block_view_three_column_series_line, null);
                    container.addView(line);
                }
            }
            for (int i = 0; i < items.size(); ++i) {
                final ViewGroup itemContainer = (ViewGroup) container.getChildAt(i);
                List<ChannelItem> lineItems = items.get(i);
                for (int j = 0; j < lineItems.size(); ++j) {
                    final ChannelItem item = lineItems.get(j);
                    // The index i * 3 + j is the item's place in the block's array, e.g. row 2,
                    // column 1 gives 7.
                    final StringBuilder keyBuilder = getTrackKeyBuilder(position, channelBlock, i * 3 + j, item);
                    final StringBuilder itemCounterKeyBuilder = getBlockItemCountKeyBuilder(channelTitle, position, channelBlock.getTitle(), item.getTitle());
                    // Cells are direct children at index j, unlike the navigation rows, where
                    // dividers sit between cells.
                    View view = itemContainer.getChildAt(j);
                    ImageView image = (ImageView) view.findViewById(R.id.Image);
                    // Resetting to the vertical placeholder first keeps a recycled cell from
                    // showing the prior item's image while loading.
                    image.setImageResource(R.drawable.default_image_vertical);
                    ImageLoader.getInstance().displayImage(item.getImageUrl(), image);
                    ((TextView) view.findViewById(R.id.Text)).setText(item.getTitle() + " ");
                    // An empty subtitle hides its view, so stale text from a recycled cell is not
                    // left visible.
                    if (!TextUtils.isEmpty(item.getSubTitle())) {
                        view.findViewById(R.id.SubTitle).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.SubTitle)).setText(item.getSubTitle() + " ");
                    } else {
                        view.findViewById(R.id.SubTitle).setVisibility(View.GONE);
                    }
                    // Clearing the listener keeps a recycled cell from opening a previous item's
                    // URL.
                    if (TextUtils.isEmpty(item.getUrl())) {
                        view.setOnClickListener(null);
                    } else {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                OcherUtils.openUrl(activity, item.getUrl());
                                activity.trackEvent(prefix, keyBuilder.toString() + ".click");
                                CounterUtils.countEventByApiKey(itemCounterKeyBuilder.toString() + ".click");
                            }
                        });
                    }
                    // Each item object sends its show event once; the flag stays set across
                    // rebinds.
                    if (!item.isViewTracked()) {
                        item.setViewTracked(true);
                        activity.trackEvent(prefix, keyBuilder.toString() + ".show");
                    }
                }
                // Row children of a LinearLayout carry LinearLayout.LayoutParams, so the cast
                // holds; the last row gets a zero bottom margin and every other row gets the
                // inner-margin dimension in pixels.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemContainer.getLayoutParams();
                params.setMargins(0, 0, 0,
                        i == items.size() - 1 ? 0 : activity.getResources().getDimensionPixelSize(R.dimen.hs_channel_three_column_series_list_inner_margin));
                itemContainer.setLayoutParams(params);
            }
        }
        // The block show is counted once, through CounterUtils only.
        if (!channelBlock.isViewTracked()) {
            channelBlock.setViewTracked(true);
            CounterUtils.countEventByApiKey(getBlockCountKeyBuilder(channelTitle, position, channelBlock.getTitle()).append(".show").toString());
        }
        return itemView;
    }
}
