/*
 * Shows a tag's page as two swipeable screens in a HorizontalPager: screen 0 lists series carrying
 * the tag, screen 1 lists child or featured tags. onCreate reads the tag, category keyword,
 * starting-screen flag and optional parent categories from the intent. initCmp then wires the
 * views and picks an API for each list depending on whether the tag has an id. It wraps each API
 * in a cached HHApiListLoader registered with NetworkMgr, starts them through initLoader, and
 * selects the first screen in initSlide. CURRENT_INDEX follows the visible screen for tab styling
 * and analytics names, and onDestroy unregisters the loaders.
 */
package tv.renvalio.android.ocher;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HorizontalPager;
import in.renvalio.peterson.view.HorizontalPagerListener;

import tv.renvalio.android.api.SeriesSearchApi;
import tv.renvalio.android.api.SeriesTagApi;
import tv.renvalio.android.api.TagFeaturedApi;
import tv.renvalio.android.api.TagSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.widget.SeriesAdapter;
import tv.renvalio.android.ocher.widget.SeriesTagAdapter;
import tv.renvalio.android.ocher.widget.TagAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class SeriesTagActivity extends BaseActivity implements
  NetworkMgr.OnApiCallFinishedListener {
  /**
   * TAG_INDEX is the screen whose tagList shows series, and FEATURE_INDEX the screen of child or
   * featured tags.
   */
  private final static int TAG_INDEX = 0;
  private final static int FEATURE_INDEX = 1;
  /**
   * 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour, the cache expiry for every list loader here.
   */
  private final static long LIST_EXPIRE_TIME = 1 * 60 * 60 * 1000;
  private ListView featureList;
  private ListView tagList;
  private HHApiListLoader<SeriesTag> seriesTagLoader;
  private HHApiListLoader<Tag> featureTagLoader;
  private HHApiListLoader<Series> seriesLoader;
  private String category;
  private Tag tag;
  private TagAdapter featureTagAdapter;
  /**
   * True when the page should open on the tag screen (index 1), false for the series screen (index
   * 0).
   */
  private Boolean showTags;
  private View backBtn;
  private TextView featureText;
  private TextView tagText;
  private TextView topTitle;
  private HorizontalPager pager;
  private View featureBtn;
  private View tagBtn;
  private View tagBar;
  private View featureBar;
  private String[] seriesCategories;
  private static String GA_PREFIX = "groupTag";
  /**
   * Starts at -1 so the first onScreenSwitch to either screen is never skipped by the equality
   * check.
   */
  private int CURRENT_INDEX = -1;
  private LayoutInflater inflater;
  boolean isInit = false;

  private void initCmp() {
    featureList = (ListView) findViewById(R.id.featureList);
    tagList = (ListView) findViewById(R.id.tagList);
    backBtn = findViewById(R.id.btnBack);
    featureText = (TextView) findViewById(R.id.featureText);
    tagText = (TextView) findViewById(R.id.tagText);
    topTitle = (TextView) findViewById(R.id.Title);
    featureBtn = findViewById(R.id.featureBtn);
    tagBtn = findViewById(R.id.tagBtn);
    featureBar = findViewById(R.id.featureBar);
    tagBar = findViewById(R.id.tagBar);
    pager = (HorizontalPager) findViewById(R.id.Pager);

    // The count is appended only when non-zero: 3 gives "特色分类(3)", while 0 leaves the bare label.
    featureText.setText(tag.getPosterityTagCount() == 0 ? "特色分类" : "特色分类"
      + "(" + tag.getPosterityTagCount() + ")");
    tagText.setText(tag.getSeriesCount() == 0 ? "节目" : "节目" + "("
      + tag.getSeriesCount() + ")");

    if (hasMeizuSmartBar()) {
      findViewById(R.id.BackIcon).setVisibility(View.GONE);
    } else {
      backBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The event page names the screen being left: on the series screen with category "drama"
          // and tag "X" it is "groupTag_seriesList_drama_X".
          StringBuilder page = new StringBuilder();
          if (CURRENT_INDEX == TAG_INDEX) {
            page.append(GA_PREFIX).append("_").append("seriesList_")
              .append(category).append("_")
              .append(tag.getDisplayedName());
          } else {
            page.append(GA_PREFIX).append("_").append("tagList_")
              .append(category).append("_")
              .append(tag.getDisplayedName());
          }
          trackEvent(page.toString(), "back");
          finish();
        }
      });
    }

    featureBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pager.setCurrentScreen(FEATURE_INDEX, true);
      }
    });
    tagBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pager.setCurrentScreen(TAG_INDEX, true);
      }
    });

    pager.setListener(new HorizontalPagerListener() {
      @Override
      public void onScreenSwitch(int screen) {
        // A repeated report of the visible screen returns early, avoiding duplicate analytics
        // events and restyling.
        if (CURRENT_INDEX == screen)
          return;
        CURRENT_INDEX = screen;
        if (screen == FEATURE_INDEX) {
          featureText.setTextColor(getResources().getColor(
            R.color.channel_red));
          tagText.setTextColor(getResources()
            .getColor(R.color.text_gray));
          featureBar.setVisibility(View.VISIBLE);
          tagBar.setVisibility(View.INVISIBLE);
          // The event is named after the screen being left, with the screen being entered as its
          // action.
          trackEvent(GA_PREFIX + "_" + category + "_"
            + tag.getDisplayedName() + "_" + "seriesList",
            "tagList");
          trackPageView(GA_PREFIX + "/tagList_" + category + "_"
            + tag.getDisplayedName());
        } else if (screen == TAG_INDEX) {
          tagText.setTextColor(getResources()
            .getColor(R.color.channel_red));
          featureText.setTextColor(getResources().getColor(
            R.color.text_gray));
          tagBar.setVisibility(View.VISIBLE);
          featureBar.setVisibility(View.INVISIBLE);
          trackEvent(GA_PREFIX + "_" + category + "_"
            + tag.getDisplayedName() + "_" + "tagList",
            "seriesList");
          trackPageView(GA_PREFIX + "/seriesList_" + category + "_"
            + tag.getDisplayedName());
        }
      }

      @Override
      public void onScrollChanged(int l, int t, int oldl, int oldt) {

      }
    });


    findViewById(R.id.BtnAddSeriesToTag).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        trackEvent(GA_PREFIX, "addtag_float");
        returnTagAdd();
      }
    });
    topTitle.setText(tag.getDisplayedName());

    // Each list gets its own footer inflated separately, because one view can have only one
    // parent.
    View featureBottomView = inflater.inflate(R.layout.list_btn, null);
    View tagBottomView = inflater.inflate(R.layout.list_btn, null);
    Button featureBottomBtn = (Button) featureBottomView.findViewById(R.id.Btn);
    Button tagBottomBtn = (Button) tagBottomView.findViewById(R.id.Btn);
    featureTagAdapter = new TagAdapter(this, GA_PREFIX + "_" + category + "_"
      + tag.getDisplayedName());
    featureTagAdapter
      .setSeriesCategories(new String[] { tag.getDisplayedName() });
    // A tag with a non-empty id has its children searched by ancestor id and is cached under the
    // API class name plus the id; a tag without an id falls back to a featured search by name,
    // cached under class name plus name.
    if (tag.getId() != null && !"".equals(tag.getId())) {
      TagSearchApi featureApi = new TagSearchApi(0, 20);
      featureApi.setAncestorTagIds(tag.getId());
      featureTagLoader = new HHApiListLoader<Tag>(featureTagAdapter,
        featureList, featureApi);
      featureTagLoader.setUpCache(featureApi.getClass().getName() + tag.getId(),
        LIST_EXPIRE_TIME);
    } else {
      TagFeaturedApi featureApi = new TagFeaturedApi(0, 20);
      featureApi.setKey(tag.getName());
      featureTagLoader = new HHApiListLoader<Tag>(featureTagAdapter,
        featureList, featureApi);
      featureTagLoader.setUpCache(featureApi.getClass().getName()
        + tag.getName(), LIST_EXPIRE_TIME);
    }
    // Type "tag" turns this footer into a create-category button once loading finishes.
    featureTagLoader.setOnLoadListener(new OnListLoaderLoadListener(tag
      .getDisplayedName(), featureBottomBtn, "tag"));
    // The series list follows the same id split, so exactly one of seriesTagLoader and
    // seriesLoader is created and the other stays null; initLoader and onDestroy check for this.
    if (tag.getId() != null && !"".equals(tag.getId())) {
      SeriesTagApi tagApi = new SeriesTagApi(tag.getId());
      String[] targetCategories;
      // The target categories are the passed categories followed by the tag name: {"A","B"} with
      // tag name "C" gives {"A","B","C"}, and no passed categories gives {"C"}.
      if (seriesCategories == null) {
        targetCategories = new String[1];
      } else {
        targetCategories = new String[seriesCategories.length + 1];
      }
      for (int i = 0; i < targetCategories.length; i++) {
        if (i + 1 == targetCategories.length) {
          targetCategories[i] = tag.getName();
        } else {
          targetCategories[i] = seriesCategories[i];
        }
      }

      tagApi.setSeriesCategories(targetCategories);
      SeriesTagAdapter seriesTagAdapter = new SeriesTagAdapter(this,
        GA_PREFIX + "_" + category + "_" + tag.getDisplayedName());
      tagList.addFooterView(tagBottomView);
      tagList.setDivider(null);
      tagList.setAdapter(seriesTagAdapter);
      seriesTagLoader = new HHApiListLoader<SeriesTag>(seriesTagAdapter,
        tagList, tagApi);
      seriesTagLoader.setUpCache(tagApi.getClass().getName() + tag.getId(),
        LIST_EXPIRE_TIME);
      seriesTagLoader.setOnLoadListener(new OnListLoaderLoadListener(tag
        .getDisplayedName(), tagBottomBtn, "series"));
      NetworkMgr.getInstance().addOnApiCallFinishedListener(
        seriesTagLoader);
    } else {
      // Without an id, series are searched by the tag's name instead.
      SeriesSearchApi tagApi = new SeriesSearchApi(null);
      tagApi.setTags(new String[] { tag.getName() });
      SeriesAdapter seriesTagAdapter = new SeriesAdapter(this,
        GA_PREFIX + "_" + category + "_" + tag.getDisplayedName());
      tagList.addFooterView(tagBottomView);
      tagList.setDivider(null);
      tagList.setAdapter(seriesTagAdapter);
      seriesLoader = new HHApiListLoader<Series>(seriesTagAdapter,
        tagList, tagApi);
      seriesLoader.setUpCache(tagApi.getClass().getName()
        + tag.getName(), LIST_EXPIRE_TIME);
      seriesLoader.setOnLoadListener(new OnListLoaderLoadListener(tag
        .getDisplayedName(), tagBottomBtn, "series"));
      NetworkMgr.getInstance().addOnApiCallFinishedListener(
        seriesLoader);
    }
    // featureTagLoader is created on both branches above, so it is registered unconditionally.
    NetworkMgr.getInstance().addOnApiCallFinishedListener(featureTagLoader);

    featureList.setDivider(null);
    featureList.addFooterView(featureBottomView);
    featureList.setAdapter(featureTagAdapter);
    // Loading starts only after every adapter, footer and NetworkMgr registration is in place.
    initLoader();
    initSlide();
  }

  private void initLoader() {
    featureTagLoader.init();
    if (seriesTagLoader != null)
      seriesTagLoader.init();
    if (seriesLoader != null)
      seriesLoader.init();
  }

  private void initSlide() {
    // showTags false opens the series screen (0) and true the tag screen (1); CURRENT_INDEX and
    // the tab styling are set here directly, with a non-animated switch.
    if (!showTags) {
      pager.setCurrentScreen(0, false);
      CURRENT_INDEX = 0;
      tagText.setTextColor(getResources().getColor(R.color.channel_red));
      featureText.setTextColor(getResources()
        .getColor(R.color.text_gray));
      tagBar.setVisibility(View.VISIBLE);
      featureBar.setVisibility(View.INVISIBLE);
      trackPageView(GA_PREFIX + "/seriesList_" + category + "_"
        + tag.getDisplayedName());
    } else {
      trackPageView(GA_PREFIX + "/tagList_" + category + "_"
        + tag.getDisplayedName());
      pager.setCurrentScreen(1, false);
      CURRENT_INDEX = 1;
      featureText.setTextColor(getResources().getColor(
        R.color.channel_red));
      tagText.setTextColor(getResources().getColor(R.color.text_gray));
      featureBar.setVisibility(View.VISIBLE);
      tagBar.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Responses are ignored here; each loader is registered with NetworkMgr on its own.
   */
  @Override
  public void onApiCallFinished(ApiCallResponse<?> response) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.series_tag_layout);
    category = getIntent().getStringExtra("keyword");
    tag = (Tag) getIntent().getSerializableExtra("tag");
    // getBooleanExtra returns a primitive defaulting to false, so showTags is never null and
    // unboxing it in initSlide cannot throw.
    showTags = getIntent().getBooleanExtra("type", false);
    // When the extra is absent seriesCategories stays null, a case initCmp handles when building
    // the target categories.
    if (getIntent().getStringArrayExtra("seriesCategories") != null) {
      seriesCategories = getIntent().getStringArrayExtra("seriesCategories");
    }
    // Must be set before initCmp, which inflates the list footers with it.
    inflater = getLayoutInflater();
    initCmp();
  }

  @Override
  protected void onDestroy() {
    // featureTagLoader is always created in initCmp, so only the two series loaders need null
    // checks.
    NetworkMgr.getInstance().removeOnApiCallFinishedListener(
      featureTagLoader);
    if (seriesTagLoader != null)
      NetworkMgr.getInstance().removeOnApiCallFinishedListener(
        seriesTagLoader);
    if (seriesLoader != null)
      NetworkMgr.getInstance().removeOnApiCallFinishedListener(
        seriesLoader);
    super.onDestroy();
  }

  /**
   * One instance per list drives that list's footer button text through the loading steps; its
   * type decides what the footer becomes when loading finishes.
   */
  class OnListLoaderLoadListener implements
    HHApiListLoader.OnLoadListener {
    private final String displayText;
    private final Button bottomBtn;
    private final String type;

    public OnListLoaderLoadListener(String displayText, Button bottomBtn,
                                    String type) {
      this.displayText = displayText;
      this.bottomBtn = bottomBtn;
      this.type = type;
    }

    @Override
    public void onLoadingFailed() {
      // Network available means the server side failed; otherwise the user is told their network
      // is poor.
      if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
        bottomBtn
          .setText("服务器开小差了，稍等一会吧...");
      } else {
        bottomBtn
          .setText("您的网络好像不给力哦～");
      }

    }

    @Override
    public void onLoadingFinished() {
      // The tag list footer becomes a create-category button tracked as "addtag_bottom"; a series
      // footer reads "no more" plus the name, for example "没有更多X了..." for tag "X".
      if (type.equals("tag")) {
        bottomBtn.setText("创建分类");
        bottomBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            trackEvent(GA_PREFIX, "addtag_bottom");
            returnTagAdd();
          }
        });
      } else {
        bottomBtn.setText("没有更多" + displayText + "了...");
      }
    }

    @Override
    public void onLoadingSucceeded() {

    }

    @Override
    public void onStartLoading() {
      bottomBtn.setText("正在载入中，请稍候...");

    }
  }

  /**
   * Does nothing when tag is null; otherwise passes the current tag to TagCreateActivity under the
   * "tag" extra.
   */
  private void returnTagAdd() {
    if (tag != null) {
      Intent intent = new Intent(SeriesTagActivity.this,
        TagCreateActivity.class);
      intent.putExtra("tag", tag);
      startActivity(intent);
    }
  }
}
