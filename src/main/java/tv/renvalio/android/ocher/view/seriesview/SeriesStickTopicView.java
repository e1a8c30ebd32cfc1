/*
 * Shows a series' sticky topics as a list of topic rows with like and comment buttons. getView
 * inflates the layout, keeps its container and starts a TopicListApi request filtered to this
 * series. onApiCallFinished then builds one row per returned topic, tags the row with its Topic
 * and wires click handlers. Because the container is assigned in getView, getView must run before
 * any response or event is handled. Like clicks update counts and the button state at once, then
 * send a vote or cancel request. A VoteTopicApi response stores the returned vote on the topic
 * with the matching id, and onEvent code 3 refreshes comment and vote counts by the same id lookup
 * through row tags.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.api.CancelVoteTopicApi;
import tv.renvalio.android.api.TopicListApi;
import tv.renvalio.android.api.VoteTopicApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.data.TopicImage;
import tv.renvalio.android.data.TopicVideo;
import tv.renvalio.android.data.TopicVote;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.misc.ImageUtil;
import tv.renvalio.android.misc.StringUtils;
import tv.renvalio.android.misc.TopicUtils;
import tv.renvalio.android.misc.UnixTimestampUtils;
import tv.renvalio.android.ocher.LoginActivity;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.TopicActivity;
import tv.renvalio.android.ocher.widget.TopicListAdapter;
import tv.renvalio.android.widget.RoundImageView;

public class SeriesStickTopicView implements SeriesViewItem {
    private CancelVoteTopicApi cancelVoteTopicApi;
    private VoteTopicApi       voteTopicApi;

    /**
     * Built once and given the series id as its stick filter in the constructor; every getView
     * call reuses this instance.
     */
    private final TopicListApi topicStickApi = new TopicListApi();

    private final Activity     activity;
    private final Context      context;
    private final Series       series;
    private final SeriesViewListener listener;
    private final String       prefix;

    /**
     * Replaced on each getView call, and rows from a later response are added to the newest
     * container.
     */
    private LinearLayout       view;
    private final LayoutInflater inflater;

    private LinearLayout       topicContainer;

    public SeriesStickTopicView(final Activity mActivity, final Context mContext,
            final Series mSeries, final SeriesViewListener mListener, final String mPrefix) {
        activity = mActivity;
        context = mContext;
        series = mSeries;
        listener = mListener;
        prefix = mPrefix;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        topicStickApi.setStickOn(series.getId());
    }

    @Override
    public View getView() {
        // Inflated without a parent; the caller attaches the returned view.
        view = (LinearLayout) inflater.inflate(R.layout.series_sticky_topic,
                null);

        topicContainer = (LinearLayout) view.findViewById(R.id.TopicContainer);

        // Each getView starts a fresh request, and its response is matched by reference in
        // onApiCallFinished.
        NetworkMgr.getInstance().startSync(topicStickApi);

        return view;
    }

    @Override
    public void onEvent(final SeriesViewItemEvent event) {
        switch (event.getCode()) {
        case 3:
            // Code 3 carries a Topic with updated counts; rows are matched by _id through the
            // Topic stored as each row's tag.
            final Topic updatedTopic = (Topic) event.getObject();
            for (int index = 0; index < topicContainer.getChildCount(); index++) {
                final Topic topic = (Topic) topicContainer.getChildAt(index).getTag();
                if (topic.get_id().equals(updatedTopic.get_id())) {
                    topic.setCommentCount(updatedTopic.getCommentCount());
                    // Both counts are copied to the stored topic, but only the comment label is
                    // redrawn here; the like label keeps its text until the next click.
                    topic.setVoteCount(updatedTopic.getVoteCount());
                    ((TextView) topicContainer.getChildAt(index).findViewById(R.id.BtnCommentText))
                            .setText(""
                                    + (topic.getCommentCount() > 0 ? topic.getCommentCount() : "回复"));
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onDestroy() {
        // do nothing ...
    }

    @Override
    public void onApiCallFinished(final ApiCallResponse<?> response) {
        if (response.getApi() == topicStickApi) {
            if (response.isSucceeded() && response.getData() != null) {
                final Topic[] topics = (Topic[]) response.getData();
                // Each topic gets its own inflated row, and the handlers below capture topic and
                // topicIndex per row.
                for (int topicIndex = 0; topicIndex < topics.length; topicIndex++) {
                    final Topic topic = topics[topicIndex];

                    final View stickLinearLayout = inflater.inflate(
                            R.layout.topiclist_element, null);

                    final TextView ownerNicknameTextView = (TextView) stickLinearLayout
                            .findViewById(R.id.OwnerNickNameTextView);
                    final ImageView ownerAvaterImageView = (ImageView) stickLinearLayout
                            .findViewById(R.id.ownerAvaterImageView);
                    final TextView sourceTips = (TextView) stickLinearLayout
                            .findViewById(R.id.SourceTips);
                    final TextView titleTextView = (TextView) stickLinearLayout
                            .findViewById(R.id.titleTextView);
                    final TextView metaTextView = (TextView) stickLinearLayout
                            .findViewById(R.id.metaTextView);
                    final View stickMark = stickLinearLayout.findViewById(R.id.StickMark);
                    final View popularMark = stickLinearLayout.findViewById(R.id.PopularMark);
                    final View selectedMark = stickLinearLayout.findViewById(R.id.SelectedMark);
                    final ViewGroup imageContainer = (ViewGroup) stickLinearLayout
                            .findViewById(R.id.ImageContainer);

                    final View btnDig = stickLinearLayout.findViewById(R.id.BtnDig);
                    final TextView btnDigText = (TextView) stickLinearLayout
                            .findViewById(R.id.BtnDigText);
                    final View btnComment = stickLinearLayout.findViewById(R.id.BtnComment);
                    final TextView btnCommentText = (TextView) stickLinearLayout
                            .findViewById(R.id.BtnCommentText);

                    if (listener != null) {
                        // The listener learns about each sticky topic before its row is built.
                        listener.stickTopicAdded(topic);
                    }

                    // A missing owner, avatar or URL falls back to a bundled drawable URI, so the
                    // avatar view always gets something to load.
                    String avatarUrl = topic.getOwner() != null && topic.getOwner().getAvatar() != null
                            ? topic.getOwner().getAvatar().getUrl() : null;
                    if (TextUtils.isEmpty(avatarUrl)) {
                        avatarUrl = "drawable://2130838247";
                    }
                    ImageUtil.loadRoundBitmap(avatarUrl, ownerAvaterImageView,
                            TopicListAdapter.AVATER_DISPLAY_IMAGE_OPTIONS);
                    if (topic.getOwner() != null
                            && !TextUtils.isEmpty(topic.getOwner().getNick())) {
                        ownerNicknameTextView.setVisibility(View.VISIBLE);
                        ownerNicknameTextView.setText(topic.getOwner().getNick());
                    } else {
                        ownerNicknameTextView.setVisibility(View.GONE);
                    }

                    if (topic.getType() == Topic.TYPE_TIEBA) {
                        sourceTips.setText("来自贴吧");
                        sourceTips.setVisibility(View.VISIBLE);
                    } else {
                        sourceTips.setVisibility(View.GONE);
                    }

                    final StringBuilder titlePostfixStringBuilder = new StringBuilder();
                    if (topic.getImages() != null && topic.getImages().length > 0) {
                        titlePostfixStringBuilder.append("<img src=\"topic_image_indicator_icon\"/>");
                    }
                    if (topic.getVideos() != null && topic.getVideos().length > 0) {
                        titlePostfixStringBuilder.append("<img src=\"topic_video_indicator_icon\"/>");
                    }

                    // The title is parsed as HTML, so markup in it is rendered instead of shown as
                    // text.
                    titleTextView.setText(Html.fromHtml(topic.getTitle()));
                    // 判断是否有视频/图片/推荐

                    stickMark.setVisibility(View.VISIBLE);
                    popularMark.setVisibility(topic.isPopular() ? View.VISIBLE : View.GONE);
                    selectedMark.setVisibility(topic.isPopular() ? View.VISIBLE : View.GONE);

                    final List<String> metaStrings = new ArrayList<String>();

                    // The meta line currently holds at most the last comment time; with no time it
                    // is hidden.
                    if (topic.getLastCommentedTime() != null) {
                        metaStrings.add(UnixTimestampUtils.changeTimestampToStr(topic
                                .getLastCommentedTime().longValue()));
                    }
                    if (metaStrings.size() > 0) {
                        metaTextView.setText(StringUtils.implode(metaStrings, " · "));
                        metaTextView.setVisibility(View.VISIBLE);
                    } else {
                        metaTextView.setVisibility(View.GONE);
                    }

                    final List<String> imageUrls = new ArrayList<String>();
                    boolean displayPlayIcon = false;
                    // Thumbnails are requested at 60dp by 60dp, converted to pixels for the
                    // current screen density.
                    final int width = DensityUtil.dip2px(context, 60.0f);
                    final int height = DensityUtil.dip2px(context, 60.0f);

                    // Video thumbnails take precedence and turn on the play icon for every filled
                    // slot.
                    if (topic.getVideos() != null) {
                        for (final TopicVideo video : topic.getVideos()) {
                            if (video.getImage() != null
                                    && !TextUtils.isEmpty(video.getImage().getUrl())) {
                                imageUrls
                                        .add(TextUtils.isEmpty(video.getImage().getUrl()) ? "drawable://2130837702"
                                                : video.getImage().getUrl(
                                                width, height));

                                displayPlayIcon = true;
                            }
                        }
                    }
                    // Topic images are used only when no video thumbnail was found.
                    if (imageUrls.size() == 0 && topic.getImages() != null) {
                        for (final TopicImage image : topic.getImages()) {
                            if (!TextUtils.isEmpty(image.getUrl())) {
                                imageUrls.add(image.getUrl(width, height));
                            }
                        }
                    }

                    if (imageUrls.size() == 0) {
                        imageContainer.setVisibility(View.GONE);
                    } else {
                        imageContainer.setVisibility(View.VISIBLE);

                        // The container has a fixed number of slots, filled in order. For example,
                        // with three slots and one URL, slot 0 shows the image and slots 1 and 2
                        // become INVISIBLE, keeping their space. URLs beyond the slot count are
                        // not shown.
                        for (int index = 0; index < imageContainer.getChildCount(); index++) {
                            final View imageViewItem = imageContainer.getChildAt(index);

                            // 说明没有了
                            if (index >= imageUrls.size()) {
                                imageViewItem.setVisibility(View.INVISIBLE);
                            } else {
                                imageViewItem.setVisibility(View.VISIBLE);

                                final RoundImageView imageView = (RoundImageView) imageViewItem
                                        .findViewById(R.id.ImageView);
                                imageView.setRectAdius(5.0f);
                                imageView.setImageResource(R.drawable.default_image);
                                // Cancelling any pending load into this view first keeps an
                                // earlier request from overwriting the new image.
                                ImageLoader.getInstance().cancelDisplayTask(imageView);
                                ImageLoader.getInstance().displayImage(
                                        imageUrls.get(index), imageView);

                                imageViewItem
                                        .findViewById(R.id.PlayIcon)
                                        .setVisibility(
                                                displayPlayIcon ? View.VISIBLE : View.GONE);
                            }
                        }
                    }


                    // Copied into a final local so the click handlers can put the row's position
                    // into their tracking labels.
                    final int finalTopicIndex = topicIndex;
                    // 给赞按钮设置专属事件
                    btnDig.setSelected(TopicUtils.isCurrentUserVoted(topic));
                    // The like label shows at least 1 when the current user has voted. For
                    // example, voted with a vote count of 0 shows 1, and not voted with 0 shows
                    // the like text.
                    final int voteCount = Math.max(TopicUtils.isCurrentUserVoted(topic) ? 1 : 0,
                            topic.getVoteCount());
                    btnDigText.setText("" + (voteCount > 0 ? voteCount : "赞"));
                    // Counts and the selected state change locally before any server reply; the
                    // selected state is the source of truth for vote versus cancel.
                    btnDig.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            if (AccountManager.getInstance().isLogin()
                                    && AccountManager.getInstance().getUser() != null) {
                                // 处理一下显示的状态先
                                if (btnDig.isSelected()) {
                                    // The cancel request is sent only when the topic holds a
                                    // TopicVote whose id it can use; the local count and flag
                                    // change either way.
                                    if (topic.getTopicVote() != null) {
                                        cancelVoteTopicApi = new CancelVoteTopicApi(topic.get_id());
                                        cancelVoteTopicApi.setVoteId(topic.getTopicVote().get_id());
                                        NetworkMgr.getInstance().startSync(cancelVoteTopicApi);
                                        topic.setTopicVote(null);
                                    }
                                    // Floored at zero, so a count of 0 stays 0 after cancelling.
                                    topic.setVoteCount(Math.max(0, topic.getVoteCount() - 1));
                                    TopicUtils.setCurrentUserVoted(topic, false);
                                    listener.trackEvent(prefix, "stick_unvote_"
                                            + finalTopicIndex + ".click");
                                } else {
                                    topic.setVoteCount(topic.getVoteCount() + 1);
                                    // The field is replaced on each vote. onApiCallFinished
                                    // matches every VoteTopicApi response by type and stores the
                                    // returned TopicVote on the topic, which a later cancel needs
                                    // for its vote id.
                                    voteTopicApi = new VoteTopicApi(topic.get_id());
                                    NetworkMgr.getInstance().startSync(voteTopicApi);

                                    TopicUtils.setCurrentUserVoted(topic, true);
                                    listener.trackEvent(prefix, "stick_vote_" + finalTopicIndex
                                            + ".click");
                                }

                                // Redrawn from the updated count, so 1 falls back to the like text
                                // after a cancel to 0.
                                btnDigText.setText("" + (topic.getVoteCount() > 0 ?
                                        topic.getVoteCount() : "赞"));
                                // Flipped last, because the branch above read the old state.
                                btnDig.setSelected(!btnDig.isSelected());
                            } else {
                                // Logged-out users get the login prompt and nothing changes
                                // locally.
                                builLoginDialog("点赞", "vote");
                                listener.trackEvent(prefix, "unlogin_stick_vote_"
                                        + finalTopicIndex + ".click");
                            }
                        }
                    });

                    btnCommentText.setText(""
                            + (topic.getCommentCount() > 0 ? topic.getCommentCount() : "回复"));
                    btnComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            if (AccountManager.getInstance().isLogin()
                                    && AccountManager.getInstance().getUser() != null) {
                                if (listener != null) {
                                    // TopicActivity is opened in comment mode; the result comes
                                    // back through the listener's startActivityForResult with this
                                    // request code.
                                    final Intent intent = new Intent(context, TopicActivity.class);
                                    intent.putExtra("topicID", topic.get_id());
                                    intent.putExtra("viewTopicForComment",
                                            true);

                                    listener.startActivityForResult(intent,
                                            101);

                                    listener.trackEvent(prefix, "stick_comment_" + finalTopicIndex
                                            + ".click");
                                }
                            } else {
                                builLoginDialog("发帖和回帖", "reply");
                                listener.trackEvent(prefix, "unlogin_stick_comment_"
                                        + finalTopicIndex + ".click");
                            }
                        }
                    });

                    // The tag is how onEvent and the vote response find the Topic behind a row.
                    stickLinearLayout.setTag(topic);
                    stickLinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            if (listener != null) {
                                final Intent intent = new Intent(context, TopicActivity.class);
                                intent.putExtra("topicID", topic.get_id());
                                listener.startActivity(intent);

                                // Two events are tracked per row click: one keyed by the topic
                                // title and one by the row position.
                                listener.trackEvent(prefix, "stick_" + topic.getTitle() + ".click");
                                listener.trackEvent(prefix, "stick_topic_" + finalTopicIndex
                                        + ".click");
                            }
                        }
                    });

                    // Rows are appended in response order, so the row position matches
                    // finalTopicIndex.
                    topicContainer.addView(stickLinearLayout);
                }
            }

            // Sits outside the success check, so the listener hears that the item is initialised
            // even when the request failed or returned nothing.
            if (listener != null) {
                listener.itemInitied(this);
            }
        } else if (response.getApi() instanceof VoteTopicApi) {
            if (response.isSucceeded() && response.getData() != null) {
                final TopicVote topicVote = (TopicVote) response.getData();

                // Stops at the first row whose topic id matches; the stored vote supplies the vote
                // id for a later cancel.
                for (int index = 0; index < topicContainer.getChildCount(); index++) {
                    final Topic topic = (Topic) topicContainer.getChildAt(index).getTag();
                    if (topic.get_id().equals(topicVote.getTopicId())) {
                        topic.setTopicVote(topicVote);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows nothing without a listener, because the login action starts LoginActivity through it.
     * The negative button opens login and the positive button only dismisses.
     */
    protected void builLoginDialog(final String purpose, final String gaAction) {
        if (listener != null) {
            new AlertDialog.Builder(activity).setMessage("您还没有登录，登录后即可" + purpose + "啦！快去登录吧！")
                    .setNegativeButton("登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            final Intent intent = new Intent(context, LoginActivity.class);
                            listener.startActivity(intent);
                        }
                    }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
        }
    }
}
