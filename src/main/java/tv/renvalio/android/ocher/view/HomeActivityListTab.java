/*
 * Builds a home screen as a horizontally paged fragment: screen 0 lists channel categories,
 * screens 1 to N each show a series list for one entry of DEFAULT_HOME_TAB_ITEMS, and the last
 * screen lists recommended apps. A strip of tab buttons mirrors the pager screens; a screen switch
 * moves the tab indicator, records a page view and loads that screen's data the first time it is
 * shown. Screen 1 loads a selling-point series list, and once that succeeds it fills a banner
 * header and footer sections for this year's series, last year's series, classic series, tags and
 * bottom ads. Each section draws from CachedData first and asks NetworkMgr for fresh data when the
 * cache is missing or more than 30 minutes old. Responses arrive in onApiCallFinished, which saves
 * them to the cache and redraws, or queues a delayed retry through a static Handler.
 */
package tv.renvalio.android.ocher.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HorizontalPager;
import in.renvalio.peterson.view.HorizontalPagerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import tv.renvalio.android.api.AutoShareApi;
import tv.renvalio.android.api.ChannelCategoryIndexApi;
import tv.renvalio.android.api.ConfigShowApi;
import tv.renvalio.android.api.ConfigShowListApi;
import tv.renvalio.android.api.HomeSellingPointSeriesListApi;
import tv.renvalio.android.api.SeriesSearchApi;
import tv.renvalio.android.api.SeriesTagIndexApi;
import tv.renvalio.android.api.TagSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.constant.ProjectSpecificConstants;
import tv.renvalio.android.data.AutoShare;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.ChannelCategory;
import tv.renvalio.android.data.ChannelCategoryTag;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.HomeBannerItem;
import tv.renvalio.android.data.HomeBottomAdItem;
import tv.renvalio.android.data.HomeTabItem;
import tv.renvalio.android.data.SellingPointSeries;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.misc.StringUtils;
import tv.renvalio.android.ocher.HomeBottomAdActivity;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SearchActivity;
import tv.renvalio.android.ocher.SearchTagActivity;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.ocher.TagActivity;
import tv.renvalio.android.ocher.widget.HomeBottomAdAdapter;
import tv.renvalio.android.ocher.widget.HomeFeatureSeriesAdapter;
import tv.renvalio.android.ocher.widget.HomeSellingPointSeriesAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.android.widget.RoundImageView;

/**
 * Acts as the NetworkMgr listener for its own single-request APIs; each response is matched to a
 * section by comparing the response's API object with the fields below, so a field must still hold
 * the instance that was started.
 */
public class HomeActivityListTab extends Fragment implements NetworkMgr.OnApiCallFinishedListener {

	/**
	 * Prefix for tracked page and event names, and the fallback page name when a screen index has
	 * no entry.
	 */
	private static final String GA_PREFIX = "home";

	/**
	 * Message codes for delayed retries; the handler maps each code to one API field, and
	 * removeMessages on a code keeps at most one retry of that kind pending.
	 */
	private static final int MSG_GET_BANNER = 0;
	private static final int MSG_GET_SERIES_THIS_YEAR = 1;
	private static final int MSG_GET_SERIES_LAST_YEAR = 2;
	private static final int MSG_GET_SERIES_BEFORE = 3;
	private static final int MSG_GET_BOTTOM_TAG = 4;
	private static final int MSG_GET_CHANNEL_CATEGORY = 5;
	private static final int MSG_GET_BOTTOM_AD = 6;
	/**
	 * The retry counters are only incremented, so each request kind gets at most five delayed
	 * retries for the life of a fragment instance.
	 */
	private static final int MAX_RETRY_GET_BANNER_COUNT = 5;
	private static final int MAX_RETRY_GET_CHANNEL_CATEGORY_COUNT = 5;
	private static final int MAX_RETRY_GET_BOTTOM_SERIES_COUNT = 5;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms; used as the freshness limit for every cached section and for
	 * the list loaders' caches, not only for banners.
	 */
	private static final long BANNER_ITEMS_EXPIRE_TIME = 30 * 60 * 1000L;
	/**
	 * 5 * 1000 = 5,000 ms between a failed request and its retry.
	 */
	private static final long RETRY_GET_BANNER_INTERVAL = 5 * 1000L;
	private static final long RETRY_GET_CHANNEL_CATEGORY_INTERVAL = 5 * 1000L;
	private static final long RETRY_GET_BOTTOM_SERIES_INTERVAL = 5 * 1000L;

	/**
	 * Set to "click" by a tab button just before it switches the pager and reset to "slide" after
	 * every switch, so switch events end with how the switch happened.
	 */
	private String action = "slide";
	/**
	 * Index of the pager screen currently shown; initLayout starts it at 1, the first tab-item
	 * list.
	 */
	private int mCurrentScreen;
	private View view;
	private LayoutInflater inflater;
	private HorizontalPager homePager;
	private ViewGroup topButtonContainer;
	private View topButtonIndicator;
	private View topContainer;
	private ListView adList;
	private HomeBottomAdAdapter adListAdapter;
	private ConfigShowListApi<HomeBottomAdItem> adListApi;
	/**
	 * Loader for the last pager screen; kept in a field so onDestroy can unregister it from
	 * NetworkMgr.
	 */
	private HHApiListLoader<HomeBottomAdItem> adListLoader;

	// GA page names by pager screen index
	private final SparseArray<String> GA_PREFIX_PAGES = new SparseArray<String>() {
		{
			// Key 0 is the category screen, keys 1 to N follow the tab items and the last key is
			// the app screen; with three tab items the keys run 0 to 4, which matches the order
			// initPager adds pager screens.
			put(0, GA_PREFIX + "/category");
			int tabIndex = 1;
			for (HomeTabItem tabItem : ProjectSpecificConstants.DEFAULT_HOME_TAB_ITEMS) {
				put(tabIndex++, GA_PREFIX + "/" + tabItem.getCode());
			}
			put(tabIndex, GA_PREFIX + "/app_recommend");
		}
	};
	/**
	 * Holds a ListView for keys 1 to N only; loadData treats a missing key above 0 as the app-list
	 * screen.
	 */
	private SparseArray<ListView> listViews = new SparseArray<ListView>();
	/**
	 * Marks screens whose data load has started, so switching back to a screen does not rebuild
	 * its list.
	 */
	private SparseBooleanArray tabInited = new SparseBooleanArray();

	/**
	 * Adapter for screen 1; it starts at 10 visible rows and the show-more button raises that
	 * count in steps of 10.
	 */
	private HomeSellingPointSeriesAdapter homeFeatureSeriesAdapter;
	private HomeSellingPointSeriesListApi listApi;
	private HHApiListLoader<SellingPointSeries> loader;
	/**
	 * Rebuilt in loadSellingpoingSerieses before showBannerItems, so the response check and the
	 * retry handler use the instance that was actually started.
	 */
	private ConfigShowApi<HomeBannerItem[]> homeBannerItemApi;
	private HomeBannerItem[] homeBannerItems;

	private LinearLayout homeBottomAdContainer;
	private ConfigShowListApi<HomeBottomAdItem> homeBottomAdItemApi;

	/**
	 * Started once in initLayout; its response only stores a sharing flag in preferences.
	 */
	private AutoShareApi shareApi;

	private ChannelCategoryIndexApi channelCategoryIndexApi;
	private LinearLayout categoryList;

	/* pager1: sellingpoint serieses */

	private View buttonShowMore;
	private TextView showMoreTextView;
	private View showMoreIcon;

	/**
	 * Header of the screen 1 list; shown only while a cached banner item has the tab "recommend".
	 */
	private View suggestBanner;

