/*
 * Supplies a placeholder view for a channel block, inflating the placeholder layout only when no
 * recycled view is given; the block and position are ignored, and no events are tracked.
 */
package tv.renvalio.android.ocher.view.channelview;

import android.view.LayoutInflater;
import android.view.View;

import tv.renvalio.android.data.ChannelBlock;
import tv.renvalio.android.ocher.R;

public class ChannelBlockPlaceHolderView extends ChannelBlockView {

    public ChannelBlockPlaceHolderView() {
    }

    @Override
    public View getView(LayoutInflater inflater, View itemView, ChannelBlock channelBlock, int position) {
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.place_holder, null);
        }
        return itemView;
    }
}
