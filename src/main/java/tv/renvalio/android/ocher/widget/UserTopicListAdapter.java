/*
 * Binds a feed of topic cards. Each card shows the owner's avatar and nickname, a title, the
 * last-comment time, thumbnails up to the number of slots in the card layout, vote and comment
 * buttons, and an optional related series block. Callers add pages through setListData, which
 * skips ids already in displayedTopicIds, and through addData, which puts a topic at the head of
 * the list. A vote tap changes the Topic in place at once and sends a request through the shared
 * NetworkMgr. The listener registered in the constructor later attaches the returned TopicVote, so
 * that a later unvote can send its id. Clicks and some displays are reported through
 * activity.trackEvent under prefix.
 */
package tv.renvalio.android.ocher.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import tv.renvalio.android.api.CancelVoteTopicApi;
import tv.renvalio.android.api.VoteTopicApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.data.TopicImage;
import tv.renvalio.android.data.TopicRelatedObject;
import tv.renvalio.android.data.TopicVideo;
import tv.renvalio.android.data.TopicVote;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.misc.StringUtils;
import tv.renvalio.android.misc.TopicUtils;
import tv.renvalio.android.misc.UnixTimestampUtils;
import tv.renvalio.android.ocher.LoginActivity;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.ocher.TopicActivity;
import tv.renvalio.android.ocher.UserProfileActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.RoundImageView;

public class UserTopicListAdapter extends BaseAdapter implements IHHListAdapter<Topic> {

    public int getCurrentPage() {
        return currentPage;
    }

    private final BaseActivity activity;
    /**
     * Counts the pages added after the first one. setListData raises it only when data arrives
     * while the list already holds topics, and removeAll sets it back to 0.
     */
    private int currentPage = 0;
    private List<Topic> topicList;
    /**
     * Event category passed as the first argument to every activity.trackEvent call made by this
     * adapter.
     */
    private final String prefix;

    public UserTopicListAdapter(BaseActivity ac, String prefix) {
        activity = ac;
        topicList = new ArrayList<Topic>();
        this.prefix = prefix;
        // Registers with the NetworkMgr singleton for finished API calls. The registration stays
        // in place until removeOnApiCallFinishedListener is called.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);
    }

    @Override
    public int getCount() {
        return topicList.size();
    }

    @Override
    public Object getItem(int i) { return i; }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public List<Topic> getListData() {
        // Returns the backing list field itself, so changes the caller makes to it appear after
        // the next notifyDataSetChanged.
        return topicList;
    }

    /**
     * Caches the child views of a row so that a recycled row skips the findViewById lookups. It is
     * stored as the row's plain tag.
     */
    private class ViewHolder {
        public TextView ownerNicknameTextView;
        public ImageView ownerAvaterImageView;
        public TextView sourceTips;

        public TextView titleTextView;
        public TextView metaTextView;

        public View stickMark;
        public View popularMark;
        public View selectedMark;

        public ViewGroup imageContainer;

        public View btnDig;
        public TextView btnDigText;
        public View btnComment;
        public TextView btnCommentText;

        public View seriesContainer;
        public TextView seriesTitle;
        public TextView seriesMeta;
        public ImageView seriesImageView;
    }

    /**
     * Only the most recent vote request is kept. The listener matches responses by type, so a
     * response to an earlier vote is still stored once a newer one starts.
     */
    private VoteTopicApi voteTopicApi;
    /**
     * Only the most recent unvote request is kept. The response listener acts on VoteTopicApi
     * responses alone, so unvote results change no topic state.
     */
    private CancelVoteTopicApi cancelVoteTopicApi;
    /**
     * When true, topics owned by the signed-in user show the account's avatar URL instead of the
     * one in the topic's owner data. It is set through setForceUseLocalOwnerAvatar.
     */
    private boolean forceUseLocalOwnerAvatar;

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and has its views looked up. A recycled row carries its
        // holder in its tag, so every view below must be reset on each bind, or it would keep the
        // previous topic's state.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.usertopiclist_element, null);

