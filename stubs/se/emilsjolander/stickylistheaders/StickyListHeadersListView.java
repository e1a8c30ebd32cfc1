// Stand-in for the StickyListHeaders library's list view (se.emilsjolander.stickylistheaders; the
// served releases are AARs). Like the library it is a FrameLayout wrapping a ListView. It shows
// headers simply: each row that starts a new header id gets the adapter's header view above its
// own view (nothing stays pinned while scrolling). A click on a header is reported to the
// OnHeaderClickListener with currentlySticky false.
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

public class StickyListHeadersListView extends FrameLayout {

    public interface OnHeaderClickListener {
        void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
                boolean currentlySticky);
    }

    private final ListView list;
    private StickyListHeadersAdapter<?> adapter;
    private HeaderRowAdapter rowAdapter;
    private OnHeaderClickListener onHeaderClickListener;

    public StickyListHeadersListView(Context context) {
        this(context, null);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDivider(Drawable divider) {
        list.setDivider(divider);
    }

    public void addHeaderView(View v) {
        list.addHeaderView(v);
    }

    public void addFooterView(View v) {
        list.addFooterView(v);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        list.setOnScrollListener(listener);
    }

    public void setAdapter(StickyListHeadersAdapter<?> adapter) {
        if (this.adapter != null && rowAdapter != null) {
            this.adapter.unregisterDataSetObserver(rowAdapter.observer);
        }
        this.adapter = adapter;
        if (adapter == null) {
            rowAdapter = null;
            list.setAdapter(null);
            return;
        }
        rowAdapter = new HeaderRowAdapter();
        adapter.registerDataSetObserver(rowAdapter.observer);
        list.setAdapter(rowAdapter);
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        onHeaderClickListener = listener;
    }

    /** Whether the rows of headerId are shown; the expandable subclass hides collapsed ones. */
    boolean isRowShown(long headerId) {
        return true;
    }

    /** Rebuilds the rows after the shown/hidden state of a header changed. */
    void refreshRows() {
        if (rowAdapter != null) {
            rowAdapter.notifyDataSetChanged();
        }
    }

    /** A row: the header view (when the position starts a header group) above the item view. */
    private static class HeaderRow extends LinearLayout {
        View header;
        View item;

        HeaderRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }
    }

    private class HeaderRowAdapter extends BaseAdapter {

        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            HeaderRow row = convertView instanceof HeaderRow ? (HeaderRow) convertView
                    : new HeaderRow(getContext());
            row.removeAllViews();

            final long headerId = adapter.getHeaderId(position);
            if (position == 0 || adapter.getHeaderId(position - 1) != headerId) {
                final View header = adapter.getHeaderView(position, row.header, row);
                header.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onHeaderClickListener != null) {
                            onHeaderClickListener.onHeaderClick(StickyListHeadersListView.this,
                                    header, position, headerId, false);
                        }
                    }
                });
                row.header = header;
                row.addView(header, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            View item = adapter.getView(position, row.item, row);
            item.setVisibility(isRowShown(headerId) ? VISIBLE : GONE);
            row.item = item;
            row.addView(item, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return row;
        }
    }
}
