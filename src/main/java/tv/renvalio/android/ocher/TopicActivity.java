/*
 * Shows one forum topic with its comments, and lets a signed-in user reply with text, uploaded
 * images and a video link, or like and unlike the topic. onCreate reads the topic id from the
 * intent and starts a topic request. Every network result comes back through onApiCallFinished,
 * which dispatches by comparing the response's API object with the fields that hold each request.
 * A topic result fills the list header in initTopic, starts the paged comment loader and then the
 * voter request; the header stays invisible until both the topic and voter results have arrived.
 * Replies, likes and uploads update shared fields (imageUris, videoUrl, votedUsers, topicVoteMap,
 * currentUserVoted) that later sends and redraws read, and finish hands the loaded topic back to
 * the caller.
 */
package tv.renvalio.android.ocher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.ApplicationUtils;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

import tv.renvalio.android.api.CancelVoteTopicApi;
import tv.renvalio.android.api.ConfigShowApi;
import tv.renvalio.android.api.TopicCommentListApi;
import tv.renvalio.android.api.TopicReplyApi;
import tv.renvalio.android.api.TopicShowApi;
import tv.renvalio.android.api.TopicVoteListApi;
import tv.renvalio.android.api.VideoPlayInfoApi;
import tv.renvalio.android.api.VideoWatchApi;
import tv.renvalio.android.api.VoteTopicApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.app.WebVideoActivity;
import tv.renvalio.android.data.AppInstallConfigItem;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.Comment;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.ScoreAchievementWording;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.data.TopicLink;
import tv.renvalio.android.data.TopicVideo;
import tv.renvalio.android.data.TopicVote;
import tv.renvalio.android.data.User;
import tv.renvalio.android.data.VideoPlayInfo;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.misc.FileUtils;
import tv.renvalio.android.misc.ImageUtil;
import tv.renvalio.android.misc.PageLoadTimeReportUtil;
import tv.renvalio.android.misc.StringUtils;
import tv.renvalio.android.misc.TopicUtils;
import tv.renvalio.android.misc.UnixTimestampUtils;
import tv.renvalio.android.ocher.qiniu.IO;
import tv.renvalio.android.ocher.qiniu.JSONObjectRet;
import tv.renvalio.android.ocher.qiniu.PutExtra;
import tv.renvalio.android.ocher.widget.TopicCommentListAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class TopicActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {

    /**
     * Replaced by a new request on each send. onApiCallFinished treats a response as a reply
     * result only when its API object is this latest instance.
     */
    TopicReplyApi topicReplyApi;

    /**
     * Made unclickable while a reply is in flight, and clickable again once the reply result
     * arrives, whether it succeeded or failed.
     */
    private TextView topicReplyButton;

    /**
     * Options for voter avatar thumbnails in updateVotedUser; an empty URI shows default_image.
     */
    public static final DisplayImageOptions options = ImageUtil.ROOT_OPTIONS
            .showImageForEmptyUri(R.drawable.default_image)
            .displayer(new FadeInBitmapDisplayer(500))
            .displayer(new RoundedBitmapDisplayer(12))
            .build();

    /**
     * Used for video cover images in initTopic. It is built from ROOT_OPTIONS_TOPIC rather than
     * ROOT_OPTIONS.
     */
    public static final DisplayImageOptions optionsDefaultImage = ImageUtil.ROOT_OPTIONS_TOPIC
            .showImageForEmptyUri(R.drawable.default_image)
            .displayer(new FadeInBitmapDisplayer(500))
            .displayer(new RoundedBitmapDisplayer(15))
            .build();

    /**
     * Used for the topic owner's avatar in initTopic; an empty URI shows user_default_image.
     */
    public static final DisplayImageOptions optionsUserImage = ImageUtil.ROOT_OPTIONS
            .showImageForEmptyUri(R.drawable.user_default_image)
            .displayer(new FadeInBitmapDisplayer(500))
            .displayer(new RoundedBitmapDisplayer(5))
            .build();

    private LayoutInflater inflater;
    /**
     * Set in initData. It is used to hide the keyboard after a reply, on touch-down and in finish,
     * so those paths depend on initData having run first.
     */
    private InputMethodManager imm;
    private ListView topicCommentListView;
    private TopicCommentListAdapter topicCommentListAdapter;
    /**
     * Rebuilt by every loadTopicComment call. The previous instance is unregistered from
     * NetworkMgr first, and onDestroy unregisters the current one.
     */
    private HHApiListLoader<Comment> topicCommentListLoader;
    TopicCommentListApi topicCommentListApi;
    /**
     * Id of the comment being answered; null means the reply goes to the topic itself. The list
     * item listener sets it, and it is sent with each reply.
     */
    private String relatedCommentId = null;
    private EditText replyInputText;
    private ImageView addVideoBtn, addImageBtn, addImageViewBtn;
    /**
     * URLs of images whose upload succeeded, in upload order. They are sent with the reply and
     * cleared after a successful reply, and the delete dialog removes an entry using the
     * thumbnail's tag.
     */
    private Vector<String> imageUris;
    private String videoUrl;
    private LinearLayout uploadImageViewGroup, votedUserAvatarContainer;
    private View uploadImageContainer;
    private View btnBack, btnDig, btnComment, replyContainer, voteContainer;
    private View btnDigIcon, btnCommentIcon, digTopicButton, cancelDigTopicButton;
    private TextView btnDigText, btnCommentText, votedCountTextView;
    private Topic topic;
    private String topicId;
    /**
     * Comment returned by the last successful reply; the UPDATE_LIST handler appends it to the
     * list.
     */
    private Comment repliedComment;
    private int repliedCommentCount;
    private boolean enableOwnerOnlySwitch;
    /**
     * Intent flag that opens the screen with the reply bar showing and the keyboard requested,
     * instead of the vote bar.
     */
    private boolean viewTopicForComment;
    /**
     * Counts successful comment page loads, starting at zero, and is appended to the tracking
     * event name.
     */
    private int pageCount = 0;
    /**
     * Display width in pixels, or 600 when the metrics report zero.
     */
    private int screenWidth;
    /**
     * Number of voter avatar slots that fit in the header row. It sizes both the inflated slots
     * and the voter request limit.
     */
    private int maxVotedUserDisplayCount;
    private ScoreAchievementWording achievementWording;
    private ConfigShowApi<ScoreAchievementWording> scoreAchievementWordingApi;
    /**
     * displayTopicContainer shows the header only when both init flags are true.
     * topicOwnerCommentOnly makes loadTopicComment filter comments by the owner's id.
     */
    private boolean isTopicInited = false, isVotedUserInited = false, topicOwnerCommentOnly;
    private TopicShowApi topicShowApi;
    private VideoPlayInfoApi videoPlayInfoApi;
    private static final String TAG = "TopicActivity";
    /**
     * Request code for the image picker; onActivityResult handles only this code.
     */
    public static final int PICK_PICTURE_RESUMABLE = 0;
    /**
     * Intent extra holding the id of the topic to show.
     */
    public static final String TOPIC_ID = "topicID";
    /**
     * Extra key under which finish returns the loaded topic.
     */
    public static final String TOPIC = "topic";

    public static final String ENABLE_OWNER_ONLY_SWITCH = "enableOwnerOnlySwitch";

    /**
     * Maps a voter's user id to that vote record, so unvoteTopic can send the vote's id to the
     * cancel request. Filled from the voter list and from successful vote responses.
     */
    private Map<String, TopicVote> topicVoteMap = new HashMap<String, TopicVote>();

    /**
     * Voters in display order. The current user is inserted at index 0 on a like and removed on an
     * unlike, and only the first maxVotedUserDisplayCount entries get a slot.
     */
    private List<User> votedUsers = new ArrayList<User>();
    private TopicVoteListApi topicVoteListApi;
    /**
     * Decides whether the bottom like button sends a vote or a cancel. It is set before the server
     * answers.
     */
    private boolean currentUserVoted;
    private VoteTopicApi voteTopicApi;
    private CancelVoteTopicApi cancelVoteTopicApi;

    public static final String TOPIC_RELATIVEOBJECT_NAME = "relative_name";

    /**
     * Prefix for all tracking events and page-load timings from this screen.
     */
    private static final String GA_PREFIX = "topic";

    // 回复成功后更新列表的消息
    private static final int UPDATE_LIST = 0;
    // 論壇 List 上面
    private LinearLayout topTopiclinearLayout;

    /**
     * Makes the loadComment timing finish once, on the first successful comment page, and not on
     * later pages or reloads.
     */
    private boolean commentLoadedTimeTracked = false;

    /**
     * Runs the steps after a successful reply: shows the toast, hides the keyboard, clears the
     * input, and appends repliedComment while scrolling to the end of the list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_LIST:
                String message = "回复成功";
                // The server-configured wording replaces the default toast text only once the
                // config request has succeeded and returned non-empty wording.
                if (achievementWording != null && !TextUtils.isEmpty(achievementWording.getCreateTopicComment())) {
                    message = achievementWording.getCreateTopicComment();
                }
                Toast.makeText(TopicActivity.this, message, Toast.LENGTH_SHORT).show();
                imm.hideSoftInputFromWindow(TopicActivity.this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                replyInputText.setText("");
                // The list is extended only when the reply result carried a comment.
                if (repliedComment != null) {
                    topicCommentListAdapter.addData(repliedComment);
                    topicCommentListView.setSelection(topicCommentListAdapter.getCount());
                }
                break;
            }
        }
    };
    boolean uploading = false;
    private ImageView uploadingImageView;

    /**
     * Page-load tracking starts before the layout is set, so openComplete and loadData measure
     * from here. initData must run before initView and initApi: it creates imm and imageUris and
     * computes maxVotedUserDisplayCount, which initApi uses as the voter request limit. initView
     * runs before initApi so the views that result handlers touch already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PageLoadTimeReportUtil.init(GA_PREFIX);
        PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "open");
        PageLoadTimeReportUtil.startTrack(GA_PREFIX, "loadData");
        PageLoadTimeReportUtil.startTrack(GA_PREFIX, "openComplete");
        setContentView(R.layout.topic_detail);
        // The popup stays up until hideLoadingNotification is called at the end of initTopic or
        // after a reply result.
        showLoadingNotification();
        topicId = getIntent().getStringExtra(TOPIC_ID);
        enableOwnerOnlySwitch = getIntent().getBooleanExtra(ENABLE_OWNER_ONLY_SWITCH, false);
        viewTopicForComment = getIntent().getBooleanExtra("viewTopicForComment", false);
        initData();
        initView();
        initApi();
    }

    private void initData() {
        imageUris = new Vector<String>();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A zero width falls back to 600 pixels, so slot and image sizing never work from a zero
        // width.
        screenWidth = dm.widthPixels == 0 ? 600 : dm.widthPixels;
        // Subtracts a fixed 163-unit margin from the width, divides by a 41-unit slot, truncates,
        // and subtracts one. For example, if those units convert to 489 and 123 pixels on a
        // 1080-pixel screen, (1080 - 489) / 123 = 4.8, truncated to 4, gives 3 slots. A narrow
        // screen can make the result zero or negative, and initTopicVotes then adds no slots.
        maxVotedUserDisplayCount = (int) ((float) (screenWidth - DensityUtil.dip2px(getApplicationContext(), 163f)) / DensityUtil.dip2px(getApplicationContext(), 41f)) - 1;
    }

    // 介面相關
    private void initView() {
        inflater = getLayoutInflater();
        // Inflated without a parent because it is added to the ListView as a header. The vote
        // buttons, avatar container and count are looked up in this header, not in the activity
        // layout.
        topTopiclinearLayout = (LinearLayout) inflater.inflate(R.layout.topic, null);
        // 回復輸入框
        replyInputText = (EditText) this.findViewById(R.id.Topic_Reply_Input_Text);
        replyInputText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(GA_PREFIX, "reply.input.click" + (AccountManager.getInstance().isLogin() ? "login" : "unlogin"));
            }
        });
        btnBack = findViewById(R.id.BtnBack);
        // When the inherited smart-bar check returns true, the back button is hidden and gets no
        // listener.
        if (hasMeizuSmartBar()) {
            btnBack.setVisibility(View.GONE);
        } else {
            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopicActivity.this.finish();
                }
            });
        }
        votedUserAvatarContainer = (LinearLayout) topTopiclinearLayout.findViewById(R.id.VotedUserAvatarContainer);
        digTopicButton = topTopiclinearLayout.findViewById(R.id.DigTopicButton);
        cancelDigTopicButton = topTopiclinearLayout.findViewById(R.id.CancelDigTopicButton);
        votedCountTextView = (TextView) topTopiclinearLayout.findViewById(R.id.VotedCountTextView);
        // The header's like and unlike buttons pass "top" and the bottom bar passes "bottom", so
        // tracking events can tell the two apart.
        digTopicButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                voteTopic("top");
            }
        });
        cancelDigTopicButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unvoteTopic("top");
            }
        });

        // 論壇大部分內容
        topicCommentListView = (ListView) findViewById(R.id.topic_detail_list);
        // The header is added before setAdapter. It stays invisible until displayTopicContainer
        // sees both the topic and the voter list.
        topicCommentListView.addHeaderView(topTopiclinearLayout);
        topTopiclinearLayout.setVisibility(View.INVISIBLE);
        topicCommentListAdapter = new TopicCommentListAdapter(this, GA_PREFIX);
        // Views passed here carry tags under R.id.Position and either R.id.Comment or R.id.Topic.
        // A Comment tag sets the hint and relatedCommentId to answer that comment. A Topic tag
        // resets relatedCommentId to null, so the reply goes to the topic. Either way the vote bar
        // is swapped for the reply bar and the keyboard is requested.
        topicCommentListAdapter.setOnItemClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent(GA_PREFIX, "reply." + (Integer) view.getTag(R.id.Position) + ".click");
                voteContainer.setVisibility(View.GONE);
                replyContainer.setVisibility(View.VISIBLE);
                Comment comment = (Comment) view.getTag(R.id.Comment);
                if (comment != null) {
                    replyInputText.setHint("回复" + comment.getOwner().getNick() + ":");
                    relatedCommentId = comment.get_id();
                    // Focusability is enabled before requestFocus so the field can take focus and
                    // showSoftInput has a focused target.
                    replyInputText.setFocusable(true);
                    replyInputText.setFocusableInTouchMode(true);
                    replyInputText.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager) replyInputText.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(replyInputText, 0);
                } else {
                    Topic topic = (Topic) view.getTag(R.id.Topic);
                    if (topic != null) {
                        replyInputText.setHint("回复楼主:");
                        relatedCommentId = null;
                        replyInputText.setFocusable(true);
                        replyInputText.setFocusableInTouchMode(true);
                        replyInputText.requestFocus();
                        InputMethodManager inputManager = (InputMethodManager) replyInputText.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(replyInputText, 0);
                    }
                }
            }
        });
        topicCommentListView.setAdapter(topicCommentListAdapter);
        topicCommentListView.setDivider(null);

        // 視頻按鈕
        addVideoBtn = (ImageView) findViewById(R.id.BtnAddVideo);
        addVideoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText videoUrlEditText = new EditText(TopicActivity.this);
                videoUrlEditText.setSingleLine(true);
                videoUrlEditText.setHint("请输入视频 URL 地址");
                videoUrlEditText.setText(videoUrl);
                new AlertDialog.Builder(TopicActivity.this).setTitle("添加视频").setView(videoUrlEditText)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                videoUrl = videoUrlEditText.getText().toString();
                                if (!videoUrl.startsWith("http://") && !videoUrl.startsWith("https://")) {
                                    videoUrl = null;
                                    Toast.makeText(TopicActivity.this, "视频地址不合法 :(", Toast.LENGTH_LONG).show();
                                }
                                if (videoUrl == null || "".equals(videoUrl)) {
                                    addVideoBtn.setImageResource(R.drawable.topic_footer_video_btn);
                                } else {
                                    addVideoBtn.setImageResource(R.drawable.topic_footer_video_btn_selected);
                                }
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });

        // 照片按鈕
        addImageBtn = (ImageView) findViewById(R.id.BtnAddImage);
        addImageBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the gallery picker; the chosen image comes back in onActivityResult under
                // PICK_PICTURE_RESUMABLE.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, PICK_PICTURE_RESUMABLE);
                trackEvent(GA_PREFIX, "reply.upload.image.click");
            }
        });
        // A second way into the picker from inside the upload strip; unlike the footer button, it
        // sends no tracking event.
        addImageViewBtn = (ImageView) findViewById(R.id.AddedImageView0);
        addImageViewBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, PICK_PICTURE_RESUMABLE);
            }
        });

        // 發送按鈕
        topicReplyButton = (TextView) findViewById(R.id.Topic_ReplyConfirm_Btn);
        // Signed-out users get the login dialog. Otherwise a reply needs at least text, one
        // uploaded image or a video URL. The request carries relatedCommentId, so it answers
        // either a comment or the topic, and the button stays disabled until onApiCallFinished
        // sees this request's result.
        topicReplyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager accountManager = AccountManager.getInstance();
                if (accountManager.isLogin()) {
                    String replyString = replyInputText.getText().toString();
                    if (!TextUtils.isEmpty(replyString) || imageUris.size() != 0 || videoUrl != null) {

                        // The API takes a list of video URLs; at most one is added here.
                        Vector<String> videoUris = new Vector<String>();
                        if (videoUrl != null) {
                            videoUris.add(videoUrl);
                        }

                        showLoadingNotification("正在发表回复");
                        topicReplyApi = new TopicReplyApi(topicId);
                        topicReplyApi.setContent(replyString);
                        topicReplyApi.setRelatedCommentId(relatedCommentId);
                        topicReplyApi.setImageUrls(imageUris);
                        topicReplyApi.setVideoUrls(videoUris);
                        NetworkMgr.getInstance().startSync(topicReplyApi);
                        topicReplyButton.setClickable(false);

                        // 更新評論數字
                        CachedData cachedData = CachedData.readFromDatabase("TopicActivity.ViewedCommentCount:" + topicId);
                        int viewedCommentCount = 0;
                        if (cachedData != null && cachedData.getData() != null) {
                            viewedCommentCount = Integer.valueOf(String.valueOf(cachedData.getData()));
                        }
                        cachedData = new CachedData();
                        cachedData.setData(viewedCommentCount + 1);
                        cachedData.setUpdatedAt(System.currentTimeMillis());
                        cachedData.save(DataMgr.getInstance(), "TopicActivity.ViewedCommentCount:" + topicId);
                        trackEvent(GA_PREFIX, "reply.send.login");
                    } else {
                        trackEvent(GA_PREFIX, "reply.send.login.nocontent");
                        // The literal 0 is the value of Toast.LENGTH_SHORT.
                        Toast.makeText(getApplicationContext(), "您还没有输入任何内容", 0).show();
                    }
                } else {
                    builLoginDialog("发帖和回帖", "reply");
                    trackEvent(GA_PREFIX, "reply.send.unlogin");
                }
            }
        });

        uploadImageViewGroup = (LinearLayout) findViewById(R.id.UploadImageViewGroup);
        uploadImageContainer = findViewById(R.id.UploadImageContainer);
        uploadImageContainer.setVisibility(View.GONE);

        // The two buttons swap visibility and reload the comments from the first page, with or
        // without the owner filter. loadTopicComment reads topicOwnerCommentOnly, so the flag is
        // set before the call.
        findViewById(R.id.BtnOwnerOnly).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.BtnOwnerOnly).setVisibility(View.GONE);
                findViewById(R.id.BtnShowAll).setVisibility(View.VISIBLE);
                topicOwnerCommentOnly = true;
                loadTopicComment();
            }
        });
        findViewById(R.id.BtnShowAll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.BtnOwnerOnly).setVisibility(View.VISIBLE);
                findViewById(R.id.BtnShowAll).setVisibility(View.GONE);
                topicOwnerCommentOnly = false;
                loadTopicComment();
            }
        });

        voteContainer = findViewById(R.id.VoteContainer);
        btnDig = findViewById(R.id.BtnDig);
        btnDigIcon = findViewById(R.id.BtnDigIcon);
        btnDigText = (TextView) findViewById(R.id.BtnDigText);
        btnComment = findViewById(R.id.BtnComment);
        btnCommentIcon = findViewById(R.id.BtnCommentIcon);
        btnCommentText = (TextView) findViewById(R.id.BtnCommentText);
        replyContainer = findViewById(R.id.ReplyContainer);

        // Shows the reply bar in place of the vote bar and focuses the input. relatedCommentId is
        // left unchanged, so any comment chosen earlier is still the one answered.
        btnComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                voteContainer.setVisibility(View.GONE);
                replyContainer.setVisibility(View.VISIBLE);
                replyInputText.setFocusable(true);
                replyInputText.setFocusableInTouchMode(true);
                replyInputText.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) replyInputText.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(replyInputText, 0);
                trackEvent(GA_PREFIX, "comment.click");
            }
        });

        // Same switch as the comment button, done at start-up when the intent asks to open for
        // commenting. initTopic later keeps the reply bar shown for this flag.
        if (viewTopicForComment) {
            voteContainer.setVisibility(View.GONE);
            replyContainer.setVisibility(View.VISIBLE);
            replyInputText.setFocusable(true);
            replyInputText.setFocusableInTouchMode(true);
            replyInputText.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) replyInputText.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(replyInputText, 0);
        }
    }

    /**
     * Fills each inflated slot from votedUsers by index, so it must run after initTopicVotes has
     * added the slots, and again after any change to the list. A slot with a user hides its
     * ImageView until the avatar finishes loading, then shows it in place of EmptyView. Slots past
     * the end of the list show EmptyView and lose their click listener. With 3 slots and 5 voters,
     * only the first 3 are drawn.
     */
    private void updateVotedUser() {
        for (int i = 0; i < votedUserAvatarContainer.getChildCount(); i++) {
            final View view = votedUserAvatarContainer.getChildAt(i);
            if (i < votedUsers.size()) {
                final User user = votedUsers.get(i);
                view.findViewById(R.id.ImageView).setVisibility(View.GONE);
                String userAvatarUrl = user.getAvatar().getUrl();
                if (TextUtils.isEmpty(userAvatarUrl)) {
                    userAvatarUrl = "drawable://" + R.drawable.user_default_image;
                }
                final ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(userAvatarUrl, (ImageView) view.findViewById(R.id.ImageView), options,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View paramView) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View paramView, FailReason paramFailReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View paramView, Bitmap paramBitmap) {
                                view.findViewById(R.id.ImageView).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.EmptyView).setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View paramView) {
                            }
                        });

                // Each filled slot opens that voter's profile. The listener is replaced on every
                // call, so it follows the current list order.
                view.findViewById(R.id.ImageView).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
                        intent.putExtra("userId", user.getId());
                        startActivity(intent);
                    }
                });

            } else {
                view.findViewById(R.id.ImageView).setVisibility(View.GONE);
                view.findViewById(R.id.EmptyView).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ImageView).setOnClickListener(null);
            }
        }

    }

    /**
     * point is inserted into the message and from into the tracking event names. Login sits on the
     * negative button and cancel on the positive one, and each button's position follows that
     * assignment.
     */
    protected void builLoginDialog(String point, final String from) {
        new AlertDialog.Builder(this).setMessage("您还没有登录，登录后即可" + point + "啦！快去登录吧！")
                .setNegativeButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(TopicActivity.this, LoginActivity.class);
                        startActivity(intent);
                        trackEvent(GA_PREFIX, "login.confirm.click.from." + from);
                    }
                }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        trackEvent(GA_PREFIX, "login.cancel.click.from." + from);
                    }
                }).show();
    }

    // api 相關
    private void initApi() {
        topicShowApi = new TopicShowApi();
        topicShowApi.setTopicId(topicId);
        NetworkMgr.getInstance().startSync(topicShowApi);
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);

        scoreAchievementWordingApi = new ConfigShowApi<ScoreAchievementWording>(ScoreAchievementWording.class, "score_archive_wording");
        NetworkMgr.getInstance().startSync(scoreAchievementWordingApi);

        voteTopicApi = new VoteTopicApi(topicId);
        cancelVoteTopicApi = new CancelVoteTopicApi(topicId);
        topicVoteListApi = new TopicVoteListApi(topicId);
        topicVoteListApi.setLimit(maxVotedUserDisplayCount + 1);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Both listeners are removed so that NetworkMgr stops delivering results to this finished
     * activity and to its comment loader.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(topicCommentListLoader);
    }

    /**
     * Each branch matches by object identity against the field that started the request, so a
     * response from a replaced request object matches no branch. Failures of the topic, config and
     * vote requests change nothing. The voter-list branch marks voters as done even on failure, so
     * the header can still appear.
     */
    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        if (response.getApi() == topicShowApi) {
            PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "loadData");
            if (response.isSucceeded() && response.getData() != null) {
                // Comments are loaded only after the topic is known, so the owner-only filter can
                // use the owner's id.
                topic = (Topic) response.getData();
                initTopic();
                loadTopicComment();
            }
        } else if (response.getApi() == topicReplyApi) {
            if (response.isSucceeded() && response.getData() != null) {
                handler.sendEmptyMessage(UPDATE_LIST);
                // After a successful reply, the attached images and video are cleared and the
                // header's meta line is redrawn with the comment count raised by one.
                repliedComment = (Comment) response.getData();
                repliedCommentCount++;
                resetImageViews();
                // resetImageViews runs before the URL list is cleared because it removes as many
                // thumbnails as there are URLs.
                imageUris.removeAllElements();
                videoUrl = null;
                addVideoBtn.setImageResource(R.drawable.topic_footer_video_btn);
                topic.setCommentCount(topic.getCommentCount() + 1);
                ((TextView) topTopiclinearLayout.findViewById(R.id.MetaTextView)).setText(getTopicMetaString());
            } else {
                Toast toast = Toast.makeText(this, "回复失败，再试一次吧~", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            hideLoadingNotification();
            topicReplyButton.setClickable(true);
        } else if (response.getApi() == videoPlayInfoApi) {
            if (response.isSucceeded() && response.getData() != null) {
                Intent intent = new Intent(getApplicationContext(), WebVideoActivity.class);
                intent.putExtra("videoPlayInfo", (VideoPlayInfo) response.getData());
                startActivity(intent);
            } else {
                Toast.makeText(this, "片源载入失败...", Toast.LENGTH_LONG).show();
            }
        } else if (response.getApi() == scoreAchievementWordingApi) {
            if (response.isSucceeded() && response.getData() != null) {
                achievementWording = (ScoreAchievementWording) response.getData();
            }
        } else if (response.getApi() == topicVoteListApi) {
            if (response.isSucceeded() && response.getData() != null) {
                // The voter-list data is an array of votes. Each owner is appended to votedUsers
                // and indexed by user id, so an unlike can find the vote id.
                for (TopicVote topicVote : (TopicVote[])response.getData()) {
                    votedUsers.add(topicVote.getOwner());
                    topicVoteMap.put(topicVote.getOwner().getId(), topicVote);
                }
                initTopicVotes();
            }
            isVotedUserInited = true;
            displayTopicContainer();
        } else if (response.getApi() == voteTopicApi) {
            // A successful vote stores the returned vote under its owner id, so a later unlike can
            // cancel it by that id.
            if (response.isSucceeded() && response.getData() != null) {
                TopicVote topicVote = (TopicVote) response.getData();
                if (null != topicVote)
                    topicVoteMap.put(topicVote.getOwnerId(), topicVote);
            }
        }
    }

    /**
     * Joins the optional posting time, the view count and the comment count with " · ". The view
     * count is raised to at least 1, so a topic with 0 views reads as 1. A topic with no inserted
     * time shows only the two counts.
     */
    private String getTopicMetaString() {
        List<String> metaStrings = new ArrayList<String>();
        if (topic.getInsertedTime() != null) {
            metaStrings.add(UnixTimestampUtils.changeTimestampToStr(topic.getInsertedTime().longValue()));
        }
        metaStrings.add(Math.max(1, topic.getViewedCount()) + "次浏览");
        metaStrings.add(topic.getCommentCount() + "回复");
        return StringUtils.implode(metaStrings, " · ");
    }

    /**
     * Builds a fresh request and loader each time, so switching the owner filter restarts paging.
     * The old loader is unregistered first so its pending results stop reaching the adapter, and
     * the shared adapter is put into reload mode before the new loader starts.
     */
    private void loadTopicComment() {
        if (topicCommentListLoader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(topicCommentListLoader);
        }
        topicCommentListApi = new TopicCommentListApi(topicId);

        // 只看楼主时按楼主 ID 过滤评论
        if (topicOwnerCommentOnly && topic != null) {
            topicCommentListApi.setOwnerId(topic.getOwnerId());
        }
        topicCommentListAdapter.setReload(true);
        topicCommentListLoader = new HHApiListLoader<Comment>(topicCommentListAdapter, topicCommentListView,
                topicCommentListApi);
        NetworkMgr.getInstance().addOnApiCallFinishedListener(topicCommentListLoader);
        topicCommentListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
            }

            @Override
            public void onLoadingSucceeded() {
                // The event name uses the count before it is incremented, so the first page
                // reports 0.
                trackEvent(GA_PREFIX, "load.more.data." + pageCount);
                pageCount++;
                if (!commentLoadedTimeTracked) {
                    commentLoadedTimeTracked = true;
                    PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "loadComment");
                }
            }

            @Override
            public void onLoadingFinished() {
            }

            @Override
            public void onLoadingFailed() {
            }
        });
        // The loader is initialised before reload requests the first page.
        topicCommentListLoader.init();
        topicCommentListLoader.reload();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initTopic() {
        PageLoadTimeReportUtil.startTrack(GA_PREFIX, "render");
        findViewById(R.id.OwnerOnlySwitch).setVisibility(View.VISIBLE);
        // The owner-only buttons mirror topicOwnerCommentOnly, which is false on first load.
        findViewById(R.id.BtnOwnerOnly).setVisibility(topicOwnerCommentOnly ? View.GONE : View.VISIBLE);
        findViewById(R.id.BtnShowAll).setVisibility(topicOwnerCommentOnly ? View.VISIBLE : View.GONE);
        // post 頭部的資料實例化
        TextView title = (TextView) topTopiclinearLayout.findViewById(R.id.Title);
        TextView relativeObjectNameTextView = (TextView) topTopiclinearLayout.findViewById(R.id.RelativeObjectNameTextView);
        View relativeObjectNameContainer = topTopiclinearLayout.findViewById(R.id.RelativeObjectNameContainer);
        TextView metaTextView = (TextView) topTopiclinearLayout.findViewById(R.id.MetaTextView);
        ImageView userImage = (ImageView) topTopiclinearLayout.findViewById(R.id.UserImage);
        TextView userName = (TextView) topTopiclinearLayout.findViewById(R.id.UserName);
        TextView scoreTextView = (TextView) topTopiclinearLayout.findViewById(R.id.ScoreTextView);
        TextView content = (TextView) topTopiclinearLayout.findViewById(R.id.Content);
        LinearLayout linksContainer = (LinearLayout) topTopiclinearLayout.findViewById(R.id.LinksContainer);
        WebView imageWebView = (WebView) topTopiclinearLayout.findViewById(R.id.ImageWebView);
        LinearLayout videoGroup = (LinearLayout) topTopiclinearLayout.findViewById(R.id.VideoViewGroup);

        // 从 Topic 中载入文字资料
        String topicTitle = topic.getTitle();
        String topicContent = topic.getContent();
        // A topic with only a title shows the title as body text and hides the title line. For
        // example, title "Hi" with empty content shows "Hi" in the content view and no title.
        if (TextUtils.isEmpty(topicContent) && !TextUtils.isEmpty(topicTitle)) {
            topicContent = topicTitle;
            topicTitle = "";
        }
        if (TextUtils.isEmpty(topicTitle)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(topic.getTitle());
        }
        // Series and tag topics get a tappable label that opens the matching screen with
        // getRelatedObjectId. Any other type, or no related object, keeps the label's space but
        // hides it, and logs a page view naming the type and login state.
        if (topic.getRelatedObject() != null && topic.getRelatedObjectType() == Topic.RELATED_OBJECT_TYPE_SERIES) {
            relativeObjectNameContainer.setVisibility(View.VISIBLE);
            relativeObjectNameTextView.setText(topic.getRelatedObject().getName());
            relativeObjectNameContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TopicActivity.this, SeriesActivity.class);
                    intent.putExtra("seriesId", topic.getRelatedObjectId());
                    startActivity(intent);
                    trackEvent(GA_PREFIX, topic.getRelatedObjectType() + ".click");
                }
            });
        } else if (topic.getRelatedObject() != null && topic.getRelatedObjectType() == Topic.RELATED_OBJECT_TYPE_TAG) {
            relativeObjectNameContainer.setVisibility(View.VISIBLE);
            relativeObjectNameTextView.setText(topic.getRelatedObject().getName());
            relativeObjectNameContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TopicActivity.this, TagActivity.class);
                    intent.putExtra("tagId", topic.getRelatedObjectId());
                    startActivity(intent);
                    trackEvent(GA_PREFIX, topic.getRelatedObjectType() + ".click");
                }
            });
        } else {
            relativeObjectNameContainer.setVisibility(View.INVISIBLE);
            trackPageView("topic.with.nothing" + topic.getRelatedObjectType()
                    + (AccountManager.getInstance().isLogin() ? "login" : "unlogin"));
        }
        metaTextView.setText(getTopicMetaString());
        if (TextUtils.isEmpty(topicContent)) {
            content.setVisibility(View.GONE);
        } else {
            content.setVisibility(View.VISIBLE);
            // Normalises paragraph spacing: carriage returns are dropped, each double newline
            // collapses to one, then every newline is doubled. For example "a\r\n\r\nb\nc" becomes
            // "a\n\nb\n\nc". LinkMovementMethod makes any link spans in the text tappable.
            content.setText(topicContent.replace("\r", "").replace("\n\n", "\n").replace("\n", "\n\n"));
            content.setMovementMethod(LinkMovementMethod.getInstance());
        }
        userName.setText(topic.getOwner().getNick());
        String avatarUrl = topic.getOwner().getAvatarUrl();
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarUrl = "drawable://" + R.drawable.user_default_image;
        }
        ImageUtil.loadRoundBitmap(avatarUrl, userImage, optionsUserImage);
        // The avatar opens a profile only for topics owned by a user.
        if (topic.getOwnerType() == Topic.OWNER_TYPE_USER) {
            userImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
                    intent.putExtra("userId", topic.getOwnerId());
                    startActivity(intent);
                }
            });

        }
        scoreTextView.setText(topic.getOwner().getScore() + " 积分");

        // Links with an empty URL are skipped, and an empty title is shown with a default label.
        // Each link opens PageActivity with its URL and a title.
        if (topic.getLinks() != null && topic.getLinks().length != 0) {
            linksContainer.setVisibility(View.VISIBLE);
            for (final TopicLink topicLink : topic.getLinks()) {
                if (TextUtils.isEmpty(topicLink.getUrl())) {
                    continue;
                }
                TextView linkView = (TextView) inflater.inflate(R.layout.topic_link, null);
                linkView.setText(TextUtils.isEmpty(topicLink.getTitle()) ? "链接" : topicLink.getTitle());
                linkView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), PageActivity.class);
                        intent.putExtra("title", TextUtils.isEmpty(topicLink.getTitle()) ? "回到帖子" : topicLink.getTitle());
                        intent.putExtra("pageUrl", topicLink.getUrl());
                        intent.putExtra("pageJumpInside", "1");
                        startActivity(intent);
                    }
                });
                linksContainer.addView(linkView);
            }
        } else {
            linksContainer.setVisibility(View.GONE);
        }

        // 影片
        if (topic.getVideos() != null && topic.getVideos().length != 0) {
            // Each video gets a full-width row 150 density units tall. A tap asks the server for
            // play info through playTopicVideo, and onApiCallFinished opens WebVideoActivity with
            // the result.
            int videoViewHeight = DensityUtil.dip2px(getApplicationContext(), 150);
            for (int i = 0, j = topic.getVideos().length; i < j; i++) {
                final TopicVideo topicVideo = topic.getVideos()[i];
                final RelativeLayout videoView = (RelativeLayout) inflater.inflate(R.layout.video_view, null);
                videoGroup.addView(videoView, LayoutParams.MATCH_PARENT, videoViewHeight);
                ImageView imageView = (ImageView) videoView.findViewById(R.id.videoView);
                String imageUrl = topicVideo.getImage().getUrl();
                ImageUtil.loadRoundBitmap(imageUrl, imageView, optionsDefaultImage);
                videoView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playTopicVideo(topicVideo);
                    }
                });
            }
        } else {
            videoGroup.setVisibility(View.GONE);
        }
        // 圖片
        if (topic.getImages() != null && topic.getImages().length != 0) {
            int height = 0;
            int width = 1;
            StringBuilder imagesTags = new StringBuilder();
            // Available width in density units, less 30; for example 360 - 30 = 330 on a screen
            // 360 units wide.
            int webImageWidth = DensityUtil.px2dip(getApplicationContext(), screenWidth) - 30;
            for (int i = 0, j = topic.getImages().length; i < j; i++) {
                int webImageWidthT;
                int webImageHeightT;
                webImageWidthT = 240;
                webImageHeightT = 240;
                // Images lacking either dimension use a 240 x 240 box. Images wider than the
                // available width are scaled down to it, keeping the aspect ratio; smaller ones
                // keep their size. For example, with 330 available, 1000 x 500 becomes 330 x 165,
                // and 200 x 100 stays as it is.
                if (topic.getImages()[i].getHeight() != 0 && topic.getImages()[i].getWidth() != 0) {
                    if (topic.getImages()[i].getWidth() > webImageWidth) {
                        webImageWidthT = webImageWidth;
                        webImageHeightT = (int) ((float) topic.getImages()[i].getHeight() / (float) topic.getImages()[i].getWidth() * webImageWidthT);
                    } else {
                        webImageWidthT = topic.getImages()[i].getWidth();
                        webImageHeightT = topic.getImages()[i].getHeight();
                    }
                }
                // 图片地址写入 HTML 属性前先转义
                String imageURL = TextUtils.htmlEncode(String.valueOf(topic.getImages()[i].getUrl(webImageWidthT, webImageHeightT, false)));
                String rawImageURL = TextUtils.htmlEncode(String.valueOf(topic.getImages()[i].getUrl()));
                // Each img carries the sized URL as src and the full URL as rawSrc. Tapping it
                // calls enlarge, which passes both URLs to the JavaScript interface.
                imagesTags.append("<img onclick=\"enlarge(this);\" style=\"margin-bottom:5px; width: " + webImageWidthT
                        + "px; height: " + webImageHeightT + "px\" rawSrc=\"" + rawImageURL + "\" src=\"" + imageURL
                        + "\" /><br />");
                // The page height is the sum of the image heights plus each image's 5-unit bottom
                // margin, and the width is that of the widest image. Images 330 x 165 and 200 x
                // 100 give a 330-wide, 280-high box.
                height += webImageHeightT + 5;
                width = Math.max(width, webImageWidthT);
            }

            // The script posts a JSON object with action "enlarge" to AndroidUtils.setResult,
            // which JavaScriptHandler parses.
            String data = "<body style=\"margin: 0; padding: 0; background: #FAFAFA\">" + "<script>function enlarge(img) { " + "AndroidUtils.setResult(JSON.stringify({ action: 'enlarge', imageUrl: img.src, rawImageUrl: img.getAttribute('rawSrc') })); }" + "</script>" + imagesTags.toString() + "</body>";
            imageWebView.stopLoading();
            imageWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            imageWebView.getSettings().setJavaScriptEnabled(true);
            imageWebView.addJavascriptInterface(new JavaScriptHandler(), "AndroidUtils");

            // The WebView is sized in pixels from the density-unit totals, matching the box the
            // HTML lays out.
            imageWebView.getLayoutParams().width = DensityUtil.dip2px(getApplicationContext(), width);
            imageWebView.getLayoutParams().height = DensityUtil.dip2px(getApplicationContext(), height);
        } else {
            imageWebView.setVisibility(View.GONE);
        }
        updateVotedCount();

        // Click handling that reads R.id.Topic from the header finds the loaded topic here.
        topTopiclinearLayout.setTag(R.id.Topic, topic);
        isTopicInited = true;
        displayTopicContainer();

        // Records the server comment count as the viewed count for this topic, overwriting any
        // value written when a reply was sent.
        CachedData cachedData = new CachedData();
        cachedData.setData(topic.getCommentCount());
        cachedData.setUpdatedAt(System.currentTimeMillis());
        cachedData.save(DataMgr.getInstance(), "TopicActivity.ViewedCommentCount:" + topic.get_id());
        hideLoadingNotification();

        int commentCount = Math.max(0, topic.getCommentCount());
        // Zero comments shows an empty label rather than 0.
        btnCommentText.setText(commentCount > 0 ? commentCount + "" : "" + "");
        // Shows the vote bar unless the intent asked to open for commenting.
        voteContainer.setVisibility(viewTopicForComment ? View.GONE : View.VISIBLE);
        replyContainer.setVisibility(viewTopicForComment ? View.VISIBLE : View.GONE);

        PageLoadTimeReportUtil.startTrack(GA_PREFIX, "loadComment");
        // The voter list is requested only now. Its result fills the avatar slots and completes
        // the condition that shows the header.
        NetworkMgr.getInstance().startSync(topicVoteListApi);

        PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "render");
        PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "openComplete");
    }

    /**
     * Uses the "others liked" wording when the votes outnumber the slots, otherwise a plain count
     * floored at zero. With 3 slots, 5 votes take the first form and 2 votes the second.
     */
    private void updateVotedCount() {
        if (topic.getVoteCount() > maxVotedUserDisplayCount) {
            votedCountTextView.setText("等" + topic.getVoteCount() + "人赞过");
        } else {
            votedCountTextView.setText(Math.max(0, topic.getVoteCount()) + "人赞");
        }
    }

    /**
     * Runs on a successful voter-list result. It adds the avatar slots, decides currentUserVoted,
     * sets both like buttons and the bottom count, and binds the bottom like button.
     */
    private void initTopicVotes() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(getApplicationContext(), 30),
                DensityUtil.dip2px(getApplicationContext(), 30));
        // Each slot is 30 units square, with a 10-unit gap on the right.
        layoutParams.setMargins(0, 0, DensityUtil.dip2px(getApplicationContext(), 10), 0);

        for (int i = 0; i < maxVotedUserDisplayCount; i++) {
            final View view = inflater.inflate(R.layout.vote_topic_user_avatar, null);
            votedUserAvatarContainer.addView(view, layoutParams);
        }

        // The current user counts as a voter if they appear in the fetched list, which holds at
        // most slots + 1 voters, or if TopicUtils already marks the topic as voted. Both like
        // buttons then start from that state.
        if (AccountManager.getInstance().isLogin() && !TextUtils.isEmpty(AccountManager.getInstance().getUserId())) {
            for (User user : votedUsers) {
                if (user.getId().equals(AccountManager.getInstance().getUserId())) {
                    currentUserVoted = true;
                }
            }
        }
        if (!currentUserVoted && !TopicUtils.isCurrentUserVoted(topic)) {
            digTopicButton.setVisibility(View.VISIBLE);
            cancelDigTopicButton.setVisibility(View.GONE);
        } else {
            currentUserVoted = true;
            digTopicButton.setVisibility(View.GONE);
            cancelDigTopicButton.setVisibility(View.VISIBLE);
        }

        topTopiclinearLayout.findViewById(R.id.VoteActionContainer).setVisibility(View.VISIBLE);
        updateVotedUser();
        // When the user has voted, the count shown is at least 1, even if the server count does
        // not yet include the vote. For example, a count of 0 shows 1 if voted, and an empty label
        // if not.
        int voteCount = Math.max(!currentUserVoted ? 0 : 1, topic.getVoteCount());
        btnDigText.setText(voteCount > 0 ? voteCount + "" : "" + "");
        btnDigIcon.setSelected(currentUserVoted);
        // The bottom button reads currentUserVoted at click time, so it toggles with every like
        // and unlike.
        btnDig.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TopicActivity.this.currentUserVoted) {
                    unvoteTopic("bottom");
                } else {
                    voteTopic("bottom");
                }
            }
        });
    }

    /**
     * Called by initTopic and by the voter-list branch; whichever of the two arrives second makes
     * the header visible.
     */
    private void displayTopicContainer() {
        if (isTopicInited && isVotedUserInited) {
            topTopiclinearLayout.setVisibility(View.VISIBLE);
        }
    }

    // 清楚View Group 中的圖片
    private void resetImageViews() {
        // Thumbnails are inserted at index 0, so the leading children are the ones removed, and
        // imageUris.size() sets how many.
        uploadImageViewGroup.removeViews(0, imageUris.size());
        uploadImageContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a confirmed pick from the image picker is handled.
        if (resultCode == RESULT_OK && requestCode == PICK_PICTURE_RESUMABLE) {
            if (uploadImageViewGroup.getVisibility() == View.GONE) {
                uploadImageContainer.setVisibility(View.VISIBLE);
            }
            Uri uri = data.getData();
            if (uploading) {
                // doUpload only reports that an upload is already running.
                doUpload(uri);
                return;
            }
            // The tag holds the uploaded URL once the upload succeeds. The delete dialog removes
            // that URL from imageUris.
            // The upload runs asynchronously. Its URL is appended to imageUris only on success, so
            // the thumbnail appears before the image is usable in a reply.
            final ImageView imageView = (ImageView) inflater.inflate(R.layout.image, null);
            // uploadingImageView is set before doUpload so the upload callback captures this
            // thumbnail.
            uploadingImageView = imageView;
            doUpload(uri);
            // The thumbnail is decoded from the picked file's path while the upload runs.
            File img = new File(FileUtils.getPath(uri, this));
            Bitmap bitmap = FileUtils.decodeFile(img);
            imageView.setImageBitmap(bitmap);
            // Deleting a thumbnail also drops its URL if the upload has already tagged it. An
            // untagged thumbnail removes nothing from imageUris, and its later upload success is
            // ignored because the view no longer has a parent.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new AlertDialog.Builder(TopicActivity.this).setMessage("确定删除？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ImageView imageView = (ImageView) v;
                                    uploadImageViewGroup.removeView(imageView);
                                    imageUris.remove(imageView.getTag());
                                    dialog.dismiss();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
            uploadImageContainer.setVisibility(View.VISIBLE);
            // The newest thumbnail goes first, 72 units square.
            uploadImageViewGroup.addView(imageView, 0, new LayoutParams(DensityUtil.dip2px(getApplicationContext(), 72),
                    DensityUtil.dip2px(getApplicationContext(), 72)));
        }
    }

    // 上傳到七牛上
    private void doUpload(Uri fileUri) {

        if (uploading) {
            Toast.makeText(this.getApplicationContext(), "正在上传中", Toast.LENGTH_SHORT).show();
            return;
        }
        uploading = true;
        final ImageView thumbnail = uploadingImageView;
        String key = tv.renvalio.android.ocher.qiniu.Config.getUploadFileName();
        PutExtra extra = new PutExtra();
        extra.checkCrc = 1;
        extra.params.put("x:from", "android");
        IO.putFile(this, tv.renvalio.android.ocher.qiniu.Config.getToken(), key, fileUri, extra, new JSONObjectRet() {
            @Override
            public void onSuccess(JSONObject resp) {
                Toast.makeText(TopicActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                uploading = false;
                String fileName;
                try {
                    // A response without a key ends here; the flag has already been cleared, so a
                    // new upload can start.
                    fileName = resp.getString("key");
                } catch (Exception e) {
                    return;
                }
                String uri = "http://uploads.example/@/" + fileName;
                // A thumbnail without a parent was deleted before the upload finished, so its URL
                // is not kept.
                if (thumbnail.getParent() == null) {
                    return;
                }
                thumbnail.setTag(uri);
                imageUris.add(uri);
            }

            @Override
            public void onFailure(Exception ex) {
                uploading = false;
                Log.v(TAG, "Upload failed message ＝" + ex.getMessage());
                Toast.makeText(TopicActivity.this, "Upload failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 点击空白能让输入窗口消失
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            if (TopicActivity.this.getCurrentFocus() != null) {
                if (TopicActivity.this.getCurrentFocus().getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(TopicActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Sets the message and restarts the spinner. Clearing the popup's animation undoes the
     * fill-after fade left by hideLoadingNotification, so the popup shows again.
     */
    private void showLoadingNotification(String loadingTips) {
        ((TextView) findViewById(R.id.popText)).setText(loadingTips);
        findViewById(R.id.PopupLoadingNotification).setAnimation(null);
        Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        findViewById(R.id.LoadingIndicator).startAnimation(rotateAnim);
    }

    private void showLoadingNotification() {
        showLoadingNotification("正在载入");
    }

    /**
     * Fades the popup out and, through fill-after, keeps it in the faded end state. The spinner's
     * animation is cleared once the fade ends.
     */
    private void hideLoadingNotification() {
        Animation alphaAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        alphaAnim.setFillBefore(true);
        alphaAnim.setFillAfter(true);
        findViewById(R.id.PopupLoadingNotification).startAnimation(alphaAnim);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.LoadingIndicator).setAnimation(null);
            }
        });
    }

    /**
     * Stores the request in videoPlayInfoApi so onApiCallFinished can recognise its result. A
     * saved quality choice is applied when present, and the cached data must hold an Integer.
     */
    public void playTopicVideo(TopicVideo topicVideo) {
        videoPlayInfoApi = new VideoPlayInfoApi(topicVideo.getVideoId());
        CachedData cachedData = CachedData.readFromDatabase("VideoPlayer.QualitySelection");
        if (cachedData != null) {
            videoPlayInfoApi.setQuality((Integer) cachedData.getData());
        }
        NetworkMgr.getInstance().startSync(videoPlayInfoApi);
    }

    @SuppressLint("InlinedApi")
    private void playVideoUrl(String videoId, String url) {
        if (url.startsWith("intent://" + WebVideoActivity.class.getName())) {
            Map<String, List<String>> params = NetworkUtils.getQueryParams(url);
            List<String> urls = params.get("url");
            // Needs a url query parameter and a non-empty videoId; the first url value becomes the
            // page to load.
            if (urls != null && urls.size() > 0 && !TextUtils.isEmpty(videoId)) {
                Intent intent = new Intent(this, WebVideoActivity.class);
                intent.putExtra("videoId", videoId);
                intent.putExtra("videoPageUrl", urls.get(0));
                startActivity(intent);
            } else {
                Toast.makeText(this, "片源载入失败...", Toast.LENGTH_LONG).show();
            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // Plain web URLs go to a browser as text/html.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setDataAndType(Uri.parse(url), "text/html");
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(browserIntent);
        } else if (url.startsWith("intent://")) {
            int lastPosition = url.indexOf('/', 9);
            int queryPosition = url.indexOf('?', 9);
            if (queryPosition != -1 && (lastPosition == -1 || queryPosition < lastPosition)) {
                lastPosition = queryPosition;
            }
            if (lastPosition == -1) {
                lastPosition = url.length();
            }
            String appName = url.substring(9, lastPosition);
            Map<String, List<String>> params = NetworkUtils.getQueryParams(url);
            // The name is first tried as an intent action. Each single-valued query parameter is
            // passed as a string extra, and parameters with several values are dropped.
            if (ApplicationUtils.isIntentAvailable(getApplicationContext(), appName)) {
                Intent intent = new Intent(appName);
                Iterator<Map.Entry<String, List<String>>> it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, List<String>> pairs = it.next();
                    if (pairs.getValue().size() == 1) {
                        intent.putExtra(pairs.getKey(), pairs.getValue().get(0));
                    }
                }
                startActivity(intent);
            } else if (ApplicationUtils.isPackageAvailable(getApplicationContext(), appName)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage(appName);
                List<String> uri = params.get("uri");
                if (uri != null && uri.size() > 0) {
                    intent.setData(Uri.parse(uri.get(0)));
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Otherwise the first install config whose URL prefix matches offers to open its
                // install URL. If none matches, nothing is shown.
                AppInstallConfigItem[] appInstallConfig = OcherUtils.getAppInstallConfig(this);
                if (appInstallConfig != null) {
                    for (final AppInstallConfigItem configItem : appInstallConfig) {
                        if (url.startsWith(configItem.getUrlPrefix())) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this,
                                    android.R.style.Theme_DeviceDefault_Dialog));
                            alert.setTitle(configItem.getName());
                            alert.setMessage(configItem.getMessage());
                            alert.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(configItem.getInstallUrl()));
                                    startActivity(intent);
                                }
                            });
                            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.show();
                            break;
                        }
                    }
                }
            }
        }
        // Runs after every branch, including those that showed an error.
        NetworkMgr.getInstance().startSync(new VideoWatchApi(videoId));
    }

    /**
     * Receives the JSON posted by the image page's enlarge script. The payload is read as a map of
     * strings, and for action "enlarge" it opens ImageDetailActivity with the sized and the raw
     * image URL. Parse and mapping errors are printed and otherwise ignored.
     */
    public class JavaScriptHandler {
        @JavascriptInterface
        public void setResult(String result) {
            try {
                HashMap<String, String> resultMap = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(result,
                        new TypeReference<HashMap<String, String>>() {
                        });
                String action = resultMap.get("action");
                if (action.equals("enlarge")) {
                    String thumbnailImageUrl = resultMap.get("imageUrl");
                    String rawImageUrl = resultMap.get("rawImageUrl");

                    Intent intent = new Intent(TopicActivity.this, ImageDetailActivity.class);
                    intent.putExtra(ImageDetailActivity.IMAGE_URL, thumbnailImageUrl);
                    intent.putExtra(ImageDetailActivity.RAW_IMAGE_URL, rawImageUrl);
                    startActivity(intent);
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

    @Override
    public void finish() {
        if (topic != null) {
            Intent intent = new Intent();
            intent.putExtra(TOPIC, topic);
            setResult(Activity.RESULT_OK, intent);
        }
        if (TopicActivity.this.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(TopicActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Requires a signed-in user object and otherwise shows the login dialog. The UI changes before
     * the server answers: both buttons flip, the user is placed first in votedUsers, and the count
     * rises by one. Every vote reuses the single voteTopicApi built in initApi.
     */
    private void voteTopic(String from) {
        if (!AccountManager.getInstance().isLogin() || AccountManager.getInstance().getUser() == null) {
            builLoginDialog("点赞", "vote");
            trackEvent(GA_PREFIX, "dig." + from + ".send.unlogin");
            return;
        }
        currentUserVoted = true;
        digTopicButton.setVisibility(View.GONE);
        cancelDigTopicButton.setVisibility(View.VISIBLE);
        NetworkMgr.getInstance().startSync(voteTopicApi);
        TopicUtils.setCurrentUserVoted(topic, true);
        votedUsers.add(0, AccountManager.getInstance().getUser());
        updateVotedUser();
        topic.setVoteCount(topic.getVoteCount() + 1);
        updateVotedCount();
        btnDigText.setText(topic.getVoteCount() > 0 ? topic.getVoteCount() + "" : "" + "");
        btnDigIcon.setSelected(true);
        trackEvent(GA_PREFIX, "dig." + from + ".send.login");
    }

    /**
     * Flips the buttons and the voted mark before checking sign-in, so a signed-out user sees only
     * the UI change. A cancel request is sent only when topicVoteMap holds this user's vote id.
     * The user is removed from votedUsers at the first match, and the count drops by one but not
     * below zero.
     */
    private void unvoteTopic(String from) {
        currentUserVoted = false;
        digTopicButton.setVisibility(View.VISIBLE);
        cancelDigTopicButton.setVisibility(View.GONE);
        TopicUtils.setCurrentUserVoted(topic, false);
        if (!AccountManager.getInstance().isLogin() || AccountManager.getInstance().getUser() == null) {
            return;
        }
        String userId = AccountManager.getInstance().getUserId();
        if (topicVoteMap.containsKey(userId)) {
            cancelVoteTopicApi.setVoteId(topicVoteMap.get(userId).get_id());
            NetworkMgr.getInstance().startSync(cancelVoteTopicApi);
        }
        for (int i = 0; i < votedUsers.size(); i++) {
            if (votedUsers.get(i).getId().equals(AccountManager.getInstance().getUserId())) {
                votedUsers.remove(i);
                updateVotedUser();
                break;
            }
        }
        topic.setVoteCount(Math.max(0, topic.getVoteCount() - 1));
        updateVotedCount();
        btnDigText.setText(topic.getVoteCount() > 0 ? topic.getVoteCount() + "" : "" + "");
        btnDigIcon.setSelected(false);
        trackEvent(GA_PREFIX, "undig." + from + ".send.login");
    }

}