            holder = new ViewHolder();
            holder.ownerNicknameTextView = (TextView) view.findViewById(R.id.OwnerNickNameTextView);
            holder.ownerAvaterImageView = (ImageView) view.findViewById(R.id.ownerAvaterImageView);
            holder.sourceTips = (TextView) view.findViewById(R.id.SourceTips);
            holder.titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            holder.metaTextView = (TextView) view.findViewById(R.id.metaTextView);
            holder.stickMark = view.findViewById(R.id.StickMark);
            holder.popularMark = view.findViewById(R.id.PopularMark);
            holder.selectedMark = view.findViewById(R.id.SelectedMark);
            holder.imageContainer = (ViewGroup) view.findViewById(R.id.ImageContainer);
            holder.btnDig = view.findViewById(R.id.BtnDig);
            holder.btnDigText = (TextView) view.findViewById(R.id.BtnDigText);
            holder.btnComment = view.findViewById(R.id.BtnComment);
            holder.btnCommentText = (TextView) view.findViewById(R.id.BtnCommentText);
            holder.seriesContainer = view.findViewById(R.id.SeriesContainer);
            holder.seriesTitle = (TextView) view.findViewById(R.id.SeriesTitle);
            holder.seriesMeta = (TextView) view.findViewById(R.id.SeriesMeta);
            holder.seriesImageView = (ImageView) view.findViewById(R.id.SeriesImage);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Topic topic = topicList.get(position);

        //load owner avatar
        holder.ownerAvaterImageView.setImageResource(R.drawable.user_default_image);
        String ownerAvatarImageUrl = null;
        if (topic.getOwner() != null && topic.getOwner().getAvatar() != null) {
            ownerAvatarImageUrl = topic.getOwner().getAvatar().getUrl();
        }
        // The avatar is overridden only when a user is signed in, owns this topic, and the force
        // flag is on.
        if (!TextUtils.isEmpty(AccountManager.getInstance().getUserId()) && AccountManager.getInstance().getUserId().equals(topic.getOwnerId())
                && forceUseLocalOwnerAvatar) {
            ownerAvatarImageUrl = AccountManager.getInstance().getAvatarUrl();
        }
        // Cancels any load still pending on this recycled ImageView, so a slow earlier request
        // cannot replace this topic's avatar. When the URL is empty, the default image set above
        // stays.
        ImageLoader.getInstance().cancelDisplayTask(holder.ownerAvaterImageView);
        if (!TextUtils.isEmpty(ownerAvatarImageUrl)) {
            ImageLoader.getInstance().displayImage(ownerAvatarImageUrl, holder.ownerAvaterImageView);
        }

        //owner nick display
        if (topic.getOwner() != null && !TextUtils.isEmpty(topic.getOwner().getNick())) {
            holder.ownerNicknameTextView.setVisibility(View.VISIBLE);
            holder.ownerNicknameTextView.setText(topic.getOwner().getNick());
        } else {
            holder.ownerNicknameTextView.setVisibility(View.GONE);
        }

        //load tiebatips
        if (topic.getType() == Topic.TYPE_TIEBA) {
            holder.sourceTips.setText("来自贴吧");
            holder.sourceTips.setVisibility(View.VISIBLE);
        } else {
            holder.sourceTips.setVisibility(View.GONE);
        }

        StringBuilder htmlBuilder = new StringBuilder();
        // The title wins over the content. Either one is rendered as HTML through Html.fromHtml,
        // and the view is hidden when both are empty.
        if (!TextUtils.isEmpty(topic.getTitle())) {
            htmlBuilder.append(topic.getTitle());
        } else if (!TextUtils.isEmpty(topic.getContent())) {
            htmlBuilder.append(topic.getContent());
        }
        if (htmlBuilder.length() == 0) {
            holder.titleTextView.setVisibility(View.GONE);
        } else {
            holder.titleTextView.setText(Html.fromHtml(htmlBuilder.toString()));
            holder.titleTextView.setVisibility(View.VISIBLE);
        }
        // The stick mark is always hidden in this list, whatever the topic holds.
        holder.stickMark.setVisibility(View.GONE);
        holder.popularMark.setVisibility(topic.isPopular() ? View.VISIBLE : View.GONE);
        holder.selectedMark.setVisibility(topic.isSelected() ? View.VISIBLE : View.GONE);

        //set topic meta info
        List<String> metalinfo = new ArrayList<String>();
        if (topic.getLastCommentedTime() != null) {
            metalinfo.add(UnixTimestampUtils.changeTimestampToStr(topic.getLastCommentedTime()));
        }
        // Only the last-commented time feeds the meta line, so with a single entry the " · "
        // joiner adds nothing. A null time hides the line.
        if (metalinfo.size() > 0) {
            holder.metaTextView.setText(StringUtils.implode(metalinfo, " · "));
            holder.metaTextView.setVisibility(View.VISIBLE);
        } else {
            holder.metaTextView.setVisibility(View.GONE);
        }

