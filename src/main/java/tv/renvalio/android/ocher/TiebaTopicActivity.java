/*
 * Shows a forum thread inside a WebView and lets the user like it and reply to it through the
 * app's APIs. Pages are fetched by a shared AsyncHttpClient, rewritten with a configured regex,
 * then handed to the WebView. Once the first page finishes, a cleanup script runs and, after a
 * delay, the comment list API starts. Every API result arrives on one listener, which is
 * registered in onCreate, removed in onDestroy, and matches each response to the API object that
 * sent it. The cleanup script, pattern, replacement and user agent come from the series first, and
 * from the topic otherwise.
 */
package tv.renvalio.android.ocher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.Header;

import tv.renvalio.android.api.CancelVoteTiebaTopicApi;
import tv.renvalio.android.api.TiebaTopicCommentListApi;
import tv.renvalio.android.api.TiebaTopicReplyApi;
import tv.renvalio.android.api.VoteTiebaTopicApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.Comment;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.data.TopicVote;
import tv.renvalio.android.misc.TopicUtils;

public class TiebaTopicActivity extends BaseActivity {

	private static final int MSG_LOAD_COMMENT_LIST = 0;

	/**
	 * Static, so one client serves every instance; the user agent set in loadWebContent also stays
	 * for later requests.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	private Series series;
	private Topic topic;
	private String url;
	/**
	 * Last page requested; the back button compares it with url to decide between reloading and
	 * closing.
	 */
	private String currentUrl;
	/**
	 * Compared with "series" when the series name is tapped.
	 */
	private String from;

	/**
	 * Liked state shown on the dig button; voteTopic and unvoteTopic flip it before the server
	 * answers.
	 */
	private boolean currentUserVoted;

	private WebView webView;

	private TextView btnDigText;
	private View btnDig;
	private TextView btnCommentText;
	private View btnComment;

	private View voteContainer;
	private View replyContainer;
	private EditText replyInputText;
	private TextView topicReplyButton;
	private InputMethodManager imm;

	/**
	 * The script runs in the page after each load, the pattern and replacement rewrite raw HTML
	 * before display, and the user agent is for the fetch client; any of them left null skips that
	 * step.
	 */
	private String tiebaTopicClearScript;
	private String tiebaTopicPattern;
	private String tiebaTopicReplacement;
	private String tiebaTopicUseragent;
	
	/**
	 * Shown on the comment button; each successful reply adds one.
	 */
	private int commentCount;

	private VoteTiebaTopicApi voteTopicApi;
	private TiebaTopicCommentListApi topicCommentListApi;
	private TiebaTopicReplyApi topicReplyApi;
	private CancelVoteTiebaTopicApi cancelVoteTopicApi;

	/**
	 * The handler holds no activity itself: each message carries the activity in obj, and the
	 * isFinishing check drops loads meant for a closing screen.
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj instanceof TiebaTopicActivity) {
				TiebaTopicActivity activity = (TiebaTopicActivity) msg.obj;
				if (!activity.isFinishing()) {
					switch (msg.what) {
					case MSG_LOAD_COMMENT_LIST:
						NetworkMgr.getInstance().startSync(
								activity.topicCommentListApi);
						break;
					default:
						break;
					}
				}
			}
		}
	};

	/**
	 * onPageFinished fires again for every followed link, so this flag limits the comment list to
	 * one scheduled load.
	 */
	private boolean commentsLoaded = false;

