/*
 * Shows a user's profile as one list: a header with avatar, nick, score, latest played series and
 * a row of followed series, then the user's topics, with a status button as footer. onCreateView
 * checks the host activity's intent: without a "userId" extra the page belongs to the current
 * account, with it the page shows that other user. It then builds the views and registers
 * apiListener with NetworkMgr. onResume, which setUserVisibleHint also triggers, settles the id
 * and calls loadUserData, which starts API calls whose results come back through ApiListener,
 * matched by identity against the fields userShowApi, playRecordApi and userFollowApi. The topic
 * list is driven by a separate HHApiListLoader that registers and unregisters itself as its own
 * NetworkMgr listener.
 */
package tv.renvalio.android.ocher.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import java.util.List;
import java.util.Set;

import tv.renvalio.android.api.DeviceActivityApi;
import tv.renvalio.android.api.UserActivityApi;
import tv.renvalio.android.api.UserShowApi;
import tv.renvalio.android.api.UserTopicListApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.ActivityDeviceSeriesAutoFollow;
import tv.renvalio.android.data.ActivityDeviceSeriesFollow;
import tv.renvalio.android.data.ActivityUserSeriesAutoFollow;
import tv.renvalio.android.data.ActivityUserSeriesFollow;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.data.User;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.misc.ImageUtil;
import tv.renvalio.android.ocher.EditUserActivity;
import tv.renvalio.android.ocher.FollowedSeriesActivity;
import tv.renvalio.android.ocher.LoginActivity;
import tv.renvalio.android.ocher.NotificationListActivity;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.PlayRecordActivity;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.ocher.SettingsActivity;
import tv.renvalio.android.ocher.TopicActivity;
import tv.renvalio.android.ocher.VideoDownloadManagerActivity;
import tv.renvalio.android.ocher.widget.TopicListAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

/**
 * The host is expected to be a BaseActivity: initData and several click handlers cast
 * getActivity() to it, and a different host would fail with a ClassCastException.
 */
public class UserFragment extends Fragment {

