/*
 * Base for the views that draw one channel block, with a static table that maps block type strings
 * to integer display types and helpers that build tracking keys. Subclasses implement getView and
 * reuse the key builders for their show and click events.
 */
package tv.renvalio.android.ocher.view.channelview;

import android.view.LayoutInflater;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import tv.renvalio.android.data.ChannelBlock;
import tv.renvalio.android.data.ChannelItem;

/**
 *
 * 表示channel中的block对应的UI界面，不同的block类型，有不同的UI样式
 *
 */
public abstract class ChannelBlockView {

    final static public int DISPLAY_TYPE_INVALID = -1;

    final static public int DISPLAY_TYPE_PLACE_HOLDER = 0;

    final static public int DISPLAY_TYPE_CHANNEL_NAVIGATION = 1;

    final static public int DISPLAY_TYPE_ONE_COLUMN_FEATURE = 2;

    final static public int DISPLAY_TYPE_TWO_COLUMN_FEATURE = 3;

    final static public int DISPLAY_TYPE_THREE_COLUMN_SEREIS_LIST = 4;

    final static public int DISPLAY_TYPE_ONE_COLUMN_TOPIC_LIST = 5;

    /**
     * An anonymous HashMap subclass filled by an instance initializer. It is static and shared by
     * every caller.
     */
    final static public Map<String, Integer> CHANNEL_BLOCK_VIEW_MAPPING = new HashMap<String, Integer>() {

        private static final long serialVersionUID = 1L;

        {
            this.put("placeHolder", DISPLAY_TYPE_PLACE_HOLDER);
            this.put("channelNav", DISPLAY_TYPE_CHANNEL_NAVIGATION);
            this.put("oneColumnFeature", DISPLAY_TYPE_ONE_COLUMN_FEATURE);
            this.put("twoColumnFeature", DISPLAY_TYPE_TWO_COLUMN_FEATURE);
            this.put("threeColumnSeriesList", DISPLAY_TYPE_THREE_COLUMN_SEREIS_LIST);
            this.put("oneColumnTopicList", DISPLAY_TYPE_ONE_COLUMN_TOPIC_LIST);

        }
    };

    public abstract View getView(LayoutInflater inflater, View convertView,
            ChannelBlock channelBlock, int location);

    /**
     * An unmapped type string, null included, returns DISPLAY_TYPE_INVALID. Calling containsKey
     * first avoids unboxing a null Integer.
     */
    public static int getDisplayType(String channelBlockType) {
        if(CHANNEL_BLOCK_VIEW_MAPPING.containsKey(channelBlockType)) {
            return CHANNEL_BLOCK_VIEW_MAPPING.get(channelBlockType);
        } else {
            return DISPLAY_TYPE_INVALID;
        }
    }
    
    /**
     * Block 3, item 1, block title "Hot", item title "Show" gives "3_1_Hot_Show". Null titles
     * append as "null". A fresh builder is returned so callers can append ".show" or ".click".
     */
    protected StringBuilder getTrackKeyBuilder(int blockPosition, ChannelBlock channelBlock, int itemPosition, ChannelItem item) {
    	return new StringBuilder().append(blockPosition)
    			.append("_").append(itemPosition)
    			.append("_").append(channelBlock.getTitle())
    			.append("_").append(item.getTitle());
    }
    
    /**
     * Channel "News", block 2, title "Hot" gives "ChannelBlock_News_Block_2_Hot".
     */
    protected StringBuilder getBlockCountKeyBuilder(String channelTitle, int blockPosition, String channelBlockTitle) {
    	return new StringBuilder().append("ChannelBlock_")
    			.append(channelTitle).append("_Block_")
    			.append(blockPosition).append("_").append(channelBlockTitle);
    }
    
    /**
     * The same as the block key with the item title added, for example
     * "ChannelItem_News_Block_2_Hot_Show".
     */
    protected StringBuilder getBlockItemCountKeyBuilder(String channelTitle, int blockPosition, String channelBlockTitle, String itemTitle) {
    	return new StringBuilder().append("ChannelItem_")
    			.append(channelTitle).append("_Block_")
    			.append(blockPosition).append("_").append(channelBlockTitle)
    			.append("_").append(itemTitle);
    }
}
