/*
 * Renders a channel block as a single featured image built from the block's first item; any
 * further items are ignored. The image gets a placeholder drawable and a corner radius before the
 * image loader fills in the item's picture. A click opens the item URL and reports click events
 * through both the activity's trackEvent and CounterUtils. Show events for the item and for the
 * block are sent once each, guarded by their viewTracked flags.
 */
package tv.renvalio.android.ocher.view.channelview;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.ChannelBlock;
import tv.renvalio.android.data.ChannelItem;
import tv.renvalio.android.misc.CounterUtils;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.widget.RoundImageView;

public class ChannelBlockOneColumnFeatureView extends ChannelBlockView {

    private BaseActivity activity;
    private String prefix;
    private String channelTitle;

    public ChannelBlockOneColumnFeatureView(BaseActivity activity, String prefix, String channelTitle) {
        this.activity = activity;
        this.prefix = prefix;
        this.channelTitle = channelTitle;
    }

    @Override
    public View getView(LayoutInflater inflater, View itemView, final ChannelBlock channelBlock, final int position) {
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.channel_block_view_one_column_feature, null);
        }
        // A null or empty item array skips binding, so a recycled view keeps whatever it last
        // showed.
        if (channelBlock != null && channelBlock.getItems() != null && channelBlock.getItems().length > 0) {
            RoundImageView imageView = (RoundImageView) itemView.findViewById(R.id.Image);
            final ChannelItem channelItem = channelBlock.getItems()[0];
            final StringBuilder keyBuilder = getTrackKeyBuilder(position, channelBlock, 0, channelItem);
            final StringBuilder itemCounterKeyBuilder = getBlockItemCountKeyBuilder(channelTitle, position, channelBlock.getTitle(), channelItem.getTitle());
            // Resetting to the placeholder first keeps a recycled view from showing the previous
            // block's image while the new one loads.
            imageView.setImageResource(R.drawable.default_image_horizontal);
            // The corner radius is read from a dimension resource in pixels on every bind.
            imageView.setRectAdius(activity.getResources().getDimensionPixelSize(R.dimen.hs_global_radius));
            ImageLoader.getInstance().displayImage(channelItem.getImageUrl(), imageView);
            // With no URL the listener from an earlier binding is removed, so the image is not
            // clickable.
            if (TextUtils.isEmpty(channelItem.getUrl())) {
                imageView.setOnClickListener(null);
            } else {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OcherUtils.openUrl(activity, channelItem.getUrl());
                        activity.trackEvent(prefix, keyBuilder.toString() + ".click");
                        CounterUtils.countEventByApiKey(itemCounterKeyBuilder.toString() + ".click");
                    }
                });
            }
            if (!channelItem.isViewTracked()) {
                channelItem.setViewTracked(true);
                activity.trackEvent(prefix, keyBuilder.toString() + ".show");
            }
        }
        if (!channelBlock.isViewTracked()) {
            channelBlock.setViewTracked(true);
            CounterUtils.countEventByApiKey(getBlockCountKeyBuilder(channelTitle, position, channelBlock.getTitle()).append(".show").toString());
        }
        return itemView;
    }
}