	/**
	 * Called for every API call finished through NetworkMgr, so each branch first matches the
	 * response's API object by identity. topicReplyApi is replaced on each reply, so only the
	 * latest reply's response matches.
	 */
	private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
		public void onApiCallFinished(ApiCallResponse<?> response) {
			if (response.getApi() == topicReplyApi) {
				if (response.isSucceeded() && response.getData() != null) {

					Comment comment = (Comment) response.getData();

					commentCount++;
					// updateComment reads the count from the topic when there is one
					if (topic != null) {
						topic.setCommentCount(commentCount);
					}
					updateComment();

					// The server can send a script that inserts the new comment into the loaded
					// page without reloading it.
					if (comment.getTiebaScript() != null
							&& !TextUtils.isEmpty(comment.getTiebaScript()
									.getAddComment())) {
						webView.loadUrl("javascript:"
								+ comment.getTiebaScript().getAddComment());
					}

					// Keeps the topic the server returns for a thread opened by URL only, so that
					// finish can hand it back to the caller.
					if (comment.getTopic() != null && topic == null) {
						topic = comment.getTopic();
					}

					String message = "回复成功";
					Toast.makeText(TiebaTopicActivity.this, message,
							Toast.LENGTH_SHORT).show();
					imm.hideSoftInputFromWindow(TiebaTopicActivity.this
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					TiebaTopicActivity.this
							.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					replyInputText.setText("");
				} else {
					final Toast toast = Toast.makeText(
							TiebaTopicActivity.this, "回复失败，再试一次吧~",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				// Runs on both success and failure, so the spinner always stops and the reply
				// button works again.
				hideLoadingNotification();
				topicReplyButton.setClickable(true);
			} else if (response.getApi() == voteTopicApi) {
				if (response.isSucceeded() && response.getData() != null) {
					TopicVote vote = (TopicVote) response.getData();
					// The server topic is adopted only when none was passed in; an existing
					// topic's flag was already set by voteTopic.
					if (vote.getTopic() != null && topic == null) {
						topic = vote.getTopic();
						TopicUtils.setCurrentUserVoted(topic, true);
					}
				}
			} else if (response.getApi() == cancelVoteTopicApi) {
				if (response.isSucceeded() && response.getData() != null) {
					TopicVote vote = (TopicVote) response.getData();
					if (vote.getTopic() != null && topic == null) {
						topic = vote.getTopic();
						TopicUtils.setCurrentUserVoted(topic, false);
					}
				}
			} else if (response.getApi() == topicCommentListApi) {
				if (response.isSucceeded() && response.getData() != null) {
					Comment[] comments = (Comment[]) response.getData();
					// Each comment's insertion script runs in list order, adding it to the page.
					for (Comment comment : comments) {
						if (comment.getTiebaScript() != null
								&& !TextUtils.isEmpty(comment.getTiebaScript()
										.getAddComment())) {
							webView.loadUrl("javascript:"
									+ comment.getTiebaScript().getAddComment());
						}
					}
				}
			}
		}
	};

	/**
	 * "登录" sits on the negative button and opens LoginActivity, while "取消" only dismisses. The
	 * type argument is not read.
	 */
	protected void builLoginDialog(String tips, final String type) {
		new AlertDialog.Builder(this)
				.setMessage("您还没有登录，登录后即可" + tips + "啦！快去登录吧！")
				.setNegativeButton("登录",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										TiebaTopicActivity.this,
										LoginActivity.class);
								startActivity(intent);
							}
						})
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}

	/**
	 * fillAfter keeps the popup faded out, and the spinner's rotation is cleared once the fade
	 * ends.
	 */
	private void hideLoadingNotification() {
		Animation animationFadeOut = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out);
		animationFadeOut.setFillBefore(true);
		animationFadeOut.setFillAfter(true);
		findViewById(R.id.PopupLoadingNotification).setAnimation(
				animationFadeOut);

		animationFadeOut.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.LoadingIndicator).setAnimation(null);
			}

		});
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void loadWebview() {
		webView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= 8) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// App-private directory used as the WebView database path.
		String dir = getApplication().getDir("database", Context.MODE_PRIVATE)
				.getPath();
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);

		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(dir);
		webView.getSettings().setDomStorageEnabled(true);
		// Fixed mobile user agent for the WebView itself; raw page fetches use tiebaTopicUseragent
		// instead.
		webView.getSettings()
				.setUserAgentString(
						"Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, final String url) {

				// clean page script.
				if (!TextUtils.isEmpty(tiebaTopicClearScript)) {
					// Runs after every finished page, including followed links.
					view.loadUrl("javascript:" + tiebaTopicClearScript);
				}
				hideLoadingNotification();
				webView.setVisibility(View.VISIBLE);

				// load the comment list once, a little after the first page
				if (!commentsLoaded) {
					commentsLoaded = true;
					// The 3000 ms delay gives the cleanup script a head start before comments are
					// appended.
					handler.sendMessageDelayed(handler.obtainMessage(
							MSG_LOAD_COMMENT_LIST, TiebaTopicActivity.this),
							3000);
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view,
					final String url) {
				// Returning true stops the WebView from navigating by itself; the link goes
				// through loadWebContent so it gets the same regex rewriting.
				loadWebContent(url);
				currentUrl = url;
				return true;
			}

		});
		showLoadingNotification();
		loadWebContent(this.url);
	}

	private void loadWebContent(final String url) {
		// Set before the fetch, so the back button sees the new page even while it is still
		// loading.
		currentUrl = url;
		client.setUserAgent(tiebaTopicUseragent);
		client.get(this, url, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {

			}

			@Override
			public void onRetry(int retryNo) {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String content;
				try {
					// The body is always decoded as UTF-8, whatever the response headers say.
					content = new String(responseBody, "utf-8");
					if (!TextUtils.isEmpty(tiebaTopicPattern)
							&& !TextUtils.isEmpty(tiebaTopicReplacement)) {
						try {
							Pattern p = Pattern.compile(tiebaTopicPattern,
									Pattern.CASE_INSENSITIVE);
							Matcher m = p.matcher(content);
							// The matcher scans the original text while replace edits content, and
							// replace is literal, hitting every copy of the matched text. Example:
							// pattern "ad\d" with replacement "x" on "ad1 ad2 ad1": the first find
							// replaces both "ad1" copies to give "x ad2 x", the second gives "x x
							// x", and the third finds nothing left to change.
							while (m.find()) {
								content = content.replace(m.group(),
										tiebaTopicReplacement);
							}
						} catch (PatternSyntaxException e) {
						}
					}

					// The fetched url is the base, so relative links resolve against the page
					// actually loaded; the starting thread url is the history URL.
					webView.loadDataWithBaseURL(url, content, "text/html",
							"utf-8", TiebaTopicActivity.this.url);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(), "您的网络好像不给力哦～",
						Toast.LENGTH_SHORT).show();
				// Any failed fetch, including one for a followed link, closes the screen.
				finish();
			}
		});
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tieba_topic_detail);
		
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		series = (Series) getIntent().getSerializableExtra("series");
		topic = (Topic) getIntent().getSerializableExtra("topic");
		url = getIntent().getStringExtra("url");
		from = getIntent().getStringExtra("from");

		// For each of the four settings the series value wins and the topic's script is the
		// fallback; otherwise it stays null.
		if (series != null && series.getTieba() != null
				&& !TextUtils.isEmpty(series.getTieba().getClearTiebaItem())) {
			tiebaTopicClearScript = series.getTieba().getClearTiebaItem();
		} else if (topic != null && topic.getTiebaScript() != null
				&& !TextUtils.isEmpty(topic.getTiebaScript().getClear())) {
			tiebaTopicClearScript = topic.getTiebaScript().getClear();
		}

		if (series != null && series.getTieba() != null
				&& !TextUtils.isEmpty(series.getTieba()
						.getClearTiebaPattern())) {
			tiebaTopicPattern = series.getTieba().getClearTiebaPattern();
		} else if (topic != null && topic.getTiebaScript() != null
				&& !TextUtils.isEmpty(topic.getTiebaScript()
						.getPattern())) {
			tiebaTopicPattern = topic.getTiebaScript().getPattern();
		}

		if (series != null && series.getTieba() != null
				&& !TextUtils.isEmpty(series.getTieba()
						.getClearTiebaReplacement())) {
			tiebaTopicReplacement = series.getTieba()
					.getClearTiebaReplacement();
		} else if (topic != null && topic.getTiebaScript() != null
				&& !TextUtils.isEmpty(topic.getTiebaScript()
						.getReplacement())) {
			tiebaTopicReplacement = topic.getTiebaScript().getReplacement();
		}

		if (series != null && series.getTieba() != null
				&& !TextUtils
						.isEmpty(series.getTieba().getUserAgent())) {
			tiebaTopicUseragent = series.getTieba().getUserAgent();
		} else if (topic != null && topic.getTiebaScript() != null
				&& !TextUtils.isEmpty(topic.getTiebaScript()
						.getUserAgent())) {
			tiebaTopicUseragent = topic.getTiebaScript().getUserAgent();
		}

		// A "url" extra takes precedence over the topic's own thread URL.
		if (TextUtils.isEmpty(url) && topic != null) {
			url = topic.getTiebaUrl();
		}

		// The series is needed for its name and for the API ids, and a URL is needed to load
		// anything.
		if (series == null || TextUtils.isEmpty(url)) {
			finish();
			return;
		}

		findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After following links, back reloads the starting thread; a second press closes
				// the screen.
				if (!TextUtils.isEmpty(currentUrl)
						&& !currentUrl.equals(TiebaTopicActivity.this.url)) {
					loadWebContent(TiebaTopicActivity.this.url);
				} else {
					finish();
				}
			}
		});
		((TextView) findViewById(R.id.SeriesName)).setText(series.getName());
		findViewById(R.id.SeriesName).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// When opened from the series screen, closing is enough to return there;
						// otherwise the series screen is opened first.
						if (TextUtils.isEmpty(from)
								|| !from.equals("series")) {
							Intent intent = new Intent(getApplicationContext(),
									SeriesActivity.class);
							intent.putExtra("seriesId", series.getId());
							startActivity(intent);
						}
						finish();
					}
				});

		webView = (WebView) findViewById(R.id.WebView);
		btnDig = findViewById(R.id.BtnDig);
		btnDigText = (TextView) findViewById(R.id.BtnDigText);
		btnComment = findViewById(R.id.BtnComment);
		btnCommentText = (TextView) findViewById(R.id.BtnCommentText);

		voteContainer = findViewById(R.id.VoteContainer);
		replyContainer = findViewById(R.id.ReplyContainer);
		replyInputText = (EditText) findViewById(R.id.Topic_Reply_Input_Text);
		topicReplyButton = (TextView) findViewById(R.id.Topic_ReplyConfirm_Btn);

		// Without a topic, the liked state is looked up by URL.
		if (topic == null) {
			currentUserVoted = TopicUtils.isCurrentUserVoted(url);
		} else {
			currentUserVoted = TopicUtils.isCurrentUserVoted(topic);
		}

		btnDig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (currentUserVoted) {
					unvoteTopic("bottom");
				} else {
					voteTopic("bottom");
				}
			}
		});

		btnComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				voteContainer.setVisibility(View.GONE);
				replyContainer.setVisibility(View.VISIBLE);
				replyInputText.setFocusable(true);
				replyInputText.setFocusableInTouchMode(true);
				replyInputText.requestFocus();

				InputMethodManager inputManager = (InputMethodManager) replyInputText
						.getContext()
						.getSystemService(
								android.content.Context.INPUT_METHOD_SERVICE);

				inputManager.showSoftInput(replyInputText, 0);

			}
		});

		topicReplyButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AccountManager accountManager = AccountManager.getInstance();
				if (accountManager.isLogin()) {
					String replyString = replyInputText.getText().toString();
					if (TextUtils.isEmpty(replyString)) {
						Toast.makeText(getApplicationContext(), "您还没有输入任何内容",
								Toast.LENGTH_SHORT).show();
					} else {
						showLoadingNotification("正在发表回复");
						// Assigned before startSync so the listener's identity check can match the
						// response.
						topicReplyApi = new TiebaTopicReplyApi(
								topic == null ? "-" : topic.get_id(),
								series.getId());
						topicReplyApi.setTiebaUrl(url);
						topicReplyApi.setContent(replyString);
						NetworkMgr.getInstance().startSync(topicReplyApi);

						topicReplyButton.setClickable(false);

						// The viewed count is raised when the reply is sent, before the server
						// answers. Example: a cached 4 becomes 5, and nothing cached gives 1.
						if (topic != null) {
							CachedData cachedViewedCommentCount = CachedData
									.readFromDatabase("TopicActivity.ViewedCommentCount:"
											+ topic.get_id());
							int viewedCommentCount = 0;
							if (cachedViewedCommentCount != null
									&& cachedViewedCommentCount.getData() != null) {
								viewedCommentCount = Integer
										.valueOf(String
												.valueOf(cachedViewedCommentCount
														.getData()));
							}
							cachedViewedCommentCount = new CachedData();
							cachedViewedCommentCount
									.setData(viewedCommentCount + 1);
							cachedViewedCommentCount
									.setUpdatedAt(System.currentTimeMillis());
							cachedViewedCommentCount
									.save(DataMgr.getInstance(),
											"TopicActivity.ViewedCommentCount:"
													+ topic.get_id());
						}
					}
				} else {
					builLoginDialog("发帖和回帖", "reply");
				}
			}
		});

		// Callbacks run on the main thread after onCreate returns, so they see the API fields set
		// below even though the first fetch starts here.
		loadWebview();
		updateVoted();
		updateComment();

		voteTopicApi = new VoteTiebaTopicApi(topic == null ? "-" : topic.get_id(),
				series.getId());
		voteTopicApi.setTiebaUrl(url);

		cancelVoteTopicApi = new CancelVoteTiebaTopicApi(
				topic == null ? "-" : topic.get_id(), series.getId());
		cancelVoteTopicApi.setTiebaUrl(url);
		
		topicCommentListApi = new TiebaTopicCommentListApi(
				topic == null ? "-" : topic.get_id());
		topicCommentListApi.setTiebaUrl(url);

		NetworkMgr.getInstance().addOnApiCallFinishedListener(
				onApiCallFinishedListener);

	}

	public void onDestroy() {
		super.onDestroy();
		// Cancels this activity's pending fetches, so no response reaches the destroyed WebView.
		client.cancelRequests(this, true);
		if (webView != null) {
			webView.destroy();
		}
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(
				onApiCallFinishedListener);
	}

	private void showLoadingNotification() {
		showLoadingNotification("正在载入");
	}

	private void showLoadingNotification(String loadingTips) {
		TextView tipsText = ((TextView) findViewById(R.id.popText));
		tipsText.setText(loadingTips);
		// Clears any earlier fade-out so the popup shows again.
		findViewById(R.id.PopupLoadingNotification).setAnimation(null);
		findViewById(R.id.LoadingIndicator).startAnimation(
				AnimationUtils.loadAnimation(this, R.anim.rotate));
	}

	/**
	 * Changes local and stored state before the server answers; the user's id is sent as the vote
	 * id.
	 */
	private void unvoteTopic(String from) {
		if (AccountManager.getInstance().isLogin()
				&& AccountManager.getInstance().getUser() != null) {
			currentUserVoted = false;
			String userId = AccountManager.getInstance().getUserId();
			cancelVoteTopicApi.setVoteId(userId);
			NetworkMgr.getInstance().startSync(cancelVoteTopicApi);
			TopicUtils.setCurrentUserVoted(url, currentUserVoted);
			if (topic != null) {
				TopicUtils.setCurrentUserVoted(topic, currentUserVoted);
			}
			updateVoted();
		} else {
			builLoginDialog("点赞", "vote");
		}
	}

	private void updateComment() {
		if (topic != null) {
			// Without a topic the field keeps its own value. Example: a topic count of -3 becomes
			// 0 and shows "评论", while 12 shows "12".
			commentCount = Math.max(0, topic.getCommentCount());
		}

		// Adding "" turns either the number or the word into a String.
		btnCommentText.setText((commentCount > 0 ? commentCount : "评论")
				+ "");
	}

	private void updateVoted() {
		btnDig.setSelected(currentUserVoted);
		btnDigText.setText(currentUserVoted ? "已赞" : "赞");
	}

	/**
	 * Like unvoteTopic, flips the state at once and stores it by topic and by URL.
	 */
	private void voteTopic(String from) {
		if (AccountManager.getInstance().isLogin()
				&& AccountManager.getInstance().getUser() != null) {
			currentUserVoted = true;
			NetworkMgr.getInstance().startSync(voteTopicApi);
			TopicUtils.setCurrentUserVoted(topic, currentUserVoted);
			if (topic != null) {
				TopicUtils.setCurrentUserVoted(topic, currentUserVoted);
			}
			TopicUtils.setCurrentUserVoted(url, currentUserVoted);
			updateVoted();
		} else {
			builLoginDialog("点赞", "vote");
		}
	}

	/**
	 * Returns the topic, possibly adopted from a server response, with RESULT_OK so the caller can
	 * refresh it; also hides the keyboard and plays a slide transition.
	 */
	public void finish() {
		if (topic != null) {
			Intent data = new Intent();
			data.putExtra("topic", topic);
			setResult(RESULT_OK, data);
		}
		if (getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		super.finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
}
