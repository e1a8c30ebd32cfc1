/*
 * Feeds a list in which each row shows two user series albums side by side, so rows index pairs of
 * albums rather than single albums. setListData appends only albums whose id has not been seen
 * before, recording ids in displayedTopicIds, and advances currentPage when a non-empty batch
 * arrives after the list already holds albums. getView reuses row views through a ViewHolder
 * holding both cells' views, and fills them from album indices 2n and 2n+1. Tapping a cell opens
 * UserSeriesAlbumActivity with that album's id and logs a click event under the prefix given at
 * construction.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.UserSeriesAlbum;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.UserSeriesAlbumActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.RoundImageView;

public class UserSeriesAlbumAdapter extends BaseAdapter implements IHHListAdapter<UserSeriesAlbum> {

    private final BaseActivity activity;
    private List<UserSeriesAlbum> albumList;
    /**
     * Starts at 0 and counts non-empty batches appended while the list was already non-empty, so
     * the first batch into an empty list does not count.
     */
    private int currentPage = 0;
    /**
     * Ids of albums already added; setListData skips any album whose id is in here, and only
     * resetDisplayedTopicId clears it.
     */
    private Set<String> displayedTopicIds = new HashSet<String>();
    private final String prefix;

    public UserSeriesAlbumAdapter(BaseActivity activity, String prefix) {
        this.activity = activity;
        albumList = new ArrayList<UserSeriesAlbum>();
        this.prefix = prefix;
    }

    @Override
    public int getCount() {
        // Two albums per row
        return (int) Math.ceil(albumList.size() / 2.0);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row position itself, not an album; album data is reached through
        // getListData.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public List<UserSeriesAlbum> getListData() {
        return albumList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater
                    vi =
                    (LayoutInflater) activity.getApplicationContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.user_series_album_list_element, null);

            holder = new ViewHolder();

            // The layout's container must have at least two children, each with a Text and an
            // Image view; child i feeds entry i of every holder list, so the three lists stay
            // aligned by cell.
            ViewGroup container = (ViewGroup) convertView.findViewById(R.id.RelatedAlbumContainer);

            holder.items = new ArrayList<View>();
            holder.items.add(container.getChildAt(0));
            holder.items.add(container.getChildAt(1));

            holder.textViews = new ArrayList<TextView>();
            holder.textViews.add((TextView) container.getChildAt(0).findViewById(R.id.Text));
            holder.textViews.add((TextView) container.getChildAt(1).findViewById(R.id.Text));

            holder.imageViews = new ArrayList<RoundImageView>();
            holder.imageViews.add((RoundImageView) container.getChildAt(0).findViewById(R.id.Image));
            holder.imageViews.add((RoundImageView) container.getChildAt(1).findViewById(R.id.Image));
            // Radius and setDisableBottom are applied only when a row is inflated, so recycled
            // rows keep them without repeating the work.
            holder.imageViews.get(0).setRectAdius(
                    activity.getResources().getDimensionPixelSize(R.dimen.hs_global_radius));
            holder.imageViews.get(0).setDisableBottom(true);
            holder.imageViews.get(1).setRectAdius(
                    activity.getResources().getDimensionPixelSize(R.dimen.hs_global_radius));
            holder.imageViews.get(1).setDisableBottom(true);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Row n shows albums 2n and 2n+1; with 5 albums, row 2 reads index 4, index 5 fails the
        // size check, and the row gets one album.
        List<UserSeriesAlbum> albums = new ArrayList<UserSeriesAlbum>();
        albums.add(albumList.get(position * 2));

        if (position * 2 + 1 < albumList.size()) {
            albums.add(albumList.get(position * 2 + 1));
        }

        // Runs on every bind because a recycled row may have hidden its second cell earlier;
        // INVISIBLE keeps the cell's space in the layout.
        holder.items.get(1).setVisibility(albums.size() < 2 ? View.INVISIBLE : View.VISIBLE);

        for (int i = 0; i < albums.size(); i++) {
            final UserSeriesAlbum album = albums.get(i);
            View item = holder.items.get(i);
            TextView textView = holder.textViews.get(i);
            ImageView imageView = holder.imageViews.get(i);

            textView.setText(album.getTitle());
            // The placeholder is set before any load, so a recycled cell shows neither the
            // previous album's cover while loading nor when the URL is empty.
            imageView.setImageResource(R.drawable.default_image_vertical);
            if (!TextUtils.isEmpty(album.getImage().getUrl())) {
                // Requests the image URL sized to 160 by 213 dp converted to pixels for this
                // device.
                ImageLoader.getInstance()
                        .displayImage(album.getImage().getUrl(
                                DensityUtil.dip2px(activity.getApplicationContext(), 160),
                                DensityUtil.dip2px(activity.getApplicationContext(), 213)),
                                imageView);
            }
            // The listener is replaced on every bind so it captures this row's album rather than
            // one from an earlier use of the view.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent
                            intent =
                            new Intent(activity.getApplicationContext(),
                                    UserSeriesAlbumActivity.class);
                    intent.putExtra("userSeriesAlbumId", album.getId());
                    activity.startActivity(intent);

                    // The event name uses the row position, so both cells of a row log the same
                    // event name.
                    activity.trackEvent(UserSeriesAlbumAdapter.this.prefix,
                            "user_series_album_" + position + ".click");
                }
            });
        }

        return convertView;
    }

    @Override
    public boolean setListData(List<UserSeriesAlbum> data) {
        if (albumList.size() > 0 && data.size() > 0) {
            currentPage++;
        }

        for (int i = 0; i < data.size(); i++) {
            if (!displayedTopicIds.contains(data.get(i).getId())) {
                albumList.add(data.get(i));
                displayedTopicIds.add(data.get(i).getId());
            }
        }
        notifyDataSetChanged();
        return false;
    }

    /**
     * Clears only the id set; albums already in albumList stay, so a later batch may append albums
     * with ids already shown.
     */
    public void resetDisplayedTopicId() {
        displayedTopicIds.clear();
    }

    private class ViewHolder {

        public List<RoundImageView> imageViews;
        public List<View> items;
        public List<TextView> textViews;
    }
}
