/*
 * Lists series from SeriesSearchApi in one of two modes, chosen by the searchManually extra. In
 * manual mode the user types a keyword, and each text change sends a completion request. A reply
 * is shown as tips only if it matches the latest request time, and an empty box shows the saved
 * search history instead. A search stores the keyword in that history before loading results.
 * Otherwise the keyword, tags, excluded tags and ids come from intent extras, and an optional row
 * of filter tags narrows the list. Results load through loadSeries, which builds a fresh adapter
 * and loader each time.
 */
package tv.renvalio.android.ocher;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.renvalio.android.api.SeriesCompletionSuggestApi;
import tv.renvalio.android.api.SeriesSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.misc.PageLoadTimeReportUtil;
import tv.renvalio.android.ocher.widget.SeriesAdapter;
import tv.renvalio.android.ocher.widget.SeriesSearchTipAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class SearchActivity extends BaseActivity {

    private static final String GA_PREFIX = "search";

    /**
     * Current search keyword; null when absent or passed as "-", and overwritten by each manual
     * search or tip pick.
     */
    private String keyword;
    private String title;

    /**
     * Comma-separated tag lists and ids from the intent; each is null when missing or given as
     * "-".
     */
    private String tag;
    private String excludedTag;
    private String excludeId;
    private String filterTagNames;

    private ListView listView;
    private Button btnBottom;
    private HHApiListLoader<Series> seriesLoader;

    private TagOnClickListener tagOnClickListener;
    private View bottom;
    private View searchTop;
    private EditText keywordEditText;
    private InputMethodManager imm;

    /**
     * Up to ten recent keywords, newest first, saved under the "SeriesSearchHistory" setting; it
     * is only created in manual mode.
     */
    private List<String> searchHistory;

    private SeriesSearchTipAdapter searchTipAdapter;
    private SeriesAdapter seriesAdapter;
    private boolean searchManually;

    /**
     * A reply is used only if it is a successful SeriesCompletionSuggestApi with data. It must
     * also carry the same stamp as requestSuggestTime, so replies that arrive after search() has
     * reset the stamp to -1 are dropped too.
     */
    private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> response) {
            if(response.getApi() instanceof SeriesCompletionSuggestApi
                    &&response.isSucceeded()
                    && response.getData() != null) {
                SeriesCompletionSuggestApi api = (SeriesCompletionSuggestApi) response.getApi();
                // only the response to the latest suggestion request is shown
                if (api.getRequestTime() == requestSuggestTime) {
                    Series[] serieses = (Series[]) response.getData();
                    // Series without a name are skipped; if none has a name, the list currently
                    // shown stays as it is.
                    List<String> names = new ArrayList<String>();
                    for (Series series : serieses) {
                        if (!TextUtils.isEmpty(series.getName())) {
                            names.add(series.getName());
                        }
                    }

                    if (names.size() > 0) {
                        searchTop.findViewById(R.id.OperationContainer).setVisibility(View.GONE);
                        btnBottom.setVisibility(View.GONE);
                        listView.setAdapter(searchTipAdapter);
                        listView.setOnItemClickListener(tipsItemClickListener);
                        searchTipAdapter.setNames(names);
                    }
                }
            }
        }
    };



    /**
     * Each non-empty change stamps a new request time and sends a suggestion request; clearing the
     * box switches back to the history list instead.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                SeriesCompletionSuggestApi seriesSuggestApi = new SeriesCompletionSuggestApi(s.toString());
                // The same stamp is stored in the field and on the API so the response handler can
                // match them.
                requestSuggestTime = System.currentTimeMillis();
                seriesSuggestApi.setRequestTime(requestSuggestTime);
                NetworkMgr.getInstance().startSync(seriesSuggestApi);
            } else {
                showSearchHistory();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Handles taps on the filter tag row. Every tag is reset to the default colour and the tapped
     * one is highlighted. The list is then reloaded with that tag added to the intent tags, or
     * with nothing added for the "全部" (all) entry.
     */
    private class TagOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            TextView textView = (TextView) view;
            String tag = textView.getText().toString();
            ViewGroup tagsView = (ViewGroup) searchTop.findViewById(R.id.Tags);

            for (int i = 0; i < tagsView.getChildCount(); i++) {
                TextView _tagView = (TextView) tagsView.getChildAt(i);
                _tagView.setTextColor(0xFF777777);
            }
            textView.setTextColor(0xFFC0270C);

            if ("全部".equals(tag)) {
                loadSeries(null);
            } else {
                loadSeries(tag);
            }
            // The event label joins the category set in onCreate with the tag text, so it stays
            // "default_" plus the tag when no category was derived.
            trackEvent("search", category + "_" + tag);
        }
    }

    /**
     * Picking a tip puts its text into the box. The text watcher is removed around setText so that
     * filling the box does not send another suggestion request, and it is added back afterwards.
     */
    private AdapterView.OnItemClickListener tipsItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            keywordEditText.removeTextChangedListener(textWatcher);
            keyword = (String) view.getTag(R.id.Title);
            keywordEditText.setText(keyword);
            if (!TextUtils.isEmpty(keyword)) {
                keywordEditText.setSelection(keyword.length());
                search(keyword);
            }
            keywordEditText.addTextChangedListener(textWatcher);
        }
    };

    private String category = "default";

    /**
     * Maps a title or tag to a tracking category by substring, and the first match wins. For
     * example, a name containing both 剧 and 影 gives "tvplay" because 剧 is tested first, and a name
     * with none of the listed substrings also gives "tvplay".
     */
    private String getCategory(String typeName) {
        String category;
        if (typeName.contains("综艺")) {
            category = "variety";
        } else if (typeName.contains("动漫")) {
            category = "anime";
        } else if (typeName.contains("纪录片")) {
            category = "documentary";
        } else if (typeName.contains("剧")) {
            category = "tvplay";
        } else if (typeName.contains("影")) {
            category = "movie";
        } else if (typeName.contains("明星")) {
            category = "star";
        } else {
            category = "tvplay";
        }

        return category;
    }

    /**
     * Starts a new result list: a fresh SeriesAdapter replaces whatever adapter was shown, the tip
     * click handler is cleared, and the API is built from the current keyword plus the filters.
     */
    private void loadSeries(String tagName) {
        seriesAdapter = new SeriesAdapter(this, GA_PREFIX);
        searchTop.findViewById(R.id.OperationContainer).setVisibility(View.GONE);
        listView.setAdapter(seriesAdapter);
        listView.setOnItemClickListener(null);

        SeriesSearchApi api = new SeriesSearchApi(keyword);
        // Intent tags and the clicked tag are merged. For example, tag "a,b" with tagName "c"
        // sends [a, b, c], a null tag with a tagName sends just that one tag, and with both null
        // no tags are set.
        if (tag != null || tagName != null) {
            List<String> tags = tag != null ? new ArrayList<String>(Arrays.asList(tag.split(","))) : new ArrayList<String>();
            if (tagName != null) {
                tags.add(tagName);
            }
            api.setTags(tags.toArray(new String[tags.size()]));
        }

        if (!TextUtils.isEmpty(excludedTag)) {
            List<String> excludedTags = new ArrayList<String>(Arrays.asList(excludedTag.split(",")));
            api.setExcludedTags(excludedTags.toArray(new String[excludedTags.size()]));
        }

        if (!TextUtils.isEmpty(excludeId)) {
            List<String> excludedIds = new ArrayList<String>(Arrays.asList(excludeId.split(",")));
            // The limit grows with the number of excluded ids; for example, "7,8,9" gives a limit
            // of 13, and the same ids are passed to the adapter.
            api.setLimit(excludedIds.size() + 10);
            seriesAdapter.setExcludedIdList(excludedIds);
        }

        // The previous loader is unregistered before the new one replaces it, so only the loader
        // for the current list gets network callbacks.
        if (seriesLoader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(seriesLoader);
        }

        seriesLoader = new HHApiListLoader<Series>(seriesAdapter, listView, api);
        NetworkMgr.getInstance().addOnApiCallFinishedListener(seriesLoader);

        seriesLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                btnBottom.setVisibility(View.VISIBLE);
                btnBottom.setText("正在载入中，请稍候...");
                btnBottom.setEnabled(false);
            }

            @Override
            public void onLoadingFinished() {
                btnBottom.setVisibility(View.VISIBLE);
                btnBottom.setText("没有更多了...");
                btnBottom.setEnabled(false);
                // An empty result for a non-empty keyword is tracked as a no-result event carrying
                // that keyword.
                if (seriesAdapter != null && seriesAdapter.getListData().size() == 0) {
                    if (keyword != null && !"".equals(keyword)) {
                        trackEvent(GA_PREFIX, "noResult_" + keyword);
                    }
                }
            }

            @Override
            public void onLoadingSucceeded() {
                // pageLoadTimeTracked ensures that only the first success or failure after a load
                // start ends the data-phase timing.
                if (!pageLoadTimeTracked) {
                    pageLoadTimeTracked = true;
                    PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "loadData");
                }
            }

            @Override
            public void onLoadingFailed() {
                if (!pageLoadTimeTracked) {
                    pageLoadTimeTracked = true;
                    PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "loadData");
                }
                btnBottom.setVisibility(View.VISIBLE);
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    btnBottom.setText("服务器开小差了，稍等一会吧...");
                } else {
                    btnBottom.setText("您的网络好像不给力哦～");
                }
                btnBottom.setEnabled(false);
            }
        });
        seriesLoader.init();
        PageLoadTimeReportUtil.startTrack(GA_PREFIX, "loadData");
        // The flag is reset right after timing starts and before load(), so the first outcome of
        // this loader closes that measurement.
        pageLoadTimeTracked = false;
        seriesLoader.load();
    }

    private boolean pageLoadTimeTracked = false;
    /**
     * Stamp of the latest suggestion request; -1 means no reply is awaited.
     */
    private long requestSuggestTime = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Page timing: the open phase ends when the activity is created, and loadSeries later
        // times the data phase.
        PageLoadTimeReportUtil.init(GA_PREFIX);
        PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "open");
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        setContentView(R.layout.search);

        if (hasMeizuSmartBar()) {
            findViewById(R.id.BtnBack).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackEvent("search", "back");
                    finish();
                }
            });
        }

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bottom = layoutInflater.inflate(R.layout.list_btn, null);
        bottom.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
        searchTop = layoutInflater.inflate(R.layout.search_top, null);

        listView = (ListView) findViewById(R.id.List);
        btnBottom = (Button) bottom.findViewById(R.id.Btn);

        keyword = this.getIntent().getStringExtra("keyword");
        tag = this.getIntent().getStringExtra("tagName");
        excludedTag = this.getIntent().getStringExtra("excludedTagName");
        excludeId = this.getIntent().getStringExtra("excludedId");
        filterTagNames = this.getIntent().getStringExtra("filter[tagName]");
        title = this.getIntent().getStringExtra("title");
        searchManually = this.getIntent().getBooleanExtra("searchManually", false);

        // "-" in any of these extras is treated the same as a missing value.
        if (keyword != null && keyword.equals("-")) {
            keyword = null;
        }
        if (tag != null && tag.equals("-")) {
            tag = null;
        }
        if (excludedTag != null && excludedTag.equals("-")) {
            excludedTag = null;
        }
        if (excludeId != null && excludeId.equals("-")) {
            excludeId = null;
        }
        if (filterTagNames != null && filterTagNames.equals("-")) {
            filterTagNames = null;
        }

        tagOnClickListener = new TagOnClickListener();
        // Header and footer are added before any adapter is set, which older ListView versions
        // require; later adapter swaps keep them.
        listView.addHeaderView(searchTop);
        listView.addFooterView(bottom);

        // Manual mode swaps the title for the keyword box and search button, hides the footer
        // until a search runs, and requests the soft keyboard.
        if (searchManually) {
            keywordEditText = (EditText) findViewById(R.id.KeywordEditText);
            findViewById(R.id.Title).setVisibility(View.GONE);
            keywordEditText.setVisibility(View.VISIBLE);
            findViewById(R.id.SearchButton).setVisibility(View.VISIBLE);
            bottom.setVisibility(View.GONE);

            keywordEditText.setFocusable(true);
            keywordEditText.setFocusableInTouchMode(true);
            keywordEditText.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) keywordEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(keywordEditText, 0);

            keywordEditText.addTextChangedListener(textWatcher);
            keywordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only an Enter key-down event starts a search; editor actions without a key
                    // event return false and are left to default handling.
                    if (event != null) {
                        int keyCode = event.getKeyCode();
                        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                            search();
                            handled = true;
                        }
                    }
                    return handled;
                }
            });


            findViewById(R.id.SearchButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search();
                    trackEvent(GA_PREFIX + "/" + GA_PREFIX, "search.click");
                }
            });

            searchTipAdapter = new SeriesSearchTipAdapter(this);

            CachedData cachedData = CachedData.readFromDatabase("SeriesSearchHistory");
            // Saved history is reused only if the cached value is a List; otherwise the history
            // starts empty.
            if (cachedData != null && cachedData.getData() instanceof List) {
                searchHistory = (List<String>) cachedData.getData();
            } else {
                searchHistory = new ArrayList<String>();
            }

            searchTop.findViewById(R.id.DeleteButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing empties the shared list in place, refreshes the tip adapter and
                    // saves the now empty list.
                    searchHistory.clear();
                    searchTipAdapter.setNames(searchHistory);
                    CachedData cachedData = new CachedData();
                    cachedData.setData(searchHistory);
                    cachedData.setUpdatedAt(System.currentTimeMillis());
                    DataMgr.getInstance().updateSetting(new Setting("SeriesSearchHistory", cachedData));
                }
            });

            // The suggestion listener is registered only in manual mode, and the history list is
            // the first thing shown.
            NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);
            showSearchHistory();

            trackPageView(GA_PREFIX + "/" + GA_PREFIX);
        } else {
            // The header text comes from the first non-null of title, keyword and tag; a title or
            // tag also sets the category, while a keyword alone keeps "default".
            if (title != null) {
                ((TextView) findViewById(R.id.Title)).setText(title);
                category = getCategory(title);
                trackPageView("search/" + category);
            } else if (keyword != null) {
                ((TextView) findViewById(R.id.Title)).setText(keyword);
                trackPageView("search");
            } else if (tag != null) {
                ((TextView) findViewById(R.id.Title)).setText(tag);
                category = getCategory(tag);
                trackPageView("search/" + category);
            }


            if (filterTagNames != null) {
                searchTop.findViewById(R.id.TagContainer).setVisibility(View.VISIBLE);
                // Split on commas into tag buttons, with "全部" inserted first and highlighted as
                // the initial choice, which matches the unfiltered loadSeries(null) below.
                List<String> tags = new ArrayList<String>(Arrays.asList(filterTagNames.split(",")));
                tags.add(0, "全部");
                for (String tagName : tags) {
                    TextView textView = (TextView) layoutInflater.inflate(R.layout.search_top_button, null);
                    ((ViewGroup) searchTop.findViewById(R.id.Tags)).addView(textView);
                    textView.setText(tagName);
                    textView.setOnClickListener(tagOnClickListener);

                    if ("全部".equals(tagName)) {
                        textView.setTextColor(0xFFC0270C);
                    }
                }
            }

            loadSeries(null);
        }
    }

    /**
     * Switches the list to the history tips: the operation container is shown, the footer is
     * hidden, and tip clicks go to tipsItemClickListener.
     */
    private void showSearchHistory() {
        searchTop.findViewById(R.id.OperationContainer).setVisibility(View.VISIBLE);
        btnBottom.setVisibility(View.GONE);
        listView.setAdapter(searchTipAdapter);
        listView.setOnItemClickListener(tipsItemClickListener);
        searchTipAdapter.setNames(searchHistory);
    }

    private void search() {
        // The box text is trimmed, so input made only of spaces shows the empty-keyword toast
        // instead of searching.
        keyword = keywordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            Toast toast = Toast.makeText(getApplicationContext(), "请输入搜索关键词", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            search(keyword);
        }
    }

    private void search(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            Toast toast = Toast.makeText(getApplicationContext(), "请输入搜索关键词", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // The keyword moves to the front without a duplicate, and the list is cut to ten; for
            // example, a new keyword added to ten saved entries makes eleven, and the oldest one
            // is dropped.
            searchHistory.remove(keyword);
            searchHistory.add(0, keyword);
            if (searchHistory.size() >= 10) {
                searchHistory.subList(10, searchHistory.size()).clear();
            }

            CachedData cachedData = new CachedData();
            cachedData.setData(searchHistory);
            cachedData.setUpdatedAt(System.currentTimeMillis());
            DataMgr.getInstance().updateSetting(new Setting("SeriesSearchHistory", cachedData));

            bottom.setVisibility(View.VISIBLE);
            // Resetting the stamp drops any suggestion reply still in flight, so it cannot replace
            // the results about to load.
            requestSuggestTime = -1;
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            loadSeries(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both listeners are removed so NetworkMgr stops calling into this activity after it is
        // destroyed.
        if (seriesLoader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(seriesLoader);
        }
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
    }

    @Override
    public void finish() {
        // Hides the soft keyboard when a view still has focus, before the activity closes.
        View focused = getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.finish();
    }


}
