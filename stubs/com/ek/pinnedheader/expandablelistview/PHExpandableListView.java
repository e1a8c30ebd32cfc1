// Stand-in for PinnedHeaderExpandableListView's PHExpandableListView
// (com.ek.pinnedheader.expandablelistview, GitHub only, no registry serves it). A FrameLayout that
// shows the ExpandableListView it is given; it does not draw the pinned group header over the list.
package com.ek.pinnedheader.expandablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

public class PHExpandableListView extends FrameLayout {

    public PHExpandableListView(Context context) {
        super(context);
    }

    public PHExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Replaces the shown list with listView. */
    public void setExpandableListView(ExpandableListView listView) {
        removeAllViews();
        addView(listView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The library freed its cached header bitmaps here; the stand-in keeps none. */
    public void destroy() {
    }
}
