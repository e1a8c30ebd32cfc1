// Stand-in for PinterestLikeAdapterView's MultiColumnListView (com.huewu.pla.lib, a GitHub library
// project that no registry serves). It is a plain single-column android.widget.ListView, which
// gives the app's calls (addFooterView, setAdapter, removeFooterView) their usual meaning.
package com.huewu.pla.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MultiColumnListView extends ListView {

    public MultiColumnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
