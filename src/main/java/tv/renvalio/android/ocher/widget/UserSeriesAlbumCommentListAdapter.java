/*
 * Backs a list of comments on a user series album, one row per comment. Comments enter through
 * setListData in batches or addData singly, and both drop any comment whose id is already in
 * displayedIds before notifying the list. getView binds avatar, nickname, time and content,
 * building the content as HTML so a reply can show a colored @nick ahead of the escaped text. It
 * also stores the comment on the row view under R.id.Comment, so the listener given to
 * setOnItemClickListener can read it from the clicked view; each row tap also logs an event under
 * the prefix.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.UserSeriesAlbumComment;
import tv.renvalio.android.misc.UnixTimestampUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.UserProfileActivity;
import tv.renvalio.android.widget.IHHListAdapter;

public class UserSeriesAlbumCommentListAdapter extends BaseAdapter implements
        IHHListAdapter<UserSeriesAlbumComment> {

    private final BaseActivity activity;
    private List<UserSeriesAlbumComment> commentList;
    /**
     * Ids of comments already added; both add paths check it, so neither adds a second comment
     * with the same id.
     */
    private Set<String> displayedIds = new HashSet<String>();
    private LayoutInflater inflater;
    /**
     * Optional; while null, a row tap only logs the click event.
     */
    private View.OnClickListener onItemClickListener;
    private final String prefix;

    public UserSeriesAlbumCommentListAdapter(BaseActivity activity, String prefix) {
        this.activity = activity;
        this.prefix = prefix;
        commentList = new ArrayList<UserSeriesAlbumComment>();
        displayedIds = new HashSet<String>();
        inflater =
                (LayoutInflater) this.activity.getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return commentList.size();
    }

    @Override
    public UserSeriesAlbumComment getItem(int position) {
        return commentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.user_series_album_comment_list_item, null);
            holder = new ViewHolder();
            holder.avatarImage = (ImageView) convertView.findViewById(R.id.ownerAvaterImageView);
            holder.nick = (TextView) convertView.findViewById(R.id.OwnerNickNameTextView);
            holder.time = (TextView) convertView.findViewById(R.id.TimeTextView);
            holder.content = (TextView) convertView.findViewById(R.id.Content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final UserSeriesAlbumComment comment = getItem(position);

        // Placeholder first, so a recycled row does not keep another user's avatar while loading
        // or when the comment has no owner.
        holder.avatarImage.setImageResource(R.drawable.user_default_image);
        if (comment.getOwner() != null) {
            ImageLoader.getInstance().displayImage(comment.getOwner().getAvatarUrl(),
                    holder.avatarImage);
            holder.nick.setText(comment.getOwner().getNick());

            // 点击头像跳转用户详情页
            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity.getApplicationContext(),
                            UserProfileActivity.class);
                    intent.putExtra("userId", comment.getOwner().getId());
                    activity.startActivity(intent);
                }
            });
        } else {
            // Clearing both the nickname and the listener stops a recycled row from showing a
            // previous owner's nick or opening that owner's profile.
            holder.nick.setText("");
            holder.avatarImage.setOnClickListener(null);
        }
        // The inserted time is passed to UnixTimestampUtils for display text.
        holder.time.setText(UnixTimestampUtils.changeTimestampToStr(comment.getInsertedTime()));

        StringBuilder sb = new StringBuilder();
        // The @nick prefix needs both the related comment and its owner. Nick and content pass
        // through htmlEncode, so only the font tag is parsed as markup; a reply to "a<b" with
        // content "hi" becomes "<font color='#ff5252'>@a&lt;b</font> hi".
        if (comment.getRelatedComment() != null
                && comment.getRelatedComment().getOwner() != null) {
            sb.append("<font color='#ff5252'>@"
                    + htmlEncode(comment.getRelatedComment().getOwner().getNick())
                    + "</font> ");
        }

        sb.append(htmlEncode(comment.getContent()));
        holder.content.setText(Html.fromHtml(sb.toString()));

        // A keyed tag, separate from the untagged ViewHolder slot, so both can live on the same
        // row view.
        convertView.setTag(R.id.Comment, comment);
        // Replaced on every bind so the logged position matches the row's current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(view);
                }

                activity.trackEvent(UserSeriesAlbumCommentListAdapter.this.prefix,
                        ("item_" + position) + ".click");
            }
        });

        return convertView;
    }

    @Override
    public List<UserSeriesAlbumComment> getListData() {
        return commentList;
    }

    @Override
    public boolean setListData(List<UserSeriesAlbumComment> data) {
        for (UserSeriesAlbumComment item : data) {
            if (!this.displayedIds.contains(item.getId())) {
                this.displayedIds.add(item.getId());
                commentList.add(item);
            }
        }

        notifyDataSetChanged();
        return false;
    }

    /**
     * Unlike setListData, notifies the list only when the comment was actually added.
     */
    public void addData(UserSeriesAlbumComment data) {
        if (!displayedIds.contains(data.getId())) {
            displayedIds.add(data.getId());
            commentList.add(data);
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.onItemClickListener = listener;
    }

    private static String htmlEncode(String text) {
        // A null string becomes the literal text "null" instead of failing; anything else is
        // escaped by TextUtils.htmlEncode.
        return text == null ? "null" : TextUtils.htmlEncode(text);
    }

    private class ViewHolder {

        public ImageView avatarImage;
        public TextView content;
        public TextView nick;
        public TextView time;
    }
}
