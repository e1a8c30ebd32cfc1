/*
 * Feeds a list of strings to a list view through BaseAdapter: setNames swaps the backing list and
 * asks for a redraw, and getView fills a platform single-line row for each position, reusing
 * recycled rows.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.ocher.R;

/**
 * Rows of search suggestions or search history, one name a row. Each row carries its name as the
 * tag R.id.Title, which the click handler reads as the keyword.
 */
public class SeriesSearchTipAdapter extends BaseAdapter {
    private final Context context;
    private List<String> names = new ArrayList<String>();

    public SeriesSearchTipAdapter(Context context) {
        this.context = context;
    }

    /**
     * The given list is kept as is, not copied, so later changes made by the caller show on the
     * next redraw.
     */
    public void setNames(List<String> names) {
        this.names = names;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever setNames brings a new list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1,
                    parent, false);
        }
        String name = names.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(name);
        // Set on every call, since a recycled row would otherwise still carry the name of its
        // earlier position.
        view.setTag(R.id.Title, name);
        return view;
    }
}