    /**
     * Event prefixes passed to BaseActivity.trackEvent and to TopicListAdapter; onCreateView picks
     * the user prefix for another person's page and the mine prefix for the account's own page.
     */
    private static final String GA_PREFIX_USER = "user";
    private static final String GA_PREFIX_MINE = "mine";
    /**
     * Avatar display options built on top of ImageUtil.ROOT_OPTIONS; showUserBasicInfo uses them
     * for both own and other users' avatars.
     */
    private static final DisplayImageOptions AVATER_DISPLAY_IMAGE_OPTIONS = ImageUtil.ROOT_OPTIONS
            .displayer(new FadeInBitmapDisplayer(500)).displayer(new RoundedBitmapDisplayer(10)).build();
    /**
     * Poster options for the followed-series row: not kept in memory, cached on disc, scaled
     * exactly to the view, and reset before loading so a reused item view never keeps the previous
     * poster while the new one loads.
     */
    private static final DisplayImageOptions SERIES_DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(false).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).resetViewBeforeLoading(true)
            .build();

    /**
     * Request code given to startActivityForResult for EditUserActivity and checked again in
     * onActivityResult.
     */
    private static final int REQUEST_EDIT_USER = 0;

    private String gaPrefix;
    private View view;
    private LayoutInflater inflater;

    private String userId;

    /**
     * True when the intent has no "userId" extra; it selects which loads loadUserData starts and
     * which header parts and buttons are shown.
     */
    private boolean selfPage = false;

    private View loginContainer;
    private View userContainer;
    private TextView userNameTextView;

    private ImageView userAvatarImageView;
    private View showPlayRecordLinearLayout;
    private TextView latestPlayedSeriesName;

    /**
     * One listener for the fragment's whole life: added in initData, removed in onDestroy.
     * NetworkMgr hands it every finished call, so it must filter by API instance.
     */
    private ApiListener apiListener = new ApiListener();

    /**
     * Replaced on each loadUserData run, so a late response from an older call no longer matches
     * by == in ApiListener and is ignored.
     */
    private UserShowApi userShowApi;
    private AbsListApi<Activity> playRecordApi;

    private View followedSeriesContainer;
    private LinearLayout followedSeriesItemContainer;
    private View showAllFollowedSeries;
    private View showAllFollowedSeriesBlock;
    private TextView followedSeriesTitle;
    /**
     * Reused for two kinds of source, account-based or device-based, depending on which branch of
     * loadUserData created it.
     */
    private AbsListApi<Activity> userFollowApi;
    /**
     * Set only from a successful userShowApi response and read by showUserBasicInfo right after.
     */
    private User user;

    private TopicListAdapter userTopicListAdapter;
    private ListView topicListView;
    private UserTopicListApi userTopicListApi;
    private HHApiListLoader<Topic> userTopicListLoader;
    private View topicBottom;
    private Button btnTopicBottom;

    private TextView topicTitle;
    private View topicTitleContainer;
    private View showDownloadManagerLayout;
    /**
     * Read from the "Notification.UpdatedSeriesList" setting in onResume; it stays null, or keeps
     * its earlier value, when that setting is absent or not a Set.
     */
    private Set<String> updatedSeriesIds;

    /**
     * Avatar URL handed back by EditUserActivity; showUserBasicInfo uses it once and resets it to
     * null.
     */
    private String userAvatarFromEditUserActivity;

    private class ApiListener implements NetworkMgr.OnApiCallFinishedListener {

        @Override
        public void onApiCallFinished(final ApiCallResponse<?> response) {
            // Responses are told apart by instance identity, not by type, because the three fields
            // are recreated on every load.
            if (response.getApi() == userShowApi) {
                if (response.isSucceeded() && response.getData() != null) {
                    user = (User) response.getData();
                    showUserBasicInfo();

                } else {
                    String text;
                    // Which message is shown depends only on whether the device currently has a
                    // network, not on the response itself.
                    if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                        text = "服务器开小差了，稍等一会吧...";
                    } else {
                        text = "您的网络好像不给力哦～";
                    }
                    Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                    // On the own page a failed profile load falls back to the login header;
                    // another user's page has nothing to show, so the host activity is closed.
                    if (selfPage) {
                        hideUserBasicInfo();

                    } else {
                        getActivity().finish();
                    }
                }

                // Runs on both success and failure, so the loading popup started in loadUserData
                // always ends.
                hideLoadingNotification();

            } else if (response.getApi() == playRecordApi) {
                // Only consecutive auto-follow activities from the start of the array count; the
                // last one seen wins and the first other type stops the scan. Example: [auto A,
                // auto B, other, auto C] gives B; with setLimit(1) only the first entry is ever
                // there.
                String seriesName = null;
                if (response.isSucceeded() && response.getData() != null) {
                    Activity[] data = (Activity[]) response.getData();
                    for (Activity activity : data) {
                        if (activity instanceof ActivityUserSeriesAutoFollow) {
                            seriesName = ((ActivityUserSeriesAutoFollow) activity).getRelatedObject().getName();
                        } else if (activity instanceof ActivityDeviceSeriesAutoFollow) {
                            seriesName = ((ActivityDeviceSeriesAutoFollow) activity).getRelatedObject().getName();
                        } else {
                            break;
                        }
                    }
                }
                // Covers both a failed call and an empty or non-matching result, since seriesName
                // stays null in those cases.
                if (TextUtils.isEmpty(seriesName)) {
                    showPlayRecordLinearLayout.setVisibility(View.GONE);

                } else {
                    showPlayRecordLinearLayout.setVisibility(View.VISIBLE);
                    latestPlayedSeriesName.setText("最近播放: " + seriesName);
                }

            } else if (response.getApi() == userFollowApi) {
                Activity[] data = null;
                if (response.isSucceeded() && response.getData() != null) {
                    data = (Activity[]) response.getData();
                }
                // A failed call and an empty result are treated alike: the whole followed-series
                // section is hidden.
                if (data == null || data.length == 0) {
                    followedSeriesContainer.setVisibility(View.GONE);

                } else {
                    // The last child of the item container is never touched here. Each earlier
                    // child maps to data[i]. Example: 5 children and 3 activities fill children 0
                    // to 2 and hide child 3.
                    for (int i = 0; i < (followedSeriesItemContainer.getChildCount() - 1); ++i) {
                        Series series = null;
                        Video watchedLatestVideo = null;
                        View item = followedSeriesItemContainer.getChildAt(i);
                        if (i < data.length) {
                            Activity activity = data[i];
                            if (activity instanceof ActivityUserSeriesFollow) {
                                series = ((ActivityUserSeriesFollow) activity).getRelatedObject();
                                watchedLatestVideo = ((ActivityUserSeriesFollow) activity).getWatchedLatestVideo();

                            } else if (activity instanceof ActivityDeviceSeriesFollow) {
                                series = ((ActivityDeviceSeriesFollow) activity).getRelatedObject();
                                watchedLatestVideo = ((ActivityDeviceSeriesFollow) activity).getWatchedLatestVideo();
                            }
                        }

                        // series stays null when the index is past the data or the activity is
                        // neither follow type; that slot is hidden and its old click handler
                        // removed, so a stale series cannot be opened.
                        if (series == null) {
                            item.setVisibility(View.GONE);
                            item.setOnClickListener(null);
                        } else {
                            followedSeriesItemContainer.getChildAt(i).setVisibility(View.VISIBLE);
                            // The series is asked for a 150 by 180 image; an empty URL falls back
                            // to a bundled drawable URI so the loader still clears and fills the
                            // view.
                            String imageUrl = series.getImageUrl(150, 180);
                            if (TextUtils.isEmpty(imageUrl)) {
                                imageUrl = "drawable://2131034115";
                            }
                            ImageLoader.getInstance().displayImage(
                                    imageUrl, (ImageView) item.findViewById(R.id.SeriesImageView),
                                    SERIES_DISPLAY_IMAGE_OPTIONS);
                            ((TextView) item.findViewById(R.id.SeriesNameTextView)).setText(series.getName());

                            // Empty strings are the default, so a missing episode number, or no
                            // latest video, leaves the line blank rather than showing "null".
                            String watched = "";
                            String update = "";
                            if (watchedLatestVideo != null && watchedLatestVideo.getNumber() != null) {
                                watched = "我看到第" + watchedLatestVideo.getNumber() + "集";
                            }
                            if (series.getLatestVideo() != null && series.getLatestVideo().getNumber() != null) {
                                update = "更新至第" + series.getLatestVideo().getNumber() + "集";
                            }
                            // movies show no episode text, variety shows count by issue instead of episode
                            List<Tag> tags = series.getTagsOfType(4);
                            // The first tag that matches decides: a movie tag clears both texts, a
                            // variety tag rebuilds them with the issue word instead of the episode
                            // word. Any other tag changes nothing, and the loop goes on.
                            if (tags != null) {
                                for (Tag tag : tags) {
                                    if ("电影".equals(tag.getName())) {
                                        watched = "";
                                        update = "";
                                        break;
                                    } else if ("综艺".equals(tag.getName())) {
                                        if (watchedLatestVideo != null && watchedLatestVideo.getNumber() != null) {
                                            watched = "我看到第" + watchedLatestVideo.getNumber() + "期";
                                        }
                                        if (series.getLatestVideo() != null
                                                && series.getLatestVideo().getNumber() != null) {
                                            update = "更新至第" + series.getLatestVideo().getNumber() + "期";
                                        }
                                        break;
                                    }
                                }
                            }
                            // The watched progress is the viewer's own, so it is only filled on
                            // the own page and hidden on someone else's.
                            if (selfPage) {
                                ((TextView) item.findViewById(R.id.WatchedTextView)).setText(watched);
                            } else {
                                ((TextView) item.findViewById(R.id.WatchedTextView)).setVisibility(View.GONE);
                            }
                            ((TextView) item.findViewById(R.id.UpdateTextView)).setText(update);

                            // The series goes into the view tag so the click handler reads it from
                            // the clicked view instead of capturing the loop variable.
                            item.setTag(series);
                            View updatedMark = item.findViewById(R.id.UpdatedMark);
                            item.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    Series series = (Series) view.getTag();
                                    if (series != null) {
                                        Intent intent = new Intent(getActivity(), SeriesActivity.class);
                                        intent.putExtra("seriesId", series.getId());
                                        intent.putExtra("series", series);
                                        startActivity(intent);
                                    }
                                }
                            });
                            // The updated mark needs all three: the own page, a loaded setting and
                            // the series id in it; otherwise it is hidden, which also clears a
                            // mark left from an earlier response.
                            if (selfPage && updatedSeriesIds != null && updatedSeriesIds.contains(series.getId())) {
                                updatedMark.setVisibility(View.VISIBLE);
                            } else {
                                updatedMark.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Shown again here because an earlier empty response may have hidden the
                    // section.
                    followedSeriesContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Ends the loading popup with a fade-out kept at its end state. When the fade ends, the
     * rotation started on the loading indicator in showLoadingNotification is cleared.
     */
    private void hideLoadingNotification() {
        Animation fadeOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_out);
        fadeOut.setFillBefore(true);
        fadeOut.setFillAfter(true);
        view.findViewById(R.id.PopupLoadingNotification).setAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.findViewById(R.id.LoadingIndicator).setAnimation(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }

    /**
     * Used when there is no usable profile. It detaches the topic loader from its listener and
     * from NetworkMgr so later results do not touch the footer or adapter, clears the topics and
     * swaps the header to the login view.
     */
    private void hideUserBasicInfo() {
        btnTopicBottom.setText("");
        if (userTopicListLoader != null) {
            userTopicListLoader.setOnLoadListener(null);
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(userTopicListLoader);
        }
        userTopicListAdapter.removeAll();
        userContainer.setVisibility(View.GONE);
        loginContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Must run after initView, because it attaches the adapter to topicListView, which initView
     * looks up.
     */
    private void initData() {
        userTopicListAdapter = new TopicListAdapter((BaseActivity) getActivity(), gaPrefix);
        userTopicListAdapter.setAvatarClickable(false);
        topicListView.setAdapter(userTopicListAdapter);
        NetworkMgr.getInstance().addOnApiCallFinishedListener(apiListener);
    }

    /**
     * Depends on view and inflater set in onCreateView and on selfPage already decided there,
     * since the button visibility below reads it.
     */
    private void initView() {
        view.findViewById(R.id.PopupLoadingNotification).setVisibility(View.GONE);

        userNameTextView = (TextView) view.findViewById(R.id.UserNameTextView);

        topicListView = (ListView) view.findViewById(R.id.TopicListView);
        topicListView.setDivider(null);
        // The footer holds the status button that the topic loader's callbacks update; it is
        // removed from the list once loading finishes.
        topicBottom = inflater.inflate(R.layout.list_btn, null);
        topicBottom.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
        btnTopicBottom = (Button) topicBottom.findViewById(R.id.Btn);
        topicListView.addFooterView(topicBottom);

        // The profile block is a list header so it scrolls together with the topics; every header
        // field below is looked up inside it, not in view.
        View userBasicInfoHeader = inflater.inflate(R.layout.user_basic_info, null);
        topicListView.addHeaderView(userBasicInfoHeader);

        userContainer = userBasicInfoHeader.findViewById(R.id.UserContainer);
        loginContainer = userBasicInfoHeader.findViewById(R.id.LoginContainer);
        userAvatarImageView = (ImageView) userBasicInfoHeader.findViewById(R.id.UserAvatarImageView);
        showPlayRecordLinearLayout = userBasicInfoHeader.findViewById(R.id.ShowPlayRecordLinearLayout);
        latestPlayedSeriesName = (TextView) userBasicInfoHeader.findViewById(R.id.LatestPlayedSeriesName);
        followedSeriesContainer = userBasicInfoHeader.findViewById(R.id.FollowedSeriesContainer);
        followedSeriesItemContainer =
                (LinearLayout) userBasicInfoHeader.findViewById(R.id.FollowedSeriesItemContainer);
        showAllFollowedSeries = userBasicInfoHeader.findViewById(R.id.ShowAllFollowedSeries);
        showAllFollowedSeriesBlock = userBasicInfoHeader.findViewById(R.id.ShowAllFollowedSeriesBlock);
        followedSeriesTitle = (TextView) userBasicInfoHeader.findViewById(R.id.FollowedSeriesTitle);
        topicTitle = (TextView) userBasicInfoHeader.findViewById(R.id.TopicTitle);
        topicTitleContainer = userBasicInfoHeader.findViewById(R.id.TopicTitleContainer);
        showDownloadManagerLayout = userBasicInfoHeader.findViewById(R.id.ShowDownloadManagerLayout);

        showDownloadManagerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), VideoDownloadManagerActivity.class);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.SettingButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                ((BaseActivity) getActivity()).trackEvent(gaPrefix, "setup");
            }
        });
        view.findViewById(R.id.NotificationButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), NotificationListActivity.class);
                startActivity(intent);
                ((BaseActivity) getActivity()).trackEvent(gaPrefix, "notification");
            }
        });
        loginContainer.findViewById(R.id.LoginButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
        // The score area always opens the same fixed topic, whoever's page this is.
        userContainer.findViewById(R.id.ScoreContainer).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TopicActivity.class);
                intent.putExtra("topicID", "5301b42fabacaeb2028b4582");
                startActivity(intent);
            }
        });
        // The title and the right-side buttons appear only on the own page; the back button only
        // on another user's page.
        view.findViewById(R.id.RightTopButtonContainer).setVisibility(selfPage ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.TitleTextView).setVisibility(selfPage ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.BtnBack).setVisibility(selfPage ? View.GONE : View.VISIBLE);
        // When the OcherUtils device check is true, the back button stays hidden on every page and
        // gets no click handler.
        if (OcherUtils.hasMeizuSmartBar()) {
            view.findViewById(R.id.BtnBack).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.BtnBack).setVisibility(selfPage ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
        }

        // Only the account owner can edit their profile, so the avatar opens EditUserActivity only
        // on the own page.
        if (selfPage) {
            userAvatarImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), EditUserActivity.class);
                    startActivityForResult(intent, REQUEST_EDIT_USER);
                }
            });
        }
    }

    /**
     * Three cases: own page with an account id, own page without one, or another user's page with
     * an id. In any other case nothing is loaded and the header keeps its previous state.
     */
    private void loadUserData() {
        if (selfPage && !TextUtils.isEmpty(userId)) {
            followedSeriesTitle.setText("我追的剧");
            topicTitle.setText("我的帖子");
            topicTitleContainer.setVisibility(View.VISIBLE);
            userShowApi = new UserShowApi(userId);
            NetworkMgr.getInstance().startSync(userShowApi);

            // The play record is queried with the AccountManager id; after onResume this equals
            // userId on the own page.
            playRecordApi = new UserActivityApi(AccountManager.getInstance().getUserId(), new int[] { 110500 });
            playRecordApi.setLimit(1);
            NetworkMgr.getInstance().startSync(playRecordApi);
            showPlayRecordLinearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), PlayRecordActivity.class);
                    startActivity(intent);
                    ((BaseActivity) getActivity()).trackEvent(gaPrefix, "history");
                }
            });

            userFollowApi = new UserActivityApi(userId, new int[] { 110100 });
            // The own page asks for up to 5 follows and the other cases for 3, but the row shows
            // at most the container's child count minus one.
            userFollowApi.setLimit(5);
            NetworkMgr.getInstance().startSync(userFollowApi);

            showAllFollowedSeries.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), FollowedSeriesActivity.class);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                    ((BaseActivity) getActivity()).trackEvent(gaPrefix, "followed_series");
                }
            });

            showAllFollowedSeriesBlock.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), FollowedSeriesActivity.class);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                    ((BaseActivity) getActivity()).trackEvent(gaPrefix, "followed_series");
                }
            });

            loadUserTopic();
            // The loading popup is shown only on this path and is hidden when the userShowApi
            // response arrives.
            showLoadingNotification();

        } else if (selfPage && TextUtils.isEmpty(userId)) {
            followedSeriesTitle.setText("我追的剧");
            topicTitleContainer.setVisibility(View.GONE);
            hideUserBasicInfo();

            playRecordApi = new DeviceActivityApi("-", new int[] { 110600 });
            playRecordApi.setLimit(1);
            NetworkMgr.getInstance().startSync(playRecordApi);
            showPlayRecordLinearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), PlayRecordActivity.class);
                    startActivity(intent);
                    ((BaseActivity) getActivity()).trackEvent(gaPrefix, "history");
                }
            });

            userFollowApi = new DeviceActivityApi("-", new int[] { 110300 });
            userFollowApi.setLimit(3);
            NetworkMgr.getInstance().startSync(userFollowApi);

            showAllFollowedSeries.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), FollowedSeriesActivity.class);
                    startActivity(intent);
                    ((BaseActivity) getActivity()).trackEvent(gaPrefix, "followed_series");
                }
            });

        } else if (!selfPage && !TextUtils.isEmpty(userId)) {
            followedSeriesTitle.setText("TA 追的剧");
            topicTitle.setText("TA 的帖子");
            topicTitleContainer.setVisibility(View.VISIBLE);
            showPlayRecordLinearLayout.setVisibility(View.GONE);
            showDownloadManagerLayout.setVisibility(View.GONE);
            userShowApi = new UserShowApi(userId);
            NetworkMgr.getInstance().startSync(userShowApi);

            userFollowApi = new UserActivityApi(userId, new int[] { 110100 });
            userFollowApi.setLimit(3);
            NetworkMgr.getInstance().startSync(userFollowApi);

            showAllFollowedSeries.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), FollowedSeriesActivity.class);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                    ((BaseActivity) getActivity()).trackEvent(gaPrefix, "followed_series");
                }
            });
            loadUserTopic();
        }

    }

    /**
     * Starts the topic list from scratch: new API, cleared adapter and a new loader. The old
     * loader is unregistered first so its late results cannot refill the adapter. The new loader
     * is registered before init() so it receives the results of the load it starts.
     */
    private void loadUserTopic() {
        userTopicListApi = new UserTopicListApi(userId);
        userTopicListAdapter.resetDisplayedTopicId();
        userTopicListAdapter.removeAll();

        if (userTopicListLoader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(userTopicListLoader);
        }
        userTopicListLoader = new HHApiListLoader<Topic>(userTopicListAdapter, topicListView, userTopicListApi);
        userTopicListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {

            @Override
            public void onStartLoading() {
                btnTopicBottom.setEnabled(false);
                btnTopicBottom.setVisibility(View.VISIBLE);
                btnTopicBottom.setText("正在载入中，请稍候...");
            }

            @Override
            public void onLoadingFinished() {
                // The footer is removed once loading finishes; a later load shows the button again
                // through onStartLoading, but the footer stays off the list.
                topicListView.removeFooterView(topicBottom);
            }

            @Override
            public void onLoadingSucceeded() {
            }

            @Override
            public void onLoadingFailed() {
                // On failure the button stays disabled and only shows a message that depends on
                // network availability.
                btnTopicBottom.setEnabled(false);
                btnTopicBottom.setVisibility(View.VISIBLE);

                if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                    btnTopicBottom.setText("服务器开小差了，稍等一会吧...");
                } else {
                    btnTopicBottom.setText("您的网络好像不给力哦～");
                }
            }
        });
        NetworkMgr.getInstance().addOnApiCallFinishedListener(userTopicListLoader);
        userTopicListLoader.init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        view = inflater.inflate(R.layout.user, container, false);

        if (getActivity().getIntent().hasExtra("userId")) {
            gaPrefix = GA_PREFIX_USER;
            selfPage = false;
            userId = getActivity().getIntent().getStringExtra("userId");
        } else {
            gaPrefix = GA_PREFIX_MINE;
            selfPage = true;
        }

        initView();
        initData();

        return view;
    }

    /**
     * Both listeners are removed here because NetworkMgr is a singleton; otherwise it would keep
     * calling into this fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (userTopicListLoader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(userTopicListLoader);
        }
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(apiListener);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on each resume so the updated marks match the latest notification setting when
        // follows are reloaded.
        Setting settingObj = DataMgr.getInstance().getSetting("Notification.UpdatedSeriesList");
        if (settingObj != null) {
            if (settingObj.getValue() instanceof Set) {
                updatedSeriesIds = (Set<String>) settingObj.getValue();
            }
        }

        // Loads only while the page is visible to the user, so a hidden page in a pager starts no
        // calls.
        if (getUserVisibleHint()) {
            // Keeps the own page tied to the current account, for example after logging in or out
            // from another screen.
            if (selfPage && !AccountManager.getInstance().getUserId().equals(userId)) {
                userId = AccountManager.getInstance().getUserId();
            }

            loadUserData();
        }
    }

    /**
     * Each visibility change runs onResume; only a change to visible passes its getUserVisibleHint
     * check and reloads the data.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onResume();
    }

    /**
     * Shows the popup, clears any fade-out still attached from an earlier hide, and starts the
     * spinning indicator.
     */
    private void showLoadingNotification() {
        view.findViewById(R.id.PopupLoadingNotification).setVisibility(View.VISIBLE);
        view.findViewById(R.id.PopupLoadingNotification).setAnimation(null);
        view.findViewById(R.id.LoadingIndicator).startAnimation(
                AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
    }

    /**
     * The nick label is filled only for other users, while the header nickname and score are
     * filled for every page; finally the header switches from the login view to the profile.
     */
    private void showUserBasicInfo() {
        if (!selfPage) {
            userNameTextView.setText(user.getNick());
        }

        // An avatar just returned from EditUserActivity takes precedence over the server copy,
        // which may not reflect the edit yet; it is cleared so it is used only once.
        String avatarUrl = userAvatarFromEditUserActivity;
        userAvatarFromEditUserActivity = null;

        if (TextUtils.isEmpty(avatarUrl)) {
            avatarUrl = user.getAvatarUrl();
        }
        // With no avatar the own page shows the upload button image, while another user's page
        // loads a bundled default through the image loader. In both cases a pending load is
        // cancelled first so it cannot overwrite the new image.
        if (selfPage) {
            if (TextUtils.isEmpty(avatarUrl)) {
                userAvatarImageView.setImageResource(R.drawable.upload_image_square_button);
            } else {
                ImageLoader.getInstance().cancelDisplayTask(userAvatarImageView);
                ImageLoader.getInstance().displayImage(avatarUrl, userAvatarImageView, AVATER_DISPLAY_IMAGE_OPTIONS);
            }
        } else {
            if (TextUtils.isEmpty(avatarUrl)) {
                avatarUrl = "drawable://2130838188";
            }
            ImageLoader.getInstance().cancelDisplayTask(userAvatarImageView);
            ImageLoader.getInstance().displayImage(avatarUrl, userAvatarImageView, AVATER_DISPLAY_IMAGE_OPTIONS);
        }

        ((TextView) userContainer.findViewById(R.id.UserNicknameTextView)).setText(user.getNick());
        ((TextView) userContainer.findViewById(R.id.ScoreTextView)).setText(user.getScore() + " 积分");
        userContainer.setVisibility(View.VISIBLE);
        loginContainer.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the avatar URL is kept here; the profile is not reloaded in this method.
        if (requestCode == REQUEST_EDIT_USER) {
            // The avatar is taken only when the result code is EDIT_SUCCESS (0, the value of
            // Activity.RESULT_CANCELED) and data is present. It is shown the next time
            // showUserBasicInfo runs.
            if (resultCode == EditUserActivity.EDIT_SUCCESS && data != null) {
                userAvatarFromEditUserActivity = data.getStringExtra("avatar");
            }
        }
    }
}