	/**
	 * Each footer section keeps its view, the array it last drew and the API used for its refresh;
	 * the API is created only when a refresh is needed, so it may be null.
	 */
	private View seriesThisYear;
	private Series[] thisYearSerieses;
	private SeriesSearchApi seriesThisYearSearchApi;

	private View seriesLastYear;
	private Series[] lastYearSerieses;
	private SeriesSearchApi seriesLastYearSearchApi;

	private View seriesBefore;
	private Series[] beforeSerieses;
	private SeriesTagIndexApi seriesBeforeApi;

	private View bottomTag;
	private Tag[] bottomTags;
	private TagSearchApi bottomTagSearchApi;

	/**
	 * Per-request retry counters checked against the MAX_RETRY limits in onApiCallFinished.
	 */
	private int retryGetBannerCount;
	private int retryGetChannelCategoryCount;
	private int retryGetSeriesThisYear;
	private int retryGetSeriesLastYear;
	private int retryGetSeriesBefore;
	private int retryGetBottomTag;
	private int retryGetBottomAdCount;
	/**
	 * Images are cached on disk but not in memory, scaled exactly to the view, and the view is
	 * cleared before loading so a reused view does not keep showing an older image.
	 */
	private static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
	.cacheInMemory(false)
	.cacheOnDisc(true)
	.imageScaleType(ImageScaleType.EXACTLY)
	.resetViewBeforeLoading(true)
	.build();

	/**
	 * Retry messages carry the fragment in obj; the handler restarts the API stored in the field
	 * matching msg.what, so a retry always uses the most recently assigned instance.
	 */
	private static final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages not carrying this fragment type are ignored.
			if (!(msg.obj instanceof HomeActivityListTab)) {
				return;
			}

			HomeActivityListTab tab = (HomeActivityListTab) msg.obj;
			// A detached fragment gets no retry, which stops retries from restarting requests
			// after it leaves its activity.
			if (tab.isDetached()) {
				return;
			}

