/*
 * Shows the comment thread of one user series album, lets the user post a top-level comment or a
 * reply to a tapped comment, and returns the number of comments posted to the caller. onCreate
 * builds the views first and then the data, because initData hands the adapter to the ListView
 * that initView looks up. Pages of comments are loaded by an HHApiListLoader fed by a list API.
 * Posting uses a separate API call, and its result arrives at a shared NetworkMgr listener that
 * matches it by reference against the last posted request. relatedCommentId decides whether a post
 * is a reply, and newCommentCount counts successful posts for finish.
 */
package tv.renvalio.android.ocher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.NewUserSeriesAlbumCommentApi;
import tv.renvalio.android.api.UserSeriesAlbumCommentListApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.UserSeriesAlbumComment;
import tv.renvalio.android.misc.PageLoadTimeReportUtil;
import tv.renvalio.android.ocher.widget.UserSeriesAlbumCommentListAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class UserSeriesAlbumCommentActivity extends BaseActivity {
    /**
     * Prefix for every tracked event and page-load timing key on this screen.
     */
    private static String GA_PREFIX = "userSeriesAlbumComment";

    private InputMethodManager imm;

    private EditText commentEditText;
    private String userSeriesAlbumId;

    /**
     * Id of the comment being replied to; null means the next post is a top-level comment on the
     * album.
     */
    private String relatedCommentId;
    private UserSeriesAlbumCommentListApi listApi;
    private UserSeriesAlbumCommentListAdapter listAdapter;
    private HHApiListLoader<UserSeriesAlbumComment> listLoader;
    private ListView listView;

    private View postButton;
    private TextView loadingIndicator;

    /**
     * Makes sure the "openComplete" timing is reported once, by whichever first-load callback,
     * success or failure, runs first.
     */
    private boolean pageLoadTimeTracked = false;

    /**
     * Holds the most recent post request so the shared listener can pick out its response by
     * reference; a newer post replaces it, so only the latest post's response is handled.
     */
    private NewUserSeriesAlbumCommentApi newUserSeriesAlbumCommentApi;
    /**
     * Number of comments posted successfully during this visit; finish sends it back to the
     * caller.
     */
    private int newCommentCount = 0;

    /**
     * The purpose text goes into the dialog message and into both tracked event names; login
     * starts with request code 103, which onActivityResult checks for.
     */
    protected void buildLoginDialog(final String purpose) {
        new AlertDialog.Builder(this)
                .setMessage("您还没有登录，登录后即可" + purpose + "啦！快去登录吧！")
                .setNegativeButton("登录", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivityForResult(intent, 103);
                        trackEvent(GA_PREFIX, "login_" + purpose + ".confirm");
                    }
                })
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        trackEvent(GA_PREFIX, "login_" + purpose + ".cancel");
                    }
                })
                .show();
    }

    /**
     * Every way out, whether the back button or the system, sets RESULT_OK with the
     * newUserSeriesAlbumCommentCount extra, even when the count is zero, and hides the keyboard
     * before closing.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("newUserSeriesAlbumCommentCount", newCommentCount);
        setResult(RESULT_OK, intent);

        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        super.finish();
    }

    /**
     * Fill-before and fill-after keep the faded state of the popup once the animation ends; when
     * it ends, the spinner's animation is cleared, and the header and its shadow are shown again.
     */
    private void hideLoadingNotification() {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        anim.setFillBefore(true);
        anim.setFillAfter(true);

        findViewById(R.id.PopupLoadingNotification).setAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.LoadingIndicator).setAnimation(null);
            }
        });

        findViewById(R.id.Header).setVisibility(View.VISIBLE);
        findViewById(R.id.HeaderShadow).setVisibility(View.VISIBLE);
    }

    /**
     * Must run after initView, because listView, commentEditText and loadingIndicator are assigned
     * there and used here.
     */
    private void initData() {
        userSeriesAlbumId = getIntent().getStringExtra("userSeriesAlbumId");

        listAdapter = new UserSeriesAlbumCommentListAdapter(this, GA_PREFIX);
        listAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each row carries its comment as a tag under R.id.Comment; if the comment or its
                // owner is missing, the field falls back to commenting on the album and clears any
                // reply target.
                UserSeriesAlbumComment comment = (UserSeriesAlbumComment) view.getTag(R.id.Comment);
                if (comment != null && comment.getOwner() != null) {
                    relatedCommentId = comment.getId();
                    commentEditText.setHint("回复" + comment.getOwner().getNick() + ":");
                } else {
                    commentEditText.setHint("评论这个专题");
                    relatedCommentId = null;
                }

                // Makes the field focusable, focuses it and opens the keyboard so the user can
                // type the reply straight away.
                commentEditText.setFocusable(true);
                commentEditText.setFocusableInTouchMode(true);
                commentEditText.requestFocus();
                InputMethodManager inputManager =(InputMethodManager)commentEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(commentEditText, 0);
            }
        });
        listView.setAdapter(listAdapter);

        listApi = new UserSeriesAlbumCommentListApi(userSeriesAlbumId);
        // The loader fills listAdapter from listApi; it is registered with NetworkMgr before load
        // so it receives the page responses.
        listLoader = new HHApiListLoader<UserSeriesAlbumComment>(listAdapter, listView, listApi);
        listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                loadingIndicator.setText("正在加载...");
            }

            @Override
            public void onLoadingSucceeded() {
                // The first load ends the timing started in onCreate; later pages skip this.
                if (!pageLoadTimeTracked) {
                    pageLoadTimeTracked = true;
                    PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "openComplete");
                }
            }

            @Override
            public void onLoadingFailed() {
                if (!pageLoadTimeTracked) {
                    pageLoadTimeTracked = true;
                    PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "openComplete");
                }

                // The failure text depends on connectivity: one message when the network is up and
                // the server failed, another when there is no network.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            @Override
            public void onLoadingFinished() {
                // After any load, an empty adapter puts the no-comments text in the footer.
                if (listAdapter.getCount() == 0) {
                    loadingIndicator.setText("暂时还没有相关评论啦~");
                }
            }
        });
        NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);

        listLoader.init();
        listLoader.load();

        // Receives the post responses; onDestroy removes it along with the loader.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);
    }

    private void initView() {
        // When this check is true, the on-screen back button is hidden; otherwise it finishes the
        // activity, which also returns the comment count.
        if (OcherUtils.hasMeizuSmartBar()) {
            findViewById(R.id.BtnBack).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    trackEvent(GA_PREFIX, "back");
                }
            });
        }

        listView = (ListView) findViewById(R.id.ListView);

        View view = getLayoutInflater().inflate(R.layout.series_copy_right_tips, null);
        view.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
        loadingIndicator = (TextView) view.findViewById(R.id.LoadingIndicatorText);
        listView.addFooterView(view, null, false);

        commentEditText = (EditText) findViewById(R.id.commentEditText);
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button looks active for any non-empty text, whitespace included, while
                // postComment trims before checking.
                postButton.setSelected(s.length() > 0);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        postButton = findViewById(R.id.PostButton);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users post directly; anyone else gets the login dialog instead.
                if (AccountManager.getInstance().isLogin()) {
                    postComment();
                    trackEvent(GA_PREFIX, "comment.login.click");
                } else {
                    buildLoginDialog("评论");
                    trackEvent(GA_PREFIX, "comment.unlogin.click");
                }
            }
        });

        // The avatar loads only when a URL exists; onActivityResult does the same after a login.
        if (!TextUtils.isEmpty(AccountManager.getInstance().getAvatarUrl())) {
            ImageLoader.getInstance().displayImage(AccountManager.getInstance().getAvatarUrl(), (ImageView) findViewById(R.id.userAvaterImageView));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Timing order matters: the "open" span closes here and "openComplete" starts, to be
        // finished by the first load callback.
        PageLoadTimeReportUtil.init(GA_PREFIX);
        PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "open");
        PageLoadTimeReportUtil.startTrack(GA_PREFIX, "openComplete");

        setContentView(R.layout.user_series_album_comment);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        initView();
        initData();

        trackPageView(GA_PREFIX);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
        // listLoader is set only once initData has run, hence the null check before removing it.
        if (listLoader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
        }
    }

    private void postComment() {
        // Trimmed text that is empty, such as "   ", shows a centred toast and sends nothing.
        String content = commentEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast toast = Toast.makeText(getApplicationContext(), "请输入评论内容", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // The field and button stay disabled until the listener sees this post's response, so the
        // same text cannot be sent twice.
        commentEditText.setEnabled(false);
        postButton.setEnabled(false);
        showLoadingNotification("正在发布评论");

        newUserSeriesAlbumCommentApi = new NewUserSeriesAlbumCommentApi(userSeriesAlbumId, content);
        // A null relatedCommentId gives a top-level comment rather than a reply.
        newUserSeriesAlbumCommentApi.setRelatedCommentId(relatedCommentId);
        NetworkMgr.getInstance().startSync(newUserSeriesAlbumCommentApi);

        // The reply target is reset right after sending, so the next post is top-level unless
        // another comment is tapped.
        relatedCommentId = null;
        commentEditText.setHint("评论这个专题");
    }

    /**
     * Shows the popup with the given text, clears any leftover fade-out animation on it, and
     * starts the spinner rotating.
     */
    private void showLoadingNotification(String tips) {
        ((TextView) findViewById(R.id.popText)).setText(tips);
        findViewById(R.id.PopupLoadingNotification).setVisibility(View.VISIBLE);
        findViewById(R.id.PopupLoadingNotification).setAnimation(null);
        findViewById(R.id.LoadingIndicator).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
    }

    private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> response) {
            // Responses to other calls, including the list pages the loader handles, fail this
            // check and are ignored here.
            if (response.getApi() == newUserSeriesAlbumCommentApi) {
                commentEditText.setEnabled(true);
                postButton.setEnabled(true);
                hideLoadingNotification();

                // Success needs both the succeeded flag and data; a succeeded response with no
                // data is treated as a failure.
                if (response.isSucceeded() && response.getData() != null) {
                    final UserSeriesAlbumComment comment = (UserSeriesAlbumComment) response.getData();
                    ++newCommentCount;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
                            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                            // Clearing the text also makes the button look inactive again through
                            // the text watcher.
                            commentEditText.setText("");
                            if (comment != null) {
                                // The new comment is added to the adapter, and the list jumps to
                                // the position after the last comment, where the footer is.
                                listAdapter.addData(comment);
                                listView.setSelection(listAdapter.getCount());
                            }
                        }
                    });
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "评论失败，再试一次吧~", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 103:
                // Only a successful login refreshes the avatar; other results leave the screen
                // unchanged.
                if (resultCode == LoginActivity.RESULT_CODE_LOGIN) {
                    if (!TextUtils.isEmpty(AccountManager.getInstance().getAvatarUrl())) {
                        ImageLoader.getInstance().displayImage(AccountManager.getInstance().getAvatarUrl(), (ImageView) findViewById(R.id.userAvaterImageView));
                    }
                }
                break;
        }
    }
}
