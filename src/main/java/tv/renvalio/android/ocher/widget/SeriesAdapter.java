/*
 * Shows a list of series rows, each with a poster, title, score, two meta lines and a status tip,
 * and opens SeriesActivity for the tapped series. setListData appends incoming series and skips
 * any id in the excluded list or already added, so loading more pages does not duplicate rows.
 * existedIds and serieses grow together, and this class never clears them. getView stores the row
 * position and series as keyed view tags, and SeriesListener reads them on click to build the
 * intent and send a tracking event. When built with isNewTopic true, rows created here get no
 * click listener.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.misc.StringUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class SeriesAdapter extends ImageAdapter implements IHHListAdapter<Series> {

    /**
     * One instance is shared by every row and relies on getView having set the R.id.Position and
     * R.id.Series tags on the clicked view. The tracked label is 1-based, so position 0 sends
     * "series1".
     */
    public class SeriesListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (Integer)v.getTag(R.id.Position);
            Series series = (Series)v.getTag(R.id.Series);

            Intent intent = new Intent(activity, SeriesActivity.class);
            intent.putExtra("series", series);
            activity.startActivity(intent);

            activity.trackEvent(prefix, "series" + (position + 1));
        }
    }

    private final BaseActivity activity;

    /**
     * Optional ids for setListData to skip; null means nothing is excluded. It is read only when
     * data is added, so setting it does not remove rows that are already in the list.
     */
    private List<String> excludedIdList;
    /**
     * Ids already appended by setListData, used to drop duplicates both within one call and across
     * calls.
     */
    private Set<String> existedIds;
    /**
     * When true, getView does not attach seriesListener to the row.
     */
    private boolean isNewTopic;
    private final String prefix;
    private List<Series> serieses;
    private final SeriesListener seriesListener;
    
    public SeriesAdapter(BaseActivity activity, String prefix) {
        this(activity, prefix, false);
    }

    public SeriesAdapter(BaseActivity activity, String prefix, boolean isNewTopic) {
        this.activity = activity;
        this.serieses = new ArrayList<Series>();
        this.prefix = prefix;
        seriesListener = new SeriesListener();
        this.isNewTopic = isNewTopic;
        this.existedIds = new HashSet<String>();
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
    public Object getItem(int pos) {
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public List<Series> getListData() {
        return serieses;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.series_element, null);
            holder.Image = (ImageView) convertView.findViewById(R.id.Image);
            holder.Title = (TextView) convertView.findViewById(R.id.Title);
            holder.Tips = (TextView) convertView.findViewById(R.id.Tips);
            holder.Score = (TextView) convertView.findViewById(R.id.Score);
            holder.Meta1 = (TextView) convertView.findViewById(R.id.Meta1);
            holder.Meta2 = (TextView) convertView.findViewById(R.id.Meta2);
            // The holder goes in the unkeyed tag slot, while position and series use keyed tags
            // later, so both can sit on the same view.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        Series series = serieses.get(position);

        holder.Title.setText(series.getName());

        boolean isMovie = false;
        boolean isTVPlay = false;

        // Scans every tag. A tag with type value 4 and the movie name sets isMovie, and one with
        // the TV-drama name sets isTVPlay. Both flags can be true if both tags are present.
        List<Tag> tagList = series.getTags();
        for (Tag tag : tagList){
            if (tag.getT() == 4 && tag.getName().equals("电影")){
                isMovie = true;
            } else if (tag.getT() == 4 && tag.getName().equals("电视剧")){
                isTVPlay = true;
            }
        }

        holder.Meta1.setText(StringUtils.implode(SeriesUtils.getSeriesBasicMetas(series), " / "));
        // The score shows only when it is non-null and positive. A null or zero score hides the
        // view, so a recycled row does not keep the previous row's score visible.
        if (series.getScore() != null && series.getScore() > 0) {
            holder.Score.setText(String.valueOf(series.getScore()));
            holder.Score.setVisibility(View.VISIBLE);
        } else {
            holder.Score.setVisibility(View.GONE);
        }

        List<String> staffMetas = SeriesUtils.getSeriesStaffMetas(series);
        if (staffMetas.size() > 0){
            holder.Meta2.setText(StringUtils.implode(staffMetas, " / "));
            holder.Meta2.setVisibility(View.VISIBLE);
        }else{
            holder.Meta2.setVisibility(View.GONE);
        }

        String imageUrl = series.getImageUrl(
                activity.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.hs_global_list_series_image_width),
                activity.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.hs_global_list_series_image_height)
        );
        // Resetting to the placeholder first keeps a recycled row from showing the previous
        // series' image while the new one loads, or when the URL is empty.
        holder.Image.setImageResource(R.drawable.default_image);
        if (!TextUtils.isEmpty(imageUrl)){
            loadImage(imageUrl, holder.Image);
        }

        // The first matching branch wins. A pre-release movie gets the trailer tip even if it has
        // no episodes. A released movie with a null or zero episode count gets the no-source tip.
        // A pre-release TV drama gets the not-yet-aired tip. Anything else hides the tip.
        if (isMovie && series.getStatus() == Series.STATUS_PRE_RELEASE){
            holder.Tips.setText("预告片");
            holder.Tips.setVisibility(View.VISIBLE);
        } else if(isMovie && (series.getTotalEpisodeCount() == null || series.getTotalEpisodeCount() == 0)){
            holder.Tips.setText("暂无片源");
            holder.Tips.setVisibility(View.VISIBLE);
        } else if(isTVPlay && series.getStatus() == Series.STATUS_PRE_RELEASE) {
            holder.Tips.setText("尚未开播");
            holder.Tips.setVisibility(View.VISIBLE);
        } else {
            holder.Tips.setVisibility(View.GONE);
        }

        // These tags are rewritten on every bind because recycled views still carry the previous
        // row's position and series.
        convertView.setTag(R.id.Position, position);
        convertView.setTag(R.id.Series, series);
        if(!isNewTopic){
            convertView.setOnClickListener(seriesListener);
        }
        return convertView;
    }

    @Override
    public boolean setListData(List<Series> data) {
        // Appends rather than replaces. For example, with ids {a, b} already present, data [b, c,
        // c] adds c exactly once.
        for(Series series : data){
            if (excludedIdList != null && excludedIdList.contains(series.getId())){
                continue;
            }
            if (existedIds.contains(series.getId())){
                continue;
            }
            existedIds.add(series.getId());
            serieses.add(series);
        }

        notifyDataSetChanged();

        return false;
    }

    public List<String> getExcludedIdList() {
        return excludedIdList;
    }

    public void setExcludedIdList(List<String> excludedIdList) {
        this.excludedIdList = excludedIdList;
    }

    private class ViewHolder {
        public ImageView Image;
        public TextView Title;
        public TextView Tips;
        public TextView Score;
        public TextView Meta1;
        public TextView Meta2;
    }
}
