/*
 * Feeds a list view with topic rows and keeps per-topic vote and comment counts in step with user
 * taps and server replies. Callers append pages through setListData or prepend one topic through
 * addData, and displayedTopicIds keeps any id from being added twice. getView binds each row by
 * reusing a tagged view holder, loading avatar and thumbnail images, and wiring the vote, comment
 * and row taps. A vote tap updates the topic at once, while the NetworkMgr listener later attaches
 * the returned TopicVote so a cancel can send its id. The caller must call
 * removeOnApiCallFinishedListener when the adapter is no longer used.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.api.CancelVoteTopicApi;
import tv.renvalio.android.api.VoteTopicApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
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
import tv.renvalio.android.ocher.TiebaTopicActivity;
import tv.renvalio.android.ocher.TopicActivity;
import tv.renvalio.android.ocher.UserProfileActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.RoundImageView;

public class SeriesTopicListAdapter extends BaseAdapter implements IHHListAdapter<Topic> {

	public final static int DISPLAY_TYPE_TEXT = 0;
	public final static int DISPLAY_TYPE_IMAGE = 1;

	public final static DisplayImageOptions AVATAR_DISPLAY_IMAGE_OPTIONS = ImageUtil.ROOT_OPTIONS
		.showImageForEmptyUri(R.drawable.user_default_image)
		.showStubImage(R.drawable.user_default_image)
		.displayer(new FadeInBitmapDisplayer(500))
		.displayer(new RoundedBitmapDisplayer(10))
		.build();

	private final static int DEFAULT_IMAGE_HEIGHT = 300;
	private final static int MAX_IMAGE_HEIGHT = 500;

	/**
	 * When false, avatar taps are cleared on every bind, so no row opens a user profile.
	 */
	private boolean avatarClickable = true;
	private VoteTopicApi voteTopicApi;
	private CancelVoteTopicApi cancelVoteTopicApi;
	/**
	 * Starts at 0 and rises by one for each non-empty batch after the first in setListData;
	 * removeAll sets it back to 0.
	 */
	private int currentPage = 0;

	/**
	 * Ids of every topic added through setListData or addData. A caller can pass in a shared set
	 * so topics already shown elsewhere are skipped here.
	 */
	private Set<String> displayedTopicIds = new HashSet<>();

	private int displayType = DISPLAY_TYPE_TEXT;

	private boolean showRelatedObjectPrefix = true;

	/**
	 * Leads every tracked event name built in getTextView, so with the default a vote on row 3 of
	 * a normal topic is tracked as "all.vote.3.normal.click".
	 */
	private String topicGroup = "all";

	/**
	 * Passed with tieba topics in getTopicIntent, so it needs to be set before such a row is
	 * tapped.
	 */
	private Series series;

	public Series getSeries() {
		return series;
	}

	public void setSeries(Series series) {
		this.series = series;
	}

	/**
	 * Registered on the NetworkMgr singleton in the constructor, so the adapter stays reachable
	 * until removeOnApiCallFinishedListener is called. The response of every VoteTopicApi is
	 * matched. It stores the returned TopicVote so a later cancel can
	 * send its vote id.
	 */
	private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
		@Override
		public void onApiCallFinished(ApiCallResponse<?> response) {
			if (response.getApi() instanceof VoteTopicApi) {
				if (response.isSucceeded() && response.getData() != null) {
					TopicVote topicVote = (TopicVote) response.getData();

					// Only the first topic with a matching id gets the vote; a reply for a topic
					// not in the list is dropped.
					if (topicList != null && topicList.size() > 0) {
						for (Topic topic : topicList) {
							if (topic.get_id().equals(topicVote.getTopicId())) {
								topic.setTopicVote(topicVote);
								break;
							}
						}
					}
				}
			}
		}
	};

	private final BaseActivity activity;
	private final String prefix;

	public SeriesTopicListAdapter(BaseActivity activity, String prefix) {
		this.activity = activity;
		this.prefix = prefix;
		// Adding the listener here means each new adapter needs its own
		// removeOnApiCallFinishedListener call later.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);
	}

	@Override
	public int getCount() {
		// Until setListData or addData creates the list, the adapter reports no rows, so getView
		// is not reached while topicList is null.
		if (topicList == null) {
			return 0;
		} else {
			return topicList.size();
		}
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getDisplayType() {
		return displayType;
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
	public List<Topic> getListData() {
		return topicList;
	}

	private List<Topic> topicList;

	/**
	 * Cached child views of one row, stored as the row view's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	private class TextViewHolder {
		public View stickMark;
		public View popularMark;
		public View selectedMark;
		public ImageView ownerAvaterImageView;
		public TextView ownerNicknameTextView;
		public TextView sourceTips;
		public TextView titleTextView;
		public TextView metaTextView;
		public ViewGroup imageContainer;
		public View btnDig;
		public TextView btnDigText;
		public View btnComment;
		public TextView btnCommentText;
	}

	private View getTextView(View view, final Topic t, final int pos) {

		TextViewHolder viewHolder;

		// A null view means the list has no row to recycle, so a new row is inflated and its
		// holder built; otherwise the holder saved in the tag is reused.
		if (view == null) {

			LayoutInflater layoutInflater = (LayoutInflater)activity.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// 引入窗口配置文件，并示例化View对象
			view = layoutInflater.inflate(R.layout.topiclist_element, null);

			viewHolder = new TextViewHolder();

			viewHolder.ownerNicknameTextView = (TextView) view.findViewById(R.id.OwnerNickNameTextView);
			viewHolder.ownerAvaterImageView = (ImageView) view.findViewById(R.id.ownerAvaterImageView);
			viewHolder.sourceTips = (TextView) view.findViewById(R.id.SourceTips);
			viewHolder.titleTextView = (TextView) view.findViewById(R.id.titleTextView);
			viewHolder.metaTextView = (TextView) view.findViewById(R.id.metaTextView);
			viewHolder.stickMark = view.findViewById(R.id.StickMark);
			viewHolder.popularMark = view.findViewById(R.id.PopularMark);
			viewHolder.selectedMark = view.findViewById (R.id.SelectedMark);
			viewHolder.imageContainer = (ViewGroup)view.findViewById(R.id.ImageContainer);
			viewHolder.btnDig = view.findViewById(R.id.BtnDig);
			viewHolder.btnDigText = (TextView) view.findViewById(R.id.BtnDigText);
			viewHolder.btnComment = view.findViewById(R.id.BtnComment);
			viewHolder.btnCommentText = (TextView) view.findViewById(R.id.BtnCommentText);

			view.setTag(viewHolder);

		} else {

			viewHolder = (TextViewHolder) view.getTag();

		}

		// Goes into every tracked event name of this row as "tieba" or "normal".
		final String topicType;
		if (t.getType() == Topic.TYPE_TIEBA) {
			topicType = "tieba";
		} else {
			topicType = "normal";
		}

		String avatarUrl = null;
		if (t.getOwner() != null && t.getOwner().getAvatar() != null) {
			avatarUrl = t.getOwner().getAvatar().getUrl();
		}
		// Falls back to a bundled drawable when the owner, the avatar or its URL is missing.
		if (TextUtils.isEmpty(avatarUrl)) {
			avatarUrl = "drawable://2130838247";
		}

		// Cancelling first stops an avatar still loading for the row's previous topic from landing
		// in this recycled view.
		ImageLoader.getInstance().cancelDisplayTask(viewHolder.ownerAvaterImageView);
		ImageLoader.getInstance().displayImage(avatarUrl, viewHolder.ownerAvaterImageView, AVATAR_DISPLAY_IMAGE_OPTIONS);

		if (t.getOwner() != null && !TextUtils.isEmpty(t.getOwner().getNick())) {
			viewHolder.ownerNicknameTextView.setVisibility (View.VISIBLE);
			viewHolder.ownerNicknameTextView.setText(t.getOwner().getNick());
		} else {
			viewHolder.ownerNicknameTextView.setVisibility (View.GONE);
		}

		if (t.getType() == Topic.TYPE_TIEBA) {
			viewHolder.sourceTips.setText("来自贴吧");
			viewHolder.sourceTips.setVisibility (View.VISIBLE);
		} else {
			viewHolder.sourceTips.setVisibility (View.GONE);
		}

		// title
		StringBuilder titleBuilder = new StringBuilder();

		// The related object's name is wrapped in # marks and a red font tag, so the title goes
		// through Html.fromHtml below and any markup in the title or content is parsed too.
		if (isShowRelatedObjectPrefix() && t.getRelatedObject() != null) {
			titleBuilder.append("<font color='#BF1313'>#" + t.getRelatedObject().getName() + "#</font>&nbsp;");
		}

		// The content stands in for an empty title; with no prefix, title or content the title
		// view is hidden.
		if (!TextUtils.isEmpty(t.getTitle())) {
			titleBuilder.append(t.getTitle());
		} else if (!TextUtils.isEmpty(t.getContent())) {
			titleBuilder.append(t.getContent());
		}

		if (titleBuilder.length() == 0) {
			viewHolder.titleTextView.setVisibility(View.GONE);
		} else {
			viewHolder.titleTextView.setText(Html.fromHtml(titleBuilder.toString()));
			viewHolder.titleTextView.setVisibility(View.VISIBLE);
		}

		// mark
		viewHolder.stickMark.setVisibility(View.GONE);
		viewHolder.popularMark.setVisibility(t.isPopular() ? View.VISIBLE : View.GONE);
		viewHolder.selectedMark.setVisibility(t.isSelected() ? View.VISIBLE : View.GONE);

		// Only the last comment time feeds the meta line at present; with none the line is hidden.
		List<String> metas = new ArrayList<>();
		if (t.getLastCommentedTime() != null) {
			metas.add(UnixTimestampUtils.changeTimestampToStr(t.getLastCommentedTime()));
		}
		if (metas.size() > 0) {
			viewHolder.metaTextView.setText(StringUtils.implode(metas, " · "));
			viewHolder.metaTextView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.metaTextView.setVisibility(View.GONE);
		}

		List<String> images = new ArrayList<>();
		boolean showPlayIcon = false;

		// 60dp converted to pixels, used as the requested size for thumbnail URLs.
		int thumbWidth = DensityUtil.dip2px(
			activity.getApplicationContext(), 60.0F);
		int thumbHeight = DensityUtil.dip2px(
			activity.getApplicationContext(), 60.0F);

		// Video covers take precedence: once any video exists, topic images are ignored and each
		// slot shows the play icon.
		if (t.getVideos() != null) {
			for (TopicVideo video : t.getVideos()) {
				// A video whose cover URL is empty gets a bundled drawable instead of a sized URL.
				String url = TextUtils.isEmpty(video.getImage().getUrl()) ? "drawable://2130837702" : video.getImage().getUrl(thumbWidth, thumbHeight);
				images.add(url);
				showPlayIcon = true;
			}
		}

		if (images.size() == 0 && t.getImages() != null) {
			for (TopicImage image : t.getImages()) {
				if (!TextUtils.isEmpty(image.getUrl())) {
					// Tieba images keep their full URL; other topics ask for the 60dp thumbnail
					// size.
					if (t.getType() == Topic.TYPE_TIEBA) {
						images.add(image.getUrl());
					} else {
						images.add(image.getUrl(thumbWidth, thumbHeight));
					}
				}
			}
		}

		//无数据时隐藏
		if (images.size() == 0) {
			viewHolder.imageContainer.setVisibility(View.GONE);
		} else {

			viewHolder.imageContainer.setVisibility(View.VISIBLE);

			// The container's child count caps the images shown. With three slots and one image,
			// slots two and three turn INVISIBLE, keeping their space in the layout; extra images
			// past the last slot are not shown.
			for (int i = 0; i < viewHolder.imageContainer.getChildCount(); i++) {
				final View imageViewContainer = viewHolder.imageContainer.getChildAt(i);

				if (i >= images.size()) {
					imageViewContainer.setVisibility(View.INVISIBLE);
				} else {
					imageViewContainer.setVisibility(View.VISIBLE);
					final RoundImageView imageView = (RoundImageView) imageViewContainer.findViewById(R.id.ImageView);
					imageView.setRectAdius(5);
					// The placeholder is set before loading so the recycled slot does not show the
					// previous topic's picture while the new one loads.
					imageView.setImageResource(R.drawable.default_image);
					ImageLoader.getInstance().cancelDisplayTask(imageView);
					ImageLoader.getInstance().displayImage(images.get(i), imageView);
					imageViewContainer.findViewById(R.id.PlayIcon).setVisibility(showPlayIcon ? View.VISIBLE : View.GONE);
				}
			}
		}

		if (t.getOwnerType() == Topic.OWNER_TYPE_USER && isAvatarClickable()) {
			viewHolder.ownerAvaterImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, UserProfileActivity.class);
					intent.putExtra("userId", t.getOwnerId());
					activity.startActivity(intent);
				}

			});
		} else {
			// a recycled row must not keep the previous topic's profile link
			viewHolder.ownerAvaterImageView.setOnClickListener(null);
		}

		//顶
		viewHolder.btnDig.setSelected(TopicUtils.isCurrentUserVoted(t));
		// A topic the current user has voted on shows at least 1, even when its stored count is
		// still 0; with no votes and no own vote the button shows its text label instead of a
		// number.
		int voteCount = Math.max(TopicUtils.isCurrentUserVoted(t) ? 1 : 0, t.getVoteCount());
		viewHolder.btnDigText.setText("" + (voteCount > 0 ? voteCount : "赞"));
		// Final copies of this row's views for the click handler; they belong to the view being
		// bound, which a recycled row rebinds on the next call.
		final View digButton = viewHolder.btnDig;
		final TextView digButtonText = viewHolder.btnDigText;
		viewHolder.btnDig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AccountManager.getInstance().isLogin() && AccountManager.getInstance().getUser() != null) {
					// The button's selected state, set from TopicUtils on bind, decides whether
					// this tap cancels or adds a vote.
					if (digButton.isSelected()) {
						// A cancel is only sent when the TopicVote from an earlier vote reply is
						// present; either way the local vote is cleared below.
						if (t.getTopicVote() != null) {
							cancelVoteTopicApi = new CancelVoteTopicApi(t.get_id());
							cancelVoteTopicApi.setVoteId(t.getTopicVote().get_id());
							NetworkMgr.getInstance().startSync(cancelVoteTopicApi);
							t.setTopicVote(null);
						}

						// Clamped so a count of 0 stays 0 rather than going to -1.
						t.setVoteCount(Math.max(0, t.getVoteCount() - 1));
						TopicUtils.setCurrentUserVoted(t, false);

						activity.trackEvent(prefix, topicGroup + ".unvote." + pos + "." + topicType + ".click");
					} else {
						// The count goes up before the request is sent, so the row shows the new
						// vote without waiting for the server; the listener later stores the
						// returned TopicVote.
						t.setVoteCount(t.getVoteCount() + 1);
						voteTopicApi = new VoteTopicApi(t.get_id());
						NetworkMgr.getInstance().startSync(voteTopicApi);
						TopicUtils.setCurrentUserVoted(t, true);
						activity.trackEvent(prefix, topicGroup + ".vote." + pos + "." + topicType + ".click");
					}
					digButtonText.setText("" + (t.getVoteCount() > 0 ? t.getVoteCount() : "赞"));
					// Flipped last so the next tap takes the other branch.
					digButton.setSelected(!digButton.isSelected());
				} else {
					buildLoginDialog("点赞", "vote");
					activity.trackEvent(prefix, topicGroup + ".unlogin.vote." + pos + "." + topicType + ".click");
				}

			}
		});

		//回复
		viewHolder.btnCommentText.setText("" + (t.getCommentCount() > 0 ? t.getCommentCount() : "回复"));
		viewHolder.btnComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AccountManager.getInstance().isLogin() && AccountManager.getInstance().getUser() != null) {
					// Opens the same screen as a row tap, plus a flag asking it to start in
					// comment mode, under the same request code 101.
					Intent intent = getTopicIntent(t);
					intent.putExtra("viewTopicForComment", true);
					activity.startActivityForResult(intent, 101);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					activity.trackEvent(prefix, topicGroup + ".comment." + pos + "." + topicType + ".click");
				} else {
					buildLoginDialog("发帖和回帖", "reply");
					activity.trackEvent(prefix, topicGroup + ".unlogin.comment." + pos + "." + topicType + ".click");
				}
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The topic is read from the tag that getView sets after this method returns, so
				// the tap uses the topic bound to the row at click time.
				Topic topic = (Topic) v.getTag(R.id.ConfigSearchCategory);

				Intent intent = getTopicIntent(topic);
				activity.startActivityForResult(intent, 101);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				// Two events are tracked: one named by the topic's title and one by group, row
				// position and type.
				activity.trackEvent(prefix, topic.getTitle() + ".click");
				activity.trackEvent(prefix, topicGroup + ".topic_" + pos + "." + topicType + ".click");
			}
		});

		return view;
	}

	/**
	 * Tieba topics pass the whole topic and the current series, and say they come from the series
	 * page, so the thread's series name leads back to it. Other topics pass only the id.
	 */
	private Intent getTopicIntent(Topic topic) {
		Intent intent;
		if (topic.getType() == Topic.TYPE_TIEBA) {
			intent = new Intent(activity, TiebaTopicActivity.class);
			intent.putExtra("topic", topic);
			intent.putExtra("series", series);
			intent.putExtra("from", "series");
		} else {
			intent = new Intent(activity, TopicActivity.class);
			intent.putExtra("topicID", topic.get_id());
		}
		return intent;
	}

	/**
	 * The negative button opens the login screen and the positive one only dismisses the dialog;
	 * optionName is inserted into the message.
	 */
	protected void buildLoginDialog(String optionName, String gaAction) {
		new AlertDialog.Builder(activity)
				.setMessage("您还没有登录，登录后即可" + optionName + "啦！快去登录吧！")
				.setNegativeButton("登录",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(activity, LoginActivity.class);
								activity.startActivity(intent);
							}
						}
				)
				.setPositiveButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						} // 设置取消事件
				)
				.show();
	}

	public String getTopicGroup() {
		return topicGroup;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Assumes position is inside topicList, which holds when the list view asks only for
		// positions below getCount.
		final Topic t = topicList.get(position);

		View v = getTextView(convertView, t, position);
		// Setting the tag after getTextView keeps the row-tap listener in step with the topic now
		// bound to a recycled view.
		v.setTag(R.id.ConfigSearchCategory, t);
		return v;
	}

	public boolean isAvatarClickable() {
		return avatarClickable;
	}

	public boolean isShowRelatedObjectPrefix() {
		return showRelatedObjectPrefix;
	}

	/**
	 * Clears the rows and the page counter but leaves displayedTopicIds as is, so topics shown
	 * before stay filtered out of later setListData calls.
	 */
	public void removeAll() {
		topicList.clear();
		notifyDataSetChanged();

		currentPage = 0;
	}

	public void setAvatarClickable(boolean avatarClickable) {
		this.avatarClickable = avatarClickable;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setDisplayedTopicIds(Set<String> displayedTopicIds) {
		this.displayedTopicIds = displayedTopicIds;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	@Override
	public boolean setListData(List<Topic> dataList) {
		// The first batch into an empty list leaves currentPage at 0; each later non-empty batch
		// raises it and tracks it, so the second batch is tracked as "topic_page.1".
		if (topicList != null && topicList.size() > 0 && dataList.size() > 0) {
			currentPage++;
			activity.trackEvent(prefix, "topic_page." + currentPage);
		}

		if (topicList == null) topicList = new ArrayList<>();
		for (int i = 0; i < dataList.size(); i++) {

			Topic topic = dataList.get(i);
			// Tieba topics with neither title nor content are skipped, as their row would have no
			// text to show.
			if (topic.getType() == Topic.TYPE_TIEBA) {
				if (TextUtils.isEmpty(topic.getTitle()) && TextUtils.isEmpty(topic.getContent())) {
					continue;
				}
			}

			// An id already in displayedTopicIds, from this list or a shared set, is skipped, so a
			// topic repeated across pages appears once.
			if (!displayedTopicIds.contains(topic.get_id())) {
				displayedTopicIds.add(topic.get_id());
				topicList.add(topic);
			}
		}

        // Called even when every topic was skipped, so the list redraws in any case.
        notifyDataSetChanged();

		return false;
	}

	public void setShowRelatedObjectPrefix(boolean showRelatedObjectPrefix) {
		this.showRelatedObjectPrefix = showRelatedObjectPrefix;
	}

	public void setTopicGroup(String topicGroup) {
		this.topicGroup = topicGroup;
	}

	/**
	 * The first topic with a matching id takes both counts from the given topic, typically the
	 * result of a topic screen; nothing changes when the list was never created.
	 */
	public void updateTopicCommentCount(Topic topic) {
		if (topicList == null) return;

		for (Topic t : topicList) {
			if (t.get_id().equals(topic.get_id())) {
				t.setCommentCount(topic.getCommentCount());
				t.setVoteCount(topic.getVoteCount());
				notifyDataSetChanged();
				break;
			}
		}
	}

	public void addData(Topic topic) {
        if (topicList == null) {
            topicList = new ArrayList<>();
        }
        // Recording the id keeps a later page holding the same topic from adding it again; the
        // topic goes in at index 0, above all others.
        displayedTopicIds.add(topic.get_id());
		topicList.add(0, topic);
		notifyDataSetChanged();
	}

	public void removeOnApiCallFinishedListener() {
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
	}

}
