/*
 * Shows Series entries in a sticky-header list with collapsible groups, topped by a rotating image
 * banner and followed by a loading status line. Pages of Series come from WebShowMovieListApi
 * through HHApiListLoader. Banner items come from a ConfigShowApi request whose result is cached
 * in the database under "WebShowMovieBanner" and reread by showBannerItems. One static Handler
 * advances the banner every five seconds, keyed by the activity passed as the message object;
 * onDestroy removes those messages and both NetworkMgr listeners.
 */
package tv.renvalio.android.ocher;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HorizontalPager;
import in.renvalio.peterson.view.HorizontalPagerListener;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import tv.renvalio.android.api.ConfigShowApi;
import tv.renvalio.android.api.WebShowMovieListApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.ConfigBannerItem;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.ocher.widget.WebShowMovieAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.android.widget.RoundImageView;

public class WebShowMovieActivity extends BaseActivity {
    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000); a cached banner list updated longer
     * ago than this is still shown but refetched.
     */
    private static final long BANNER_ITEMS_EXPIRE_TIME = 60 * 60 * 1000;

    private static final String GA_PREFIX = "webShowMovie";

    private static final int MSG_NEXT_BANNER = 0;

    private static final int BANNER_INTERVAL = 5000;

    private ExpandableStickyListHeadersListView expandableStickyList;

    private StickyListHeadersAdapter<Series> adapter;

    private HHApiListLoader<Series> listLoader;

    private WebShowMovieListApi listApi;

    private TextView loadingIndicator;

    private View bannerContainer;

    private HorizontalPager banner;

    private ConfigBannerItem[] configBannerItems;

    /**
     * Shared by all instances; each message carries its activity in obj, and removeMessages with
     * that object clears only that screen's timer.
     */
    private static final Handler handler;

    static {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj instanceof WebShowMovieActivity) {
                    WebShowMovieActivity activity = (WebShowMovieActivity) msg.obj;

                    switch (msg.what) {
                        case MSG_NEXT_BANNER: {

                            if (null != activity.banner && activity.banner.getChildCount() > 0) {
                                // Advances one page and wraps with the modulo: with 3 pages the
                                // order is 0, 1, 2, 0. A new tick is queued only when none is
                                // pending for this activity, so ticks do not pile up; once the
                                // banner has no children the chain stops.
                                activity.banner.setCurrentScreen(
                                        (activity.banner.getCurrentScreen() + 1) % activity.banner.getChildCount(), true);
                                if (!handler.hasMessages(MSG_NEXT_BANNER, activity)) {
                                    handler.sendMessageDelayed(handler.obtainMessage(MSG_NEXT_BANNER, activity), BANNER_INTERVAL);
                                }
                            }

                            break;
                        }

                    }

                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_show_movie);
        // When OcherUtils reports the smart bar the back button is hidden; otherwise it finishes
        // the activity and logs the back event.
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
        expandableStickyList = (ExpandableStickyListHeadersListView) findViewById(R.id.List);
        expandableStickyList.setDivider(null);

        // The banner sits in a list header view, so it scrolls away with the content.
        View topView = getLayoutInflater().inflate(R.layout.web_show_movie_top, null);
        bannerContainer = topView.findViewById(R.id.BannerContainer);
        banner = (HorizontalPager) topView.findViewById(R.id.Banner);
        expandableStickyList.addHeaderView(topView);

        banner.setListener(new HorizontalPagerListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
            }

            @Override
            public void onScreenSwitch(int screen) {
                // Each reported page switch redraws the dot row with the new page highlighted.
                showListIndicator(screen, banner.getChildCount());
            }
        });

        View bottomView = getLayoutInflater().inflate(R.layout.series_copy_right_tips, null);
        loadingIndicator = (TextView) bottomView.findViewById(R.id.LoadingIndicatorText);
        bottomView.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
        expandableStickyList.addFooterView(bottomView);

        adapter = new WebShowMovieAdapter(this, GA_PREFIX);
        expandableStickyList.setAdapter(adapter);
        expandableStickyList.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                // The Indicator is set selected when a group collapses and cleared when it
                // expands, and the logged event name includes the header id.
                if (expandableStickyList.isHeaderCollapsed(headerId)) {
                    expandableStickyList.expand(headerId);
                    header.findViewById(R.id.Indicator).setSelected(false);
                    trackEvent(GA_PREFIX, "header_expand_" + headerId + ".click");
                } else {
                    expandableStickyList.collapse(headerId);
                    header.findViewById(R.id.Indicator).setSelected(true);
                    trackEvent(GA_PREFIX, "header_collapse_" + headerId + ".click");
                }
            }
        });

        listApi = new WebShowMovieListApi();
        // The loader is registered with NetworkMgr before init() and removed in onDestroy, so
        // finished API calls reach it while the screen exists.
        listLoader = new HHApiListLoader<>(adapter, expandableStickyList, listApi);
        listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onLoadingFinished() {
                loadingIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed() {
                // The failure text depends on connectivity at that moment: a server message when
                // the network is up, a network message otherwise.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            @Override
            public void onStartLoading() {
                loadingIndicator.setText("正在加载...");
            }

            @Override
            public void onLoadingSucceeded() {
                // Offset is divided by 10 in integer division, so offset 20 logs flip_over_2 and
                // the first page at offset 0 logs nothing.
                if (listApi.getOffset() > 0) {
                    trackEvent(GA_PREFIX, "flip_over_" + listApi.getOffset() / 10);
                }
            }
        });
        NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
        listLoader.init();

        NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);
        showBannerItems();

        trackPageView(GA_PREFIX);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeMessages(MSG_NEXT_BANNER, this);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
    }

    /**
     * Reacts only to successful ConfigShowApi calls for "web_show_movie_banners", the id requested
     * in showBannerItems; the data is cached with the current time and the banner rebuilt. Failed
     * calls leave cache and banner unchanged.
     */
    private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> response) {
            if (response.getApi() instanceof ConfigShowApi) {
                ConfigShowApi<?> api = (ConfigShowApi<?>) response.getApi();
                if (api.getConfigId().equals("web_show_movie_banners")) {
                    if (response.isSucceeded()) {
                        CachedData cachedData = new CachedData();
                        cachedData.setData(response.getData());
                        cachedData.setUpdatedAt(System.currentTimeMillis());
                        cachedData.save(DataMgr.getInstance(), "WebShowMovieBanner");
                        showBannerItems();
                    }
                }
            }
        }
    };

    /**
     * Reads the cached items, rebuilds the banner pages and restarts rotation, then requests fresh
     * items when the cache is missing or older than an hour. With no cache, configBannerItems
     * keeps any earlier value. banner.show is logged only for fresh data, so a stale display is
     * logged only when the refetched data is shown.
     */
    private void showBannerItems() {
        boolean needUpdate = false;
        CachedData cachedData = CachedData.readFromDatabase("WebShowMovieBanner");
        if (null != cachedData) {
            configBannerItems = (ConfigBannerItem[]) (cachedData.getData());
            // For example, with the cache written 90 minutes ago, updatedAt is below now minus
            // 3,600,000 ms and needUpdate becomes true.
            needUpdate |= (cachedData.getUpdatedAt() < System.currentTimeMillis() - BANNER_ITEMS_EXPIRE_TIME);
        } else {
            needUpdate = true;
        }

        if (null != configBannerItems && configBannerItems.length != 0) {
            if (!needUpdate) {
                trackEvent(GA_PREFIX, "banner.show");
            }
            bannerContainer.setVisibility(View.VISIBLE);
            LayoutInflater inflater = getLayoutInflater();

            // Old pages are cleared first, so a rebuild after each refetch does not stack
            // duplicates.
            banner.removeAllViews();

            for (int i = 0; i < configBannerItems.length; i++) {
                final ConfigBannerItem item = configBannerItems[i];

                final View bannerView = inflater.inflate(R.layout.web_show_movie_banner_item, null);
                banner.addView(bannerView);
                RoundImageView bannerImage = (RoundImageView) bannerView.findViewById(R.id.Image);
                bannerImage.setRectAdius(getResources().getDimensionPixelSize(R.dimen.hs_global_radius));
                ImageLoader.getInstance().displayImage(item.getImageUrl(), bannerImage);

                // Each page is tagged with its index for the click event name; pages whose item
                // has an empty url get no click listener and do nothing when tapped.
                bannerView.setTag(i);

                if (!TextUtils.isEmpty(item.getUrl())) {
                    bannerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Integer index = (Integer) (bannerView.getTag());

                            // 分发链接处理
                            OcherUtils.openUrl(WebShowMovieActivity.this, item.getUrl());

                            trackEvent(GA_PREFIX, "banner_" + index + "_" + item.getTitle() + ".click");
                        }
                    });
                }
            }

            banner.invalidate();

            showListIndicator(0, configBannerItems.length);

            // Removing first restarts the five-second wait from now and leaves only one pending
            // tick for this activity.
            handler.removeMessages(MSG_NEXT_BANNER, this);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_NEXT_BANNER, this), BANNER_INTERVAL);
        } else {
            // With no items the banner is hidden; a fetch follows only when the cache is missing or stale.
            bannerContainer.setVisibility(View.GONE);
        }

        if (needUpdate) {
            NetworkMgr.getInstance().startSync(new ConfigShowApi<ConfigBannerItem[]>(ConfigBannerItem[].class, "web_show_movie_banners"));
        }
    }

    /**
     * Builds one dot per page separated by spaces, filled at index and hollow elsewhere, rendered
     * as HTML: index 1 of 3 gives ○ ● ○. A count of 0 clears the indicator.
     */
    private void showListIndicator(int index, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (index == i) {
                sb.append("<font color='#FFFFFF'>●</font>");
            } else {
                sb.append("<font color='#FFFFFF'>○</font>");
            }
        }
        TextView bannerIndicator = (TextView) findViewById(R.id.BannerIndicator);
        bannerIndicator.setText(Html.fromHtml(sb.toString()));
    }
}
