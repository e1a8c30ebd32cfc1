/*
 * Renders a channel block as a grid of image-and-text cells, four per row, reusing a recycled item
 * view when one is passed in. getView splits the block's items into rows of four, grows or shrinks
 * the row container to that row count, then binds each cell's image, title and click handler. A
 * click opens the item URL and reports a click event both through the activity's trackEvent under
 * prefix and through CounterUtils. Each item and the block report a show event only the first
 * time, guarded by viewTracked flags that live on the data objects and so persist across rebinds.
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

public class ChannelBlockNavigationView extends ChannelBlockView {

    /**
     * Activity used both to open URLs and to receive trackEvent calls; prefix is passed as the
     * first trackEvent argument, and channelTitle feeds the CounterUtils keys.
     */
    private BaseActivity activity;
    private String prefix;
    private String channelTitle;

    public ChannelBlockNavigationView(BaseActivity activity, String prefix, String channelTitle) {
        this.activity = activity;
        this.prefix = prefix;
        this.channelTitle = channelTitle;
    }

    @Override
    public View getView(LayoutInflater inflater, View itemView, final ChannelBlock channelBlock, final int position) {
        // A fresh layout is inflated only when the caller has no recycled view; otherwise the
        // existing rows are kept and rebound below.
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.channel_block_view_navigation, null);
        }
        if (channelBlock != null && channelBlock.getItems() != null) {
            final LinearLayout container = (LinearLayout) itemView.findViewById(R.id.Container);
            List<List<ChannelItem>> items = new ArrayList<List<ChannelItem>>();
            // Integer division drops a partial last row: with 10 items, 10 / 4 = 2 rows covering
            // items 0-7 are built, and items 8 and 9 are not shown.
            for (int i = 0; i < channelBlock.getItems().length / 4; ++i) {
                List<ChannelItem> lineItems = new ArrayList<ChannelItem>();
                lineItems.add(channelBlock.getItems()[i * 4]);
                lineItems.add(channelBlock.getItems()[i * 4 + 1]);
                lineItems.add(channelBlock.getItems()[i * 4 + 2]);
                lineItems.add(channelBlock.getItems()[i * 4 + 3]);
                items.add(lineItems);
            }
            // Brings the child count to exactly one row view per row; surplus rows are removed
            // from the front, so with 3 existing rows and 2 needed, the first row view is dropped
            // and the remaining two are rebound.
            int count = container.getChildCount();
            if (count > items.size()) {
                for (int i = 0; i < count - items.size(); ++i) {
                    container.removeViewAt(0);
                }
            } else if (count < items.size()) {
                for (int i = 0; i < items.size() - count; ++i) {
                    View line = inflater.inflate(R.layout.channel_block_view_navigation_line, null);
                    container.addView(line);
                }
            }
            for (int i = 0; i < items.size(); ++i) {
                View line = container.getChildAt(i);
                // Only the last row hides its divider.
                line.findViewById(R.id.Divider).setVisibility(i == items.size() - 1 ? View.GONE : View.VISIBLE);
                ViewGroup itemContainer = (ViewGroup) line.findViewById(R.id.Container);
                List<ChannelItem> lineItems = items.get(i);
                for (int j = 0; j < lineItems.size(); ++j) {
                    final ChannelItem item = lineItems.get(j);
                    // The index i * 4 + j is the item's place in the block's array, e.g. row 1,
                    // column 2 gives 6.
                    final StringBuilder keyBuilder = getTrackKeyBuilder(position, channelBlock, i * 4 + j, item);
                    final StringBuilder itemCounterKeyBuilder = getBlockItemCountKeyBuilder(channelTitle, position, channelBlock.getTitle(), item.getTitle());
                    View view = itemContainer.getChildAt(j * 2); // There are also some dividers
                    ImageLoader.getInstance().displayImage(item.getImageUrl(), (ImageView) view.findViewById(R.id.Image));
                    ((TextView) view.findViewById(R.id.Text)).setText(item.getTitle());
                    // A recycled cell may still hold a listener from an earlier binding, so it is
                    // cleared when the item has no URL.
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
                    // Show events fire once per item object; the flag stays set, so rebinding the
                    // same item while scrolling does not report it again.
                    if (!item.isViewTracked()) {
                        item.setViewTracked(true);
                        activity.trackEvent(prefix, keyBuilder.toString() + ".show");
                    }
                }
            }
        }
        // The block-level show is counted once, through CounterUtils only and not through
        // trackEvent.
        if (!channelBlock.isViewTracked()) {
            channelBlock.setViewTracked(true);
            CounterUtils.countEventByApiKey(getBlockCountKeyBuilder(channelTitle, position, channelBlock.getTitle()).append(".show").toString());
        }
        return itemView;
    }

}
