/*
 * Renders a channel block as rows of two image tiles, reusing a recycled convertView by growing or
 * trimming its row children to fit the item count. getView first pairs the block's items, then
 * brings the container's row count into line, then binds each tile's image, click handler and
 * tracking keys. The keys come from the base class helpers. Show and click events go to
 * activity.trackEvent under the prefix. Item clicks and the block's first show are also counted
 * through CounterUtils, with keys that carry the channel title. Flags stored on the items and on
 * the block keep each show from being reported twice.
 */
package tv.renvalio.android.ocher.view.channelview;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.ChannelBlock;
import tv.renvalio.android.data.ChannelItem;
import tv.renvalio.android.misc.CounterUtils;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.widget.RoundImageView;

public class ChannelBlockTwoColumnFeatureView extends ChannelBlockView {
	
	private BaseActivity activity;
	private String prefix;
	private String channelTitle;
	
	public ChannelBlockTwoColumnFeatureView(BaseActivity activity, 
			String prefix, String channelTitle) {
		this.activity = activity;
		this.prefix = prefix;
		this.channelTitle = channelTitle;
	}
	
	@Override
	public View getView(LayoutInflater inflater, View convertView, final ChannelBlock channelBlock, final int blockPosition) {
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.channel_block_view_two_column_feature, null);
		}
		if(channelBlock != null && channelBlock.getItems() != null) {
			final LinearLayout container = (LinearLayout) convertView.findViewById(R.id.Container);
			List<List<ChannelItem>> itemGroups = new ArrayList<List<ChannelItem>>();
			// Items are paired by integer division, so an odd count drops the last one: five items
			// give two rows holding indexes 0-1 and 2-3, and item 4 is never shown.
			for(int i = 0; i < channelBlock.getItems().length/2; i++) {
				List<ChannelItem> items = new ArrayList<ChannelItem>();
				items.add(channelBlock.getItems()[i*2]);
				items.add(channelBlock.getItems()[i*2+1]);
				itemGroups.add(items);
			}
			// A recycled convertView may still hold rows from an earlier block. Extra rows are
			// removed from the end and missing ones are inflated and appended, so that child i
			// always matches itemGroups entry i in the loop below.
			int currentLineCount = container.getChildCount();
			if(currentLineCount > itemGroups.size()) {
				for(int i = 0; i < (currentLineCount-itemGroups.size()); i++) {
					container.removeViewAt(container.getChildCount() - 1);
				}
			} else if(currentLineCount < itemGroups.size()) {
				for(int i = 0; i < (itemGroups.size()-currentLineCount); i++) {
					View line = inflater.inflate(R.layout.channel_block_view_two_column_feature_line, null);
					container.addView(line);
				}
			}
			
			for(int i = 0; i < itemGroups.size(); i++) {
				View line = container.getChildAt(i);
				ViewGroup itemContainer = (ViewGroup) line.findViewById(R.id.Container);
				List<ChannelItem> items = itemGroups.get(i);

				for(int j = 0; j < items.size(); j++) {
					// track code
					final ChannelItem item = items.get(j);
					// i*2+j is the item's index in the block array: row 1, column 0 is item 2.
					final StringBuilder keyBuilder = getTrackKeyBuilder(blockPosition, channelBlock, i*2+j, item);
					
					StringBuilder itemCounterKeyBuilder = getBlockItemCountKeyBuilder(channelTitle, blockPosition, 
							channelBlock.getTitle(), item.getTitle());

					// Each line layout's inner Container must hold at least two children, one per
					// column, or getChildAt returns null here.
					View itemView = itemContainer.getChildAt(j);
					RoundImageView imageView = (RoundImageView) itemView.findViewById(R.id.Image);
					imageView.setRectAdius(activity.getResources().getDimensionPixelSize(R.dimen.hs_global_radius));
					ImageLoader.getInstance().displayImage(item.getImageUrl(), imageView);
					// Clearing the listener stops a recycled tile from keeping the click target of
					// a previous item.
					if(TextUtils.isEmpty(item.getUrl())) {
						imageView.setOnClickListener(null);
					} else {
						// Copied to a final local so the anonymous listener can capture it.
						final StringBuilder counterKeyBuilder = itemCounterKeyBuilder;
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OcherUtils.openUrl(activity, item.getUrl());
								
								// track event
								activity.trackEvent(prefix, keyBuilder.toString()+".click");
								CounterUtils.countEventByApiKey(counterKeyBuilder.toString()+".click");
							}
						});
					}
					
					// track code
					if(!item.isViewTracked()) {
						// The flag is stored on the item itself, so binding the same item again on
						// scroll does not report .show a second time.
						item.setViewTracked(true);
						activity.trackEvent(prefix, keyBuilder.toString()+".show");
					}
				}

				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) line.getLayoutParams();
				// The bottom margin separates rows. The last row gets zero so no gap trails the
				// block.
				layoutParams.setMargins(0, 0, 0, i == itemGroups.size()-1 ? 0 : activity.getResources().getDimensionPixelSize(R.dimen.hs_channel_feature_inner_margin));
				line.setLayoutParams(layoutParams);
			}
		}
		// track code
		if(channelBlock != null && !channelBlock.isViewTracked()) {
			// This runs even when the block has no items, as long as the block is not null, and it
			// fires once per block object.
			channelBlock.setViewTracked(true);
			CounterUtils.countEventByApiKey(getBlockCountKeyBuilder(
					channelTitle, blockPosition, channelBlock.getTitle()).append(".show").toString());
		}
		return convertView;
	}
}