			switch (msg.what) {
			case MSG_GET_BANNER:
				// Each case checks for null because the section APIs exist only after their show
				// method decided to refresh.
				if (tab.homeBannerItemApi != null) {
					NetworkMgr.getInstance().startSync(tab.homeBannerItemApi);
				}
				break;
			case MSG_GET_SERIES_THIS_YEAR:
				if (tab.seriesThisYearSearchApi != null) {
					NetworkMgr.getInstance().startSync(tab.seriesThisYearSearchApi);
				}
				break;
			case MSG_GET_SERIES_LAST_YEAR:
				if (tab.seriesLastYearSearchApi != null) {
					NetworkMgr.getInstance().startSync(tab.seriesLastYearSearchApi);
				}
				break;
			case MSG_GET_SERIES_BEFORE:
				if (tab.seriesBeforeApi != null) {
					NetworkMgr.getInstance().startSync(tab.seriesBeforeApi);
				}
				break;
			case MSG_GET_BOTTOM_TAG:
				if (tab.bottomTagSearchApi != null) {
					NetworkMgr.getInstance().startSync(tab.bottomTagSearchApi);
				}
				break;
			case MSG_GET_CHANNEL_CATEGORY:
				if (tab.channelCategoryIndexApi != null) {
					NetworkMgr.getInstance().startSync(tab.channelCategoryIndexApi);
				}
				break;
			case MSG_GET_BOTTOM_AD:
				if (tab.homeBottomAdItemApi != null) {
					NetworkMgr.getInstance().startSync(tab.homeBottomAdItemApi);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Ids of the series shown in the screen 1 list, set after that list loads; used to drop
	 * duplicates from the this-year and last-year results, to size the this-year request and to
	 * exclude them from the this-year search.
	 */
	private List<String> listSeriesIds;

	/**
	 * Scrolls the tab strip so the selected tab sits near the centre of topContainer, clamped
	 * between 0 and the strip's overflow. Example: tabs 100 px wide, 6 tabs (600 px), container
	 * 320 px, screen 3: centre 350, minus 160 gives 190, maximum 600 - 320 = 280, so the strip
	 * shifts 190 px left and the indicator sits at 300 - 190 = 110 px plus 3 dp.
	 */
	private void indicateCurrentScreen() {
		// Assumes every button is as wide as the first; before layout this width is 0 and every
		// offset comes out 0.
		int tabWidth = topButtonContainer.getChildAt(0).findViewById(R.id.Text).getWidth();
		int tabContainerWidth = tabWidth * topButtonContainer.getChildCount();
		int marginLeft = (int) ((mCurrentScreen + 0.5) * tabWidth);
		int indicatorMargin = tabWidth * mCurrentScreen;

		// Only the button at mCurrentScreen is marked selected; all others are cleared.
		for (int i = 0; i < topButtonContainer.getChildCount(); i++) {
			boolean selected = (i == mCurrentScreen);
			topButtonContainer.getChildAt(i).findViewById(R.id.Text).setSelected(selected);
		}

		marginLeft = Math.min(Math.max(0, marginLeft - topContainer.getWidth() / 2),
				Math.max(0, tabContainerWidth - topContainer.getWidth()));

		// New params carry over the old size and get a negative left margin, which shifts the
		// whole strip left by the computed offset.
		ViewGroup.MarginLayoutParams topButtonParams = new ViewGroup.MarginLayoutParams(
				topButtonContainer.getLayoutParams());
		topButtonParams.setMargins(-marginLeft, 0, 0, 0);
		RelativeLayout.LayoutParams topButtonLayoutParams = new RelativeLayout.LayoutParams(
				topButtonParams);
		topButtonContainer.setLayoutParams(topButtonLayoutParams);

		RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
				topButtonIndicator.getLayoutParams());
		// This constructor does not copy RelativeLayout rules from the old params, so BELOW is
		// added again to keep the indicator under the buttons.
		indicatorParams.addRule(RelativeLayout.BELOW, R.id.topButtonContainer);
		// The indicator offset adds 1 dp for each screen before the current one on top of the tab
		// width multiple.
		indicatorParams.setMargins(indicatorMargin - marginLeft
				+ mCurrentScreen * DensityUtil.dip2px(getActivity().getApplicationContext(), 1f),
				0, 0, 0);
		topButtonIndicator.setLayoutParams(indicatorParams);
		((BaseActivity) getActivity()).trackPageView(GA_PREFIX_PAGES.get(mCurrentScreen, GA_PREFIX));
	}

	/**
	 * Order matters: initLayout builds the tab buttons and pager at screen 1, the fragment then
	 * registers for API responses, and tabInited is cleared so loadData(1) really loads screen 1
	 * on a recreated view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// Inflated without a parent; the returned view is attached by the fragment framework.
		view = inflater.inflate(R.layout.home_tab_list, null);

		initLayout();

		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);

		// A view rebuilt after the old one was destroyed has empty lists, so earlier load flags
		// must not carry over.
		tabInited.clear();
		loadData(1);

		((BaseActivity) getActivity()).trackPageView(GA_PREFIX_PAGES.get(1));

		return view;
	}

	/**
	 * Unregisters this fragment and every loader it registered, so NetworkMgr stops calling into a
	 * destroyed fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);

		if (listLoaders.size() > 0) {
			for (HHApiListLoader<?> listLoader : listLoaders) {
				NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
			}
		}

		if (loader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(loader);
		}
		if (adListLoader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(adListLoader);
		}

	}

	/**
	 * Hides the keyboard, then opens SearchActivity with the box's current text under "keyword";
	 * the text may be empty.
	 */
	private void search() {
		TextView textView = (TextView) view.findViewById(R.id.homeSearchBoxEditText);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		String keyword = textView.getText().toString();
		intent.putExtra("keyword", keyword);
		((BaseActivity) getActivity()).startActivity(intent);
		((BaseActivity) getActivity()).trackEvent(GA_PREFIX, "search.submit");
	}

	/**
	 * The tab buttons must exist before initPager, because the pager listener calls
	 * indicateCurrentScreen, which reads topButtonContainer's children; mCurrentScreen is set
	 * first because initPager passes it to setCurrentScreen.
	 */
	private void initLayout() {
		initSearchBox();

		topContainer = view.findViewById(R.id.topContainer);

		topButtonContainer = (ViewGroup) view.findViewById(R.id.topButtonContainer);

		topButtonIndicator = view.findViewById(R.id.topButtonIndicator);

		mCurrentScreen = 1;

		shareApi = new AutoShareApi();
		NetworkMgr.getInstance().startSync(shareApi);

		initTabButton();

		initPager();

		// Only created here; it is started by showCategoryListItems when screen 0 first loads, or
		// by a handler retry.
		channelCategoryIndexApi = new ChannelCategoryIndexApi();

		homeBannerItemApi = new ConfigShowApi<HomeBannerItem[]>(HomeBannerItem[].class,
				"home_banners");
	}

	/**
	 * Adds screens in the order category, one list per tab item, app list; this must match the
	 * button order from initTabButton and the keys of GA_PREFIX_PAGES for clicks, indicator and
	 * tracking to agree.
	 */
	private void initPager() {
		homePager = (HorizontalPager) view.findViewById(R.id.HomePager);
		View category = inflater.inflate(R.layout.home_category_view, null);
		categoryList = (LinearLayout) category.findViewById(R.id.CategoryList);

		homePager.addView(category);

		// Key i equals the pager index because the category view already occupies index 0.
		for (int i = 1; i <= ProjectSpecificConstants.DEFAULT_HOME_TAB_ITEMS.size(); i++) {
			listViews.put(i, (ListView) inflater.inflate(R.layout.home_hot_series_view, null));
			listViews.get(i).setDivider(null);
			homePager.addView(listViews.get(i));
		}

		adList = (ListView) inflater.inflate(R.layout.home_hot_series_view, null);
		homePager.addView(adList);

		// Header and footer go on the screen 1 list here, before loadSellingpoingSerieses sets its
		// adapter, which older ListView versions require.
		View banner = inflater.inflate(R.layout.home_banner, null);
		suggestBanner = banner.findViewById(R.id.suggestBanner);
		listViews.get(1).addHeaderView(banner);

		View bottom = inflater.inflate(R.layout.home_bottom, null);

		buttonShowMore = (View) bottom.findViewById(R.id.ButtonShowMore);
		showMoreTextView = (TextView) bottom.findViewById(R.id.ShowMoreText);
		showMoreIcon = bottom.findViewById(R.id.ShowMoreIcon);

		// Section titles take the year from the device clock at build time; the last-year title
		// uses that year minus 1.
		seriesThisYear = bottom.findViewById(R.id.SeriesThisYear);
		((TextView) seriesThisYear.findViewById(R.id.Title)).setText(Calendar.getInstance()
				.get(Calendar.YEAR) + "年热剧");

		seriesLastYear = bottom.findViewById(R.id.SeriesLastYear);
		((TextView) seriesLastYear.findViewById(R.id.Title)).setText(Calendar.getInstance().get(
				Calendar.YEAR) - 1 + "年热剧");

		seriesBefore = bottom.findViewById(R.id.SeriesBefore);
		((TextView) seriesBefore.findViewById(R.id.Title)).setText("经典韩剧");

		bottomTag = bottom.findViewById(R.id.BottomTag);
		((TextView) bottomTag.findViewById(R.id.Title)).setText("特色分类");

		listViews.get(1).addFooterView(bottom);

		homeBottomAdContainer = (LinearLayout) bottom.findViewById(R.id.BottomAdContainer);

		// Same config key as the app-list screen uses, so the footer ads and the last screen show
		// the same items.
		homeBottomAdItemApi = new ConfigShowListApi<HomeBottomAdItem>(HomeBottomAdItem[].class,
				"home_bottom_ads");
		homePager.setListener(new HorizontalPagerListener() {

			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {

			}

			@Override
			public void onScreenSwitch(int currentScreen) {
				// A switch back to the same screen only resets action; nothing is tracked or
				// loaded.
				if (mCurrentScreen == currentScreen) {
					action = "slide";
					return;
				}
				((BaseActivity) getActivity()).trackEvent(
						GA_PREFIX,
						GA_PREFIX_PAGES.get(mCurrentScreen) + "_"
						+ GA_PREFIX_PAGES.get(currentScreen) + "_" + action);
				mCurrentScreen = currentScreen;
				action = "slide";
				indicateCurrentScreen();
				// Loads the new screen only on its first visit; tabInited stops repeat loads.
				loadData(currentScreen);
			}
		});
		// Shows screen 1 without animation to match the selected button from initTabButton.
		homePager.setCurrentScreen(mCurrentScreen, false);
	}

	/**
	 * Wires the search box: Enter or the search button submits, focus shows a mask and the button,
	 * and tapping the mask cancels.
	 */
	private void initSearchBox() {
		final EditText homeSearchBoxEditText = (EditText) view.findViewById(R.id.homeSearchBoxEditText);
		final View maskView = view.findViewById(R.id.maskView);
		final View searchButton = view.findViewById(R.id.ButtonSearch);

		homeSearchBoxEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only a hardware-style Enter key-down submits; editor actions that come without a
				// KeyEvent return false and fall through to default handling.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					search();
					return true;
				}
				return false;
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				search();
			}
		});

		homeSearchBoxEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The mask and search button are visible only while the box has focus.
				maskView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				searchButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				if (hasFocus) {
					((BaseActivity) getActivity()).trackEvent(GA_PREFIX, "search");
				}
			}
		});

		maskView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing focus hides the mask and button through the focus listener above; the
				// keyboard is hidden separately.
				homeSearchBoxEditText.clearFocus();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(homeSearchBoxEditText.getWindowToken(), 0);
			}
		});
	}

	/**
	 * Adds the category button, one button per tab item and the app button, in pager order; button
	 * 1 starts selected to match mCurrentScreen.
	 */
	private void initTabButton() {
		View categoryTopButton = inflater.inflate(R.layout.home_top_button, null);
		((TextView) categoryTopButton.findViewById(R.id.Text)).setText("分类");
		topButtonContainer.addView(categoryTopButton);

		for (HomeTabItem tab : ProjectSpecificConstants.DEFAULT_HOME_TAB_ITEMS) {
			View button = inflater.inflate(R.layout.home_top_button, null);
			((TextView) button.findViewById(R.id.Text)).setText(tab.getName());
			topButtonContainer.addView(button);
		}

		View adTabTopButton = inflater.inflate(R.layout.home_top_button, null);
		((TextView) adTabTopButton.findViewById(R.id.Text)).setText("必备应用");
		topButtonContainer.addView(adTabTopButton);

		topButtonContainer.getChildAt(1).findViewById(R.id.Text).setSelected(true);
		// The last button hides its divider so no divider trails the strip.
		topButtonContainer.getChildAt(topButtonContainer.getChildCount() - 1)
		.findViewById(R.id.Spliter).setVisibility(View.GONE);

		// buttonIndex is a final copy of i so each listener switches to its own screen.
		for (int i = 0; i < topButtonContainer.getChildCount(); i++) {
			final int buttonIndex = i;
			topButtonContainer.getChildAt(i).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Set before setCurrentScreen so the switch listener records the event as a
					// click.
					action = "click";
					homePager.setCurrentScreen(buttonIndex, true);
				}
			});
		}
	}

	/**
	 * Screen 0 draws categories, screen 1 loads selling-point series, screens with a ListView load
	 * tab series, and any other index loads the app list. The flag is set even if the load later
	 * fails; the loaders and retries handle failures.
	 */
	protected void loadData(int currentScreen) {
		if (!tabInited.get(currentScreen, false)) {
			if (currentScreen == 0) {
				showCategoryListItems();
			} else if (currentScreen == 1) {
				loadSellingpoingSerieses();
			} else if (listViews.get(currentScreen) != null) {
				loadSerieses(currentScreen);
			} else {
				loadRecommendAdList();
			}
			tabInited.put(currentScreen, true);
		}
	}

	/**
	 * Builds the app-list screen with a loader that fetches once and registers it so responses
	 * reach it.
	 */
	private void loadRecommendAdList() {
		adList.setDivider(null);
		adListApi = new ConfigShowListApi<HomeBottomAdItem>(HomeBottomAdItem[].class, "home_bottom_ads");
		// size() - 1 is the last key because the keys run without gaps from 0, so this is the
		// app-list page name.
		adListAdapter = new HomeBottomAdAdapter((BaseActivity) getActivity(), GA_PREFIX_PAGES.get(GA_PREFIX_PAGES.size() - 1));
		adList.setAdapter(adListAdapter);
		adListLoader = new HHApiListLoader<HomeBottomAdItem>(adListAdapter, adList, adListApi);
		adListLoader.setLoadOnce(true);
		NetworkMgr.getInstance().addOnApiCallFinishedListener(adListLoader);
		adListLoader.init();
	}

	/**
	 * Screen 1 uses the first tab item's keyword and tags, asks for up to 150 series and shows 10
	 * at first.
	 */
	private void loadSellingpoingSerieses() {
		HomeTabItem item = ProjectSpecificConstants.DEFAULT_HOME_TAB_ITEMS.get(0);
		listApi = new HomeSellingPointSeriesListApi(item.getCode());
		listApi.setLimit(150);
		listApi.setKeyword(item.getKeyword());
		listApi.setTags(item.getTags());
		listApi.setExcludedTags(item.getExcludedTags());
		homeFeatureSeriesAdapter = new HomeSellingPointSeriesAdapter((BaseActivity) getActivity(),
				GA_PREFIX_PAGES.get(1));
		homeFeatureSeriesAdapter.setDisplayCount(10);
		listViews.get(1).setAdapter(homeFeatureSeriesAdapter);
		loader = new HHApiListLoader<SellingPointSeries>(homeFeatureSeriesAdapter, listViews
				.get(1), listApi);
		loader.setLoadOnce(true);
		// Cache key starts "Home.HomeTab.HotTvplaysellingpoint_v2" and appends "keyword", "tag"
		// and "excludetag" parts only when present; the extra segment keeps it apart from the keys
		// loadSerieses builds.
		StringBuilder stringBuilder = new StringBuilder("Home.HomeTab.HotTvplay")
		.append("sellingpoint_v2");
		if (!TextUtils.isEmpty(item.getKeyword())) {
			stringBuilder.append("keyword").append(item.getKeyword());
		}
		if (item.getTags() != null && item.getTags().length > 0) {
			stringBuilder.append("tag").append(StringUtils.implode(Arrays.asList(item.getTags())));
		}
		if (item.getExcludedTags() != null && item.getExcludedTags().length > 0) {
			stringBuilder.append("excludetag").append(
					StringUtils.implode(Arrays.asList(item.getExcludedTags())));
		}
		loader.setUpCache(stringBuilder.toString(), BANNER_ITEMS_EXPIRE_TIME);
		// The footer sections are drawn after a successful list load because the this-year section
		// filters by the loaded ids.
		loader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {

			@Override
			public void onStartLoading() {
				buttonShowMore.setEnabled(false);
				showMoreTextView.setText("正在载入中，请稍候...");
			}

			@Override
			public void onLoadingSucceeded() {
				buttonShowMore.setEnabled(true);
				showMoreTextView.setText("更多");
				// An empty or null result leaves listSeriesIds as it was, possibly null, which
				// turns off the duplicate filtering.
				if (loader.getData() != null && loader.getData().size() > 0) {
					listSeriesIds = new ArrayList<String>();
					for (SellingPointSeries series : loader.getData()) {
						listSeriesIds.add(series.getId());
					}
				}
				showSeriesThisYear();
				showSeriesLastYear();
				showSeriesBefore();
				showTags();
				showBottomAd();
			}

			@Override
			public void onLoadingFinished() {

			}

			@Override
			public void onLoadingFailed() {
				buttonShowMore.setEnabled(false);
				// The error text depends on whether the device has a network connection.
				if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
					showMoreTextView.setText("服务器开小差了，稍等一会吧...");
				} else {
					showMoreTextView.setText("您的网络好像不给力哦～");
				}
			}
		});
		NetworkMgr.getInstance().addOnApiCallFinishedListener(loader);
		loader.init();
		buttonShowMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example with 35 series: 10 shows 20, 20 shows 30, then 30 + 10 >= 35 disables
				// the button and shows all 35; with no data count is 0, the button is disabled and
				// 0 rows show.
				int displayCount = homeFeatureSeriesAdapter.getDisplayCount();
				int count = homeFeatureSeriesAdapter.getListData() == null ? 0 : homeFeatureSeriesAdapter.getListData().size();
				if (count <= displayCount + 10) {
					showMoreTextView.setText("没有更多了");
					showMoreIcon.setVisibility(View.GONE);
					buttonShowMore.setEnabled(false);
				}
				homeFeatureSeriesAdapter.setDisplayCount(Math.min(count, displayCount + 10));
				((BaseActivity) getActivity()).trackEvent(GA_PREFIX_PAGES.get(1), "showmore.click");
			}
		});

		// Replaces the API built in initLayout just before showBannerItems may start it, so the
		// field matches the started instance.
		homeBannerItemApi = new ConfigShowApi<HomeBannerItem[]>(HomeBannerItem[].class,
				"home_banners");
		showBannerItems();
	}

	/**
	 * Tab-list loaders are kept here so onDestroy can unregister each one.
	 */
	private List<HHApiListLoader<?>> listLoaders = new ArrayList<HHApiListLoader<?>>();

	/**
	 * Tab item index is currentScreen - 1 because screen 0 holds categories; the footer button
	 * shows loading or error text and hides when a load finishes.
	 */
	private void loadSerieses(int currentScreen) {
		final HomeTabItem item = ProjectSpecificConstants.DEFAULT_HOME_TAB_ITEMS.get(currentScreen - 1);
		View view = inflater.inflate(R.layout.list_btn, null);
		final Button hotSeriesBottom = (Button) view.findViewById(R.id.Btn);
		// Footer is added before the adapter is set below.
		listViews.get(currentScreen).addFooterView(view);
		listViews.get(currentScreen).setDivider(null);

		SeriesSearchApi seriesSearchApi = new SeriesSearchApi(item.getKeyword());
		seriesSearchApi.setTags(item.getTags());
		seriesSearchApi.setExcludedTags(item.getExcludedTags());
		HomeFeatureSeriesAdapter seriesAdapter = new HomeFeatureSeriesAdapter((BaseActivity) getActivity(),
				GA_PREFIX_PAGES.get(currentScreen));
		listViews.get(currentScreen).setAdapter(seriesAdapter);
		HHApiListLoader<Series> hotSeriesLoader = new HHApiListLoader<Series>(seriesAdapter,
				listViews.get(currentScreen), seriesSearchApi);
		listLoaders.add(hotSeriesLoader);
		// Cache key is "Home.HomeTab.HotTvplay" plus optional keyword, tag and excluded-tag parts,
		// so tab items with identical filters share one cache entry.
		StringBuilder stringBuilder = new StringBuilder("Home.HomeTab.HotTvplay");
		if (!TextUtils.isEmpty(item.getKeyword())) {
			stringBuilder.append("keyword").append(item.getKeyword());
		}
		if (item.getTags() != null && item.getTags().length > 0) {
			stringBuilder.append("tag").append(StringUtils.implode(Arrays.asList(item.getTags())));
		}
		if (item.getExcludedTags() != null && item.getExcludedTags().length > 0) {
			stringBuilder.append("excludetag").append(
					StringUtils.implode(Arrays.asList(item.getExcludedTags())));
		}
		hotSeriesLoader.setUpCache(stringBuilder.toString(), BANNER_ITEMS_EXPIRE_TIME);
		hotSeriesLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {

			@Override
			public void onStartLoading() {
				hotSeriesBottom.setEnabled(false);
				hotSeriesBottom.setVisibility(View.VISIBLE);
				hotSeriesBottom.setText("正在载入中，请稍候...");
			}

			@Override
			public void onLoadingSucceeded() {
				// ignore
			}

			// The button is hidden once loading finishes; success needs no extra action.
			@Override
			public void onLoadingFinished() {
				hotSeriesBottom.setEnabled(true);
				hotSeriesBottom.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingFailed() {
				hotSeriesBottom.setEnabled(false);
				hotSeriesBottom.setVisibility(View.VISIBLE);
				if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
					hotSeriesBottom.setText("服务器开小差了，稍等一会吧...");
				} else {
					hotSeriesBottom.setText("您的网络好像不给力哦～");
				}
			}
		});
		NetworkMgr.getInstance().addOnApiCallFinishedListener(hotSeriesLoader);
		hotSeriesLoader.init();
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
		// Exactly one branch handles a response, chosen by API identity. On success the data is
		// cached with the current time and the section is redrawn; the redraw re-reads the fresh
		// cache, so it does not request again.
		if (response.getApi() == homeBannerItemApi) {
			if (response.isSucceeded()) {
				CachedData cachedData = new CachedData();
				cachedData.setData(response.getData());
				cachedData.setUpdatedAt(System.currentTimeMillis());
				cachedData.save(DataMgr.getInstance(), "Home.HomeTab.BannerItems");
				showBannerItems();
			} else {
				if (retryGetBannerCount < MAX_RETRY_GET_BANNER_COUNT) {
					++retryGetBannerCount;
					// Drops any retry already queued for the banner so only one is pending.
					handler.removeMessages(MSG_GET_BANNER);
					handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_BANNER, this),
							RETRY_GET_BANNER_INTERVAL);
				}
			}
		} else if (response.getApi() == shareApi) {
			// Stores only the sharing flag from the response in the private "share" preferences;
			// apply writes it asynchronously.
			if (response.isSucceeded() && response.getData() != null) {
				AutoShare autoShare = (AutoShare) response.getData();
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("share",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("tencent", autoShare.isTencentWeibo());
				editor.apply();
			}
		} else if (response.getApi() == channelCategoryIndexApi) {
			if (response.isSucceeded()) {
				CachedData cachedData = new CachedData();
				cachedData.setData(response.getData());
				cachedData.setUpdatedAt(System.currentTimeMillis());
				cachedData.save(DataMgr.getInstance(), "Home.HomeTab.Cateogry");
				showCategoryListItems();
			} else {
				if (retryGetChannelCategoryCount < MAX_RETRY_GET_CHANNEL_CATEGORY_COUNT) {
					++retryGetChannelCategoryCount;
					handler.removeMessages(MSG_GET_CHANNEL_CATEGORY);
					handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_CHANNEL_CATEGORY, this),
							RETRY_GET_CHANNEL_CATEGORY_INTERVAL);
				}
			}
		} else if (response.getApi() == seriesThisYearSearchApi) {
			if (response.isSucceeded()) {
				// Removes series already shown in the screen 1 list; with listSeriesIds null every
				// series is kept.
				Series[] thisYearSearialList = (Series[]) response.getData();
				List<Series> thisYearSerieses = new ArrayList<Series>();
				for (Series series : thisYearSearialList) {
					if (listSeriesIds == null || !listSeriesIds.contains(series.getId())) {
						thisYearSerieses.add(series);
					}
				}

				CachedData cachedData = new CachedData();
				cachedData
				.setData(thisYearSerieses.toArray(new Series[thisYearSerieses.size()]));
				cachedData.setUpdatedAt(System.currentTimeMillis());
				cachedData.save(DataMgr.getInstance(), "Home.HomeTab.SeriesThisYear");
				showSeriesThisYear();
			} else {
				if (retryGetSeriesThisYear < MAX_RETRY_GET_BOTTOM_SERIES_COUNT) {
					++retryGetSeriesThisYear;
					handler.removeMessages(MSG_GET_SERIES_THIS_YEAR);
					handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_SERIES_THIS_YEAR, this),
							RETRY_GET_BOTTOM_SERIES_INTERVAL);
				}
			}
		} else if (response.getApi() == seriesLastYearSearchApi) {
			if (response.isSucceeded()) {
				// Same duplicate filtering as this year, but the request was not enlarged by the
				// list size, so fewer than its default count may remain.
				Series[] lastYearSearialList = (Series[]) response.getData();
				List<Series> lastYearSerieses = new ArrayList<Series>();
				for (Series series : lastYearSearialList) {
					if (listSeriesIds == null || !listSeriesIds.contains(series.getId())) {
						lastYearSerieses.add(series);
					}
				}

				CachedData cachedData = new CachedData();
				cachedData.setData(lastYearSerieses
						.toArray(new Series[lastYearSerieses.size()]));
				cachedData.setUpdatedAt(System.currentTimeMillis());
				cachedData.save(DataMgr.getInstance(), "Home.HomeTab.SeriesLastYear");
				showSeriesLastYear();
			} else {
				if (retryGetSeriesLastYear < MAX_RETRY_GET_BOTTOM_SERIES_COUNT) {
					++retryGetSeriesLastYear;
					handler.removeMessages(MSG_GET_SERIES_LAST_YEAR);
					handler.sendMessageDelayed(
							handler.obtainMessage(MSG_GET_SERIES_LAST_YEAR, this),
							RETRY_GET_BOTTOM_SERIES_INTERVAL);
				}
			}
		} else if (response.getApi() == seriesBeforeApi) {
			if (response.isSucceeded()) {
				SeriesTag[] seriesTags = (SeriesTag[]) response.getData();
				// A succeeded response with null data saves nothing, redraws nothing and is not
				// retried.
				if (seriesTags != null) {
					List<Series> beforeSerieses = new ArrayList<Series>();
					for (SeriesTag seriesTag : seriesTags) {
						// Tag entries without a series are skipped.
						if (seriesTag.getSeries() != null) {
							beforeSerieses.add(seriesTag.getSeries());
						}
					}

					CachedData cachedData = new CachedData();
					cachedData.setData(beforeSerieses.toArray(new Series[beforeSerieses.size()]));
					cachedData.setUpdatedAt(System.currentTimeMillis());
					cachedData.save(DataMgr.getInstance(), "Home.HomeTab.SeriesBefore");
					showSeriesBefore();
				}
			} else {
				if (retryGetSeriesBefore < MAX_RETRY_GET_BOTTOM_SERIES_COUNT) {
					++retryGetSeriesBefore;
					handler.removeMessages(MSG_GET_SERIES_BEFORE);
					handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_SERIES_BEFORE, this),
							RETRY_GET_BOTTOM_SERIES_INTERVAL);
				}
			}
		} else if (response.getApi() == bottomTagSearchApi) {
			if (response.isSucceeded()) {
				Tag[] tagList = (Tag[]) response.getData();
				List<Tag> tags = new ArrayList<Tag>();
				for (Tag tag : tagList) {
					// Drops the tag whose id is the one the classic section opens, so that tag is
					// not repeated among the tag tiles.
					if (!tag.getId().equals("51598125fde48df32700e28e")) {
						tags.add(tag);
					}
				}

				CachedData cachedData = new CachedData();
				cachedData.setData(tags.toArray(new Tag[tags.size()]));
				cachedData.setUpdatedAt(System.currentTimeMillis());
				cachedData.save(DataMgr.getInstance(), "Home.HomeTab.Tags");

				showTags();
			} else {
				if (retryGetBottomTag < MAX_RETRY_GET_BOTTOM_SERIES_COUNT) {
					++retryGetBottomTag;
					handler.removeMessages(MSG_GET_BOTTOM_TAG);
					handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_BOTTOM_TAG, this),
							RETRY_GET_BOTTOM_SERIES_INTERVAL);
				}
			}
		} else if (response.getApi() == homeBottomAdItemApi) {
			if (response.isSucceeded()) {
				CachedData cachedData = new CachedData();
				cachedData.setData(response.getData());
				cachedData.setUpdatedAt(System.currentTimeMillis());
				cachedData.save(DataMgr.getInstance(), "HomeActivityListTab.BottomAd");
				showBottomAd();
			} else {
				if (retryGetBottomAdCount < MAX_RETRY_GET_BOTTOM_SERIES_COUNT) {
					++retryGetBottomAdCount;
					handler.removeMessages(MSG_GET_BOTTOM_AD);
					handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_BOTTOM_AD, this),
							RETRY_GET_BOTTOM_SERIES_INTERVAL);
				}
			}
		}
	}

	/**
	 * Reads banners from the cache and picks the first with tab "recommend"; a refresh is
	 * requested when the cache is missing, older than 30 minutes or holds null. Without a cache
	 * entry the array kept from an earlier call is used.
	 */
	private void showBannerItems() {
		boolean needUpdate = false;
		CachedData homeBannerItemsData = CachedData.readFromDatabase("Home.HomeTab.BannerItems");
		if (homeBannerItemsData != null) {
			homeBannerItems = (HomeBannerItem[]) homeBannerItemsData.getData();
			// Stale means updatedAt is before now minus 1,800,000 ms.
			needUpdate |= (homeBannerItemsData.getUpdatedAt() < System.currentTimeMillis()
					- BANNER_ITEMS_EXPIRE_TIME);
		} else {
			needUpdate = true;
		}

		HomeBannerItem item = null;
		if (homeBannerItems != null) {
			for (HomeBannerItem bannerItemTemp : homeBannerItems) {
				if (bannerItemTemp.getTab() != null && bannerItemTemp.getTab().equals("recommend")) {
					item = bannerItemTemp;
					break;
				}
			}
		} else {
			needUpdate = true;
		}

		if (item == null) {
			suggestBanner.setVisibility(View.GONE);
		} else {
			suggestBanner.setVisibility(View.VISIBLE);
			final String url = item.getUrl();
			String imageUrl = item.getImageUrl();
			String title = item.getTitle();
			// An empty title hides the caption; a non-empty title only sets its text.
			if (TextUtils.isEmpty(title)) {
				((TextView) suggestBanner.findViewById(R.id.bannerTextView)).setVisibility(View.GONE);
			} else {
				((TextView) suggestBanner.findViewById(R.id.bannerTextView)).setText(title);
			}
			if (!TextUtils.isEmpty(imageUrl)) {
				ImageLoader.getInstance().displayImage(imageUrl,
						(ImageView) suggestBanner.findViewById(R.id.bannerRoundImageView),
						DISPLAY_IMAGE_OPTIONS);
			}
			suggestBanner.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((BaseActivity) getActivity()).trackEvent(GA_PREFIX_PAGES.get(mCurrentScreen),
							"feature.click");
					OcherUtils.openUrl(HomeActivityListTab.this.getActivity(), url);
				}
			});
		}

		// The request goes out after drawing so cached content shows at once; the response redraws
		// through onApiCallFinished.
		if (needUpdate) {
			NetworkMgr.getInstance().startSync(homeBannerItemApi);
		}
	}

	/**
	 * Fills every child of the ad container except the last from the cached ads. Example with 5
	 * children: 3 ads leave slot 3 invisible and hide ViewMore; 5 or more ads fill all 4 slots and
	 * make ViewMore open HomeBottomAdActivity.
	 */
	private void showBottomAd() {
		HomeBottomAdItem[] homeBottomAdItems = null;
		boolean needUpdate = false;
		CachedData cachedData = CachedData.readFromDatabase("HomeActivityListTab.BottomAd");
		if (cachedData != null) {
			homeBottomAdItems = (HomeBottomAdItem[])cachedData.getData();
			needUpdate |= (cachedData.getUpdatedAt() < System.currentTimeMillis() - BANNER_ITEMS_EXPIRE_TIME);
		} else {
			needUpdate = true;
		}
		if (homeBottomAdItems == null || homeBottomAdItems.length == 0) {
			homeBottomAdContainer.setVisibility(View.GONE);
		} else {
			homeBottomAdContainer.setVisibility(View.VISIBLE);
			// Slots beyond the number of ads are made invisible rather than gone, so the row keeps
			// its spacing.
			for (int i = 0; i < homeBottomAdContainer.getChildCount() - 1; ++i) {
				View view = homeBottomAdContainer.getChildAt(i);
				if (i >= homeBottomAdItems.length) {
					view.setVisibility(View.INVISIBLE);
				} else {
					final HomeBottomAdItem adItem = homeBottomAdItems[i];
					ImageLoader.getInstance().displayImage(adItem.getImageUrl(),
							(RoundImageView) view.findViewById(R.id.ImageView));
					((TextView) view.findViewById(R.id.TextView)).setText(adItem.getTitle());
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							OcherUtils.openUrl(HomeActivityListTab.this.getActivity(),
									adItem.getUrl());
						}
					});
				}
			}
			if (homeBottomAdItems.length < homeBottomAdContainer.getChildCount()) {
				homeBottomAdContainer.findViewById(R.id.ViewMore).setVisibility(View.GONE);
			} else {
				homeBottomAdContainer.findViewById(R.id.ViewMore).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity().getApplicationContext(),
										HomeBottomAdActivity.class);
								startActivity(intent);
								((BaseActivity) getActivity()).trackEvent(GA_PREFIX,
										"view.more.bottomad.click");
							}
						});
			}
		}

		if (needUpdate) {
			NetworkMgr.getInstance().startSync(homeBottomAdItemApi);
		}
	}

	/**
	 * Rebuilds the category screen from the cache: one block per category that has tags, tag
	 * buttons in rows of four, and a thin line between rows.
	 */
	private void showCategoryListItems() {
		ChannelCategory[] items = null;
		boolean needUpdate = false;

		CachedData itemsData = CachedData.readFromDatabase("Home.HomeTab.Cateogry");
		if (itemsData != null) {
			items = (ChannelCategory[]) itemsData.getData();
			needUpdate |= (itemsData.getUpdatedAt() < System.currentTimeMillis()
					- BANNER_ITEMS_EXPIRE_TIME);
		} else {
			needUpdate = true;
		}

		// categoryList is null until initPager runs, so drawing is skipped then while the refresh
		// below still starts.
		if (items != null && categoryList != null) {
			// Clears the old blocks so redrawing after a response does not duplicate them.
			categoryList.removeAllViews();
			for (final ChannelCategory item : items) {
				// Categories without tags are skipped entirely.
				if (item.getTags() != null && item.getTags().size() != 0) {
					View view = inflater.inflate(R.layout.channel_category_block, null);
					ImageView iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
					TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
					LinearLayout tagContainerLinearLayout = (LinearLayout) view
							.findViewById(R.id.tagContainerLinearLayout);
					ImageLoader.getInstance().displayImage(item.getIconUrl(), iconImageView,
							DISPLAY_IMAGE_OPTIONS);
					final List<String> included = item.getIncluded();
					final List<String> excluded = item.getExcluded();
					final List<String> filter = item.getFilter();
					nameTextView.setText(item.getName());
					nameTextView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A category name opens a search only when it has included tags.
							if (included == null || included.size() == 0) {
								return;
							}
							Intent intent = new Intent(getActivity(), SearchActivity.class);
							intent.putExtra("title", item.getName());
							if (included != null && included.size() > 0) {
								intent.putExtra(
										"tagName",
										JavaLangUtils.implode(
												included.toArray(new String[included.size()]), ","));
							}

							if (excluded != null && excluded.size() > 0) {
								intent.putExtra(
										"excludedTagName",
										JavaLangUtils.implode(
												excluded.toArray(new String[excluded.size()]), ","));
							}
							if (filter != null && filter.size() > 0) {
								intent.putExtra(
										"filter[tagName]",
										JavaLangUtils.implode(
												filter.toArray(new String[filter.size()]), ","));
							}
							startActivity(intent);
							((BaseActivity) getActivity()).trackEvent(
									GA_PREFIX_PAGES.get(0),
									item.getName() + ".click");
						}
					});

					List<LinearLayout> tagLineLinearLayouts = new ArrayList<LinearLayout>();
					LinearLayout tagLine = null;
					for (int i = 0; i < item.getTags().size(); i++) {
						final ChannelCategoryTag tag = item.getTags().get(i);

						// Example with 10 tags: i = 0 starts row 1, i = 4 and i = 8 store the full
						// row and start a new one, and the row holding tags 8 and 9 is stored
						// after the loop, giving 3 rows and 2 lines.
						if (tagLine != null && i % 4 == 0) {
							tagLineLinearLayouts.add(tagLine);
							tagLine = null;
						}
						if (tagLine == null) {
							tagLine = (LinearLayout) inflater.inflate(
									R.layout.channel_category_tag_line, null);
						}

						// Assumes the row layout has at least four TextView children; unused slots
						// in the last row keep their layout text.
						TextView textView = (TextView) tagLine.getChildAt(i % 4);
						textView.setText(tag.getName());
						textView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(), SearchActivity.class);
								List<String> included = tag.getIncluded();
								List<String> excluded = tag.getExcluded();
								List<String> filter = tag.getFilter();
								intent.putExtra("title", tag.getName());
								if (included != null && included.size() > 0) {
									intent.putExtra(
											"tagName",
											JavaLangUtils.implode(
													included.toArray(new String[included.size()]),
													","));
								}

								if (excluded != null && excluded.size() > 0) {
									intent.putExtra(
											"excludedTagName",
											JavaLangUtils.implode(
													excluded.toArray(new String[excluded.size()]),
													","));
								}
								if (filter != null && filter.size() > 0) {
									intent.putExtra(
											"filter[tagName]",
											JavaLangUtils.implode(
													filter.toArray(new String[filter.size()]), ","));
								}
								startActivity(intent);
								((BaseActivity) getActivity()).trackEvent(
										GA_PREFIX_PAGES.get(0),
										item.getName() + "." + tag.getName() + ".click");
							}
						});
					}
					if (tagLine != null) {
						tagLineLinearLayouts.add(tagLine);
					}

					int i = 0;
					for (LinearLayout tagLineLinearLayout : tagLineLinearLayouts) {
						tagContainerLinearLayout.addView(tagLineLinearLayout);
						// i++ < size - 1 is true for every row but the last, so a line follows
						// each row except the final one.
						if (i++ < tagLineLinearLayouts.size() - 1) {
							View tagLineView = new View(getActivity().getApplicationContext());
							tagLineView.setBackgroundResource(R.drawable.series_horizontal_line);
							int padding = DensityUtil.dip2px(getActivity(), 1f);
							tagLineView.setPadding(padding, 0, padding, 0);
							tagContainerLinearLayout
							.addView(
									tagLineView,
									new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.FILL_PARENT,
											DensityUtil.dip2px(
													getActivity().getApplicationContext(), 1f)));
						}
					}

					categoryList.addView(view);
				}
			}
		}

		if (needUpdate) {
			NetworkMgr.getInstance().startSync(channelCategoryIndexApi);
		}
	}

	/**
	 * Shows classic series from the cache; the API is created again whenever a refresh is needed,
	 * with a limit of 10, so retries use the newest instance.
	 */
	private void showSeriesBefore() {
		boolean needUpdate = false;
		CachedData seriesBeforeData = CachedData
		.readFromDatabase("Home.HomeTab.SeriesBefore");
		if (seriesBeforeData != null) {
			beforeSerieses = (Series[]) seriesBeforeData.getData();
			needUpdate |= (seriesBeforeData.getUpdatedAt() < System.currentTimeMillis()
					- BANNER_ITEMS_EXPIRE_TIME);
		} else {
			needUpdate = true;
		}

		// With no cache entry the array kept from an earlier call decides visibility.
		if (beforeSerieses == null || beforeSerieses.length == 0) {
			seriesBefore.setVisibility(View.GONE);
		} else {
			seriesBefore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity().getApplicationContext(),
							TagActivity.class);
					intent.putExtra("tagId", "51598125fde48df32700e28e");
					((BaseActivity) getActivity()).trackEvent(
							GA_PREFIX_PAGES.get(1),
							"bottom.classic.more.click");
					getActivity().startActivity(intent);
				}
			});
			seriesBefore.setVisibility(View.VISIBLE);
			showBottomSeries((ViewGroup) seriesBefore.findViewById(R.id.SeriesContainer), beforeSerieses,
					"classic");
		}

		if (needUpdate) {
			// The tag id here must match the one the click opens and the one filtered out of the
			// tag tiles.
			seriesBeforeApi = new SeriesTagIndexApi("51598125fde48df32700e28e", new String[] {"电视剧"});
			seriesBeforeApi.setLimit(10);
			NetworkMgr.getInstance().startSync(seriesBeforeApi);
		}
	}

	/**
	 * Same cache-then-refresh pattern as the classic section, searching by a fixed tag list whose
	 * year is the current year minus 1.
	 */
	private void showSeriesLastYear() {
		boolean needUpdate = false;
		CachedData seriesLastYearData = CachedData
		.readFromDatabase("Home.HomeTab.SeriesLastYear");
		if (seriesLastYearData != null) {
			lastYearSerieses = (Series[]) seriesLastYearData.getData();
			needUpdate |= (seriesLastYearData.getUpdatedAt() < System.currentTimeMillis()
					- BANNER_ITEMS_EXPIRE_TIME);
		} else {
			needUpdate = true;
		}

		if (lastYearSerieses == null || lastYearSerieses.length == 0) {
			seriesLastYear.setVisibility(View.GONE);
		} else {
			seriesLastYear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity().getApplicationContext(),
							SearchActivity.class);
					// Title and tags are computed at click time, so they follow the clock then,
					// not when the section was drawn.
					intent.putExtra("title", Calendar.getInstance().get(
							Calendar.YEAR) - 1 + "年热剧");
					intent.putExtra("tagName", "韩国,电视剧,"
							+ (Calendar.getInstance().get(Calendar.YEAR) - 1) + "年");
					((BaseActivity) getActivity()).trackEvent(
							GA_PREFIX_PAGES.get(1),
							"bottom.lastyear.more.click");
					getActivity().startActivity(intent);
				}
			});
			seriesLastYear.setVisibility(View.VISIBLE);
			showBottomSeries((ViewGroup) seriesLastYear.findViewById(R.id.SeriesContainer),
					lastYearSerieses, "lastyear");
		}

		if (needUpdate) {
			// Empty keyword; the tags alone select the series, and no limit is set.
			seriesLastYearSearchApi = new SeriesSearchApi("");
			seriesLastYearSearchApi.setTags(new String[] { "韩国", "电视剧",
					Calendar.getInstance().get(Calendar.YEAR) - 1 + "年" });
			NetworkMgr.getInstance().startSync(seriesLastYearSearchApi);
		}
	}

	/**
	 * Same pattern for the current year, except that series from the screen 1 list are filtered
	 * out of the results and excluded from the linked search.
	 */
	private void showSeriesThisYear() {
		boolean needUpdate = false;
		CachedData seriesThisYearData = CachedData
		.readFromDatabase("Home.HomeTab.SeriesThisYear");
		if (seriesThisYearData != null) {
			thisYearSerieses = (Series[]) seriesThisYearData.getData();
			needUpdate |= (seriesThisYearData.getUpdatedAt() < System.currentTimeMillis()
					- BANNER_ITEMS_EXPIRE_TIME);
		} else {
			needUpdate = true;
		}

		if (thisYearSerieses == null || thisYearSerieses.length == 0) {
			seriesThisYear.setVisibility(View.GONE);
		} else {
			seriesThisYear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity().getApplicationContext(),
							SearchActivity.class);
					intent.putExtra("title", Calendar.getInstance().get(
							Calendar.YEAR)
							+ "年热剧");
					intent.putExtra("tagName", "韩国,电视剧,"
							+ Calendar.getInstance().get(Calendar.YEAR) + "年");

					// Passes the screen 1 ids so the opened search also leaves them out.
					if (listSeriesIds != null && listSeriesIds.size() > 0) {
						intent.putExtra("excludedId",
								StringUtils.implode(listSeriesIds, ","));
					}
					((BaseActivity) getActivity()).trackEvent(
							GA_PREFIX_PAGES.get(1),
							"bottom.thisyear.more.click");
					getActivity().startActivity(intent);
				}
			});
			seriesThisYear.setVisibility(View.VISIBLE);
			showBottomSeries((ViewGroup) seriesThisYear.findViewById(R.id.SeriesContainer),
					thisYearSerieses, "thisyear");
		}

		if (needUpdate) {
			seriesThisYearSearchApi = new SeriesSearchApi("");
			seriesThisYearSearchApi.setTags(new String[] { "韩国", "电视剧",
					Calendar.getInstance().get(Calendar.YEAR) + "年" });
			// Asks for 5 more than the ids on screen 1, e.g. 25 for 20 ids, so at least 5 remain
			// after duplicates are removed.
			seriesThisYearSearchApi.setLimit((listSeriesIds != null ? listSeriesIds.size() : 0) + 5);
			NetworkMgr.getInstance().startSync(seriesThisYearSearchApi);
		}
	}

	/**
	 * Fills the container's fixed slots in order; extra series are ignored and empty slots become
	 * invisible.
	 */
	private void showBottomSeries(ViewGroup seriesContainer, Series[] serieses, final String tab) {
		for (int i = 0; i < seriesContainer.getChildCount(); ++i) {
			View view = seriesContainer.getChildAt(i);
			if (i >= serieses.length) {
				view.setVisibility(View.INVISIBLE);
			} else {
				final Series series = serieses[i];
				view.setVisibility(View.VISIBLE);
				// Requests a 150 x 180 image; an empty URL falls back to a drawable URI understood
				// by ImageLoader.
				String imageUrl = series.getImageUrl(150, 180);
				if (TextUtils.isEmpty(imageUrl)) {
					imageUrl = "drawable://2131034115";
				}
				ImageLoader.getInstance().displayImage(imageUrl,
						(ImageView) view.findViewById(R.id.SeriesImageView),
						DISPLAY_IMAGE_OPTIONS);
				((TextView) view.findViewById(R.id.SeriesNameTextView)).setText(series.getName());
				// Slot index goes into the event name, e.g. "bottom.thisyear.2.click" for the
				// third slot.
				final int index = i;
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity().getApplicationContext(),
								SeriesActivity.class);
						intent.putExtra("seriesId", series.getId());
						((BaseActivity) getActivity()).trackEvent(
								GA_PREFIX_PAGES.get(1),
								"bottom." + tab + "."
								+ index + ".click");
						getActivity().startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * Shows tag tiles from the cache; a refresh asks for up to 8 tags under a fixed ancestor tag,
	 * limited to one TagSearchApi type.
	 */
	private void showTags() {
		boolean needUpdate = false;
		CachedData seriesTagData = CachedData.readFromDatabase("Home.HomeTab.Tags");
		if (seriesTagData != null) {
			bottomTags = (Tag[]) seriesTagData.getData();
			needUpdate |= (seriesTagData.getUpdatedAt() < System.currentTimeMillis()
					- BANNER_ITEMS_EXPIRE_TIME);
		} else {
			needUpdate = true;
		}

		if (bottomTags == null || bottomTags.length == 0) {
			bottomTag.setVisibility(View.GONE);
		} else {
			bottomTag.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity().getApplicationContext(),
							SearchTagActivity.class);
					intent.putExtra("ancestorTagIds",
							"51ccf2837dfea5d34d000000");
					intent.putExtra("title", "特色分类");
					((BaseActivity) getActivity()).trackEvent(
							GA_PREFIX_PAGES.get(1),
							"bottom.tag.more.click");
					getActivity().startActivity(intent);
				}
			});

			bottomTag.setVisibility(View.VISIBLE);
			ViewGroup seriesContainer = (ViewGroup) bottomTag.findViewById(R.id.SeriesContainer);
			for (int i = 0; i < seriesContainer.getChildCount(); ++i) {
				View view = seriesContainer.getChildAt(i);
				if (i >= bottomTags.length) {
					view.setVisibility(View.INVISIBLE);
				} else {
					final Tag tag = bottomTags[i];
					view.setVisibility(View.VISIBLE);
					// Image source fallback order: getImageUrl, then getImage().getUrl(), then the
					// drawable URI.
					String imageUrl = "";
					if (tag.getImageUrl() != null) {
						imageUrl = tag.getImageUrl();
					}
					if (TextUtils.isEmpty(imageUrl) && tag.getImage() != null) {
						imageUrl = tag.getImage().getUrl();
					}
					if (TextUtils.isEmpty(imageUrl)) {
						imageUrl = "drawable://2131034115";
					}
					ImageLoader.getInstance().displayImage(imageUrl,
							(ImageView) view.findViewById(R.id.SeriesImageView),
							DISPLAY_IMAGE_OPTIONS);
					((TextView) view.findViewById(R.id.SeriesNameTextView)).setLines(2);
					((TextView) view.findViewById(R.id.SeriesNameTextView))
					.setText(tag.getDisplayedName());
					// Index copied so each click reports its slot, e.g. "bottom.tag.0.click".
					final int index = i;
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity().getApplicationContext(),
									TagActivity.class);
							intent.putExtra("tagId", tag.getId());
							((BaseActivity) getActivity()).trackEvent(
									GA_PREFIX_PAGES.get(1),
									"bottom.tag." + index
									+ ".click");
							getActivity().startActivity(intent);
						}
					});
				}
			}
		}

		if (needUpdate) {
			// A new API is built each refresh; the handler retries whichever instance the field
			// holds.
			bottomTagSearchApi = new TagSearchApi();
			bottomTagSearchApi.setLimit(8);
			bottomTagSearchApi.setAncestorTagIds("51ccf2837dfea5d34d000000");
			bottomTagSearchApi.setT(new int[] {TagSearchApi.TYPE_SERIES_BRIEF_COMMENT});
			NetworkMgr.getInstance().startSync(bottomTagSearchApi);
		}
	}
}
