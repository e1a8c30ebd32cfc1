/*
 * Shows a pull-to-refresh list of forum topics, with a header of pinned ("stick") topics above it,
 * for the board or related object named in the host activity's intent. onCreateView reads the
 * extras and builds the views. If pinned topics are off, it posts UPDATE_LIST at once. Otherwise
 * it requests the pinned topics first, and onApiCallFinished fills the header through
 * showStickView before posting UPDATE_LIST. The handler gives the adapter the pinned ids as
 * already displayed and then calls loadData, which replaces the list loader. Each header row keeps
 * its Topic as the view tag, which vote replies and comment results later update in place.
 */
package tv.renvalio.android.ocher.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.api.CancelVoteTopicApi;
import tv.renvalio.android.api.TopicListApi;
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
import tv.renvalio.android.ocher.NewTopicActivity;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.TopicActivity;
import tv.renvalio.android.ocher.widget.TopicListAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.android.widget.RoundImageView;

public class TopicFragment extends Fragment implements
	NetworkMgr.OnApiCallFinishedListener {

    private static final String 				GA_PREFIX = "topiclist";

    /**
     * Built once, when the class loads, from ImageUtil.ROOT_OPTIONS, with default_image used both
     * as the stub and for an empty URI.
     */
    public static final DisplayImageOptions options = ImageUtil.ROOT_OPTIONS
		.showImageForEmptyUri(R.drawable.default_image)
		.showStubImage(R.drawable.default_image)
		.displayer(new FadeInBitmapDisplayer(500))
		.displayer(new RoundedBitmapDisplayer(15))
		.build();
    
    private LayoutInflater   					inflater;
    private View 								view;
    private ListView 							listView;
    private TopicListAdapter 					adapter;
    /**
     * Replaced on every loadData; the previous one is unregistered from NetworkMgr first, so only
     * the newest loader gets callbacks.
     */
    private HHApiListLoader<Topic> 				topicListLoader;
    private TopicListApi 						topicListApi;
    /**
     * Created only when noStick is false; onApiCallFinished recognises the pinned reply by
     * identity with this object.
     */
    private TopicListApi 						topicStickApi;
    /**
     * Overwritten by each vote click; replies are matched by type, not through this field.
     */
    private VoteTopicApi 						voteTopicApi;
    private CancelVoteTopicApi 					cancelVoteTopicApi;

    private View 						   newTopicBtn;
    private Button                          btnBottom;
    private TextView 						titleTextView;
    private View 							backBtn;

    private String 							boardId;
    private String[] 						tagNames;
    private String 							title;
    private int[] 							types;
    private boolean							noCreate = false;
    private boolean 						noStick = false;
    private String 							gaPrefix;
    /**
     * Counts successful loads over the fragment's life and is not reset on refresh, so the first
     * success logs "load.more.data.0", the next "load.more.data.1".
     */
    private int 							pageCount = 0;
    
    private String 							relatedObjectName;
    private String 							relatedObjectId;
    private String 							relatedObjectType;
    
    /**
     * False means a pull-to-refresh may be open; the next successful load closes it once and sets
     * this to true.
     */
    private boolean 						isLoadingFirst = false;
    private RefreshableView 				refreshableView;

    private ViewGroup stickViewGroup;
    /**
     * Ids of every header topic, added in showStickView; being a set, a repeated id is stored
     * once.
     */
    private Set<String> stickTopicIds = new HashSet<String>();

    /**
     * Only read into the page-view name built in onCreateView; nothing here assigns it, so it
     * holds the int default 0.
     */
    private int currentCommitType;

    private final static int UPDATE_LIST = 0;
    
    /**
     * Built without a Looper argument, so it binds to the thread that creates the fragment;
     * UPDATE_LIST runs loadData there after the current callback returns.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_LIST) {
                // Clearing first and then re-adding leaves the adapter's displayed set holding
                // exactly the pinned ids when the new load starts.
                adapter.resetDisplayedTopicId();
                for (String topicId : stickTopicIds) {
                    adapter.addDisplayedTopicId(topicId);
                }
                loadData();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
	inflater = mInflater;
	view = inflater.inflate(R.layout.home_tab_topic, null);
	    
	// Arguments come from the host activity's intent, not from fragment arguments, so each extra
	// must be set on the launching intent.
	Intent intent = getActivity().getIntent();
	boardId = intent.getStringExtra("board_id");
	relatedObjectId = intent.getStringExtra("topic_relatedObject_Id");
	relatedObjectName = intent.getStringExtra("topic_relatedObject_name");
	relatedObjectType = intent.getStringExtra("topic_relatedObject_type");
	tagNames = intent.getStringArrayExtra("topic_tag_names");
	title = intent.getStringExtra("title");
	types = intent.getIntArrayExtra("topicTypes");

	noCreate = intent.getBooleanExtra("topicNoCreate", false);
	noStick = intent.getBooleanExtra("topicNoStick", false);
	gaPrefix = intent.getStringExtra("ga_prefix");
		
	// A missing or empty prefix falls back to GA_PREFIX, so event names always have a prefix.
	if (TextUtils.isEmpty(gaPrefix)) {
	    gaPrefix = GA_PREFIX;
	}
	
	// Both this cast and the later ones need a host that extends BaseActivity; any other host
	// throws ClassCastException.
	adapter =  new TopicListAdapter(((BaseActivity)getActivity()), gaPrefix);
	initView();
	
	// The header and footer must be added before setAdapter, which follows below. initView,
	// called just above, adds the footer. The header stays invisible but keeps its place until
	// showStickView fills it.
	stickViewGroup = (ViewGroup) inflater.inflate(R.layout.topiclist_viewgroup, null);
	stickViewGroup.setVisibility(View.INVISIBLE);
	listView.addHeaderView(stickViewGroup);
	listView.setAdapter(adapter);
	
	// With noStick set, the list loads at once; otherwise loading waits for the pinned reply,
	// whether it succeeds or fails.
	if (noStick) {
	    handler.sendEmptyMessage(UPDATE_LIST);
	} else {
	    topicStickApi = new TopicListApi();
		
	    // relatedObjectId wins over boardId; if both are empty, setStickOn is never called.
	    if (!TextUtils.isEmpty(relatedObjectId)) {
		topicStickApi.setStickOn(relatedObjectId);
	    } else if (!TextUtils.isEmpty(boardId)) {
		topicStickApi.setStickOn(boardId);
	    }

	    NetworkMgr.getInstance().startSync(topicStickApi);
	}

	((BaseActivity) getActivity()).trackPageView(gaPrefix + "." + relatedObjectType + "_" + this.currentCommitType + "_" + (AccountManager.getInstance().isLogin() ? "login" : "unlogin"));
	((BaseActivity) getActivity()).trackPageView(gaPrefix);
	// Registered here and removed in onDestroy; the pinned reply arrives through
	// onApiCallFinished.
	NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
	
	return view;
    }
    
    private void initView() {
	refreshableView = (RefreshableView) view.findViewById(R.id.RefreshableView);
	// Pulling resets isLoadingFirst and posts UPDATE_LIST, so a refresh rebuilds the loader
	// exactly as the first load did.
	refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
		@Override
		public void onRefresh() {
		    isLoadingFirst = false;
		    handler.sendEmptyMessage(UPDATE_LIST);
		}
	    }, 0);
	listView = (ListView) view.findViewById(android.R.id.list);
	listView.setDivider(null);
	newTopicBtn = view.findViewById(R.id.NewTopicBtn);
	// With noCreate set, the button is hidden and gets no listener.
	if (this.noCreate) {
	    newTopicBtn.setVisibility(View.GONE);
	} else {
	    newTopicBtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			Intent intent = new Intent(TopicFragment.this.getActivity(), NewTopicActivity.class);
			// Only non-empty values are forwarded, under related_object_* keys, which differ from
			// the topic_relatedObject_* keys this fragment reads.
			if ((relatedObjectName != null) && (!relatedObjectName.equals(""))) {
			    intent.putExtra("related_object_name", relatedObjectName);
			}
			if ((relatedObjectId != null) && (!relatedObjectId.equals(""))) {
			    intent.putExtra("related_object_id", relatedObjectId);
			}
			if ((relatedObjectType != null) && (!relatedObjectType.equals(""))) {
			    intent.putExtra("related_object_type", relatedObjectType);
			}
			if (!TextUtils.isEmpty(boardId)) {
			    intent.putExtra("board_id", boardId);
			}
			
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);
            
			((BaseActivity) getActivity()).trackEvent(gaPrefix, "new.topic" + ".click" +
								  (AccountManager.getInstance().isLogin() ? ".login" : ".unlogin"));
		    }
		});
	}
	
	titleTextView = (TextView) view.findViewById(R.id.topic_title);
	// A non-null relatedObjectName wins even when empty; next comes a non-empty title, and
	// otherwise the fixed forum label.
	if (relatedObjectName != null) {
	    titleTextView.setText(relatedObjectName);
	} else {
	    if (!TextUtils.isEmpty(title)) {
		titleTextView.setText(title);
	    } else {
		titleTextView.setText("论坛");
	    }
	}
	
	// This footer button serves as the loader's status line: loading text, error text, or hidden
	// once a load finishes.
	View bottom = inflater.inflate(R.layout.list_btn, null);
	btnBottom = (Button) bottom.findViewById(R.id.Btn);
	
	listView.addFooterView(bottom);
	
	//backBtn setting
	backBtn = view.findViewById(R.id.BtnBack);
	
	// When the OcherUtils check is true the back button is hidden; otherwise it finishes the host
	// activity.
	if (OcherUtils.hasMeizuSmartBar()) {
	    view.findViewById(R.id.BtnBack).setVisibility(View.GONE);
	} else {
	    view.findViewById(R.id.BtnBack).setVisibility(View.VISIBLE);
	    backBtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			getActivity().finish();
		    }
		});
	}
    }

    private void loadData() {
	// A fresh request object on each load, so the filters below are rebuilt from the current
	// fields every time.
	topicListApi = new TopicListApi(0, 20);

	if ((relatedObjectId != null) && (!"".equals(relatedObjectId)) ) {
	    topicListApi.setRelatedObjectId(relatedObjectId);
	}
	if (!TextUtils.isEmpty(boardId)) {
	    topicListApi.setBoardId(boardId);
	}
	// Null or empty tag arrays are skipped; a non-null types array is applied even when it has no
	// entries.
	if ((tagNames != null) && (tagNames.length > 0)) {
	    topicListApi.setTagNames(tagNames);
	}
	if (types != null) {
	    topicListApi.setTypes(types);
	}
	
	// On the first load the loader is null, so the adapter is not cleared; on a reload the old
	// loader is detached before its rows are removed.
	if (topicListLoader != null) {
	    NetworkMgr.getInstance().removeOnApiCallFinishedListener(topicListLoader);
	    adapter.removeAll();
	}
	
	topicListLoader = new HHApiListLoader<Topic>(adapter, listView, topicListApi);
	topicListLoader.init();
	
	topicListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
		public void onStartLoading() {
		    btnBottom.setEnabled(false);
		    btnBottom.setVisibility(View.VISIBLE);
		    btnBottom.setText("正在载入中，请稍候...");
		}
        
		public void onLoadingSucceeded() {
		    // Only the first success after a pull resets the flag calls finishRefreshing, so later
		    // page loads leave the refresh view alone.
		    if (!isLoadingFirst) {
			isLoadingFirst = true;
			refreshableView.finishRefreshing();
		    }
		    ((BaseActivity)getActivity()).trackEvent(gaPrefix, "load.more.data." + pageCount);
		    pageCount++;
		}
        
		public void onLoadingFinished() {
		    btnBottom.setEnabled(true);
		    btnBottom.setVisibility(View.GONE);
		}
        
		// The footer stays visible and disabled, and its message depends on whether the network is
		// reachable at that moment.
		public void onLoadingFailed() {
		    btnBottom.setEnabled(false);
		    btnBottom.setVisibility(View.VISIBLE);
		    if (NetworkUtils.isNetworkAvailable(
					getActivity().getApplicationContext())) {
			btnBottom.setText("服务器开小差了，稍等一会吧...");
		    } else {
			btnBottom.setText("您的网络好像不给力哦～");
		    }
		}
	    });
	
	// Registered only after the load listener is set.
	NetworkMgr.getInstance().addOnApiCallFinishedListener(topicListLoader);
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
	// The stick response is matched by identity against topicStickApi. Every VoteTopicApi reply
	// is matched by type, so an earlier vote's TopicVote is still stored.
	if (response.getApi() == topicStickApi) {
	    // A failed or empty pinned reply leaves the header invisible; the list still loads, since
	    // UPDATE_LIST is posted either way.
	    if ((response.isSucceeded()) && (response.getData() != null)) {
		Topic[] topicSticks = (Topic[])response.getData();
	    
		if ((topicSticks != null) && (topicSticks.length > 0)) {
		    showStickView(topicSticks);
		}
	    } 

	    handler.sendEmptyMessage(UPDATE_LIST);
	} else if (response.getApi() instanceof VoteTopicApi) {
	    if ((response.isSucceeded()) && (response.getData() != null)) {
		TopicVote topicVote = (TopicVote)response.getData();
		
		// Relies on every header child carrying a Topic tag, set in showStickView; each row whose
		// id matches gets the vote object that a later cancel needs.
		for (int index = 0; index < stickViewGroup.getChildCount(); index++) {
		    Topic topic = (Topic) stickViewGroup.getChildAt(index).getTag();
		    
		    if (topic.get_id().equals(topicVote.getTopicId())) {
			topic.setTopicVote(topicVote);
		    }
		}
	    }
        }
    }

    /**
     * Appends one row per topic to stickViewGroup without clearing it first, then shows the
     * header; it is called only with a non-empty array.
     */
    private void showStickView(final Topic[] topicStick) {
	int count = topicStick.length;
	
	for (int index = 0; index < count; index++) {
	    View stickLinearLayout = inflater.inflate(R.layout.topiclist_element, null);
	    TextView ownerNicknameTextView = (TextView) stickLinearLayout.findViewById(R.id.OwnerNickNameTextView);
	    ImageView ownerAvaterImageView = (ImageView) stickLinearLayout.findViewById(R.id.ownerAvaterImageView);
	    TextView sourceTips = (TextView) stickLinearLayout.findViewById(R.id.SourceTips);
	    TextView titleTextView = (TextView) stickLinearLayout.findViewById(R.id.titleTextView);
	    TextView metaTextView = (TextView) stickLinearLayout.findViewById(R.id.metaTextView);
	    View stickMark = stickLinearLayout.findViewById(R.id.StickMark);
	    View popularMark = stickLinearLayout.findViewById(R.id.PopularMark);
	    View selectedMark = stickLinearLayout.findViewById(R.id.SelectedMark);

	    ViewGroup imageContainer = (ViewGroup) stickLinearLayout.findViewById(R.id.ImageContainer);

	    final View btnDig = stickLinearLayout.findViewById(R.id.BtnDig);
	    final TextView btnDigText = (TextView) stickLinearLayout.findViewById(R.id.BtnDigText);

	    View btnComment = stickLinearLayout.findViewById(R.id.BtnComment);
	    TextView btnCommentText = (TextView) stickLinearLayout.findViewById(R.id.BtnCommentText);

	    final Topic topic = topicStick[index];
	    this.stickTopicIds.add(topic.get_id());
	    
	    // A missing owner, avatar or URL falls back to a bundled drawable URI.
	    String avatarUrl = ((topic.getOwner() != null) && (topic.getOwner().getAvatar() != null))
		? topic.getOwner().getAvatar().getUrl() : null;
	    if (TextUtils.isEmpty(avatarUrl)) {
		avatarUrl = "drawable://2130838247";
	    }
		
	    ImageUtil.loadRoundBitmap(avatarUrl, ownerAvaterImageView, TopicListAdapter.AVATER_DISPLAY_IMAGE_OPTIONS);
	    
	    if ((topic.getOwner() != null) && (!TextUtils.isEmpty(topic.getOwner().getNick()))) {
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

	    // The title is parsed as HTML, so markup in it is rendered rather than shown as text.
	    titleTextView.setText(Html.fromHtml(topic.getTitle()));
	    stickMark.setVisibility(View.VISIBLE);
	    popularMark.setVisibility(topic.isPopular() ? View.VISIBLE : View.GONE);
	    selectedMark.setVisibility(topic.isPopular() ? View.VISIBLE : View.GONE);


	    List<String> metaStrings = new ArrayList<String>();
	    
	    // The meta line has at most one part here, the last-comment time; with none, the line is
	    // hidden.
	    if (topic.getLastCommentedTime() != null) {
		metaStrings.add(UnixTimestampUtils.changeTimestampToStr(topic.getLastCommentedTime()));
	    }
	    
	    if (metaStrings.size() > 0) {
		metaTextView.setText(StringUtils.implode(metaStrings, " · "));
		metaTextView.setVisibility(View.VISIBLE);
	    } else {
		metaTextView.setVisibility(View.GONE);
	    }

	    List<String> imageUrls = new ArrayList<String>();
	    boolean displayPlayIcon = false;

	    // Thumbnails are requested as 60dp squares in pixels, passed to getUrl(width, height).
	    int width = DensityUtil.dip2px(getActivity().getApplicationContext(), 60.0f);
	    int height = DensityUtil.dip2px(getActivity().getApplicationContext(), 60.0f);

	    // Video thumbnails come first and turn on the play icon; topic images are used only when
	    // no video gave a URL.
	    if (topic.getVideos() != null) {
		for (TopicVideo video : topic.getVideos()) {
		    if ((video.getImage() != null) && (!TextUtils.isEmpty(video.getImage().getUrl()))) {
			imageUrls.add((TextUtils.isEmpty(video.getImage().getUrl()) ? "drawable://2130837702" : video.getImage().getUrl(width, height)));
			displayPlayIcon = true;
		    }
		}
	    }

	    if (imageUrls.size() == 0) {
		if (topic.getImages() != null) {
		    for (TopicImage image : topic.getImages()) {
                
			if (!TextUtils.isEmpty(image.getUrl())) {
			    imageUrls.add(image.getUrl(width, height));
			}
		    }
		}
	    }

	    if (imageUrls.size() == 0) {
		imageContainer.setVisibility(View.GONE);
	    } else {
		imageContainer.setVisibility(View.VISIBLE);
            
		// Shown thumbnails are capped by the container's child count. With three slots and one
		// URL, slot 0 shows the image and slots 1 and 2 turn INVISIBLE, keeping their space.
		for (int i = 0; i < imageContainer.getChildCount(); i++) {
		    View imageViewItem = imageContainer.getChildAt(i);
                
		    if (i < imageUrls.size()) {
			imageViewItem.setVisibility(View.VISIBLE);
            
			RoundImageView imageView = (RoundImageView) imageViewItem.findViewById(R.id.ImageView);
			imageView.setRectAdius(5.0f);
			// The placeholder is set and any pending load on this view cancelled before the new
			// URL is displayed.
			imageView.setImageResource(R.drawable.default_image);
            
			ImageLoader.getInstance().cancelDisplayTask(imageView);
			ImageLoader.getInstance().displayImage(imageUrls.get(i), imageView);
			// The play icon is set the same way on every shown slot, depending on whether any
			// video thumbnail was found.
			imageViewItem.findViewById(R.id.PlayIcon).setVisibility((displayPlayIcon ? View.VISIBLE : View.GONE));
		    } else {
			imageViewItem.setVisibility(View.INVISIBLE);
		    }
		}
	    }

	    // The row position is captured for the click event names.
	    final int topicIndex = index;
	    // This tag is the same Topic object the listeners below capture, so later tag updates are
	    // seen by the vote button.
	    stickLinearLayout.setTag(topicStick[index]);
	    stickLinearLayout.setOnClickListener(new View.OnClickListener() {
		    
		public void onClick(View v) {
		    Intent intent = new Intent(getActivity(), TopicActivity.class);
		    intent.putExtra("topicID", topic.get_id());
		    TopicFragment.this.startActivity(intent);
		    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		    ((BaseActivity)TopicFragment.this.getActivity()).trackEvent(GA_PREFIX, topic.getTitle() + ".stick." + topicIndex +  ".click");
		    ((BaseActivity)TopicFragment.this.getActivity()).trackEvent(GA_PREFIX, "topic.stick." + topicIndex + ".click");
		}
	    });

	    stickViewGroup.addView(stickLinearLayout);

	    // stick bottom Button Logic
	    btnDig.setSelected(TopicUtils.isCurrentUserVoted(topic));

	    // The shown count is at least 1 when the current user has voted; a voted topic with count
	    // 0 shows 1, and a count of 0 shows the vote label.
	    final int userVotes = TopicUtils.isCurrentUserVoted(topic) ? 1 : 0;
	    int voteCount = Math.max(userVotes, topic.getVoteCount());

	    btnDigText.setText(""  + (voteCount > 0 ? voteCount : "赞"));

	    btnDig.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View v) {
			if (AccountManager.getInstance().isLogin() &&
			    AccountManager.getInstance().getUser() != null) {
			    // Selected means voted. A cancel request is sent only when a TopicVote is known;
			    // otherwise only the local count and flag change, and the count never goes below
			    // 0.
			    if (btnDig.isSelected()) {
				if (topic.getTopicVote() != null) {
				    cancelVoteTopicApi = new CancelVoteTopicApi(topic.get_id());
				    cancelVoteTopicApi.setVoteId(topic.getTopicVote().get_id());
				    NetworkMgr.getInstance().startSync(cancelVoteTopicApi);
				    // Cleared right after sending, so a second cancel needs a new TopicVote from a
				    // later vote reply.
				    topic.setTopicVote(null);
				}
				topic.setVoteCount(Math.max(0, topic.getVoteCount() - 1));
				TopicUtils.setCurrentUserVoted(topic, false);
				((BaseActivity)getActivity()).trackEvent("topiclist", "topic.stick." + topicIndex + ".unvote.click");
			    } else {
				// The count rises before the server answers; onApiCallFinished later attaches the
				// returned TopicVote to this tagged topic.
				topic.setVoteCount(topic.getVoteCount() + 1);
				voteTopicApi = new VoteTopicApi(topic.get_id());
				NetworkMgr.getInstance().startSync(voteTopicApi);
				TopicUtils.setCurrentUserVoted(topic, true);
				((BaseActivity)getActivity()).trackEvent("topiclist", "topic.stick." + topicIndex + ".vote.click");
			    }

			    btnDigText.setText("" + (topic.getVoteCount() > 0 ? topic.getVoteCount() : "赞"));
			    // The selected state flips only after the label is redrawn from the new count.
			    btnDig.setSelected(!btnDig.isSelected());
			} else {
			    buildLoginDialog("点赞", "vote");
			    ((BaseActivity)getActivity()).trackEvent("topiclist", "unlogin.topic.stick." + topicIndex + ".vote.click");
			}
		    }
	    });

	    // Shows the comment count, or the reply label when it is 0.
	    btnCommentText.setText("" + (topic.getCommentCount() > 0 ? topic.getCommentCount() : "回复"));
	    btnComment.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			if (AccountManager.getInstance().isLogin() && AccountManager.getInstance().getUser() != null) {
			    Intent intent = new Intent(getActivity().getApplicationContext(), TopicActivity.class);
			    intent.putExtra("topicID", topic.get_id());
			    intent.putExtra("viewTopicForComment", true);
			    // Request code 101 matches the case handled in onActivityResult below.
			    getActivity().startActivityForResult(intent, 101);
			    ((BaseActivity)getActivity()).trackEvent("topiclist", "topic.stick." + topicIndex + ".comment.click");
			} else {
			    // Signed-out users get the login dialog instead of the topic screen.
			    buildLoginDialog("发帖和回帖", "reply");
			    ((BaseActivity)getActivity()).trackEvent("topiclist", "unlogin.topic.stick." + topicIndex + ".unvote.click");
			}
		    }
		});
	}
	
	stickViewGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// Both listeners are removed so NetworkMgr stops calling this fragment and its loader after
	// destruction.
	NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
	NetworkMgr.getInstance().removeOnApiCallFinishedListener(topicListLoader);
    }

    public String getRelatedObjectName() {
        return relatedObjectName;
    }

    /**
     * The title is set only in initView, so a later change here affects only the new-topic extras.
     */
    public void setRelatedObjectName(String relatedObjectName) {
        this.relatedObjectName = relatedObjectName;
    }
    
    public String getRelatedObjectId() {
        return relatedObjectId;
    }

    /**
     * Read by loadData and the new-topic click, so it takes effect on the next load or click.
     */
    public void setRelatedObjectId(String relatedObjectId) {
        this.relatedObjectId = relatedObjectId;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result intent is ignored for every request code.
        if (data != null) {
            switch(requestCode) {
	    case 101:
	    {
		if (resultCode == Activity.RESULT_OK) {
		    Topic topic = (Topic) data.getSerializableExtra("topic");

		    if (topic != null) {
			adapter.updateTopicCommentCount(topic);

			for (int index = 0; index < stickViewGroup.getChildCount(); index++) {
			    Topic currentTopic = (Topic) stickViewGroup.getChildAt(index).getTag();

			    // Only stick rows with the same id are updated. The adapter's copy is updated
			    // separately by adapter.updateTopicCommentCount above.
			    if (currentTopic.get_id().equals(topic.get_id())) {
				// Both counts are stored on the tagged topic, but only the comment label is
				// redrawn here; the vote label is redrawn on the next dig click.
				currentTopic.setCommentCount(topic.getCommentCount());
				currentTopic.setVoteCount(topic.getVoteCount());
				((TextView) stickViewGroup.getChildAt(index).findViewById(R.id.BtnCommentText)).setText("" + (currentTopic.getCommentCount() > 0 ? currentTopic.getCommentCount() : "回复"));
			    }
			}
		    }
		}
	    }
            }
        }
    }

    /**
     * purpose is inserted into the message. The login action sits on the negative button and the
     * cancel action on the positive one.
     */
    protected void buildLoginDialog(String purpose, String gaAction) {
        new AlertDialog.Builder(getActivity())
    	    .setMessage("您还没有登录，登录后即可" + purpose + "啦！快去登录吧！")
    	    .setNegativeButton("登录", new DialogInterface.OnClickListener() {
	                
    		    @Override
    		    public void onClick(DialogInterface dialog, int which) {
    			// The intent is built with the application context but started from the host
    			// activity.
    			Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
    			getActivity().startActivity(intent);
    		    }
		    
    	    })
	    .setPositiveButton("取消", new DialogInterface.OnClickListener() {
		    
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		    }
	    }).show();
    }
}
