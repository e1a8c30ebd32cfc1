/*
 * Shows a user's topic list in one scrollable tab of a profile screen, taking the user id from the
 * host activity's intent. onCreateView builds a ListView with a spacer header and a footer button,
 * joins a UserTopicListAdapter, a UserTopicListApi and an HHApiListLoader, registers the loader
 * with NetworkMgr and starts the first load. The loader's callbacks drive the footer text and
 * close the "loadData" timing track once. Scroll events go to the inherited holder along with this
 * tab's position, and adjustScroll lets the holder line this list up with its shared header.
 */
package tv.renvalio.andorid.ocher.view.userprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.UserTopicListApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.misc.PageLoadTimeReportUtil;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.view.ScrollTabHolderFragment;
import tv.renvalio.android.ocher.widget.UserTopicListAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class CommentFragment extends ScrollTabHolderFragment
        implements AbsListView.OnScrollListener {
    /**
     * Key that page-load timing is reported under, also handed to the adapter.
     */
    private static final String GA_PREFIX = "userProfileComment";

    /**
     * Argument key for the tab index, written by newInstance and read back in onCreate.
     */
    private static final String ARG_POSITION = "position";

    private int mPosition;
    private ListView mListView;

    private String userId;

    private HHApiListLoader<Topic> topicListLoader;
    private UserTopicListAdapter topicListAdapter;
    private UserTopicListApi userTopicListApi;

    /**
     * Footer button whose text shows what the loader is doing.
     */
    private Button loadingInficator;

    /**
     * Keeps the position in the arguments bundle, so a fragment the framework re-creates through
     * its no-argument constructor still knows its tab.
     */
    public static Fragment newInstance(int position) {
        CommentFragment f = new CommentFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    /**
     * Lets only the first success or failure after onCreateView close the "loadData" track; later
     * pages leave it alone.
     */
    private boolean loadTimeTracked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts timing under GA_PREFIX and closes the "open" track straight away.
        PageLoadTimeReportUtil.init(GA_PREFIX);
        PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "open");
        mPosition = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_profile_list, null);

        userId = getActivity().getIntent().getStringExtra("userId");

        mListView = (ListView) v.findViewById(R.id.ListView);

        // Spacer sized to the profile header's height so the topics start below it; it takes
        // position 0, so position 1 is the first topic.
        View placeHolderView = inflater.inflate(R.layout.place_holder, mListView, false);
        placeHolderView.findViewById(R.id.Holder).getLayoutParams().height =
                getActivity().getResources()
                        .getDimensionPixelSize(R.dimen.hs_user_profile_user_container_height);
        mListView.addHeaderView(placeHolderView);

        View bottom = inflater.inflate(R.layout.list_btn, null);
        loadingInficator = (Button) bottom.findViewById(R.id.Btn);
        bottom.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
        mListView.addFooterView(bottom);

        // On a second onCreateView the old loader is still registered, so it is unregistered and
        // the old adapter detached before new ones replace them.
        if (topicListLoader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(topicListLoader);
            topicListAdapter.removeOnApiCallFinishedListener();
        }
        topicListAdapter = new UserTopicListAdapter((BaseActivity) getActivity(), GA_PREFIX);
        mListView.setAdapter(topicListAdapter);

        userTopicListApi = new UserTopicListApi(userId);
        topicListLoader =
                new HHApiListLoader<Topic>(topicListAdapter, mListView,
                        userTopicListApi);
        // The loader takes over as the list's scroll listener, so this fragment is passed to it to
        // keep getting onScroll events.
        topicListLoader.setOnScrollListener(this);
        topicListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                // Footer text while a page is being fetched.
                loadingInficator.setText("\u6b63\u5728\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7a0d\u5019...");
            }

            @Override
            public void onLoadingFailed() {
                if (!loadTimeTracked) {
                    loadTimeTracked = true;
                    PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "loadData");
                }
                // The failure text depends on connectivity: one message when a network is
                // available, another when it is not.
                if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                    loadingInficator.setText("\u670d\u52a1\u5668\u5f00\u5c0f\u5dee\u4e86\uff0c\u7a0d\u7b49\u4e00\u4f1a\u5427...");
                } else {
                    loadingInficator.setText("\u60a8\u7684\u7f51\u7edc\u597d\u50cf\u4e0d\u7ed9\u529b\u54e6\uff5e");
                }
            }

            @Override
            public void onLoadingSucceeded() {
                if (!loadTimeTracked) {
                    loadTimeTracked = true;
                    PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "loadData");
                }
            }

            @Override
            public void onLoadingFinished() {
                // Footer text once the loader reports there are no more pages.
                loadingInficator.setText("\u6ca1\u6709\u66f4\u591a\u4e86~");
            }
        });

        // Reset just before startTrack so the callbacks above close this new track.
        loadTimeTracked = false;
        PageLoadTimeReportUtil.startTrack(GA_PREFIX, "loadData");
        // Registered before init and load so the loader is already listening when the first API
        // call finishes.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(topicListLoader);
        topicListLoader.init();
        topicListLoader.load();

        return v;
    }

    /**
     * Aligns the list with the holder's header: with scrollHeight 0 and first visible position 3
     * it returns and keeps the reader's place; with scrollHeight -80 it puts position 1, the first
     * row after the spacer, 80 px above the list's top.
     */
    @Override
    public void adjustScroll(int scrollHeight) {
        if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
            return;
        }

        mListView.setSelectionFromTop(1, scrollHeight);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Forwards only when a holder is set, adding mPosition so the holder can tell which tab
        // scrolled.
        if (mScrollTabHolder != null) {
            mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount,
                    mPosition);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the loader from the NetworkMgr singleton and detaches the adapter, so
        // neither gets callbacks after the fragment is destroyed.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(topicListLoader);
        topicListAdapter.removeOnApiCallFinishedListener();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early when there is no result intent to read.
        if (data == null) {
            return;
        }

        // Only request code 101 with RESULT_OK is handled; the returned topic updates its comment
        // count in the list.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            Topic updatedTopic = (Topic) data.getSerializableExtra("topic");
            if (updatedTopic != null && topicListAdapter != null) {
                topicListAdapter.updateTopicCommentCount(updatedTopic);
            }
        }
    }

    /**
     * Relies on onCreateView having run, since that is where the adapter is created.
     */
    public void onAvatarChanged() {
        topicListAdapter.setForceUseLocalOwnerAvatar(true);
    }
}
