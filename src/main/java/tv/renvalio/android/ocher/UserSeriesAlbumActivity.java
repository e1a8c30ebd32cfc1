/*
 * Shows one user series album, whose id comes from the intent extra "userSeriesAlbumId". The id is
 * fetched with UserSeriesAlbumShowApi through the NetworkMgr singleton while a loading popup
 * covers the hidden header and buttons. The response reaches apiCallFinishedListener, which stores
 * the album and calls showAlbum. showAlbum fills a list header and footer and pages the album's
 * items through an HHApiListLoader, and the list's scroll offset drives the header's opacity. The
 * like and comment buttons update the local album and their labels; comment counts come back
 * through onActivityResult. Each listener registered with NetworkMgr is removed in onDestroy, and
 * PageLoadTimeReportUtil timers bracket each stage.
 */
package tv.renvalio.android.ocher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.api.UnvoteUserSeriesAlbumApi;
import tv.renvalio.android.api.UserSeriesAlbumItemListApi;
import tv.renvalio.android.api.UserSeriesAlbumShowApi;
import tv.renvalio.android.api.VoteUserSeriesAlbumApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.UserSeriesAlbum;
import tv.renvalio.android.data.UserSeriesAlbumItem;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.misc.PageLoadTimeReportUtil;
import tv.renvalio.android.misc.StringUtils;
import tv.renvalio.android.ocher.widget.UserSeriesAlbumItemListAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.android.widget.HHListView;
import tv.renvalio.android.widget.RoundImageView;

public class UserSeriesAlbumActivity extends BaseActivity {
	/**
	 * Used as the category for trackPageView and trackEvent and handed to the item adapter, so
	 * every analytics key from this screen shares it.
	 */
	private static String GA_PREFIX = "userSeriesAlbum";

	/**
	 * Null until the show API succeeds. The refresh methods, showAlbumMeta and the click handlers
	 * all read it without a null check, so they must run only after apiCallFinishedListener has
	 * set it.
	 */
	private UserSeriesAlbum album;
	/**
	 * Kept so apiCallFinishedListener can recognise its own response by reference among all calls
	 * NetworkMgr reports.
	 */
	private UserSeriesAlbumShowApi albumShowApi;

	private UserSeriesAlbumItemListApi listApi;
	private UserSeriesAlbumItemListAdapter listAdapter;
	/**
	 * Created in showAlbum, so it stays null if the album never loads; onDestroy checks for that
	 * before unregistering it.
	 */
	private HHApiListLoader<UserSeriesAlbumItem> listLoader;

	private LayoutInflater inflater;
	private View header, headerShadow;
	private TextView title;
	private HHListView listView;
	private View listHeader;
	private View listFooter;

	/**
	 * Last alpha applied to the header. Starting at -1, outside the 0–255 range, makes the first
	 * setHeaderAlpha(0) always apply; later scroll callbacks that give the same value skip the
	 * drawable updates.
	 */
	private int headerAlpha = -1;

	/**
	 * One-shot flags: the "loadUserSeriesAlbum" timer is finished on the first load result,
	 * success or failure, and the background image is set up only on the first successful page.
	 */
	private boolean userSeriesAlbumListLoadTimeTracked = false;
	private boolean backgroundLoaded = false;

