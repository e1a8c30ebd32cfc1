/*
 * Lists series for a single tag, each row showing the name, up to four tag names, a follower count
 * and an add button. seriesIds starts from the series already linked to the tag, and those rows
 * show a disabled "added" button. A tap on a row's button adds the id to that set, redraws the
 * list, sends a vote linking the series to the tag through NetworkMgr, and records a tracking
 * event. A single shared click listener gets the series and row position from tags that getView
 * stores on each button.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.api.SeriesTagVoteApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class PopupAddSeriesToTagAdapter extends ImageAdapter implements IHHListAdapter<Series> {

    private static final String GA_PREFIX = "seriesList";
    /**
     * One listener instance serves every row and learns which row was tapped from the button's
     * view tags.
     */
    private final AddSeriesListener addSeriesListener = new AddSeriesListener();

    private final Tag tag;

    /**
     * Ids of series shown as already added. Filled from the tag's SeriesTags in the constructor
     * and extended in memory on each click.
     */
    private final Set<String> seriesIds;
    private final BaseActivity activity;

    private List<Series> serieses = new ArrayList<Series>();

    private final String prefix;

    public PopupAddSeriesToTagAdapter(BaseActivity activity, String prefix, Tag tag) {
        this.activity = activity;
        this.tag = tag;
        this.seriesIds = new HashSet<String>();
        this.prefix = prefix;

        if (tag.getSeriesTags() != null) {
            for (SeriesTag seriesTag : tag.getSeriesTags()) {
                this.seriesIds.add(seriesTag.getSeriesId());
            }
        }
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
            holder.BtnAdd = (Button) convertView.findViewById(R.id.BtnAdd);
            holder.Title = (TextView) convertView.findViewById(R.id.Title);
            holder.Statics = (TextView) convertView.findViewById(R.id.Statics);
            holder.Tags = (TextView) convertView.findViewById(R.id.Tags);

            holder.Image = (ImageView) convertView.findViewById(R.id.Image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Series series = serieses.get(position);

        holder.Title.setText(series.getName());
        StringBuilder sb = new StringBuilder();
        // The sort below runs on the list returned by getTags in place, before the first four
        // names are taken from it.
        final List<Tag> tags = series.getTags();
        if (tag != null) {
            // Tags of type 10, 8, 7 and 3 come first, in that order
            Collections.sort(tags, new Comparator<Tag>() {

                @Override
                public int compare(Tag lhs, Tag rhs) {
                    // Types other than 10, 8, 7 and 3 compare as equal, so the stable sort keeps
                    // their relative order. For example, types [5, 3, 10, 8, 2] become [10, 8, 3,
                    // 5, 2].
                    int ret = 0;
                    if (lhs.getT() == 10 && rhs.getT() != 10) {
                        ret = -1;
                    } else if (rhs.getT() == 10
                            && lhs.getT() != 10) {
                        ret = 1;
                    } else if (lhs.getT() == 8 && rhs.getT() != 8) {
                        ret = -1;
                    } else if (rhs.getT() == 8
                            && lhs.getT() != 8) {
                        ret = 1;
                    } else if (lhs.getT() == 7 && rhs.getT() != 7) {
                        ret = -1;
                    } else if (rhs.getT() == 7
                            && lhs.getT() != 7) {
                        ret = 1;
                    } else if (lhs.getT() == 3
                            && rhs.getT() != 3) {
                        ret = -1;
                    } else if (rhs.getT() == 3
                            && lhs.getT() != 3) {
                        ret = 1;
                    }
                    return ret;
                }
            });
        }
        // Joins at most four names with single spaces. Tags A, B, C, D and E give "A B C D", and
        // no tags give an empty string.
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
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the series
            // has followers.
            holder.Statics.setVisibility(View.INVISIBLE);
        }
        // Recycled rows are reset in both branches, so a button disabled for one series never
        // stays disabled for another.
        if (seriesIds.contains(series.getId())) {
            holder.BtnAdd.setText("已添加");
            holder.BtnAdd.setEnabled(false);
        } else {
            holder.BtnAdd.setText("添  加");
            holder.BtnAdd.setEnabled(true);
        }

        // Resets to the default picture before any load, so a series without an image does not
        // keep the previous row's picture.
        holder.Image.setImageResource(this.getDefaultImageResource());
        if (series.getImage() != null) {
            this.loadImage(series.getImage().getUrl(), holder.Image);
        }

        // The click listener reads these two tags, so both must be set on every bind.
        holder.BtnAdd.setTag(R.id.Series, series);
        holder.BtnAdd.setTag(R.id.Position, position);
        holder.BtnAdd.setOnClickListener(addSeriesListener);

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

            // Adding the id and redrawing before sending the request makes the button turn to its
            // added state right away.
            seriesIds.add(series.getId());
            notifyDataSetChanged();
            NetworkMgr.getInstance().startSync(new SeriesTagVoteApi(series.getId(), tag.getId()));

            // Events are named "seriesList_" plus the row position, e.g. "seriesList_3" for the
            // fourth row.
            activity.trackEvent(prefix, GA_PREFIX + "_" + pos);
        }

    }
}
