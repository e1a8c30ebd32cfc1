/*
 * Binds a list of Topic records to list rows and handles taps on a row, its author avatar, its
 * vote button and its reply button. Topics arrive through setListData, which appends pages and
 * skips ids already in displayedTopicIds, or through addData, which puts one topic on top. getView
 * fills a new or recycled row through a ViewHolder, then stores the topic and its type as view
 * tags that the click listener and the next recycling check read. Votes change the topic's count
 * and voted flag at once and send requests through the NetworkMgr singleton. The listener
 * registered in the constructor writes each returned vote back onto its topic until
 * removeOnApiCallFinishedListener unregisters it.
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
import tv.renvalio.android.ocher.UserProfileActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.RoundImageView;

public class TopicListAdapter extends BaseAdapter implements
		IHHListAdapter<Topic> {

	/**
	 * Avatar image options shared by every row: the default user image shows for an empty URI and
	 * while loading, and the image fades in with rounded corners.
	 */
	public static final DisplayImageOptions AVATER_DISPLAY_IMAGE_OPTIONS = ImageUtil.ROOT_OPTIONS
			.showImageForEmptyUri(R.drawable.user_default_image)
			.showStubImage(R.drawable.user_default_image)
			.displayer(new FadeInBitmapDisplayer(500))
			.displayer(new RoundedBitmapDisplayer(5)).build();

	/**
	 * Holds the last cancel request created by a vote button; each click replaces it.
	 */
	private CancelVoteTopicApi cancelVoteTopicApi;

	/**
	 * Holds the last vote request created by a vote button; each click replaces it.
	 */
	private VoteTopicApi voteTopicApi;

	/**
	 * Page counter: setListData advances it when a non-empty page is appended to a non-empty list,
	 * and removeAll sets it back to 0.
	 */
	private int currentPage = 0;

	/**
	 * When true, titles start with the related object's name in red between # signs.
	 */
	private boolean showRelatedObjectPrefix = true;

	/**
	 * When false, avatar taps do nothing, even on user-owned topics.
	 */
	private boolean avatarClickable = true;

	/**
	 * Ids of topics already shown or added, so a page that overlaps an earlier one adds no
	 * duplicate rows; only resetDisplayedTopicId clears it, and removeAll does not.
	 */
	private Set<String> displayedTopicIds;

	private final BaseActivity activity;

	private List<Topic> topicList;

	/**
	 * Event category passed to every activity.trackEvent call.
	 */
	private final String prefix;

	/**
	 * Receives the results of all API calls made through NetworkMgr, not only the ones started
	 * here.
	 */
	private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
		@Override
		public void onApiCallFinished(ApiCallResponse<?> apiCallResponse) {
			// Matches every vote request's reply. The returned vote is stored on the topic so that a
			// later cancel can send its id.
			if (apiCallResponse.getApi() instanceof VoteTopicApi
					&& apiCallResponse.isSucceeded() && apiCallResponse.getData() != null) {
				TopicVote topicVote = (TopicVote) apiCallResponse.getData();
				// The first topic whose id matches gets the vote. If no topic matches, for
				// instance after removeAll, the reply is dropped.
				if (topicList != null && topicList.size() > 0) {
					for (Topic topic : topicList) {
						if (topic.get_id().equals(topicVote.getTopicId())) {
							topic.setTopicVote(topicVote);
							return;
						}
					}
				}
			}
		}
	};

	/**
	 * Registering the listener here keeps this adapter referenced by the NetworkMgr singleton
	 * until removeOnApiCallFinishedListener is called.
	 */
	public TopicListAdapter(BaseActivity activity, String prefix) {
		this.displayedTopicIds = new HashSet<String>();
		this.activity = activity;
		this.topicList = new ArrayList<Topic>();
		this.prefix = prefix;
		NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);
	}

	@Override
	public int getCount() {
		return topicList.size();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Returns the position, not the Topic; callers that need the topic read getListData.
	 */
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Reuse a recycled row only if the topic last bound to it had TYPE_NORMAL, which the
		// setTag(R.id.TopicLayout, ...) at the end of getView records. A row last bound to any
		// other type is inflated again.
		if (convertView != null && (Integer) convertView.getTag(R.id.TopicLayout) == Topic.TYPE_NORMAL) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			LayoutInflater vi = (LayoutInflater) activity
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.topiclist_element, null);
			holder = new ViewHolder();
			holder.ownerNicknameTextView = (TextView) convertView
					.findViewById(R.id.OwnerNickNameTextView);
			holder.ownerAvaterImageView = (ImageView) convertView
					.findViewById(R.id.ownerAvaterImageView);
			holder.sourceTips = (TextView) convertView
					.findViewById(R.id.SourceTips);
			holder.titleTextView = (TextView) convertView
					.findViewById(R.id.titleTextView);
			holder.metaTextView = (TextView) convertView
					.findViewById(R.id.metaTextView);
			holder.stickMark = convertView
					.findViewById(R.id.StickMark);
			holder.popularMark = convertView
					.findViewById(R.id.PopularMark);
			holder.selectedMark = convertView
					.findViewById(R.id.SelectedMark);
			holder.imageContainer = (ViewGroup) convertView
					.findViewById(R.id.ImageContainer);
			holder.btnDig = convertView.findViewById(R.id.BtnDig);
			holder.btnDigText = (TextView) convertView
					.findViewById(R.id.BtnDigText);
			holder.btnComment = convertView.findViewById(R.id.BtnComment);
			holder.btnCommentText = (TextView) convertView
					.findViewById(R.id.BtnCommentText);
			// The holder goes in the untagged slot; the two keyed tags set at the end of getView
			// are separate.
			convertView.setTag(holder);
		}
		// 设置Topic主题
		final Topic topic = topicList.get(position);
		//作者头像
		String userAvatarUrl = null;
		// The avatar URL is used only when both the owner and the avatar exist; otherwise a local
		// drawable URI is used instead.
		if(topic.getOwner() != null && topic.getOwner().getAvatar() != null) {
			userAvatarUrl = topic.getOwner().getAvatar().getUrl();
		}
		if(TextUtils.isEmpty(userAvatarUrl)) {
			userAvatarUrl = "drawable://2130838247";
		}
		// Cancelling first stops a slow load started for this recycled view's earlier topic from
		// landing on this row.
		ImageLoader.getInstance().cancelDisplayTask(holder.ownerAvaterImageView);
		ImageLoader.getInstance().displayImage(userAvatarUrl, holder.ownerAvaterImageView,
				AVATER_DISPLAY_IMAGE_OPTIONS);
		//作者昵称
		if (topic.getOwner() != null && !TextUtils.isEmpty(topic.getOwner().getNick())) {
			holder.ownerNicknameTextView.setVisibility(View.VISIBLE);
			holder.ownerNicknameTextView.setText(topic.getOwner().getNick());
		} else {
			holder.ownerNicknameTextView.setVisibility(View.GONE);
		}
		//文章来源
		if (topic.getType() == Topic.TYPE_TIEBA) {
			// The source label appears only on TYPE_TIEBA topics and is hidden on all others, so
			// recycled rows don't keep it.
			holder.sourceTips.setText("来自贴吧");
			holder.sourceTips.setVisibility(View.VISIBLE);
		} else {
			holder.sourceTips.setVisibility(View.GONE);
		}
		//标题
		StringBuilder titleStringBuilder = new StringBuilder();
		// The title is built as HTML and parsed by Html.fromHtml. For example, related name "A"
		// and title "B" give a red "#A#", a non-breaking space, then "B". Content is used only
		// when the title is empty, and the title or content text is read as HTML too.
		if(isShowRelatedObjectPrefix() && topic.getRelatedObject() != null) {
			titleStringBuilder.append("<font color='#BF1313'>#" + topic.getRelatedObject().getName() + "#</font>&nbsp;");
		}
		if (!TextUtils.isEmpty(topic.getTitle())) {
			titleStringBuilder.append(topic.getTitle());
		} else if(!TextUtils.isEmpty(topic.getContent())){
			titleStringBuilder.append(topic.getContent());
		}
		// Length 0 means there is no prefix, no title and no content.
		if(titleStringBuilder.length() == 0) {
			//没有标题和内容
			holder.titleTextView.setVisibility(View.GONE);
		} else {
			holder.titleTextView.setText(Html.fromHtml(titleStringBuilder.toString()));
			holder.titleTextView.setVisibility(View.VISIBLE);
		}
		//置顶
		holder.stickMark.setVisibility(View.GONE);
		//热
		holder.popularMark.setVisibility(topic.isPopular() ? View.VISIBLE : View.GONE);
		//优
		holder.selectedMark.setVisibility(topic.isSelected() ? View.VISIBLE : View.GONE);
		//Meta
		List<String> metaList = new ArrayList<String>();
		// Only the last comment time is added, so the " · " join is used only once more entries
		// are added.
		if (topic.getLastCommentedTime() != null) {
			metaList.add(UnixTimestampUtils.changeTimestampToStr(topic.getLastCommentedTime().longValue()));
		}
		if(metaList.size() > 0) {
			holder.metaTextView.setText(StringUtils.implode(metaList, " · "));
			holder.metaTextView.setVisibility(View.VISIBLE);
		} else {
			holder.metaTextView.setVisibility(View.GONE);
		}
		//文章图片
		List<String> imgUrlList = new ArrayList<String>();
		boolean displayPlayIcon = false;
		// 60dp converted to pixels, passed to getUrl(width, height) so sized images are requested.
		int imageWidth = DensityUtil.dip2px(activity.getApplicationContext(), 60);
		int imageHeight = DensityUtil.dip2px(activity.getApplicationContext(), 60);
		// Each video adds one entry and turns on the play icon. A video with an empty image URL
		// gets a local drawable URI instead.
		if(topic.getVideos() != null) {
			//先渲染视频
			for(TopicVideo video : topic.getVideos()) {
				imgUrlList.add(TextUtils.isEmpty(video.getImage().getUrl()) ? "drawable://2130837702" : video.getImage().getUrl(imageWidth, imageHeight));
				displayPlayIcon = true;
			}
		}
		// Images are used only when no video added an entry; images with an empty URL are skipped.
		if(imgUrlList.size() == 0 && topic.getImages() != null) {
			for(TopicImage topicImage : topic.getImages()) {
				if(!TextUtils.isEmpty(topicImage.getUrl())) {
					imgUrlList.add(topicImage.getUrl(imageWidth, imageHeight));
				}
			}
		}
		if(imgUrlList.size() == 0) {
			holder.imageContainer.setVisibility(View.GONE);
		} else {
			holder.imageContainer.setVisibility(View.VISIBLE);
			// The container's child slots take the URLs in order. For example, 2 URLs and 3 slots
			// load slots 0 and 1 and make slot 2 INVISIBLE, so it keeps its space. URLs beyond the
			// slot count are not shown.
			for(int i = 0; i < holder.imageContainer.getChildCount() ; i++) {
				final View holeView = holder.imageContainer.getChildAt(i);
				if(i >= imgUrlList.size()) {
					holeView.setVisibility(View.INVISIBLE);
				} else {
					holeView.setVisibility(View.VISIBLE);
					final RoundImageView imageView = (RoundImageView) holeView.findViewById(R.id.ImageView);
					imageView.setRectAdius(5);
					// The placeholder is set before loading so a recycled slot doesn't keep
					// showing its old image.
					imageView.setImageResource(R.drawable.default_image);
					ImageLoader.getInstance().cancelDisplayTask(imageView);
					ImageLoader.getInstance().displayImage(imgUrlList.get(i), imageView);
					holeView.findViewById(R.id.PlayIcon).setVisibility(displayPlayIcon ? View.VISIBLE : View.GONE);
				}
			}
		}
		//点击查看详情(头像需要跳到用户详情)
		convertView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the topic from the R.id.ConfigSearchCategory tag set at the end of getView,
				// so the click opens whatever topic this row shows now.
				final Topic topic = (Topic) v.getTag(R.id.ConfigSearchCategory);
				// Request code 101 goes to the activity's result handler; the reply button uses
				// the same code.
				Intent t = new Intent(activity, TopicActivity.class);
				t.putExtra("topicID", topic.get_id());
				activity.startActivityForResult(t, 101);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				activity.trackEvent(prefix, topic.getTitle()
						+ ".click");
				activity.trackEvent(prefix, "topic_"+position
						+ ".click");
			}
		});
		//头像跳转绑定
		if(topic.getOwnerType() == Topic.OWNER_TYPE_USER && isAvatarClickable()) {
			// A new listener is set on each bind because it captures this row's topic; the else
			// branch clears any listener left from the row's earlier topic.
			holder.ownerAvaterImageView.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent t = new Intent(activity, UserProfileActivity.class);
					t.putExtra("userId", topic.getOwnerId());
					activity.startActivity(t);
				}
			});
		} else {
			holder.ownerAvaterImageView.setOnClickListener(null);
			holder.ownerAvaterImageView.setClickable(false);
		}
		//顶
		holder.btnDig.setSelected(TopicUtils.isCurrentUserVoted(topic));
		// A voted topic shows at least 1. For example, count 0 with the voted flag shows "1"
		// instead of the label.
		int voteCount = topic.getVoteCount();
		if(TopicUtils.isCurrentUserVoted(topic)) {
			voteCount = Math.max(voteCount, 1);
		}
		// A count of 0 or less shows the label text instead of a number.
		holder.btnDigText.setText("" + (voteCount > 0 ? voteCount : "顶"));
		// Final copies let the click listener update this row's button and text.
		final View digButton = holder.btnDig;
		final TextView digButtonText = holder.btnDigText;
		digButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Voting needs both a login and a user object; otherwise the login dialog opens.
				if(AccountManager.getInstance().isLogin() && AccountManager.getInstance().getUser() != null) {
					/** 已经登录了 即可以发出请求 */
					if(digButton.isSelected()) {
						/** 取消投票*/
						if(topic.getTopicVote() != null) {
							// A cancel is sent only once the reply to the earlier vote has stored
							// a TopicVote, since the vote id comes from it; the stored vote is
							// then cleared.
							cancelVoteTopicApi = new CancelVoteTopicApi(topic.get_id());
							cancelVoteTopicApi.setVoteId(topic.getTopicVote().get_id());
							NetworkMgr.getInstance().startSync(cancelVoteTopicApi);
							topic.setTopicVote(null);
						}
						// The count never drops below 0, even if it was already 0.
						topic.setVoteCount(Math.max(0, topic.getVoteCount() -1));
						TopicUtils.setCurrentUserVoted(topic, false);
						activity.trackEvent(prefix, "topic_"+position
								+ ".unvote.click");
					} else {
						/** 顶一下 */
						topic.setVoteCount(topic.getVoteCount() + 1);
						voteTopicApi = new VoteTopicApi(topic.get_id());
						NetworkMgr.getInstance().startSync(voteTopicApi);
						TopicUtils.setCurrentUserVoted(topic, true);
						activity.trackEvent(prefix, "topic_"+position
								+ ".vote.click");
					}
					// The text is refreshed from the topic's updated count, and the selected state
					// is flipped, which decides what the next click does.
					digButtonText.setText("" + (topic.getVoteCount() > 0 ? topic.getVoteCount() : "顶"));
					digButton.setSelected(!digButton.isSelected());
				} else {
					/** 未登录，弹出框 提醒登录 */
					buildLoginDialog("点赞", "vote");
					activity.trackEvent(prefix, "unlogin.topic_"+position
							+ ".vote.click");
				}	
			}
		});
		//回复
		holder.btnCommentText.setText("" + (topic.getCommentCount() > 0 ? topic.getCommentCount() : "回复"));
		// Opens the same detail screen as a row tap, with viewTopicForComment set, and only for
		// logged-in users.
		holder.btnComment.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(AccountManager.getInstance().isLogin() && AccountManager.getInstance().getUser() != null) {
					/** 已经登录了 即可以发出请求 */
					Intent t = new Intent(activity, TopicActivity.class);
					t.putExtra("topicID", topic.get_id());
					t.putExtra("viewTopicForComment", true);
					activity.startActivityForResult(t, 101);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					activity.trackEvent(prefix, "topic_"+position
							+ ".comment.click");
				} else {
					/** 未登录，弹出框 提醒登录 */
					buildLoginDialog("发帖和回帖", "reply");
					activity.trackEvent(prefix, "unlogin.topic_"+position
							+ ".comment.click");
				}
			}
		});
		// Read by the row click listener and by the reuse test at the start of the next getView.
		convertView.setTag(R.id.ConfigSearchCategory, topic);
		convertView.setTag(R.id.TopicLayout, topic.getType());
		return convertView;
	}

	public boolean isShowRelatedObjectPrefix() {
		return showRelatedObjectPrefix;
	}

	/**
	 * Clears the rows and the page counter but not displayedTopicIds, so reloading the same topics
	 * adds nothing unless resetDisplayedTopicId is called first.
	 */
	public void removeAll() {
		topicList.clear();
		notifyDataSetChanged();
		this.currentPage = 0;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	@Override
	public boolean setListData(List<Topic> dataList) {
		// The first page leaves the counter at 0; a second non-empty page makes it 1 and tracks
		// "topic_page.1", even if every topic in it is a duplicate.
		if (topicList.size() > 0 && dataList.size() > 0) {
			currentPage ++;
			activity.trackEvent(prefix, "topic_page." + currentPage);
		}
		for (int i = 0; i < dataList.size(); i++) {
			// Each id is recorded as it is appended, so repeats inside the same page are skipped
			// too. The method always returns false.
			if(!displayedTopicIds.contains(dataList.get(i).get_id())) {
				topicList.add(dataList.get(i));
				displayedTopicIds.add(dataList.get(i).get_id());
			}
		}
		notifyDataSetChanged();
		return false;
	}

	public void resetDisplayedTopicId() {
		this.displayedTopicIds.clear();
	}

	/**
	 * Marks an id so that later setListData calls skip that topic.
	 */
	public void addDisplayedTopicId(String topicId) {
		this.displayedTopicIds.add(topicId);
	}

	public void setShowRelatedObjectPrefix(boolean showRelatedObjectPrefix) {
		this.showRelatedObjectPrefix = showRelatedObjectPrefix;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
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
	}

	private class VoteViewHolder {
		public TextView title;
		public TextView participationCount;
		public TextView commmentCount;
	}

	public boolean isAvatarClickable() {
		return avatarClickable;
	}

	public void setAvatarClickable(boolean avatarClickable) {
		this.avatarClickable = avatarClickable;
	}

	/**
	 * Shows a login prompt with option inserted into the message. The negative button opens
	 * LoginActivity, and the positive button only dismisses the dialog.
	 */
	protected void buildLoginDialog(final String option, final String action) {
		new AlertDialog.Builder(activity)
				.setMessage("您还没有登录，登录后即可" + option + "啦！快去登录吧！")
				.setNegativeButton("登录",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent t = new Intent(activity,
												LoginActivity.class);
										activity.startActivity(t);
									}
								})
				.setPositiveButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
	}

	/**
	 * Copies the comment, vote and participation counts onto the first listed topic with the same
	 * id, then refreshes; with no match nothing changes.
	 */
	public void updateTopicCommentCount(Topic topic) {
		if (topicList != null) {
			for (Topic oldTopic : topicList) {
				if (oldTopic.get_id().equals(topic.get_id())) {
					oldTopic.setCommentCount(topic.getCommentCount());
					oldTopic.setVoteCount(topic.getVoteCount());
					oldTopic.setParticipationCount(topic
							.getParticipationCount());
					notifyDataSetChanged();
					return;
				}
			}
		}
	}

	/**
	 * Puts the topic first and records its id so later pages skip it; the id is not checked first,
	 * so a topic already listed gets a second row.
	 */
	public void addData(Topic topic) {
		if (topicList == null) {
			topicList = new ArrayList<Topic>();
		}
		displayedTopicIds.add(topic.get_id());
		topicList.add(0, topic);
		notifyDataSetChanged();
	}

	/**
	 * Unregisters the listener added in the constructor; until this runs, vote replies keep
	 * updating this adapter's topics.
	 */
	public void removeOnApiCallFinishedListener() {
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
	}
}
