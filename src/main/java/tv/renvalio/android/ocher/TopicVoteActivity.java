/*
 * Shows a single discussion topic with its comment list and a reply box, and hands the possibly
 * updated topic back to the caller when it closes. The topic comes from the launching intent, or
 * is fetched by id when only an id is given. A NetworkMgr listener then routes the fetch and reply
 * results back here. Once the topic is known, initTopic fills the list header and starts the paged
 * comment loader. A successful reply bumps the topic's counters, and a static handler then appends
 * the new comment to the adapter.
 */
package tv.renvalio.android.ocher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkMgr.OnApiCallFinishedListener;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.TopicCommentListApi;
import tv.renvalio.android.api.TopicReplyApi;
import tv.renvalio.android.api.TopicShowApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Comment;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.misc.ImageUtil;
import tv.renvalio.android.ocher.widget.TopicVoteCommentListAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.android.widget.HHApiListLoader.OnLoadListener;

/**
 * The fields topic, commentCount and participationCount stay null until initTopic runs, so header
 * code that reads them must run after the topic is loaded.
 */
public class TopicVoteActivity extends BaseActivity
{
    /**
     * Message code for the static handler; it is the only case that handler acts on.
     */
    private static final int UPDATE_LIST = 0;
    private ListView commentListView;
    private TopicCommentListApi commentListApi;
    private HHApiListLoader<Comment> commentListLoader;
    private TopicReplyApi topicReplyApi;
    private TopicShowApi topicShowApi;

    private Topic topic;
    private String topicId;
    private EditText replyEditText;
    private ImageView userAvaterImageView;
    private View replyButton;
    /**
     * Holds the comment returned by the last successful reply until the handler appends it to the
     * list.
     */
    private Comment repliedComment;
    private InputMethodManager imm;
    private TextView loadingIndicator,commentCount,participationCount;
    private LinearLayout topTopiclinearLayout;
    private TopicVoteCommentListAdapter commentListAdapter;

