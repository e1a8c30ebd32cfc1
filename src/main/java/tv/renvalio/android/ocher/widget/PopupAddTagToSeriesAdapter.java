/*
 * Lists tags that can be attached to one series, each row showing the tag's display name, how
 * often it has been added and an add button. A tap on a row's button sends a name vote for that
 * tag on the series through NetworkMgr, records an event named after the tag, tells the optional
 * OnTagAddedListener, and redraws. Rows come either from setListData, which replaces the list, or
 * from addItem, which appends one tag unless another tag with the same name is already there.
 */
package tv.renvalio.android.ocher.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.api.SeriesTagNameVoteApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class PopupAddTagToSeriesAdapter extends ImageAdapter implements IHHListAdapter<Tag> {

    public interface OnTagAddedListener {
        void onTagAdded(Series series, Tag tag);
    }

    public class AddTagListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int pos = (Integer) view.getTag(R.id.Position);
            Tag tag = (Tag) view.getTag(R.id.Tag);

            // The request carries the series id, the tag name and the fixed value 9.
            NetworkMgr.getInstance().startSync(
                    new SeriesTagNameVoteApi(series.getId(), tag.getName(), 9));

            // The event name is the tag's display name plus "_add", e.g. "drama_add", under the
            // prefix passed to the constructor.
            activity.trackEvent(prefix, new StringBuilder(tag.getDisplayedName()).append("_add").toString());

            // The listener is optional, and without one the tap only sends the vote and redraws.
            if (onTagAddedListener != null) {
                onTagAddedListener.onTagAdded(series, tag);
            }
            notifyDataSetChanged();
        }

    }

    private static final String GA_PREFIX = "tagList";

    private final AddTagListener addTagListener = new AddTagListener();

    private final BaseActivity activity;

    private List<Tag> tags = new ArrayList<Tag>();

    private final Series series;
    private OnTagAddedListener onTagAddedListener;

    private final String prefix;

    public PopupAddTagToSeriesAdapter(BaseActivity activity, String prefix, Series series) {
        this.activity = activity;
        this.series = series;
        this.prefix = prefix;
    }

    /**
     * Deduplicates by name with a linear scan. A tag whose name is already listed is ignored and
     * triggers no redraw.
     */
    public void addItem(Tag tag) {
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).getName().equals(tag.getName())) {
                return;
            }
        }
        tags.add(tag);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public int getDefaultImageResource() {
        return R.drawable.default_image;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public List<Tag> getListData() {
        return tags;
    }

    public OnTagAddedListener getOnTagAddedListener() {
        return this.onTagAddedListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // No view holder is used, so the child views are looked up on every bind.
        View view;
        if (convertView == null) {
            view = activity.getLayoutInflater().inflate(R.layout.popup_add_tag_to_series_element, null);
        } else {
            view = convertView;
        }

        Button btnAdd = (Button) view.findViewById(R.id.BtnAdd);

        Tag tag = tags.get(position);

        view.findViewById(R.id.Line).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.Title)).setText(tag.getDisplayedName());
        // Prefers the vote count and falls back to the series count. For example, a null vote
        // count with a series count of 5 shows the count 5, and null or zero for both shows the
        // "not yet added" text.
        if (tag.getVoteCount() != null && tag.getVoteCount() > 0) {
            ((TextView) view.findViewById(R.id.Desc)).setText(new StringBuilder("已被添加了 ").append(
                    tag.getVoteCount()).append(" 次"));
        } else if (tag.getSeriesCount() != null && tag.getSeriesCount() > 0) {
            ((TextView) view.findViewById(R.id.Desc)).setText(new StringBuilder("已被添加了 ").append(
                    tag.getSeriesCount()).append(" 次"));
        } else {
            ((TextView) view.findViewById(R.id.Desc)).setText("尚未被添加过...");
        }

        // The shared AddTagListener reads the tag and the position back from these keys.
        btnAdd.setTag(R.id.Tag, tag);
        btnAdd.setTag(R.id.Position, position);
        btnAdd.setOnClickListener(addTagListener);

        return view;
    }

    @Override
    public boolean setListData(List<Tag> data) {

        tags = data;
        notifyDataSetChanged();
        return false;
    }

    public void setOnTagAddedListener(OnTagAddedListener onTagAddedListener) {
        this.onTagAddedListener = onTagAddedListener;
    }
}
