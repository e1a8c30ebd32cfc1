/*
 * Lists candidate tags for one series, each with its vote count and an add button. Tapping the
 * button sends a SeriesTagNameVoteApi request for this adapter's series and the tag's name through
 * NetworkMgr.startSync. It then tracks an event suffixed with the row position, notifies the
 * optional OnTagAddedListener, and redraws the list. getView puts the tag and position on the
 * button as keyed tags for AddTagListener to read. setListData replaces the whole list.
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
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class SeriesAddTagAdapter
extends ImageAdapter
implements IHHListAdapter<SeriesTag> {

    /**
     * One instance is shared by all add buttons and reads the R.id.Tag and R.id.Position tags set
     * on the button in getView. The event label is GA_PREFIX, an underscore and the 0-based
     * position, so the third row sends "SeriesFeaturedTag_2".
     */
    public class AddTagListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int pos = (Integer)v.getTag(R.id.Position);

            SeriesTag seriesTag = (SeriesTag)v.getTag(R.id.Tag);
            // The vote always targets the series given to the constructor, with the clicked tag's
            // name and a fixed value of 9.
            NetworkMgr.getInstance().startSync(new SeriesTagNameVoteApi(
                    series.getId(), seriesTag.getTag().getName(), 9));
            activity.trackEvent(prefix, new StringBuilder(GA_PREFIX).append("_").append(pos).toString());

            if(onTagAddedListener != null) {
                onTagAddedListener.onTagAdded(series, seriesTag.getTag());
            }
            // The tag list itself is not changed here, so this refresh redraws the same data.
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        public Button BtnAdd;
        public TextView Title;
        public TextView Desc;
        public View Line;
    }

    private String GA_PREFIX = "SeriesFeaturedTag";

    private BaseActivity activity;
    private AddTagListener addTagListener;
    /**
     * Optional; while it is null, tag additions are not reported to anyone.
     */
    private PopupAddTagToSeriesAdapter.OnTagAddedListener onTagAddedListener;
    private Series series;
    private String prefix;
    private List<SeriesTag> tags;

    public SeriesAddTagAdapter(BaseActivity activity, String prefix, Series series) {
        this.addTagListener = new AddTagListener();
        this.tags = new ArrayList<SeriesTag>();
        this.activity = activity;
        this.series = series;
        this.prefix = prefix;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public int getDefaultImageResource() {
        return 0;
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public List<SeriesTag> getListData() {
        return tags;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.popup_add_tag_to_series_element, null);
            holder.BtnAdd = (Button)convertView.findViewById(R.id.BtnAdd);
            holder.Desc = (TextView)convertView.findViewById(R.id.Desc);
            holder.Title = (TextView)convertView.findViewById(R.id.Title);
            holder.Line = convertView.findViewById(R.id.Line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Set visible on every bind so a recycled row always shows its divider.
        holder.Line.setVisibility(View.VISIBLE);

        SeriesTag tag = tags.get(position);
        holder.Title.setText(tag.getTag().getDisplayedName());
        // A positive count shows how many times the tag was added; zero or less shows the
        // not-yet-added message.
        if(tag.getVoteCount() > 0) {
            holder.Desc.setText("已被添加了 " + tag.getVoteCount() + " 次");
        } else {
            holder.Desc.setText("尚未被添加过...");
        }

        holder.BtnAdd.setTag(R.id.Tag, tag);
        holder.BtnAdd.setTag(R.id.Position, position);
        holder.BtnAdd.setOnClickListener(addTagListener);
        return convertView;
    }

    @Override
    public boolean setListData(List<SeriesTag> data) {
        // Keeps the caller's list by reference, so later changes the caller makes to that same
        // list appear on the next refresh.
        tags = data;
        notifyDataSetChanged();
        return false;
    }

    public void setOnTagAddedListener(PopupAddTagToSeriesAdapter.OnTagAddedListener onTagAddedListener) {
        this.onTagAddedListener = onTagAddedListener;
    }
}