    private static final String GA_PREFIX = "topic_vote";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_vote_detail);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // A full serialized topic takes priority; the bare id extra is the fallback when no topic
        // object was passed.
        topic = (Topic) getIntent().getSerializableExtra("topic");
        topicId = getIntent().getStringExtra("topicID");

        findViewById(R.id.BtnBack).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        commentListView = (ListView) findViewById(R.id.CommentList);
        commentListView.setDivider(null);
        // The topic summary is a list header, so it scrolls with the comments and takes list
        // position 0.
        topTopiclinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.topicvote_header, null);
        commentListView.addHeaderView(topTopiclinearLayout);
        View bottomView = getLayoutInflater().inflate(R.layout.series_copy_right_tips, null);
        bottomView.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
        loadingIndicator = (TextView) bottomView.findViewById(R.id.LoadingIndicator);
        commentListView.addFooterView(bottomView);

        // The comment API takes its id from the intent's topic when there is one, otherwise from
        // the raw id extra, which may still be null or empty here.
        commentListApi = new TopicCommentListApi(topic != null ? topic.get_id() : topicId);
        commentListAdapter = new TopicVoteCommentListAdapter(this,GA_PREFIX);
        commentListView.setAdapter(commentListAdapter);
        // The loader links the adapter, the list view and the API, and reports progress through
        // the listener set below.
        commentListLoader = new HHApiListLoader<Comment>(commentListAdapter, commentListView, commentListApi);

        commentListLoader.setOnLoadListener(new OnLoadListener()
        {
            @Override
            public void onStartLoading()
            {
                loadingIndicator.setText("正在加载...");
            }

            @Override
            public void onLoadingSucceeded()
            {
            }

            @Override
            public void onLoadingFinished()
            {

                // Once loading ends, the footer text is hidden if any comments arrived; otherwise
                // it stays visible with the empty-state message.
                if (commentListAdapter.getCount() > 0)
                {
                    loadingIndicator.setVisibility(View.GONE);
                } else
                {
                    loadingIndicator.setText("暂时还没有观点");
                }
            }

            @Override
            public void onLoadingFailed()
            {
                // A failed load shows a server message when the device reports a network
                // connection, and a connectivity message when it does not.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else
                {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }
        });

        // The reply box is wired before the topic is known, so its avatar and click handlers exist
        // even while the topic is still being fetched.
        initReplyBox();

        if (topic != null)
        {
            // A passed-in topic's own id replaces the id extra so that every later API call uses
            // the same id.
            topicId = topic.get_id();
        }

        if (TextUtils.isEmpty(topicId))
        {
            // With no usable id there is nothing to show, so the activity closes before any
            // listener is registered.
            finish();
        } else
        {
            NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);
            // The loader is registered with the shared NetworkMgr too, so it receives results for
            // its own list API directly.
            NetworkMgr.getInstance().addOnApiCallFinishedListener(commentListLoader);
            if (topic == null)
            {
                // Without a topic object, one fetch by id must finish before initTopic can fill
                // the header; its result comes back through onApiCallFinishedListener.
                topicShowApi = new TopicShowApi();
                topicShowApi.setTopicId(topicId);
                showLoadingNotification();
                NetworkMgr.getInstance().startSync(topicShowApi);
            } else
            {
                initTopic();
            }
            trackPageView(GA_PREFIX);
        }
    }

    /**
     * NetworkMgr sends every finished call to this listener, so results are matched to this
     * screen's requests by object identity.
     */
    private OnApiCallFinishedListener onApiCallFinishedListener = new OnApiCallFinishedListener()
    {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> result)
        {
            if (result.getApi() == topicShowApi)
            {
                if (result.isSucceeded() && result.getData() != null)
                {
                    topic = (Topic) result.getData();
                    initTopic();
                } else
                {
                    Toast.makeText(getApplicationContext(), "您的网络好像不给力哦～", Toast.LENGTH_SHORT).show();
                    // A failed topic fetch closes the screen, because the header cannot be drawn
                    // without a topic.
                    finish();
                }

            } else if (result.getApi() == topicReplyApi)
            {
                if (result.isSucceeded() && result.getData() != null)
                {
                    repliedComment = (Comment) result.getData();
                    // Clearing the input and appending the comment are posted to the handler
                    // rather than done inline; the zero delay only queues the message.
                    handler.sendMessageDelayed(handler.obtainMessage(UPDATE_LIST, TopicVoteActivity.this), 0);
                    // The counters are raised locally rather than reloaded, and finish() returns
                    // this changed topic to the caller.
                    topic.setCommentCount(topic.getCommentCount() + 1);
                    topic.setParticipationCount(topic.getParticipationCount() + 1);
                    displayCommentCount();
                    displayParticipationCount();
                } else
                {
                    Toast toast = Toast.makeText(TopicVoteActivity.this, "发表失败，再试一次吧~", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                hideLoadingNotification();
                // Re-enables the button that was disabled when the reply was sent, on success and
                // on failure alike.
                replyButton.setClickable(true);
            }
            // Every result, including ones for other APIs, is also passed on to the adapter.
            commentListAdapter.onApiCallFinished(result);
        }
    };

    /**
     * Shared display options for the topic owner's avatar in the header: default image for an
     * empty URI, fade-in, and rounded corners.
     */
    public static final DisplayImageOptions optionsUserImage = ImageUtil.ROOT_OPTIONS
            .showImageForEmptyUri(R.drawable.user_default_image).displayer(new FadeInBitmapDisplayer(500))
            .displayer(new RoundedBitmapDisplayer(5)).build();

    private void initReplyBox()
    {
        userAvaterImageView = (ImageView) findViewById(R.id.userAvaterImageView);
        replyEditText = (EditText) findViewById(R.id.Topic_Reply_Input_Text);
        replyButton = findViewById(R.id.Topic_ReplyConfirm_Btn);

        DisplayImageOptions options = ImageUtil.ROOT_OPTIONS.showImageForEmptyUri(R.drawable.user_default_image)
                .showStubImage(R.drawable.user_default_image).displayer(new FadeInBitmapDisplayer(500))
                .displayer(new RoundedBitmapDisplayer(5)).build();
        // The reply box shows the signed-in account's avatar; onActivityResult reloads it after a
        // login.
        ImageUtil.loadRoundBitmap(AccountManager.getInstance().getAvatarUrl(), userAvaterImageView, options);
        replyEditText.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The login state is appended without a separator, giving for example
                // "reply.input.clicklogin".
                trackEvent(GA_PREFIX, "reply.input.click" + (AccountManager.getInstance().isLogin() ? "login" : "unlogin"));
            }
        });
        replyButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AccountManager accountManager = AccountManager.getInstance();
                if (accountManager.isLogin())
                {
                    String replyString = replyEditText.getText().toString();
                    // Empty input is rejected with a toast; whitespace-only text is not empty and
                    // is sent.
                    if (TextUtils.isEmpty(replyString))
                    {
                        trackEvent(GA_PREFIX, "postReply.nocontent.click");
                        Toast.makeText(getApplicationContext(), "您还没有输入任何内容", Toast.LENGTH_SHORT).show();
                    } else
                    {
                        showLoadingNotification("正在发表观点");
                        // A new reply API object is made for each post, so the identity check in
                        // the listener matches only the latest request.
                        topicReplyApi = new TopicReplyApi(topicId);
                        topicReplyApi.setContent(replyString);
                        NetworkMgr.getInstance().startSync(topicReplyApi);
                        // Disabling the button blocks duplicate posts until the result listener
                        // enables it again.
                        replyButton.setClickable(false);
                        trackEvent(GA_PREFIX, "postReply.hascontent.click");
                    }
                } else
                {
                    // Logged-out users get a login prompt; its result comes back to
                    // onActivityResult under request code 103.
                    builLoginDialog("发表观点", "reply");
                    trackEvent(GA_PREFIX, "unlogin.postReply.click");
                }

            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Both listeners are removed because NetworkMgr is a singleton and would otherwise keep
        // calling into a destroyed activity.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(commentListLoader);
    }

    /**
     * Requires topic to be set; it is called from onCreate or after the fetch succeeds, and it
     * starts the comment loader.
     */
    private void initTopic()
    {
        hideLoadingNotification();
        commentListLoader.init();
        ImageView userImage = (ImageView) topTopiclinearLayout.findViewById(R.id.UserImage);
        TextView userName = (TextView) topTopiclinearLayout.findViewById(R.id.UserName);
        TextView scoreTextView = (TextView) topTopiclinearLayout.findViewById(R.id.ScoreTextView);
        View relativeObjectNameContainer = topTopiclinearLayout.findViewById(R.id.RelativeObjectNameContainer);
        TextView relativeObjectNameTextView = (TextView) topTopiclinearLayout.findViewById(R.id.RelativeObjectNameTextView);
        TextView title = (TextView) topTopiclinearLayout.findViewById(R.id.Title);
        TextView content = (TextView) topTopiclinearLayout.findViewById(R.id.Content);
        commentCount = (TextView) topTopiclinearLayout.findViewById(R.id.CommentCount);
        participationCount = (TextView) topTopiclinearLayout.findViewById(R.id.ParticipationCount);

        userName.setText(topic.getOwner().getNick());
        String avatarUrl = topic.getOwner().getAvatarUrl();
        if (TextUtils.isEmpty(avatarUrl))
        {
            avatarUrl = "drawable://" + R.drawable.user_default_image;
        }
        ImageUtil.loadRoundBitmap(avatarUrl, userImage, optionsUserImage);
        // The avatar opens a user profile only when the owner type is a user.
        if (topic.getOwnerType() == Topic.OWNER_TYPE_USER)
        {
            userImage.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(getApplicationContext(), UserActivity.class);
                    intent.putExtra("userId", topic.getOwnerId());
                    startActivity(intent);
                }
            });
        }
        scoreTextView.setText(topic.getOwner().getScore() + " 积分");
        // A related-object link is shown only for a series with a non-null related object; in all
        // other cases the row stays INVISIBLE so it still takes space.
        if (topic.getRelatedObject() != null && topic.getRelatedObjectType() == Topic.RELATED_OBJECT_TYPE_SERIES)
        {
            relativeObjectNameContainer.setVisibility(View.VISIBLE);
            relativeObjectNameTextView.setText(topic.getRelatedObject().getName());
            relativeObjectNameContainer.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(TopicVoteActivity.this, SeriesActivity.class);
                    intent.putExtra("seriesId", topic.getRelatedObjectId());
                    startActivity(intent);
                    TopicVoteActivity.this.trackEvent(GA_PREFIX, "relatedSeries.click");
                }
            });
        } else
        {
            relativeObjectNameContainer.setVisibility(View.INVISIBLE);
            // Builds a page-view name from the related type and login state, for example
            // "topic_vote.with.nothing" + type + "unlogin".
            trackPageView(GA_PREFIX + ".with.nothing" + topic.getRelatedObjectType() + (AccountManager.getInstance().isLogin() ? "login" : "unlogin"));
        }

        String topicTitle = topic.getTitle();
        String topicContent = topic.getContent();
        // A topic with a title but no content shows the title text as the body, and the title row
        // is hidden.
        if (TextUtils.isEmpty(topicContent) && !TextUtils.isEmpty(topicTitle))
        {
            topicContent = topicTitle;
            topicTitle = "";
        }

        if (TextUtils.isEmpty(topicTitle))
        {
            title.setVisibility(View.GONE);
        } else
        {
            title.setText(topic.getTitle());
        }
        if (TextUtils.isEmpty(topicContent))
        {
            content.setVisibility(View.GONE);
        } else
        {
            content.setVisibility(View.VISIBLE);
            // Carriage returns are dropped, "\n\n" pairs become single, and each "\n" is then
            // doubled: "a\r\nb\n\nc" becomes "a\n\nb\n\nc", and "\n\n\n" becomes "\n\n\n\n".
            content.setText(topicContent.replace("\r", "").replace("\n\n", "\n").replace("\n", "\n\n"));
            // LinkMovementMethod makes any link spans in the content respond to taps.
            content.setMovementMethod(LinkMovementMethod.getInstance());
        }
        displayCommentCount();
        displayParticipationCount();
    }

    /**
     * A count of zero hides the label completely; any other value is shown in parentheses, for
     * example "(3)".
     */
    private void displayCommentCount()
    {
        if (topic.getCommentCount() == 0)
        {
            commentCount.setVisibility(View.GONE);
        } else
        {
            commentCount.setVisibility(View.VISIBLE);
            commentCount.setText("(" + topic.getCommentCount() + ")");
        }
    }

    /**
     * At zero, both the count text and its icon are hidden, so no empty "0" label appears.
     */
    private void displayParticipationCount()
    {
        if (topic.getParticipationCount() == 0)
        {
            participationCount.setVisibility(View.GONE);
            topTopiclinearLayout.findViewById(R.id.ParticipationIcon).setVisibility(View.GONE);
        } else
        {
            participationCount.setVisibility(View.VISIBLE);
            topTopiclinearLayout.findViewById(R.id.ParticipationIcon).setVisibility(View.VISIBLE);
            participationCount.setText(topic.getParticipationCount() + "人参与");
        }
    }

    /**
     * Clears any leftover fade-out on the popup so it shows again, then sets the LoadingIndicator
     * spinning.
     */
    private void showLoadingNotification(String loadingTips)
    {
        ((TextView) findViewById(R.id.popText)).setText(loadingTips);
        findViewById(R.id.PopupLoadingNotification).setAnimation(null);
        findViewById(R.id.LoadingIndicator).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
    }

    private void showLoadingNotification()
    {
        showLoadingNotification("正在载入");
    }

    private void hideLoadingNotification()
    {
        // Fill-after keeps the popup at its faded end state; without it the popup would reappear
        // when the animation ends.
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        anim.setFillBefore(true);
        anim.setFillAfter(true);
        findViewById(R.id.PopupLoadingNotification).startAnimation(anim);
        anim.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The spinner's animation is cleared only after the fade finishes, so it keeps
                // rotating while the popup fades.
                findViewById(R.id.LoadingIndicator).setAnimation(null);
            }
        });
    }

    // Runs on the main thread after a reply was posted: clears the input and appends the new comment.
    private static Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The activity travels in msg.obj; other objects are ignored, and a finishing activity
            // is left untouched.
            if (msg.obj instanceof TopicVoteActivity)
            {
                TopicVoteActivity activity = (TopicVoteActivity) msg.obj;
                if (activity.isFinishing())
                {
                    return;
                }
                switch (msg.what)
                {
                case UPDATE_LIST:
                    Toast.makeText(activity, "回复成功", Toast.LENGTH_SHORT).show();
                    activity.imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    activity.replyEditText.setText("");
                    if (activity.repliedComment != null)
                    {
                        activity.commentListAdapter.addData(activity.repliedComment);
                        // Because the header takes list position 0, a selection equal to the
                        // adapter count lands on the last comment, for example position 3 of 3
                        // comments.
                        activity.commentListView.setSelection(activity.commentListAdapter.getCount());
                    }
                    break;

                default:
                    break;
                }
            }
        }
    };

    /**
     * purpose is inserted into the dialog message, and gaAction becomes the suffix of the tracked
     * event names for both buttons.
     */
    protected void builLoginDialog(String purpose, final String gaAction)
    {
        new AlertDialog.Builder(this)
                .setMessage("您还没有登录，登录后即可" + purpose + "啦！快去登录吧！")
                .setNegativeButton("登录", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Intent intent = new Intent(TopicVoteActivity.this, LoginActivity.class);
                        // Request code 103 must match the check in onActivityResult.
                        startActivityForResult(intent, 103);
                        trackEvent(GA_PREFIX, "login.confirm.click.from." + gaAction);
                    }
                }).setPositiveButton("取消", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        trackEvent(GA_PREFIX, "login.cancel.click.from." + gaAction);
                    }
                }).show();
    }

    @Override
    public void finish()
    {
        // Hides the keyboard first, but only when a view has focus, since there is no window token
        // otherwise.
        View focus = getCurrentFocus();
        if (focus != null)
        {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // The topic with its updated counts goes back as RESULT_OK; if it never loaded, no result
        // is set.
        if (topic != null)
        {
            Intent data = new Intent();
            data.putExtra("topic", topic);
            setResult(Activity.RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103)
        {
            // After a successful login the reply-box avatar is reloaded for the new account.
            if (AccountManager.getInstance().isLogin())
            {
                DisplayImageOptions options = ImageUtil.ROOT_OPTIONS.showImageForEmptyUri(R.drawable.user_default_image)
                        .showStubImage(R.drawable.user_default_image).displayer(new FadeInBitmapDisplayer(500))
                        .displayer(new RoundedBitmapDisplayer(5)).build();
                ImageUtil.loadRoundBitmap(AccountManager.getInstance().getAvatarUrl(), userAvaterImageView, options);
            }
            // The list is redrawn whether or not the login succeeded.
            commentListAdapter.notifyDataSetChanged();
        }
    }
}
