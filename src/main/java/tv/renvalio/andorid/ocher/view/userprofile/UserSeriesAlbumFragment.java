/*
 * Shows a user's series albums in one tab of a profile screen, taking the user id from the host
 * activity's intent. onCreateView lays out a list with a spacer header and a footer button, joins
 * a UserSeriesAlbumAdapter, a UserSeriesAlbumListApi and an HHApiListLoader, registers the loader
 * with NetworkMgr and loads the first page. Loader callbacks set the footer text and close the
 * "loadData" timing once, reported under the literal key "userProfileAlbum". The loader is
 * unregistered both when the view is destroyed and when the fragment is.
 */
package tv.renvalio.andorid.ocher.view.userprofile;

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

import tv.renvalio.android.api.UserSeriesAlbumListApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.UserSeriesAlbum;
import tv.renvalio.android.misc.PageLoadTimeReportUtil;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.view.ScrollTabHolderFragment;
import tv.renvalio.android.ocher.widget.UserSeriesAlbumAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class UserSeriesAlbumFragment extends ScrollTabHolderFragment
        implements AbsListView.OnScrollListener {
    /**
     * Used here only for the adapter; the timing calls in this class use "userProfileAlbum"
     * instead.
     */
    private static final String GA_PREFIX = "userProfileUserSeriesAlbum";

    private static final String ARG_POSITION = "position";

    private int mPosition;
    private ListView mListView;
    private String userId;

    private HHApiListLoader<UserSeriesAlbum> listLoader;
    private UserSeriesAlbumAdapter adapter;
    private UserSeriesAlbumListApi userSeriesAlbumListApi;

    private Button loadingInficator;

    /**
     * Stores the tab index in arguments so that re-created instances keep their position.
     */
    public static Fragment newInstance(int position) {
        UserSeriesAlbumFragment f = new UserSeriesAlbumFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    /**
     * Set by the first success or failure of the current view's load, so later pages do not close
     * the "loadData" track again.
     */
    private boolean loadTimeTracked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Timing starts here and the "open" track is closed at once.
        PageLoadTimeReportUtil.init("userProfileAlbum");
        PageLoadTimeReportUtil.finishTrack("userProfileAlbum", "open");
        mPosition = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_profile_list, null);

        userId = getActivity().getIntent().getStringExtra("userId");

        mListView = (ListView) v.findViewById(R.id.ListView);

        // Spacer header with a height taken from a resource; it sits at position 0, which is why
        // adjustScroll targets position 1, the first album.
        View placeHolderView = inflater.inflate(R.layout.place_holder, mListView, false);
        placeHolderView.findViewById(R.id.Holder).getLayoutParams().height =
                getActivity().getResources()
                        .getDimensionPixelSize(R.dimen.hs_user_profile_user_container_height);
        mListView.addHeaderView(placeHolderView);

        View bottom = inflater.inflate(R.layout.list_btn, null);
        loadingInficator = (Button) bottom.findViewById(R.id.Btn);
        bottom.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
        mListView.addFooterView(bottom);

        adapter = new UserSeriesAlbumAdapter((BaseActivity) getActivity(),
                GA_PREFIX);
        mListView.setAdapter(adapter);

        userSeriesAlbumListApi = new UserSeriesAlbumListApi(userId);
        listLoader =
                new HHApiListLoader<UserSeriesAlbum>(adapter, mListView,
                        userSeriesAlbumListApi);
        // The loader owns the list's scroll listener and passes events on to this fragment's
        // onScroll.
        listLoader.setOnScrollListener(this);
        listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                loadingInficator.setText("\u6b63\u5728\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7a0d\u5019...");
            }

            @Override
            public void onLoadingFailed() {
                if (!loadTimeTracked) {
                    loadTimeTracked = true;
                    PageLoadTimeReportUtil.finishTrack("userProfileAlbum", "loadData");
                }
                // Chooses the failure message by whether a network is available.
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
                    PageLoadTimeReportUtil.finishTrack("userProfileAlbum", "loadData");
                }
            }

            @Override
            public void onLoadingFinished() {
                // Shown when the loader has no further pages.
                loadingInficator.setText("\u6ca1\u6709\u66f4\u591a\u4e86~");
            }
        });

        // Reset together with startTrack so each new view times its own first load.
        loadTimeTracked = false;
        PageLoadTimeReportUtil.startTrack("userProfileAlbum", "loadData");
        // Registered before init and load so the first finished call reaches the loader.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
        listLoader.init();
        listLoader.load();

        return v;
    }

    /**
     * When scrollHeight is 0 and the list is already past the spacer, nothing moves; otherwise
     * position 1 is set scrollHeight px from the list's top, so 40 leaves the bottom 40 px of the
     * spacer in view.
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
        // Only forwards when a holder is set; mPosition tells the holder which tab this is.
        if (mScrollTabHolder != null) {
            mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount,
                    mPosition);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loader holds this view's list and adapter; onCreateView registers a new one.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the loader again when the fragment itself is destroyed.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
    }
}
