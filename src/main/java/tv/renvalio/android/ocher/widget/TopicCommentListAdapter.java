/*
 * Lists the comments of a topic; each row shows avatar, nick, score, date, text, an optional
 * quoted related comment, tappable video thumbnails and a column of images rendered as HTML in a
 * WebView. A set of comment ids sits next to the list so that setListData can skip duplicates.
 * With reload true, each setListData call replaces the list; with false, it appends, and addData
 * appends a single comment. Images clicked in the WebView call back through JavaScriptHandler,
 * which parses a JSON message and opens ImageDetailActivity. Avatar taps open UserProfileActivity
 * for user-owned comments, and video taps go to TopicActivity.playTopicVideo.
 */
package tv.renvalio.android.ocher.widget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Comment;
import tv.renvalio.android.data.TopicVideo;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.misc.ImageUtil;
import tv.renvalio.android.misc.UnixTimestampUtils;
import tv.renvalio.android.ocher.ImageDetailActivity;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.TopicActivity;
import tv.renvalio.android.ocher.UserProfileActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class TopicCommentListAdapter extends ImageAdapter implements IHHListAdapter<Comment> {
    private List<Comment> commentList;

    private final BaseActivity activity;
    private final String prefix;
    /**
     * Holds the id of each comment in commentList; addData, setListData and removeAll keep the two
     * in step.
     */
    private Set<String> commentIds;
    private View.OnClickListener onItemClickListener;
    /**
     * True makes setListData clear the list and ids before adding; false makes it append.
     */
    private boolean reload = true;

    public TopicCommentListAdapter(BaseActivity activity, String prefix) {
        this.activity = activity;
        this.commentList = new ArrayList<Comment>();
        this.prefix = prefix;
        this.commentIds = new HashSet<String>();
    }

    /**
     * Appends without checking commentIds, but still records the id, so a later setListData skips
     * that comment.
     */
    public void addData(Comment comment) {
        if (commentList == null) {
            commentList = new ArrayList<Comment>();
        }
        commentIds.add(comment.get_id());
        commentList.add(comment);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return commentList.size();
    }

    @Override
    public int getDefaultImageResource() {
        return R.drawable.user_default_image;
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
    public List<Comment> getListData() {
        return commentList;
    }

    @SuppressLint("SetJavaScriptEnabled") @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.topic_comment_element, null);
            holder = new ViewHolder();
            holder.Date = (TextView) convertView.findViewById(R.id.Date);
            holder.Content = (TextView) convertView.findViewById(R.id.Content);
            holder.UserName = (TextView) convertView.findViewById(R.id.UserName);
            holder.UserImage = (ImageView) convertView.findViewById(R.id.UserImage);
            holder.commentRelative = (LinearLayout) convertView.findViewById(R.id.CommentRelativeLayout);
            holder.CommentContent = (TextView) convertView.findViewById(R.id.CommentContent);
            holder.videoViewGroup = (LinearLayout) convertView.findViewById(R.id.VideoViewGroup);
            holder.imageWebView = (WebView) convertView.findViewById(R.id.ImageWebView);
            holder.scoreTextView = (TextView) convertView.findViewById(R.id.ScoreTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Owner fields are read without a null check, so each comment must carry an owner.
        final Comment comment = commentList.get(position);
        String url = comment.getOwner().getAvatarUrl();
        // An empty avatar URL falls back to a drawable URI for the image loader.
        if(TextUtils.isEmpty(url)) {
            url = "drawable://2130838247";
        }
        ImageUtil.loadRoundBitmap(url, holder.UserImage,TopicActivity.optionsUserImage);
        holder.UserName.setText(comment.getOwner().getNick());
        // Line breaks are normalised: carriage returns are dropped, double newlines collapse to
        // one, then every newline is doubled, so "a\r\n\r\nb" and "a\nb" both end up as "a\n\nb".
        holder.Content.setText(comment.getContent().replace("\r", "").replace("\n\n", "\n").replace("\n", "\n\n"));
        holder.scoreTextView.setText(comment.getOwner().getScore() + " 积分");

        if(comment.getRelatedComment() != null) {
            holder.commentRelative.setVisibility(View.VISIBLE);
            // The nick and content are HTML-escaped before going into markup; String.valueOf turns
            // a null into the text "null".
            String html = "";
            if(comment.getRelatedComment().getOwner() != null) {
                html += "<font color='#333333'>" + TextUtils.htmlEncode(String.valueOf(comment.getRelatedComment().getOwner().getNick())) + "</font>: ";
            }
            html += TextUtils.htmlEncode(String.valueOf(comment.getRelatedComment().getContent()));
            holder.CommentContent.setText(Html.fromHtml(html));
        } else {
            holder.commentRelative.setVisibility(View.GONE);
        }
        holder.Date.setText(UnixTimestampUtils.changeTimestampToStr(comment.getInsertedTime()));
        if(comment.getVideos() != null && comment.getVideos().length != 0) {
            // attached videos
            holder.videoViewGroup.setVisibility(View.VISIBLE);
            // A recycled row may still hold thumbnails from an earlier comment, so the group is
            // emptied before new ones are added.
            holder.videoViewGroup.removeAllViews();
            final int videoCount = comment.getVideos().length;
            for(int i = 0; i < videoCount; i++) {
                final TopicVideo topicVideo = comment.getVideos()[i];
                final RelativeLayout view = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.video_view,
                        null);
                // Each thumbnail gets a fixed size of 300 by 120 dp, converted to pixels.
                holder.videoViewGroup.addView(view, DensityUtil.dip2px(activity
                        .getApplicationContext(), 300), DensityUtil.dip2px(activity
                        .getApplicationContext(), 120));
                ImageUtil.loadRoundBitmap(topicVideo.getImage().getUrl(), (ImageView)view.findViewById(R.id.videoView), TopicActivity.optionsDefaultImage);
                // The click handler casts the activity to TopicActivity, so video rows only work
                // when the adapter lives in that activity.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((TopicActivity)activity).playTopicVideo(topicVideo);
                    }
                });
            }
        } else {
            holder.videoViewGroup.setVisibility(View.GONE);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Falls back to 600 px when the metrics report zero width; maxWidth is that width
        // converted to dp, less 30.
        int width = displayMetrics.widthPixels == 0 ? 600 : displayMetrics.widthPixels;
        int maxWidth = DensityUtil.px2dip(activity, width) - 30;
        if(comment.getImages() != null && comment.getImages().length != 0) {
            int height = 0, cntWidth = 1;
            StringBuilder imgBuff = new StringBuilder();
            int imgCnt = comment.getImages().length;
            for (int i = 0; i < imgCnt; i++) {
                // Images with no size default to 240 by 240; wider images are scaled to maxWidth
                // keeping their aspect ratio, e.g. 800x600 with maxWidth 330 gives 330x247; others
                // keep their own size.
                int imgWidth = 240,imgHeight = 240;
                if(comment.getImages()[i].getHeight() != 0 && comment.getImages()[i].getWidth() != 0) {
                    if(comment.getImages()[i].getWidth() > maxWidth) {
                        imgWidth = maxWidth;
                        imgHeight = (int) (1.0f*comment.getImages()[i].getHeight()/comment.getImages()[i].getWidth()*imgWidth);
                    } else {
                        imgWidth = comment.getImages()[i].getWidth();
                        imgHeight = comment.getImages()[i].getHeight();
                    }
                }
                // Each img carries the full URL in rawSrc and a URL sized to the computed
                // dimensions in src; the enlarge script reads both.
                imgBuff.append("<img onclick=\"enlarge(this);\" style=\"margin-bottom:5px; width: " + imgWidth + "px; height: " + imgHeight + "px\" rawSrc=\"" + TextUtils.htmlEncode(String.valueOf(comment.getImages()[i].getUrl())) + "\" src=\"" + TextUtils.htmlEncode(String.valueOf(comment.getImages()[i].getUrl(imgWidth, imgHeight))) + "\" /><br />");
                // height adds each image height plus its 5px bottom margin; cntWidth tracks the
                // widest image, starting from 1.
                height += imgHeight + 5;
                cntWidth = Math.max(cntWidth, imgWidth);
            }
            // Stops any load still running from a recycled row before loading the new markup.
            holder.imageWebView.stopLoading();
            // The inline script defines enlarge, which posts a JSON object with action, imageUrl
            // and rawImageUrl to the AndroidUtils bridge.
            holder.imageWebView.loadDataWithBaseURL(null, "<body style=\"margin: 0; padding: 0; background: #FAFAFA\"><script>function enlarge(img) { AndroidUtils.setResult(JSON.stringify({ action: 'enlarge', imageUrl: img.src, rawImageUrl: img.getAttribute('rawSrc') })); }</script>" + imgBuff.toString() + "</body>", "text/html", "utf-8", null);
            holder.imageWebView.getSettings().setJavaScriptEnabled(true);
            // The bridge name must match the AndroidUtils object that the script calls.
            holder.imageWebView.addJavascriptInterface(new JavaScriptHandler(), "AndroidUtils");
            // The WebView is sized from the dp totals computed above, converted to pixels.
            holder.imageWebView.getLayoutParams().width = DensityUtil.dip2px(activity.getApplicationContext(), cntWidth);
            holder.imageWebView.getLayoutParams().height = DensityUtil.dip2px(activity.getApplicationContext(), height);
            holder.imageWebView.setVisibility(View.VISIBLE);
        } else {
            holder.imageWebView.setVisibility(View.GONE);
        }
        // Only user-owned comments link to a profile; other rows clear the listener, because a
        // recycled row may still carry one.
        if(comment.getOwnerType() == Comment.OWNER_TYPE_USER) {
            holder.UserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, UserProfileActivity.class);
                    intent.putExtra("userId", comment.getOwnerId());
                    activity.startActivity(intent);
                }
            });
        } else {
            holder.UserImage.setOnClickListener(null);
            holder.UserImage.setClickable(false);
        }

        // Set only when a caller supplied a listener; it can read the comment and position tags
        // set just below.
        if (onItemClickListener != null) {
            convertView.setOnClickListener(onItemClickListener);
        }
        convertView.setTag(R.id.Comment, comment);
        convertView.setTag(R.id.Position, position);

        return convertView;
    }

    public void removeAll() {
        commentList.clear();
        commentIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean setListData(List<Comment> list) {
        if (commentList == null) {
            commentList = new ArrayList<Comment>();
        }
        // When reload is on, the list and ids are cleared first so the incoming list replaces the
        // old one.
        if (reload) {
            commentList.clear();
            commentIds.clear();
        }
        // The list must not be null; ids already present are skipped, so the first occurrence of
        // an id wins.
        for (Comment comment : list) {
            if (!commentIds.contains(comment.get_id())) {
                commentIds.add(comment.get_id());
                commentList.add(comment);
            }
        }
        notifyDataSetChanged();
        // Always false; this adapter never signals a special last item.
        return false;
    }

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    private class ViewHolder {
        public TextView UserName;
        public ImageView UserImage;
        public TextView CommentContent;
        public TextView Date;
        public TextView Content;
        public LinearLayout videoViewGroup;
        public WebView imageWebView;
        public TextView scoreTextView;
        public LinearLayout commentRelative;
    }

    public class JavaScriptHandler {

        /**
         * Called by the WebView script; the JSON must map string keys to string values, and only
         * the action "enlarge" opens ImageDetailActivity with the shown and raw URLs.
         */
        @JavascriptInterface
        public void setResult(String result) {
            try {
                HashMap<String, String> data = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(result, new TypeReference<HashMap<String, String>>() {});
                if (data.get("action").equals("enlarge")) {
                    String imageUrl = data.get("imageUrl");
                    String rawImageUrl = data.get("rawImageUrl");
                    Intent intent = new Intent(activity, ImageDetailActivity.class);
                    intent.putExtra(ImageDetailActivity.IMAGE_URL, imageUrl);
                    intent.putExtra(ImageDetailActivity.RAW_IMAGE_URL, rawImageUrl);
                    activity.startActivity(intent);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
