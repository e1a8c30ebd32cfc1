/*
 * Backs a list of series entries inside a user series album, one row per item, adding items
 * through setListData with duplicate ids dropped. getView fills a row from the item's series:
 * cover image, name, a score when positive, two meta lines from SeriesUtils, and a recommendation
 * line built as HTML with the description escaped. A follow button sends a follow or unfollow
 * request based on its selected state, then flips that state and the series' followed flag;
 * tapping the row opens SeriesActivity with the series id. Each tap logs an event under the
 * constructor's prefix; rows whose item has no series get only the placeholder image.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.api.SeriesFollowApi;
import tv.renvalio.android.api.SeriesUnfollowApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.UserSeriesAlbumItem;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.misc.StringUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.RoundImageView;

public class UserSeriesAlbumItemListAdapter extends BaseAdapter implements
        IHHListAdapter<UserSeriesAlbumItem> {

    private final BaseActivity activity;
    private List<UserSeriesAlbumItem> itemList;
    /**
     * Ids of items already added; setListData skips any item whose id is in here, and nothing in
     * this adapter clears it.
     */
    private Set<String> displayedIds = new HashSet<String>();
    private LayoutInflater inflater;
    private final String prefix;

    public UserSeriesAlbumItemListAdapter(BaseActivity activity, String prefix) {
        this.activity = activity;
        this.prefix = prefix;
        itemList = new ArrayList<UserSeriesAlbumItem>();
        displayedIds = new HashSet<String>();

        inflater =
                (LayoutInflater) this.activity.getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public UserSeriesAlbumItem getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.user_series_album_list_item, null);

            holder = new ViewHolder();
            holder.image = (RoundImageView) convertView.findViewById(R.id.Image);
            holder.title = (TextView) convertView.findViewById(R.id.Title);
            holder.score = (TextView) convertView.findViewById(R.id.Score);
            holder.meta1 = (TextView) convertView.findViewById(R.id.Meta1);
            holder.meta2 = (TextView) convertView.findViewById(R.id.Meta2);
            holder.description = (TextView) convertView.findViewById(R.id.Description);
            holder.followButton = convertView.findViewById(R.id.FollowButton);

            // Radius and setDisableRight are set only at inflation, so recycled rows keep them
            // without repeating the work.
            holder.image.setRectAdius(
                    activity.getResources().getDimensionPixelSize(R.dimen.hs_global_radius));
            holder.image.setDisableRight(true);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final UserSeriesAlbumItem item = getItem(position);

        // Placeholder first, so a recycled row does not show a previous series' cover while
        // loading, when the URL is empty, or when there is no series.
        holder.image.setImageResource(R.drawable.default_image_vertical);
        if (item.getSeries() != null) {
            // Requests the cover URL sized to 120 by 160 dp converted to pixels; an empty URL
            // leaves the placeholder.
            String
                    imageUrl =
                    item.getSeries().getImageUrl(
                            DensityUtil.dip2px(activity.getApplicationContext(), 120),
                            DensityUtil.dip2px(activity.getApplicationContext(), 160));
            if (!TextUtils.isEmpty(imageUrl)) {
                ImageLoader.getInstance().displayImage(imageUrl, holder.image);
            }

            holder.title.setText(item.getSeries().getName());

            // A null, zero or negative score hides the view with GONE, freeing its space, unlike
            // the meta and description lines, which use INVISIBLE and keep theirs.
            if (item.getSeries().getScore() != null && item.getSeries().getScore() > 0) {
                holder.score.setVisibility(View.VISIBLE);
                holder.score.setText(String.valueOf(item.getSeries().getScore()));
            } else {
                holder.score.setVisibility(View.GONE);
            }

            List<String> basicMetas = SeriesUtils.getSeriesBasicMetas(item.getSeries());

            if (basicMetas.size() == 0) {
                holder.meta1.setVisibility(View.INVISIBLE);
            } else {
                holder.meta1.setVisibility(View.VISIBLE);
                // Meta values are joined with " / " as separator into one line.
                holder.meta1.setText(StringUtils.implode(basicMetas, " / "));
            }

            List<String> staffMetas = SeriesUtils.getSeriesStaffMetas(item.getSeries());
            if (staffMetas.size() == 0) {
                holder.meta2.setVisibility(View.INVISIBLE);
            } else {
                holder.meta2.setVisibility(View.VISIBLE);
                holder.meta2.setText(StringUtils.implode(staffMetas, " / "));
            }

            if (TextUtils.isEmpty(item.getDescription())) {
                holder.description.setVisibility(View.INVISIBLE);
            } else {
                // The description is escaped before the colored prefix is added, so only the font
                // tag is parsed as markup by Html.fromHtml.
                String desc = "<font color='#ff5252'>荐</font>: "
                        + TextUtils.htmlEncode(item.getDescription());
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(Html.fromHtml(desc));
            }

            // The button's selected state mirrors the series' followed flag and is the state the
            // click handler reads to choose the request.
            holder.followButton.setSelected(item.getSeries().isFollowed());
            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selected means followed, so a tap on a selected button unfollows and any
                    // other tap follows.
                    if (v.isSelected()) {
                        SeriesUnfollowApi
                                unfollowApi =
                                new SeriesUnfollowApi(item.getSeries().getId());
                        NetworkMgr.getInstance().startSync(unfollowApi);
                    } else {
                        SeriesFollowApi
                                followApi =
                                new SeriesFollowApi(item.getSeries().getId());
                        NetworkMgr.getInstance().startSync(followApi);
                    }

                    // After the request call, the button flips and the series' flag is set to
                    // match it, so a later rebind shows the new state.
                    v.setSelected(!v.isSelected());
                    item.getSeries().setFollowed(v.isSelected());

                    // The event name joins the row position and series name, e.g. "follow_3_" plus
                    // the name plus ".click".
                    activity.trackEvent(UserSeriesAlbumItemListAdapter.this.prefix,
                            "follow_" + position + "_" + item.getSeries().getName() + ".click");
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity.getApplicationContext(),
                            SeriesActivity.class);
                    intent.putExtra("seriesId", item.getSeries().getId());
                    activity.startActivity(intent);

                    activity.trackEvent(UserSeriesAlbumItemListAdapter.this.prefix,
                            "item_" + position + "_" + item.getSeries().getName() + ".click");
                }
            });
        }

        return convertView;
    }

    @Override
    public List<UserSeriesAlbumItem> getListData() {
        return itemList;
    }

    @Override
    public boolean setListData(List<UserSeriesAlbumItem> data) {
        for (UserSeriesAlbumItem item : data) {
            if (!this.displayedIds.contains(item.getId())) {
                this.displayedIds.add(item.getId());
                itemList.add(item);
            }
        }

        notifyDataSetChanged();
        return false;
    }

    private class ViewHolder {

        public TextView description;
        public View followButton;
        public RoundImageView image;
        public TextView meta1;
        public TextView meta2;
        public TextView score;
        public TextView title;
    }
}