        // adjust image size for different screen
        List<String> imageUrls = new ArrayList<String>();
        boolean hasVideo = false;
        // Thumbnails use a 60dp square converted to pixels for the screen density, and this size
        // is passed to getUrl(width, height).
        int width = DensityUtil.dip2px(activity.getApplicationContext(), 60.0f);
        int height = DensityUtil.dip2px(activity.getApplicationContext(), 60.0f);
        // Video covers come first. A video with an empty cover URL gets a fixed drawable URI as a
        // placeholder. Any video sets hasVideo, so every shown thumbnail gets the play icon.
        if (topic.getVideos() != null) {
            for (TopicVideo video : topic.getVideos()) {
                imageUrls.add(TextUtils.isEmpty(video.getImage().getUrl()) ? "drawable://2130837702" : video.getImage().getUrl(width, height));
                hasVideo = true;
            }
        }
        // Images are used only when no video produced a URL. Images with empty URLs are skipped
        // rather than given a placeholder.
        if (imageUrls.size() == 0 && topic.getImages() != null) {
            for (TopicImage image : topic.getImages()) {
                if (!TextUtils.isEmpty(image.getUrl())) {
                    imageUrls.add(image.getUrl(width, height));
                }
            }
        }

        //set images views
        if (imageUrls.size() == 0) {
            holder.imageContainer.setVisibility(View.GONE);
        } else {
            holder.imageContainer.setVisibility(View.VISIBLE);
            //show images
            for (int i = 0; i < holder.imageContainer.getChildCount(); i++) {
                View singleImageView;
                singleImageView = holder.imageContainer.getChildAt(i);
                if (i >= imageUrls.size()) {
                    //empty view
                    singleImageView.setVisibility(View.INVISIBLE);
                } else {
                    singleImageView.setVisibility(View.VISIBLE);

                    RoundImageView imageView = (RoundImageView) singleImageView.findViewById(R.id.ImageView);
                    imageView.setRectAdius(5f);
                    imageView.setImageResource(R.drawable.default_image);

                    //set image
                    ImageLoader.getInstance().cancelDisplayTask(imageView);
                    ImageLoader.getInstance().displayImage(imageUrls.get(i), imageView);

                    //apply video sign
                    singleImageView.findViewById(R.id.PlayIcon).setVisibility(hasVideo ? View.VISIBLE : View.GONE);
                }
            }
        }

