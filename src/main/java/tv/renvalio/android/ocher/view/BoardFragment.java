/*
 * Shows a list of boards, loaded through HHApiListLoader, beneath a header of rotating banner
 * items. The banner items are read from a database cache under the key "Home.Board.Banner". If
 * that cache is missing or older than thirty minutes, a ConfigShowListApi request starts; its
 * result reaches the NetworkMgr listener, is saved back to the cache, and is drawn again by
 * showBanner. One static Handler runs both the banner auto-advance and the fetch retries, carrying
 * the fragment as the message obj. onCreateView must run before showBanner, because showBanner
 * uses the inflater and the header views it sets.
 */
package tv.renvalio.android.ocher.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.view.HorizontalPager;
import in.renvalio.peterson.view.HorizontalPagerListener;

import tv.renvalio.android.api.BoardListApi;
import tv.renvalio.android.api.ConfigShowListApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Board;
import tv.renvalio.android.data.BoardBannerItem;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.widget.BoardAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class BoardFragment extends Fragment {

    private static final int MSG_GET_BANNER = 0;
    private static final int MSG_NEXT_BANNER = 1;
    private static final long BANNER_INTERVAL = 5000;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, which is thirty minutes. Older cached items are still shown,
     * but a refresh is started.
     */
    private static final long BANNER_ITEMS_EXPIRE_TIME = (1000 * 60 * 30);
    /**
     * The retry counter is only ever incremented, so each fragment instance makes at most five
     * retries in total.
     */
    private static final int MAX_RETRY_GET_BANNER_COUNT = 5;
    private static final long RETRY_GET_BANNER_INTERVAL = 5000;
    private static final String GA_PREFIX = "boardlist";

    /**
     * A single static handler serves every instance. Because each message carries its fragment in
     * obj, removeMessages and removeCallbacksAndMessages can target one fragment without touching
     * the others.
     */
    private static final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages whose obj is not a BoardFragment are ignored.
            if (msg.obj instanceof BoardFragment) {
                BoardFragment fragment = (BoardFragment) msg.obj;

                if ( ! fragment.isDetached()) {
                    switch (msg.what) {
                    case MSG_GET_BANNER:
                        {
                            // A retry restarts the same boardBannerItemApi instance, so
                            // onApiCallFinished still matches the response by identity.
                            NetworkMgr.getInstance().startSync(fragment.boardBannerItemApi);
                        }
                        break;
                    case MSG_NEXT_BANNER:
                        {
                            // With zero or one page there is no advance and no reschedule, so the
                            // rotation loop stops.
                            if (fragment.boardBanner.getChildCount() > 1) {
                                // The index wraps around. With 3 pages, screen 2 moves to (2 + 1)
                                // % 3 = 0.
                                fragment.boardBanner.setCurrentScreen((fragment.boardBanner.getCurrentScreen() + 1) % fragment.boardBanner.getChildCount(), true);

                                // This guard avoids a second pending advance when showBanner has
                                // already queued one.
                                if ( ! handler.hasMessages(MSG_NEXT_BANNER, fragment)) {
                                    handler.sendMessageDelayed(handler.obtainMessage(MSG_NEXT_BANNER, fragment), BANNER_INTERVAL);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    private int retryGetBannerCount = 0;

    /**
     * NetworkMgr delivers every finished call to this listener, so it only acts on responses whose
     * api is the current boardBannerItemApi.
     */
    private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {

        @Override
        public void onApiCallFinished(ApiCallResponse<?> response) {
            if (response.getApi() == boardBannerItemApi) {
                if (response.isSucceeded()) {
                    CachedData cachedData = new CachedData();
                    cachedData.setData(response.getData());
                    cachedData.setUpdatedAt(System.currentTimeMillis());
                    // The cache is stamped with the current time, so the showBanner call that
                    // follows sees fresh data and does not start another fetch.
                    cachedData.save(DataMgr.getInstance(), "Home.Board.Banner");
                    showBanner();
                } else {
                    if (retryGetBannerCount < MAX_RETRY_GET_BANNER_COUNT) {
                        retryGetBannerCount ++;
                        // Clearing first keeps at most one retry pending. Each retry fires five
                        // seconds after a failure.
                        handler.removeMessages(MSG_GET_BANNER, BoardFragment.this);
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_BANNER, BoardFragment.this), RETRY_GET_BANNER_INTERVAL);
                    }
                }
            }
        }
    };

    private LayoutInflater inflater;
    private View view;
    private ListView listView;
    private HorizontalPager boardBanner;
    private TextView bannerIndicator;
    private View boardBannerContainer;
    private BoardListApi boardListApi;
    private BoardAdapter adapter;
    private HHApiListLoader<Board> boardListLoader;
    private ConfigShowListApi<BoardBannerItem> boardBannerItemApi;
    /**
     * When the cache read returns null, this field keeps whatever items it already held.
     */
    private BoardBannerItem[] boardBannerItems;

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container,
            Bundle savedInstanceState) {

        inflater = mInflater;
        view = inflater.inflate(R.layout.board_list, null);

        listView = (ListView) view.findViewById(R.id.List);

        View header = inflater.inflate(R.layout.board_banner, null);
        boardBannerContainer = header.findViewById(R.id.BoardBannerContainer);
        boardBanner = (HorizontalPager) header
                .findViewById(R.id.BoardBanner);
        bannerIndicator = (TextView) header.findViewById(R.id.BannerIndicator);

        boardBanner.setListener(new HorizontalPagerListener() {

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
            }

            @Override
            public void onScreenSwitch(int currentScreen) {
                showListIndicator(currentScreen, boardBanner.getChildCount());
            }
        });

        // The header is added before setAdapter, an order that older ListView versions require.
        listView.addHeaderView(header);

        adapter = new BoardAdapter((BaseActivity) getActivity(), GA_PREFIX);
        listView.setAdapter(adapter);
        listView.setDivider(null);

        boardListApi = new BoardListApi();
        // If the view is created again, the old loader and listener are unregistered first. That
        // way NetworkMgr holds exactly one registration of each.
        if (boardListLoader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(boardListLoader);
        }
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
        boardListLoader = new HHApiListLoader<Board>(adapter, listView,
                boardListApi);
        boardListLoader.setLoadOnce(true);
        NetworkMgr.getInstance().addOnApiCallFinishedListener(boardListLoader);

        NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);

        boardListLoader.init();

        // This runs after the listener is registered, so cached banners appear at once and the
        // result of any fetch it starts is caught.
        showBanner();

        ((BaseActivity) getActivity()).trackPageView(GA_PREFIX);

        return view;
    }

    /**
     * Unregisters both listeners and drops every message whose obj is this fragment, so the static
     * handler stops referring to it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(boardListLoader);
        handler.removeCallbacksAndMessages(this);
    }

    private void showBanner() {
        boolean updateNeeded = false;

        CachedData cachedData = CachedData.readFromDatabase("Home.Board.Banner");

        if (cachedData != null) {
            boardBannerItems = (BoardBannerItem[]) cachedData.getData();

            // Example: data updated 40 minutes ago is older than now minus 30 minutes, so
            // updateNeeded becomes true.
            updateNeeded |= (cachedData.getUpdatedAt() < System.currentTimeMillis() - BANNER_ITEMS_EXPIRE_TIME);
        } else {
            updateNeeded = true;
        }

        // A null or empty item list hides the header and does not restart the rotation timer.
        if (boardBannerItems == null || boardBannerItems.length == 0) {
            boardBannerContainer.setVisibility(View.GONE);
        } else {
            boardBannerContainer.setVisibility(View.VISIBLE);

            // Old pages are removed so that drawing again after a fetch does not duplicate them.
            boardBanner.removeAllViews();

            for (BoardBannerItem item : boardBannerItems) {
                final String title = item.getTitle();
                // These are captured by the click listener, so they must be final locals.
                final String url = item.getUrl();

                View boardBannerItemView = inflater.inflate(R.layout.board_banner_item, null);
                TextView textView = (TextView) boardBannerItemView.findViewById(R.id.TextView);
                textView.setText(title);

                boardBannerItemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        OcherUtils.openUrl(getActivity(), url);
                    }
                });

                boardBanner.addView(boardBannerItemView);
            }

            boardBanner.invalidate();

            showListIndicator(0, boardBannerItems.length);

            // Removing and then sending restarts the five-second countdown and leaves exactly one
            // pending advance.
            handler.removeMessages(MSG_NEXT_BANNER, this);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_NEXT_BANNER, this), BANNER_INTERVAL);
        }

        if (updateNeeded) {
            // Each refresh creates a new api object in the field. A late response from an older
            // instance then fails the identity check in the listener.
            boardBannerItemApi = new ConfigShowListApi<BoardBannerItem>(BoardBannerItem[].class, "board_banners");
            NetworkMgr.getInstance().startSync(boardBannerItemApi);
        }
    }

    /**
     * Builds one HTML dot per page, in a different font color for the current page, and renders it
     * through Html.fromHtml. Example: current 1 and total 3 gives a plain dot, a highlighted dot
     * and a plain dot.
     */
    private void showListIndicator(int current, int total) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < total; ++i) {
            // Adds a space between dots only, never before the first one.
            if (sb.length() > 0) {
                sb.append(' ');
            }

            if (current == i) {
                sb.append("<font color='#adaaa5'>●</font>");
            } else {
                sb.append("<font color='#f2efea'>●</font>");
            }
        }

        bannerIndicator.setText(Html.fromHtml(sb.toString()));
    }

}