	/**
	 * purpose is spliced into the message and the event keys. For example, "喜欢" gives the events
	 * "login_喜欢.confirm" and "login_喜欢.cancel". The login action sits in the negative-button slot
	 * and cancel in the positive one; the event names follow the action.
	 */
	protected void buildLoginDialog(final String purpose) {
		new AlertDialog.Builder(this)
				.setMessage("您还没有登录，登录后即可" + purpose + "啦！快去登录吧！")
				.setNegativeButton("登录", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								UserSeriesAlbumActivity.this.getApplicationContext(),
								LoginActivity.class);
						// Started without a result. The like handler checks
						// AccountManager.isLogin() on every click, so a login made here takes
						// effect on the next tap.
						startActivity(intent);
						trackEvent(GA_PREFIX, "login_" + purpose + ".confirm");
					}
				})
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						trackEvent(GA_PREFIX, "login_" + purpose + ".cancel");
					}
				}).show();
	}

	/**
	 * Undoes showLoadingNotification: fades the popup out and makes the header, shadow and button
	 * row visible again.
	 */
	private void hideLoadingNotification() {
		Animation fadeOut = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out);
		// fillAfter keeps the faded-out end state after the animation finishes; without it the
		// popup would reappear at full opacity.
		fadeOut.setFillBefore(true);
		fadeOut.setFillAfter(true);
		findViewById(R.id.PopupLoadingNotification)
				.setAnimation(fadeOut);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Stops the rotate animation that showLoadingNotification started on the spinner
				// once the popup is gone.
				findViewById(R.id.LoadingIndicator).setAnimation(null);
			}
		});
		findViewById(R.id.Header).setVisibility(View.VISIBLE);
		findViewById(R.id.HeaderShadow).setVisibility(View.VISIBLE);
		findViewById(R.id.ButtonContainer).setVisibility(View.VISIBLE);
		findViewById(R.id.ButtonDivider).setVisibility(View.VISIBLE);
	}

	/**
	 * The listener is registered before the show call starts so the response has somewhere to go;
	 * it is removed in onDestroy.
	 */
	private void initData() {
		NetworkMgr.getInstance().addOnApiCallFinishedListener(
				apiCallFinishedListener);
		String userSeriesAlbumId = getIntent().getStringExtra(
				"userSeriesAlbumId");
		albumShowApi = new UserSeriesAlbumShowApi(userSeriesAlbumId);
		NetworkMgr.getInstance().startSync(albumShowApi);
		showLoadingNotification();
	}

	/**
	 * Caches the header views that setHeaderAlpha changes on every scroll. Must run after
	 * setContentView.
	 */
	private void initView() {
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		header = findViewById(R.id.Header);
		headerShadow = findViewById(R.id.HeaderShadow);
		title = (TextView) findViewById(R.id.Title);

		// When OcherUtils.hasMeizuSmartBar() is true the back button is hidden; otherwise it
		// closes the screen and logs "back".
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

		listView = (HHListView) findViewById(R.id.ListView);

		// Starts the header fully transparent; because headerAlpha starts at -1, this call always
		// takes effect.
		setHeaderAlpha(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 105 is the request code the comment button uses. The returned extra is a delta added to
		// the current count, 0 if it is absent: 3 comments plus 2 new gives a label of "评论(5)".
		case 105:
			if (resultCode == Activity.RESULT_OK) {
				int newUserSeriesAlbumCommentCount = data.getIntExtra(
						"newUserSeriesAlbumCommentCount", 0);
				album.setCommentCount(album.getCommentCount()
						+ newUserSeriesAlbumCommentCount);
				refreshCommentButton();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Timer order: "open" is finished, then "loadData" and "openComplete" are started.
		// "loadData" ends when the show response arrives, and "openComplete" at the end of
		// showAlbum.
		super.onCreate(savedInstanceState);
		PageLoadTimeReportUtil.init("userSeriesAlbum");
		PageLoadTimeReportUtil.finishTrack("userSeriesAlbum", "open");
		PageLoadTimeReportUtil.startTrack("userSeriesAlbum", "loadData");
		PageLoadTimeReportUtil.startTrack("userSeriesAlbum", "openComplete");
		setContentView(R.layout.user_series_album);
		initView();
		initData();
		trackPageView(GA_PREFIX);
	}

	/**
	 * NetworkMgr is a singleton, and both listeners hold references to this activity (the
	 * anonymous class implicitly, the loader through its views), so they are unregistered here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(
				apiCallFinishedListener);
		if (listLoader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(
					listLoader);
		}
	}

	/**
	 * Label is "评论" alone when there are no comments and "评论(n)" otherwise: 0 gives "评论", 12 gives
	 * "评论(12)".
	 */
	private void refreshCommentButton() {
		StringBuilder commentStringBuilder = new StringBuilder();
		commentStringBuilder.append("评论");
		if (album.getCommentCount() > 0) {
			commentStringBuilder.append("(").append(album.getCommentCount())
					.append(")");
		}
		((TextView) findViewById(R.id.CommentText)).setText(commentStringBuilder
				.toString());
	}

	/**
	 * The button's selected state mirrors album.isVoted(). The label follows the same pattern as
	 * the comment button: 0 votes gives "喜欢", 4 gives "喜欢(4)".
	 */
	private void refreshLikeButton() {
		findViewById(R.id.LikeButton).setSelected(album.isVoted());
		StringBuilder likeStringBuilder = new StringBuilder();
		likeStringBuilder.append("喜欢");
		if (album.getVoteCount() > 0) {
			likeStringBuilder.append("(").append(
					album.getVoteCount()).append(")");
		}
		((TextView) findViewById(R.id.LikeText)).setText(likeStringBuilder
				.toString());
	}

	/**
	 * Maps scroll offset linearly onto 0–255 and clamps. For example, 40px gives round(127.5)=128,
	 * 200px gives 638 clamped to 255, and a negative offset gives 0.
	 */
	private void setHeaderAlpha(int listViewScrollY) {
		// header fades in fully over the first 80px of scrolling
		int alpha = Math.round(listViewScrollY / 80.0f * 255);
		alpha = Math.min(Math.max(0, alpha), 255);
		if (alpha != headerAlpha) {
			headerAlpha = alpha;
			// mutate() gives this view its own drawable state, so the alpha change does not reach
			// other views that share the same background resource.
			header.getBackground().mutate().setAlpha(alpha);
			headerShadow.getBackground().setAlpha(alpha);
			title.setTextColor(title.getTextColors().withAlpha(alpha));
		}
	}

	/**
	 * Runs only after album is set. The header and footer are inflated and filled by showAlbumMeta
	 * before being attached.
	 */
	private void showAlbum() {
		PageLoadTimeReportUtil.startTrack("userSeriesAlbum", "render");
		listHeader = inflater.inflate(R.layout.user_series_album_header, null);
		listFooter = inflater.inflate(R.layout.user_series_album_footer, null);
		showAlbumMeta();

		// Header and footer are added before setAdapter; older ListView versions reject
		// addHeaderView once an adapter is set.
		listView.addHeaderView(listHeader);
		listView.addFooterView(listFooter);
		listAdapter = new UserSeriesAlbumItemListAdapter(UserSeriesAlbumActivity.this,
				GA_PREFIX);
		listView.setAdapter(listAdapter);
		listApi = new UserSeriesAlbumItemListApi(album.getId());
		listLoader = new HHApiListLoader<UserSeriesAlbumItem>(listAdapter,
				listView, listApi);
		listLoader.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Drives header opacity from the list's pixel offset rather than from item
				// positions, so the fade is smooth within the first row.
				setHeaderAlpha(listView.computeVerticalScrollOffset());
			}
		});
		listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
			@Override
			public void onStartLoading() {
				listFooter.findViewById(R.id.LoadingIndicatorText)
						.setVisibility(View.VISIBLE);
				((TextView) listFooter
						.findViewById(R.id.LoadingIndicatorText))
						.setText("正在加载...");
			}

			@Override
			public void onLoadingFinished() {
				listFooter.findViewById(R.id.LoadingIndicatorText)
						.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingSucceeded() {
				listFooter.findViewById(R.id.LoadingIndicatorText)
						.setVisibility(View.GONE);
				// Finished only once, though the loader fires this callback for every page.
				if (!userSeriesAlbumListLoadTimeTracked) {
					userSeriesAlbumListLoadTimeTracked = true;
					PageLoadTimeReportUtil.finishTrack("userSeriesAlbum",
							"loadUserSeriesAlbum");
				}
				if (!backgroundLoaded) {
					backgroundLoaded = true;
					// Size is read here, after a successful load, because the header was just
					// attached in showAlbum and has not been measured at that point. If the URL is
					// empty, backgroundLoaded is still true, so no retry happens.
					final int height = listHeader.getHeight();
					final int width = listHeader.getWidth();
					String backgroundImageUrl = album.getImage().getUrl(width, height, false);
					if(!TextUtils.isEmpty(backgroundImageUrl)){
						final String finalBackgroundImageUrl = backgroundImageUrl;
						// runOnUiThread runs the block at once on the UI thread or posts it there,
						// so view sizes and images are set on the UI thread either way.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ImageView backgroundImageView = (ImageView) listHeader
										.findViewById(R.id.BackgroundImage);
								// The image view is sized to match the header exactly so it covers
								// the whole header area.
								backgroundImageView.getLayoutParams().height = height;
								backgroundImageView.getLayoutParams().width = width;
								backgroundImageView.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(finalBackgroundImageUrl, backgroundImageView, new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(String arg0, View arg1) {
									}
									@Override
									public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
									}
									@Override
									public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
										// The mask is given the same size and shown only after the
										// image has loaded, so a failed load leaves neither image
										// nor mask visible.
										View maskView = listHeader
												.findViewById(R.id.BackgroundImageMask);
										maskView.getLayoutParams().height = height;
										maskView.getLayoutParams().width = width;
										maskView.setVisibility(View.VISIBLE);
									}
									@Override
									public void onLoadingCancelled(String arg0, View arg1) {
									}
								});
							}
						});
					}
				}
			}

			@Override
			public void onLoadingFailed() {
				// The timer ends on failure too, so a failed first page still closes the
				// "loadUserSeriesAlbum" measurement.
				if (!userSeriesAlbumListLoadTimeTracked) {
					userSeriesAlbumListLoadTimeTracked = true;
					PageLoadTimeReportUtil.finishTrack("userSeriesAlbum",
							"loadUserSeriesAlbum");
				}
				// The message depends on connectivity: with a network the server is blamed,
				// without one the connection is. The footer text was made visible by
				// onStartLoading.
				if (NetworkUtils.isNetworkAvailable(UserSeriesAlbumActivity.this
						.getApplicationContext())) {
					((TextView) listFooter
							.findViewById(R.id.LoadingIndicatorText))
							.setText("服务器开小差了，稍等一会吧...");
				} else {
					((TextView) listFooter
							.findViewById(R.id.LoadingIndicatorText))
							.setText("您的网络好像不给力哦～");
				}
			}
		});
		PageLoadTimeReportUtil.startTrack("userSeriesAlbum", "loadUserSeriesAlbum");
		// The loader must be registered before load() so page responses reach it; onDestroy
		// removes it.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
		listLoader.init();
		listLoader.load();
		// "render" and "openComplete" end once the first page request is started, not when it
		// completes.
		PageLoadTimeReportUtil.finishTrack("userSeriesAlbum", "render");
		PageLoadTimeReportUtil.finishTrack("userSeriesAlbum", "openComplete");
	}

	/**
	 * Needs listHeader and listFooter already inflated, as showAlbum does. It fills the title bar,
	 * header and footer, and wires the like, comment and related-album clicks.
	 */
	private void showAlbumMeta(){
		title.setText(album.getTitle());

		((TextView) listHeader.findViewById(R.id.Title)).setText(album
				.getTitle());
		if (TextUtils.isEmpty(album.getDescription())) {
			listHeader.findViewById(R.id.Description).setVisibility(
					View.GONE);
		} else {
			((TextView) listHeader.findViewById(R.id.Description))
					.setText(album.getDescription());
		}
		// With no owner, the avatar and nick keep their layout defaults and get no click
		// listeners.
		if (album.getOwner() != null) {
			if (!TextUtils.isEmpty(album.getOwner().getAvatarUrl())) {
				ImageLoader.getInstance().displayImage(
						album.getOwner().getAvatarUrl(),
						(ImageView) listHeader
								.findViewById(R.id.OwnerAvaterImageView));
			}
			((TextView) listHeader.findViewById(R.id.UserNick)).setText(album
					.getOwner().getNick());
			listHeader.findViewById(R.id.OwnerAvaterImageView)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									UserProfileActivity.class);
							intent.putExtra("userId", album.getOwner().getId());
							startActivity(intent);
						}
					});
			listHeader.findViewById(R.id.UserNick).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									UserProfileActivity.class);
							intent.putExtra("userId", album.getOwner().getId());
							startActivity(intent);
						}
					});
		}

		// Zero counts are left out. Views 120, votes 0 and comments 5 give the parts "120浏览" and
		// "5评论", passed with a two-space separator to StringUtils.implode. If every count is zero,
		// MetaText keeps its layout text.
		List<String> metaStrings = new ArrayList<String>();
		if (album.getViewCount() > 0) {
			metaStrings.add(album.getViewCount() + "浏览");
		}
		if (album.getVoteCount() > 0) {
			metaStrings.add(album.getVoteCount() + "喜欢");
		}
		if (album.getCommentCount() > 0) {
			metaStrings.add(album.getCommentCount() + "评论");
		}
		if (metaStrings.size() > 0) {
			((TextView) listHeader.findViewById(R.id.MetaText)).setText(StringUtils
					.implode(metaStrings, "  "));
		}

		refreshLikeButton();
		findViewById(R.id.LikeButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Logged-in clicks update the local album right away without waiting for
						// the vote or unvote response. Logged-out clicks open the login dialog
						// instead.
						if (AccountManager.getInstance().isLogin()) {
							if (v.isSelected()) {
								UnvoteUserSeriesAlbumApi unvoteUserSeriesAlbumApi = new UnvoteUserSeriesAlbumApi(
										album.getId());
								NetworkMgr.getInstance().startSync(
										unvoteUserSeriesAlbumApi);

								// Floored at 0, so unvoting with a count of 0 stays at 0: voted
								// with count 1 becomes 0 and the label "喜欢".
								album.setVoteCount(Math.max(0,
										album.getVoteCount() - 1));
								album.setVoted(false);
							} else {
								VoteUserSeriesAlbumApi voteUserSeriesAlbumApi = new VoteUserSeriesAlbumApi(
										album.getId());
								NetworkMgr.getInstance().startSync(
										voteUserSeriesAlbumApi);

								album.setVoteCount(album.getVoteCount() + 1);
								album.setVoted(true);
							}
							// refreshLikeButton sets selection from album.isVoted() again, so both
							// agree after the toggle.
							v.setSelected(!v.isSelected());
							refreshLikeButton();
							trackEvent(GA_PREFIX, "vote.login.click");
						} else {
							buildLoginDialog("喜欢");
							trackEvent(GA_PREFIX, "vote.unlogin.click");
						}
					}
				});

		refreshCommentButton();
		findViewById(R.id.CommentButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								UserSeriesAlbumCommentActivity.class);
						intent.putExtra("userSeriesAlbumId", album.getId());
						// The returned comment delta is applied in onActivityResult under code
						// 105.
						startActivityForResult(intent, 105);
						trackEvent(GA_PREFIX, "comment.click");
					}
				});
		// Related albums fill the container's existing child slots in order. Slots beyond the
		// album count become INVISIBLE, keeping their space; for example, 3 slots and 2 albums
		// hide the third. Albums beyond the slot count are not shown.
		ViewGroup relatedAlbumContainer = (ViewGroup) listFooter
				.findViewById(R.id.RelatedAlbumContainer);
		if (album.getRelatedAlbums() == null
				|| album.getRelatedAlbums().length == 0) {
			listFooter.findViewById(R.id.RelatedAlbumDivider).setVisibility(
					View.GONE);
			relatedAlbumContainer.setVisibility(View.GONE);
		} else {
			for (int i = 0; i < relatedAlbumContainer.getChildCount(); i++) {
				View container = relatedAlbumContainer.getChildAt(i);
				if (i < album.getRelatedAlbums().length) {
					final UserSeriesAlbum relatedAlbum = album.getRelatedAlbums()[i];
					// Builds the analytics key "relatedAlbum_<index>_<title>", used with ".show"
					// each time this runs and with ".click" on tap.
					final StringBuilder keyBuilder = new StringBuilder();
					keyBuilder.append("relatedAlbum_").append(i).append("_")
							.append(relatedAlbum.getTitle());
					((TextView) container.findViewById(R.id.Text))
							.setText(relatedAlbum.getTitle());
					RoundImageView imageView = (RoundImageView) container
							.findViewById(R.id.Image);
					imageView
							.setRectAdius(getResources().getDimensionPixelSize(
									R.dimen.hs_global_radius));
					imageView.setDisableBottom(true);
					// The plain URL is only checked for emptiness; the image actually requested is
					// the variant sized to 160×213 dp converted to pixels.
					if (!TextUtils.isEmpty(relatedAlbum.getImage().getUrl())) {
						String url = relatedAlbum.getImage().getUrl(
								DensityUtil.dip2px(getApplicationContext(), 160f),
								DensityUtil.dip2px(getApplicationContext(), 213f));
						ImageLoader.getInstance().displayImage(url, imageView);
					}
					container.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									UserSeriesAlbumActivity.class);
							intent.putExtra("userSeriesAlbumId",
									relatedAlbum.getId());
							startActivity(intent);
							trackEvent(GA_PREFIX, keyBuilder.toString()
									+ ".click");
						}
					});
					trackEvent(GA_PREFIX, keyBuilder.toString() + ".show");
				} else {
					container.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Clears any leftover fade animation so the popup shows, starts the spinner, and hides the
	 * header and buttons until the album arrives.
	 */
	private void showLoadingNotification() {
		findViewById(R.id.PopupLoadingNotification).setAnimation(
    			null);
		findViewById(R.id.LoadingIndicator).startAnimation(
				AnimationUtils.loadAnimation(this, R.anim.rotate));
		findViewById(R.id.Header).setVisibility(View.INVISIBLE);
		findViewById(R.id.HeaderShadow).setVisibility(View.INVISIBLE);
		findViewById(R.id.ButtonContainer).setVisibility(View.INVISIBLE);
		findViewById(R.id.ButtonDivider).setVisibility(View.INVISIBLE);
	}

	/**
	 * Receives every finished API call from NetworkMgr and reacts only to albumShowApi. The
	 * loading popup is hidden in both outcomes; failure or null data shows a toast and closes the
	 * screen, with no retry.
	 */
	private NetworkMgr.OnApiCallFinishedListener apiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
		@Override
		public void onApiCallFinished(ApiCallResponse<?> response) {
			if (response.getApi() == albumShowApi) {
				PageLoadTimeReportUtil.finishTrack("userSeriesAlbum", "loadData");
				hideLoadingNotification();
				if (response.isSucceeded()
						&& response.getData() != null) {
					album = (UserSeriesAlbum) response.getData();
					showAlbum();
				} else {
					Toast.makeText(getApplicationContext(),
							"您的网络好像不给力哦～", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	};
}
