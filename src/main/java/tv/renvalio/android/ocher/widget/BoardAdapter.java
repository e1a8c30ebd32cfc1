/*
 * Binds a list of boards to rows showing an image, a name, up to two hot topic titles and a badge
 * counting new activity. The badge count is the board's topic count plus topic comment count,
 * minus the total saved in CachedData under "Board.Viewed.TotalCount:" and the board id. Clicking
 * a row opens SeriesTopicListActivity for that board, saves the current total so the badge drops
 * to zero, and records a tracking event under the prefix. Data arrives through setListData, which
 * replaces the list and refreshes the list view.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Board;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesTopicListActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.RoundImageView;

/**
 * 话题列表的adapter
 */
public class BoardAdapter extends BaseAdapter implements IHHListAdapter<Board> {
    /**
     * Used for the application context, for starting the topic list screen and for tracking
     * events.
     */
    private final BaseActivity activity;
    /**
     * Passed as the first argument of every trackEvent call made from a row click.
     */
    private final String prefix;
    private LayoutInflater inflater;
    /**
     * Stays null until setListData is called, and getCount treats null as an empty list.
     */
    private List<Board> boardList;

    private class ViewHolder {
        public RoundImageView imageView;
        public TextView boardNameTextView;
        public TextView boardCountTextView;
        public TextView hotTopicTitleTextView1;
        public TextView hotTopicTitleTextView2;
    }

    public BoardAdapter(BaseActivity activity, String prefix) {
        this.activity = activity;
        this.prefix = prefix;
        // Taken from the application context rather than the activity itself.
        inflater = (LayoutInflater)activity.getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return boardList == null ? 0 : boardList.size();
    }

    @Override
    public Board getItem(int position) {
        return boardList == null ? null : boardList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the board id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view = convertView;
        // A new row is inflated only when there is no view to recycle, and its holder is kept in
        // the tag so later binds skip the findViewById lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.board_element, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (RoundImageView) view.findViewById(R.id.ImageView);
            viewHolder.boardNameTextView = (TextView) view.findViewById(R.id.BoardNameTextView);
            viewHolder.boardCountTextView = (TextView) view.findViewById(R.id.BoardCountTextView);
            viewHolder.hotTopicTitleTextView1 = (TextView) view.findViewById(R.id.HotTopicTitleTextView1);
            viewHolder.hotTopicTitleTextView2 = (TextView) view.findViewById(R.id.HotTopicTitleTextView2);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        final Board board = getItem(position);

        // 图片
        viewHolder.imageView.setImageResource(R.drawable.default_image);
        // A recycled row may still have a load pending for an earlier board, so it is cancelled
        // before the new image is requested.
        ImageLoader.getInstance().cancelDisplayTask(viewHolder.imageView);
        // Without a non-empty URL the default image set just above stays. Otherwise the URL is
        // requested at 50dp by 50dp converted to pixels.
        if (board.getImage() != null && !TextUtils.isEmpty(board.getImage().getUrl())) {
            ImageLoader.getInstance().displayImage(
                    board.getImage().getUrl(
                            DensityUtil.dip2px(activity.getApplicationContext(), 50),
                            DensityUtil.dip2px(activity.getApplicationContext(), 50)),
                    viewHolder.imageView);
        }

        // 话题名称
        viewHolder.boardNameTextView.setText(board.getName());

        // 已读数据
        CachedData cachedData = CachedData.readFromDatabase("Board.Viewed.TotalCount:" + board.getId());
        // With nothing cached every topic and comment counts as new.
        int viewedTotalCount = 0;
        if (cachedData != null && cachedData.getData() != null) {
            // The cached value is parsed from its string form, and the click handler stores it as
            // an int.
            viewedTotalCount = Integer.valueOf(String.valueOf(cachedData.getData()));
        }

        List<TextView> hotTopicTitleViews = new ArrayList<>();
        hotTopicTitleViews.add(viewHolder.hotTopicTitleTextView1);
        hotTopicTitleViews.add(viewHolder.hotTopicTitleTextView2);
        // Both slots are set on every bind, shown or hidden, because a recycled row keeps the last
        // board's state. With a single hot topic name, the first slot shows "· " and the name, and
        // the second slot is hidden.
        for (int i = 0; i < hotTopicTitleViews.size(); i++) {
            if (i < board.getHotTopicNames().length && !TextUtils.isEmpty(board.getHotTopicNames()[i])) {
                hotTopicTitleViews.get(i).setText("· " + board.getHotTopicNames()[i]);
                hotTopicTitleViews.get(i).setVisibility(View.VISIBLE);
            } else {
                hotTopicTitleViews.get(i).setVisibility(View.GONE);
            }
        }

        // Example: 120 comments and 30 topics give 150. With 40 viewed, newCount is 110 and the
        // badge reads "99+". With 150 viewed, the badge is hidden.
        final int topicTotalCount = board.getTopicCommentCount() + board.getTopicCount();
        int newCount = topicTotalCount - viewedTotalCount;
        if (newCount > 0) {
            viewHolder.boardCountTextView.setText(newCount > 99 ? "99+" : String.valueOf(newCount));
            viewHolder.boardCountTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.boardCountTextView.setVisibility(View.GONE);
        }

        // A final copy so that the click listener can hide this row's badge.
        final TextView boardCountTextView = viewHolder.boardCountTextView;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity.getApplicationContext(), SeriesTopicListActivity.class);
                i.putExtra("board_id", board.getId());
                i.putExtra("title", board.getName());
                activity.startActivity(i);

                // 标记已读的状态
                boardCountTextView.setVisibility(View.GONE);

                CachedData cachedData = new CachedData();
                // Saves the total as it was when the row was bound, so the next bind gives 0 new
                // until the board's counts grow.
                cachedData.setData(topicTotalCount);
                cachedData.setUpdatedAt(System.currentTimeMillis());
                cachedData.save(DataMgr.getInstance(), "Board.Viewed.TotalCount:" + board.getId());

                // The event label joins the text and the position, so position 3 gives
                // "board.click3".
                activity.trackEvent(prefix, "board.click" + position);
            }
        });
        return view;
    }

    @Override
    public List<Board> getListData() {
        return boardList;
    }

    @Override
    public boolean setListData(List<Board> data) {
        // Keeps the caller's list itself, so any later change to it shows on the next refresh. The
        // method always returns false.
        boardList = data;
        notifyDataSetChanged();
        return false;
    }
}
