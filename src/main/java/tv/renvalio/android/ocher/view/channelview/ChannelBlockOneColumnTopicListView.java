/*
 * Renders a channel block as a header followed by a vertical list of text rows, one row per item,
 * each with a title, subtitle and divider. The header shows the block title and, when the block
 * has a URL, a clickable more label whose text falls back to a fixed default when the block has no
 * URL title. getView reuses a recycled view, resizes the row container to match the item count,
 * then binds each row and its click handler. Clicks open URLs and report through the activity's
 * trackEvent and CounterUtils. Item and block show events are sent once, guarded by their
 * viewTracked flags.
 */
package tv.renvalio.android.ocher.view.channelview;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.ChannelBlock;
import tv.renvalio.android.data.ChannelItem;
import tv.renvalio.android.misc.CounterUtils;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;

public class ChannelBlockOneColumnTopicListView extends ChannelBlockView {

    private BaseActivity activity;
    private String prefix;
    private String channelTitle;

    public ChannelBlockOneColumnTopicListView(BaseActivity activity, String prefix, String channelTitle) {
        this.activity = activity;
        this.prefix = prefix;
        this.channelTitle = channelTitle;
    }

    @Override
    public View getView(LayoutInflater inflater, View itemView, final ChannelBlock channelBlock, final int position) {
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.channel_block_view_one_column_topic_list, null);
        }
        // The title is set to empty rather than left alone so a recycled view does not keep the
        // previous block's title.
        if (!TextUtils.isEmpty(channelBlock.getTitle())) {
            ((TextView) itemView.findViewById(R.id.Title)).setText(channelBlock.getTitle());
        } else {
            ((TextView) itemView.findViewById(R.id.Title)).setText("");
        }
        // Without a block URL the more label is hidden and the header listener cleared, so header
        // taps do nothing.
        if (TextUtils.isEmpty(channelBlock.getUrl())) {
            itemView.findViewById(R.id.More).setVisibility(View.GONE);
            itemView.findViewById(R.id.BlockHeader).setOnClickListener(null);
        } else {
            itemView.findViewById(R.id.More).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.BlockHeader).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OcherUtils.openUrl(activity, channelBlock.getUrl());
                    // This click key is built inline rather than through getTrackKeyBuilder:
                    // position 3 and title News give 3_News_more.click.
                    activity.trackEvent(prefix, position + "_" + channelBlock.getTitle() + "_more.click");
                    // The counter key uses the fixed default label as the item title, even when a
                    // custom URL title is displayed.
                    CounterUtils.countEventByApiKey(getBlockItemCountKeyBuilder(channelTitle, position, channelBlock.getTitle(), "更多").toString() + ".click");
                }
            });
            // The label defaults to this fixed text unless the block supplies its own URL title.
            String urlTitle = "更多";
            if (!TextUtils.isEmpty(channelBlock.getUrlTitle())) {
                urlTitle = channelBlock.getUrlTitle();
            }
            ((TextView) itemView.findViewById(R.id.MoreText)).setText(urlTitle);
        }
        if (channelBlock != null && channelBlock.getItems() != null) {
            final LinearLayout container = (LinearLayout) itemView.findViewById(R.id.Container);
            // Matches the row count to the item count: surplus rows are removed from the front and
            // missing ones are inflated and appended, e.g. 5 rows and 3 items removes the first
            // two rows.
            int count = container.getChildCount();
            if (count > channelBlock.getItems().length) {
                for (int i = 0; i < count - channelBlock.getItems().length; ++i) {
                    container.removeViewAt(0);
                }
            } else if (count < channelBlock.getItems().length) {
                for (int i = 0; i < channelBlock.getItems().length - count; ++i) {
                    View line = inflater.inflate(R.layout.channel_block_view_one_column_topic_item, null);
                    container.addView(line);
                }
            }
            for (int i = 0; i < channelBlock.getItems().length; ++i) {
                // Each row view is itself the click target and holds that row's Title, SubTitle
                // and Divider views.
                ViewGroup itemContainer = (ViewGroup) container.getChildAt(i);
                final ChannelItem item = channelBlock.getItems()[i];
                final StringBuilder keyBuilder = getTrackKeyBuilder(position, channelBlock, i, item);
                final StringBuilder itemCounterKeyBuilder = getBlockItemCountKeyBuilder(channelTitle, position, channelBlock.getTitle(), item.getTitle());
                ((TextView) itemContainer.findViewById(R.id.Title)).setText(item.getTitle());
                ((TextView) itemContainer.findViewById(R.id.SubTitle)).setText(item.getSubTitle());
                // Only the last row hides its divider.
                itemContainer.findViewById(R.id.Divider).setVisibility(i == channelBlock.getItems().length - 1 ? View.GONE : View.VISIBLE);
                if (TextUtils.isEmpty(item.getUrl())) {
                    itemContainer.setOnClickListener(null);
                } else {
                    itemContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OcherUtils.openUrl(activity, item.getUrl());
                            activity.trackEvent(prefix, keyBuilder.toString() + ".click");
                            CounterUtils.countEventByApiKey(itemCounterKeyBuilder.toString() + ".click");
                        }
                    });
                }
                if (!item.isViewTracked()) {
                    item.setViewTracked(true);
                    activity.trackEvent(prefix, keyBuilder.toString() + ".show");
                }
            }
        }
        if (!channelBlock.isViewTracked()) {
            channelBlock.setViewTracked(true);
            CounterUtils.countEventByApiKey(getBlockCountKeyBuilder(channelTitle, position, channelBlock.getTitle()).append(".show").toString());
        }
        return itemView;
    }
}
