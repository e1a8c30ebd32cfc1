// Stand-in for the StickyListHeaders library's ExpandableStickyListHeadersListView
// (se.emilsjolander.stickylistheaders; the served releases are AARs). A header can be collapsed,
// which hides the rows under that header id (the header itself stays), and expanded again.
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

public class ExpandableStickyListHeadersListView extends StickyListHeadersListView {

    private final Set<Long> collapsedHeaderIds = new HashSet<Long>();

    public ExpandableStickyListHeadersListView(Context context) {
        super(context);
    }

    public ExpandableStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isHeaderCollapsed(long headerId) {
        return collapsedHeaderIds.contains(headerId);
    }

    public void expand(long headerId) {
        if (collapsedHeaderIds.remove(headerId)) {
            refreshRows();
        }
    }

    public void collapse(long headerId) {
        if (collapsedHeaderIds.add(headerId)) {
            refreshRows();
        }
    }

    @Override
    boolean isRowShown(long headerId) {
        return !collapsedHeaderIds.contains(headerId);
    }
}