        // go to topic when click the whole card
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the topic from the row tag that is set at the end of getView rather than
                // from the captured variable, so it gets whatever topic the row shows when
                // clicked.
                Topic topic = (Topic) v.getTag(R.id.ConfigSearchCategory);
                Intent topicIntent = new Intent(activity, TopicActivity.class);
                topicIntent.putExtra("topicID", topic.get_id());
                // Request code 101 is what the activity can match to recognise the return from
                // TopicActivity.
                activity.startActivityForResult(topicIntent, 101);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                activity.trackEvent(prefix, topic.getTitle() + ".click");
                activity.trackEvent(prefix, "topic_" + position + ".click");
            }
        });

        // Only user-owned topics link the avatar to a profile. Other owner types clear the
        // listener, so a recycled row does not keep the previous topic's link.
        if (topic.getOwnerType() == Topic.OWNER_TYPE_USER) {
            holder.ownerAvaterImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(activity, UserProfileActivity.class);
                    profileIntent.putExtra("userId", topic.getOwnerId());
                    activity.startActivity(profileIntent);
                    activity.trackEvent(prefix, "topic_avatar_" + position + ".click");
                }
            });
        } else {
            holder.ownerAvaterImageView.setOnClickListener(null);
        }

        //set digBtn
        holder.btnDig.setSelected(TopicUtils.isCurrentUserVoted(topic));
        // Shows at least 1 once the current user has voted, even when the count still reads 0.
        // Voted with count 0 shows 1; not voted with count 0 shows the text label instead of a
        // number.
        int voteCount = Math.max(TopicUtils.isCurrentUserVoted(topic) ? 1 : 0, topic.getVoteCount());
        holder.btnDigText.setText("" + (voteCount > 0 ? voteCount : "顶"));

        final View digButton = holder.btnDig;
        final TextView digButtonText = holder.btnDigText;
        //set button listener
        holder.btnDig.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires both the login flag and a loaded user. Otherwise it only shows the
                // login prompt and tracks the tap.
                if (AccountManager.getInstance().isLogin() && AccountManager.getInstance().getUser() != null) {
                    // The button's selected state, not the topic, decides between vote and unvote,
                    // so it must match TopicUtils.isCurrentUserVoted. It is flipped after the
                    // update below.
                    if (digButton.isSelected()) {
                        //current status is vote
                        //cancel vote
                        if (topic.getTopicVote() != null) {
                            cancelVoteTopicApi = new CancelVoteTopicApi(topic.get_id());
                            cancelVoteTopicApi.setVoteId(topic.getTopicVote().get_id());
                            NetworkMgr.getInstance().startSync(cancelVoteTopicApi);
                            topic.setTopicVote(null);
                        }
                        // Clamped at 0, so unvoting a topic whose count is already 0 shows the
                        // text label rather than -1.
                        topic.setVoteCount(Math.max(0, topic.getVoteCount() - 1));
                        TopicUtils.setCurrentUserVoted(topic, false);
                        activity.trackEvent(prefix, "topic_" + position + ".unvote.click");
                    } else {
                        //current status is without vote
                        topic.setVoteCount(topic.getVoteCount() + 1);
                        voteTopicApi = new VoteTopicApi(topic.get_id());
                        NetworkMgr.getInstance().startSync(voteTopicApi);
                        TopicUtils.setCurrentUserVoted(topic, true);
                        activity.trackEvent(prefix, "topic_" + position + ".vote.click");
                    }
                    // Shows the raw count here, without the minimum of 1 applied during binding.
                    digButtonText.setText("" + (topic.getVoteCount() > 0 ? topic.getVoteCount() : "顶"));

                    //change the selection status
                    digButton.setSelected(!digButton.isSelected());
                } else {
                    buildLoginDialog("点赞", "vote");
                    activity.trackEvent(prefix, "unlogin.topic_" + position + ".vote.click");
                }
            }
        });

        //set comment btn
        holder.btnCommentText.setText("" + (topic.getCommentCount() > 0 ? topic.getCommentCount() : "回复"));
        holder.btnComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AccountManager.getInstance().isLogin() && AccountManager.getInstance().getUser() != null) {
                    Intent topicIntent = new Intent(activity, TopicActivity.class);
                    topicIntent.putExtra("topicID", topic.get_id());
                    topicIntent.putExtra("viewTopicForComment", true);
                    activity.startActivityForResult(topicIntent, 101);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    activity.trackEvent(prefix, "topic_" + position + ".comment.click");
                } else {
                    buildLoginDialog("发帖和回帖", "reply");
                    activity.trackEvent(prefix, "unlogin.topic_" + position + ".comment.click");
                }
            }
        });

        //set series info
        if (topic.getRelatedObject() != null && topic.getRelatedObjectType() == Topic.RELATED_OBJECT_TYPE_SERIES) {
            final TopicRelatedObject series = topic.getRelatedObject();

            holder.seriesContainer.setVisibility(View.VISIBLE);
            holder.seriesTitle.setText(series.getName());

            List<String> seriesInfo = new ArrayList<String>();
            if (series.getReleasedTime() != null) {
                // The released time is in Unix seconds, so it is multiplied by 1000 for Date. The
                // L suffix keeps the product in long and avoids int overflow.
                Date date = new Date(series.getReleasedTime() * 1000L);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("CN"));
                String output = sdf.format(date);
                // Removing "-01-01" leaves only the year for a release dated January 1st.
                seriesInfo.add("首播" + ": " + output.replace("-01-01", ""));
            }
            if (series.getTotalEpisodeCount() > 0) {
                seriesInfo.add("集数" + ": " + series.getTotalEpisodeCount());
            }

            if (seriesInfo.size() > 0) {
                holder.seriesMeta.setText(StringUtils.implode(seriesInfo, " / "));
                holder.seriesMeta.setVisibility(View.VISIBLE);
            } else {
                holder.seriesMeta.setVisibility(View.GONE);
            }

            holder.seriesImageView.setImageResource(R.drawable.default_image);
            // Requests the series image square, with both sides taken from the same height
            // dimension.
            ImageLoader.getInstance().displayImage(
                    series.getImageUrl(
                            activity.getResources().getDimensionPixelSize(R.dimen.hs_global_list_series_image_height),
                            activity.getResources().getDimensionPixelSize(R.dimen.hs_global_list_series_image_height)
                    ), holder.seriesImageView);

            holder.seriesContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent seriesIntent = new Intent(activity.getApplicationContext(), SeriesActivity.class);
                    seriesIntent.putExtra("seriesId", topic.getRelatedObjectId());
                    activity.startActivity(seriesIntent);
                    activity.trackEvent(prefix, "topic_series_" + position + ".click");
                }
            });
            // Tracks a show event on every bind, so scrolling a series row back into view reports
            // it again.
            activity.trackEvent(prefix, "topic_series_" + position + ".show");
        } else {
            holder.seriesContainer.setVisibility(View.GONE);
        }

        // Stores the topic for the card click listener. This must come after all binding so that
        // the tag always matches the current bind.
        view.setTag(R.id.ConfigSearchCategory, topic);

        return view;
    }

    /**
     * Empties the list and resets the page counter but keeps displayedTopicIds. setListData
     * therefore keeps dropping earlier ids until resetDisplayedTopicId is called.
     */
    public void removeAll() {
        topicList.clear();
        this.notifyDataSetChanged();
        currentPage = 0;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    public boolean setListData(List<Topic> data) {
        // Counts a new page only when topics already exist and the batch is non-empty. The first
        // batch into an empty list leaves currentPage at 0, and the next non-empty batch makes it
        // 1.
        if (topicList.size() > 0 && data.size() > 0) {
            currentPage++;
        }
        // Appends in order and skips ids already recorded. These include ids from addData or
        // addDisplayedTopicId and repeats within the same batch, since each id is recorded on its
        // first occurrence.
        for (int i = 0; i < data.size(); i++) {
            if (!displayedTopicIds.contains(data.get(i).get_id())) {
                topicList.add(data.get(i));
                displayedTopicIds.add(data.get(i).get_id());
            }
        }
        this.notifyDataSetChanged();
        // Always returns false, whatever was added.
        return false;
    }

    /**
     * Ids of every topic added to the list, plus any the caller registers. It is used to filter
     * setListData batches.
     */
    private Set<String> displayedTopicIds = new HashSet<String>();

    public void resetDisplayedTopicId() {
        displayedTopicIds.clear();
    }

    public void addDisplayedTopicId(String topicId) {
        displayedTopicIds.add(topicId);
    }

    /**
     * Shows a login prompt whose text includes message. The negative button opens LoginActivity
     * and the positive one dismisses the dialog. Both report events named with gaSession, such as
     * login_vote.confirm.
     */
    protected void buildLoginDialog(String message, final String gaSession) {
        new AlertDialog.Builder(activity)
                .setMessage("您还没有登录，登录后即可" + message + "啦！快去登录吧！")
                .setNegativeButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent loginIntent = new Intent(activity, LoginActivity.class);
                        activity.startActivity(loginIntent);
                        activity.trackEvent(prefix, "login_" + gaSession + ".confirm");
                    }
                })
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.trackEvent(prefix, "login_" + gaSession + ".cancel");
                    }
                }).show();
    }

    /**
     * Copies the comment, vote and participation counts from the given topic onto the first entry
     * with the same id, and redraws only on a match. The voted flag and TopicVote stay as they
     * are.
     */
    public void updateTopicCommentCount(Topic topic) {
        if (topicList != null) {
            for (Topic t : topicList) {
                if (t.get_id().equals(topic.get_id())) {
                    t.setCommentCount(topic.getCommentCount());
                    t.setVoteCount(topic.getVoteCount());
                    t.setParticipationCount(topic.getParticipationCount());
                    this.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Puts the topic at the head and records its id, so a later setListData batch containing it
     * does not add it again. No duplicate check is made here.
     */
    public void addData(Topic topic) {
        if (topicList == null) {
            topicList = new ArrayList<Topic>();
        }
        displayedTopicIds.add(topic.get_id());
        topicList.add(0, topic);
        this.notifyDataSetChanged();
    }

    private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> response) {
            // Only vote responses are handled. The returned TopicVote is attached to the first
            // topic with its id, which lets a later unvote send the vote id.
            if (response.getApi() instanceof VoteTopicApi) {
                if (response.isSucceeded() && response.getData() != null) {
                    TopicVote topicVote = (TopicVote) response.getData();
                    if (topicList != null && topicList.size() > 0) {
                        for (Topic t : topicList) {
                            if (t.get_id().equals(topicVote.getTopicId())) {
                                t.setTopicVote(topicVote);
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Removes the listener that the constructor registered on the NetworkMgr singleton.
     */
    public void removeOnApiCallFinishedListener() {
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
    }

    /**
     * Redraws every row so the owner avatars switch to match the new setting.
     */
    public void setForceUseLocalOwnerAvatar(boolean forceUseLocalOwnerAvatar) {
        this.forceUseLocalOwnerAvatar = forceUseLocalOwnerAvatar;
        notifyDataSetChanged();
    }
}
