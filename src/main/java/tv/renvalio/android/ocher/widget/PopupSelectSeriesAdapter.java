/*
 * Lists series with a follow button on each row, showing the name, the first four tag names and a
 * follower count. seriesIds starts empty, so every row begins with an enabled button. A tap on a
 * button adds the series id to the set, redraws the list so that row shows a disabled "added"
 * button, starts a follow request through NetworkMgr and records an event with the row position.
 * One shared click listener reads the series and position from tags that getView stores on the
 * button.
 */
package tv.renvalio.android.ocher.widget;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.api.SeriesFollowApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class PopupSelectSeriesAdapter extends ImageAdapter implements IHHListAdapter<Series> {

    private static final String GA_PREFIX = "seriesList";
    private final AddSeriesListener addSeriesListener = new AddSeriesListener();

    /**
     * Ids followed from this adapter instance. They are kept only in memory and start empty.
     */
    private final Set<String> seriesIds;
    private final BaseActivity activity;

    private List<Series> serieses = new ArrayList<Series>();

    private final String prefix;

    public PopupSelectSeriesAdapter(BaseActivity activity, String prefix) {
        this.activity = activity;
        this.prefix = prefix;
        this.seriesIds = new HashSet<String>();
    }

    private class ViewHolder {
        public Button BtnAdd;
        public ImageView Image;
        public TextView Statics;
        public TextView Tags;
        public TextView Title;
    }

    @Override
    public int getCount() {
        return serieses.size();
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
    public List<Series> getListData() {
        return serieses;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(
                    R.layout.popup_series_element, null);
            holder.Title = (TextView) convertView.findViewById(R.id.Title);
            holder.BtnAdd = (Button) convertView.findViewById(R.id.BtnAdd);
            holder.Statics = (TextView) convertView.findViewById(R.id.Statics);
            holder.Image = (ImageView) convertView.findViewById(R.id.Image);
            holder.Tags = (TextView) convertView.findViewById(R.id.Tags);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        final Series series = serieses.get(position);
        // The row is bound only for a non-null series.
        if (series != null) {
            holder.Title.setText(series.getName());
            StringBuilder sb = new StringBuilder();
            List<Tag> tags = series.getTags();
            // Tags keep the order returned by getTags, and at most the first four are joined with
            // spaces.
            for (int i = 0; i < tags.size() && i < 4; i++) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(tags.get(i).getName());
            }
            holder.Tags.setText(sb.toString());

            if (series.getFollowCount() > 0) {
                holder.Statics.setVisibility(View.VISIBLE);
                holder.Statics.setText(Html.fromHtml("<font color='#BF1313'>"
                        + series.getFollowCount() + "</font>&nbsp;人追看"));
            } else {
                holder.Statics.setVisibility(View.INVISIBLE);
            }
            // Both branches set the text and enabled state, so a recycled button never keeps
            // another series' added state.
            if (seriesIds.contains(series.getId())) {
                holder.BtnAdd.setText("已添加");
                holder.BtnAdd.setEnabled(false);
            } else {
                holder.BtnAdd.setText("添  加");
                holder.BtnAdd.setEnabled(true);
            }

            // Resets to the default picture first, so series with no image do not show a recycled
            // row's old picture.
            holder.Image.setImageResource(this.getDefaultImageResource());
            if (series.getImage() != null) {
                this.loadImage(series.getImage().getUrl(), holder.Image);
            }

            holder.BtnAdd.setTag(R.id.Position, position);
            holder.BtnAdd.setTag(R.id.Series, series);
            holder.BtnAdd.setOnClickListener(addSeriesListener);
        }

        return convertView;
    }

    @Override
    public boolean setListData(List<Series> data) {
        serieses = data;
        notifyDataSetChanged();
        return false;
    }

    public class AddSeriesListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int pos = (Integer) view.getTag(R.id.Position);
            Series series = (Series) view.getTag(R.id.Series);

            // The id is added and the list redrawn before the follow request is sent, so the
            // button changes at once.
            seriesIds.add(series.getId());
            notifyDataSetChanged();
            NetworkMgr.getInstance().startSync(new SeriesFollowApi(series.getId()));

            activity.trackEvent(prefix, GA_PREFIX + "_" + pos);
        }

    }
}
