/*
 * Shows a growing list of series entries for a tag. Each row has a title, up to five sorted tag
 * names, a vote button, an image, and either a star rating or a follower count. setListData
 * appends only entries whose id has not been seen, tracked in seriesTagIds. getView binds a row
 * and stores its position and SeriesTag as view tags, which the two nested click listeners read
 * back. One listener toggles the vote through NetworkMgr and updates the count locally; the other
 * opens SeriesActivity with the category chosen from the prefix in the constructor.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.api.SeriesTagUnvoteApi;
import tv.renvalio.android.api.SeriesTagVoteApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class SeriesTagAdapter extends ImageAdapter implements IHHListAdapter<SeriesTag> {

    private class ViewHolder {
        public TextView btnText;
        public ImageView btnIcon;
        public View btnUp;
        public ImageView Image;
        public View Line;
        public TextView SeriesStatics;
        public TextView Statics;
        public TextView Tags;
        public TextView Tips;
        public TextView Title;
    }

    private final BaseActivity activity;
    private final SeriesTagBtnUpListener seriesTagBtnUpListener;
    private final SeriesTagListener seriesTagListener;
    private List<SeriesTag> seriesTags;
    private final String prefix;
    String[] allCategory = {"tvplay", "movie", "star", "anime", "variety", "documentary"};
    String category = "default";    //关键字
    private boolean isTencent = false;

    private Set<String> seriesTagIds; //已经添加过的条目ID

    public SeriesTagAdapter(BaseActivity activity, String prefix) {
        super();
        this.activity = activity;
        this.seriesTags = new ArrayList<SeriesTag>();
        this.prefix = prefix;
        seriesTagBtnUpListener = new SeriesTagBtnUpListener();
        seriesTagListener = new SeriesTagListener();
        isTencent = activity.getSharedPreferences("share", Context.MODE_PRIVATE).getBoolean("tencent", false);

        // The first array entry contained in the prefix wins. A prefix containing both "anime" and
        // "movie" yields "movie", which comes earlier; no match leaves "default".
        for(int i=0; i<allCategory.length; i++) {
            if(prefix.contains(allCategory[i])) {
                category = allCategory[i];
                break;
            }
        }
        seriesTagIds = new HashSet<String>();
    }

    @Override
    public int getCount() {
        return seriesTags.size();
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
    public List<SeriesTag> getListData() {
        // Returns the live list itself, so changes made by the caller show in the adapter.
        return seriesTags;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;
        if (convertView == null) {
            view = activity.getLayoutInflater().inflate(R.layout.series_tag_element, null);
            holder = new ViewHolder();
            holder.btnIcon = (ImageView)view.findViewById(R.id.btnIcon);
            holder.btnText = (TextView)view.findViewById(R.id.btnText);
            holder.btnUp = view.findViewById(R.id.btnUp);
            holder.Image = (ImageView)view.findViewById(R.id.Image);
            holder.Line = view.findViewById(R.id.Line);
            holder.SeriesStatics = (TextView)view.findViewById(R.id.SeriesStatics);
            holder.Statics = (TextView)view.findViewById(R.id.Statics);
            holder.Tags = (TextView)view.findViewById(R.id.Tags);
            holder.Tips = (TextView)view.findViewById(R.id.Tips);
            holder.Title = (TextView)view.findViewById(R.id.Title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SeriesTag seriesTag = seriesTags.get(position);
        Series series = seriesTag.getSeries();

        // Rows for a prefix containing groupTag hide the vote button and divider. Nothing here
        // shows them again, which is consistent because every row of one adapter shares the
        // prefix.
        if(prefix.contains("groupTag")) {
            holder.btnUp.setVisibility(View.GONE);
            holder.Line.setVisibility(View.GONE);
        }

        holder.Title.setText(series.getName());

        boolean isMovie = false;
        StringBuilder tags = new StringBuilder();

        List<Tag> ts = series.getTags();

        // Sorts the series' own tag list in place, putting types 10, 8, 7 and 3 first in that
        // order. All other types compare equal, and Collections.sort is stable, so they keep their
        // relative order.
        Collections.sort(ts, new Comparator<Tag>() {
            @Override
            public int compare(Tag tag1, Tag tag2) {
                if(tag1.getT() == 10 && tag2.getT() != 10) {
                    return -1;
                }
                if(tag2.getT() == 10 && tag1.getT() != 10) {
                    return 1;
                }

                if(tag1.getT() == 8 && tag2.getT() != 8) {
                    return -1;
                }
                if(tag2.getT() == 8 && tag1.getT() != 8) {
                    return 1;
                }

                if(tag1.getT() == 7 && tag2.getT() != 7) {
                    return -1;
                }
                if(tag2.getT() == 7 && tag1.getT() != 7) {
                    return 1;
                }

                if(tag1.getT() == 3 && tag2.getT() != 3) {
                    return -1;
                }
                if(tag2.getT() == 3 && tag1.getT() != 3) {
                    return 1;
                }
                return 0;
            }
        });


        // Looks only at the first five sorted tags and skips type 4 ones, so fewer than five names
        // may show. If two of those five are type 4, three names appear.
        for (int i = 0; i < ts.size() && i < 5; i++) {
            if (ts.get(i).getT() != 4) {
                if (tags.length() > 0) {
                    tags.append(' ');
                }
                tags.append(ts.get(i).getName());
            }
        }


        // A type 4 tag named 电影 marks the series as a movie. This switches which statistic is
        // shown and allows the no-source tip.
        for (Tag tag : ts) {
            if (tag.getT() == 4) {
                if (tag.getName().equals("电影")) {
                    isMovie = true;
                    break;
                }
            }
        }

        holder.Tags.setText(tags.toString());

        // The icon and count follow the entry's voted state, which SeriesTagBtnUpListener flips
        // before redrawing.
        if(seriesTag.isVoted()) {
            holder.btnIcon.setImageResource(R.drawable.digg_focus);
        }
        else {
            holder.btnIcon.setImageResource(R.drawable.digg);
        }
        holder.btnText.setText(String.valueOf(seriesTag.getVoteCount()));

        // Resetting to the default first means a recycled row, or one with no URL, never keeps the
        // previous entry's picture.
        holder.Image.setImageResource(getDefaultImageResource());
        String imgUrl = series.getImageUrl(60, 80);
        if (!TextUtils.isEmpty(imgUrl)) {
            loadImage(imgUrl, holder.Image);
        }

        if(isMovie) {
            if(series.getScore() != null && series.getScore() > 0) {
                SpannableStringBuilder statics = new SpannableStringBuilder();
                // One red star per two score points, so a score of 8 gives four stars.
                for (int i = 0; i < series.getScore() / 2; i++) {
                    statics.append(Html.fromHtml("<font color='#BF1313'>" + "\u2605".toString() + "</font>&nbsp;"));
                }
                holder.Statics.setText(statics);
                holder.Statics.setVisibility(View.VISIBLE);
            }
            else {
                holder.Statics.setVisibility(View.GONE);
            }
            holder.SeriesStatics.setVisibility(View.GONE);
        }
        else {
            // Non-movies show the follower count instead of stars, and hide it when the count is
            // missing or zero.
            if (series.getFollowCount() != null && series.getFollowCount() > 0) {
                holder.SeriesStatics.setText(Html.fromHtml(
                        "<font color='#BF1313'>" + series.getFollowCount() + "</font>&nbsp;人追看"));
                holder.SeriesStatics.setVisibility(View.VISIBLE);
            }
            else {
                holder.SeriesStatics.setVisibility(View.GONE);
            }
            holder.Statics.setVisibility(View.GONE);
        }

        // Only a movie with a missing or zero total episode count gets the tip; every other row
        // hides it.
        if(isMovie && (series.getTotalEpisodeCount() == null || series.getTotalEpisodeCount() == 0)) {
            holder.Tips.setText("暂无片源");
            holder.Tips.setVisibility(View.VISIBLE);
        }
        else {
            holder.Tips.setVisibility(View.GONE);
        }


        // Position and entry travel with the row and its vote button as keyed tags, because the
        // shared listeners receive only the clicked view.
        view.setTag(R.id.Position, position);
        view.setTag(R.id.SeriesTag, seriesTag);
        holder.btnUp.setTag(R.id.Position, position);
        holder.btnUp.setTag(R.id.SeriesTag, seriesTag);

        holder.btnUp.setOnClickListener(seriesTagBtnUpListener);
        view.setOnClickListener(seriesTagListener);
        return view;
    }

    @Override
    public boolean setListData(List<SeriesTag> data) {
        // Appends rather than replaces. Entries whose id was already added are skipped, including
        // duplicates within the same batch, and the method returns false in every case.
        for(SeriesTag seriesTag: data) {
            if(!seriesTagIds.contains(seriesTag.getId())) {
                seriesTags.add(seriesTag);
                seriesTagIds.add(seriesTag.getId());
            }
        }
        notifyDataSetChanged();
        return false;
    }

    public class SeriesTagBtnUpListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.Position);
            SeriesTag seriesTag = (SeriesTag) v.getTag(R.id.SeriesTag);
            // The request follows the state before the toggle, so a voted entry is unvoted. The
            // count then moves one step in the same direction before the flag flips: voted with 5
            // becomes unvoted with 4.
            if (seriesTag.isVoted()) {
                NetworkMgr.getInstance().startSync(new SeriesTagUnvoteApi(seriesTag.getSeriesId(), seriesTag.getTagId()));
            } else {
                NetworkMgr.getInstance().startSync(new SeriesTagVoteApi(seriesTag.getSeriesId(), seriesTag.getTagId()));
            }
            seriesTag.setVoteCount(seriesTag.getVoteCount() + (seriesTag.isVoted() ? -1 : 1));
            seriesTag.setVoted(!seriesTag.isVoted());
            // Checked after the flip, so the event names the new state.
            if (seriesTag.isVoted()) {
                activity.trackEvent(prefix, "digg");
            } else {
                activity.trackEvent(prefix, "undigg");
            }
            notifyDataSetChanged();
        }
    }

    public class SeriesTagListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.Position);
            SeriesTag seriesTag = (SeriesTag) v.getTag(R.id.SeriesTag);
            Intent intent = new Intent(activity, SeriesActivity.class);
            // Passes the series and the constructor's category. The tracked event uses a 1-based
            // row number, e.g. "click3" for position 2.
            intent.putExtra("series", seriesTag.getSeries());
            intent.putExtra("keyword", category);
            activity.startActivity(intent);
            activity.trackEvent(prefix, "click" + (position + 1));
        }
    }

}
