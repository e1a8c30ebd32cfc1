/*
 * Lets the user attach a tag to the series passed in the "series" extra, offering three lists: the
 * series' tag index, the user's participated tags and keyword search results. onCreate stores the
 * series and then calls init, which wires two tabs that toggle between the first two lists, gives
 * each list a footer button used as a status line, and starts both loads. Each list is fed by an
 * HHApiListLoader registered with the NetworkMgr singleton, and onDestroy unregisters them. Typing
 * in the search box schedules a search through the handler 500 ms after the last change, while
 * Enter searches at once; an empty keyword brings the tab group back. Adding a tag from any list
 * reaches the shared TagAddSuccess listener, which shows a toast and closes the screen.
 */
package tv.renvalio.android.ocher;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.SeriesSeriesTagIndexApi;
import tv.renvalio.android.api.TagParticipatedApi;
import tv.renvalio.android.api.TagSearchApi;
import tv.renvalio.android.api.TagUserParticipatedApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.widget.PopupAddTagToSeriesAdapter;
import tv.renvalio.android.ocher.widget.SeriesAddTagAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class TagAddActivity extends BaseActivity{

    private static final String GA_PREFIX = "addtag";
    private Series series;
    private ListView listView;
    private SeriesAddTagAdapter adapter;
    private SeriesSeriesTagIndexApi seriesTagIndexApi;
    private HHApiListLoader<SeriesTag> seriesTagLoader;
    private HHApiListLoader<Tag> searchLoader;
    private PopupAddTagToSeriesAdapter searchAdapter;
    private HHApiListLoader<Tag> mineLoader;
    private PopupAddTagToSeriesAdapter mineAdapter;
    private ListView mineList;
    private Button featureBottomBtn;
    private Button mineBottomBtn;
    private Button searchBottomBtn;
    private View promptBtnLayout;
    private View minBtnLayout;
    private View featureMineGroup;

    /**
     * One instance is shared by the feature, mine and search adapters, so a tag added from any
     * list ends the activity the same way.
     */
    private TagAddSuccess tagAddListener;

    private ListView searchList;
    /**
     * Last searched text, set by Enter and by the debounced handler; onLoadingFinished reads it to
     * append a tag with that name to the search results.
     */
    private String keyword;



    /**
     * Cancels any pending debounced search so handleMessage cannot run loadTags after destruction,
     * then unregisters the three loaders so NetworkMgr stops calling back into them.
     */
    @Override
    protected void onDestroy() {
        handler.removeMessages(MSG_SEARCH_TAGS);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(seriesTagLoader);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(searchLoader);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(mineLoader);
        super.onDestroy();
    }

    /**
     * Must run after series is set, since the search adapter and loadFeature both read it.
     */
    private void init() {
        this.mineList = (ListView)findViewById(R.id.tagMineList);
        promptBtnLayout = findViewById(R.id.tagPropmtBtn);
        minBtnLayout = findViewById(R.id.tagMineBtn);
        featureMineGroup = findViewById(R.id.featureMineGroup);
        searchList = (ListView)findViewById(R.id.searchList);
        tagAddListener = new TagAddSuccess();
        // When hasMeizuSmartBar returns true the back icon is hidden and no back handler is wired;
        // otherwise btnBack finishes the activity.
        if(hasMeizuSmartBar()) {
            findViewById(R.id.BackIcon).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        listView = (ListView) findViewById(R.id.tagPromptList);
        // Each tab shows its own list and hides the other, moves the highlighted background to its
        // own label, and logs which tab was chosen.
        promptBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setVisibility(View.VISIBLE);
                mineList.setVisibility(View.GONE);
                ((TextView)findViewById(R.id.tagPromptText)).setBackgroundResource(R.drawable.tag_add_tab_bg);
                ((TextView)findViewById(R.id.tagMineText)).setBackgroundColor(getResources().getColor(R.color.main_bg));
                trackEvent(GA_PREFIX, "series");
            }
        });
        this.minBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mineList.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                ((TextView)findViewById(R.id.tagMineText)).setBackgroundResource(R.drawable.tag_add_tab_bg);
                ((TextView)findViewById(R.id.tagPromptText)).setBackgroundColor(getResources().getColor(R.color.main_bg));
                trackEvent(GA_PREFIX, "mytag");
            }
        });
        // Selecting the prompt tab in code makes the series tag list the one shown at start, and
        // this also logs a "series" event.
        promptBtnLayout.performClick();
        // Created once and reused by every later search, which only swaps the loader behind it.
        this.searchAdapter = new PopupAddTagToSeriesAdapter(this, GA_PREFIX, series);
        // Each list gets its own inflated footer because a view can have only one parent; its
        // button serves only as a status line, since each load callback that touches it disables
        // it.
        View featureBottomView = this.getLayoutInflater().inflate(R.layout.list_btn_addtag, null);
        View mineBottomView = this.getLayoutInflater().inflate(R.layout.list_btn_addtag, null);
        View searchBottomView = this.getLayoutInflater().inflate(R.layout.list_btn_addtag, null);

        featureBottomBtn = (Button) featureBottomView.findViewById(R.id.Btn);
        mineBottomBtn = (Button) mineBottomView.findViewById(R.id.Btn);
        searchBottomBtn = (Button) searchBottomView.findViewById(R.id.Btn);

        this.listView.setDivider(null);
        this.listView.addFooterView(featureBottomView);

        this.mineList.setDivider(null);
        this.mineList.addFooterView(mineBottomView);

        this.searchList.setDivider(null);
        this.searchList.addFooterView(searchBottomView);

        loadFeature();
        loadMine();

        ((EditText)findViewById(R.id.TxtSearch)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Enter key-down is handled; a null KeyEvent or any other key returns
                // false so the default handling runs.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    keyword = textView.getText().toString();
                    loadTags(keyword);
                    return true;
                }
                return false;
            }
        });
        ((EditText)findViewById(R.id.TxtSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: each change drops the pending search message and schedules a new one
                // 500 ms later, so typing "abc" quickly issues one search for "abc"; the activity
                // travels as msg.obj.
                handler.removeMessages(MSG_SEARCH_TAGS);
                handler.sendMessageDelayed(handler.obtainMessage(MSG_SEARCH_TAGS,  TagAddActivity.this), 500);

            }
        });
    }

    /**
     * Makes sure the tab group is visible, then builds a fresh adapter and loader for the series'
     * tags and starts loading; called once from init.
     */
    private void loadFeature() {
        // isShown is also false when an ancestor is hidden, so the group and search list are reset
        // in that case too.
        if(!featureMineGroup.isShown()) {
            featureMineGroup.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.GONE);
        }
        seriesTagIndexApi = new SeriesSeriesTagIndexApi();
        seriesTagIndexApi.setSeriesId(series.getId());
        // Builds the status filter string "0,1".
        seriesTagIndexApi.setStatuses("" + 0
                + "," + 1);

        this.adapter = new SeriesAddTagAdapter(this, GA_PREFIX, this.series);
        this.listView.setAdapter(adapter);
        this.seriesTagLoader = new HHApiListLoader<SeriesTag>(this.adapter, this.listView, seriesTagIndexApi);
        this.seriesTagLoader.setOnLoadListener(new OnListLoaderLoadListener("特色标签", featureBottomBtn));
        // Registered before load() so the response to the request it starts can reach the loader;
        // the same init, register and load order is used for the other lists.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this.seriesTagLoader);
        this.seriesTagLoader.init();
        this.seriesTagLoader.load();
        this.adapter.setOnTagAddedListener(tagAddListener);
    }

    /**
     * When logged in, uses the user-specific participated API keyed by the account's user id,
     * otherwise the general one; both get the arguments 0 and 20 and ask only for the name and
     * voteCount fields.
     */
    private void loadMine() {
        mineAdapter = new PopupAddTagToSeriesAdapter(this, GA_PREFIX, series);
        mineAdapter.setOnTagAddedListener(tagAddListener);
        mineList.setAdapter(mineAdapter);
        if(AccountManager.getInstance().isLogin()) {
            TagUserParticipatedApi participatedApi = new TagUserParticipatedApi(AccountManager.getInstance().getUserId(), 0, 20);
            participatedApi.setFields("name,voteCount");
            mineLoader = new HHApiListLoader<Tag>(mineAdapter, mineList, participatedApi);
        } else {
            TagParticipatedApi participatedApi = new TagParticipatedApi(0, 20);
            participatedApi.setFields("name,voteCount");
            mineLoader = new HHApiListLoader<Tag>(mineAdapter, mineList, participatedApi);
        }
        mineLoader.setOnLoadListener(new OnListLoaderLoadListener("我的标签", mineBottomBtn));
        NetworkMgr.getInstance().addOnApiCallFinishedListener(mineLoader);
        mineLoader.init();
        mineLoader.load();
    }

    private final static int MSG_SEARCH_TAGS = 0;
    /**
     * Created while the activity is constructed, so it delivers messages on the main looper, where
     * loadTags may touch views.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.obj instanceof TagAddActivity) {
                TagAddActivity activity = (TagAddActivity)msg.obj;
                if(msg.what == MSG_SEARCH_TAGS) {
                    // Rereads the box at delivery time rather than at scheduling, so the search
                    // uses whatever was typed last.
                    keyword = ((EditText)activity.findViewById(R.id.TxtSearch)).getText().toString();
                    loadTags(keyword);
                }
            }
        }
    };


    /**
     * 搜索标签
     */
    private void loadTags(String keyWord) {
        // An empty or null keyword only switches the view back to the tab group; no request is
        // made.
        if(TextUtils.isEmpty(keyWord)) {
            //为空, 加载特色标签
            featureMineGroup.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.GONE);
        } else {
            // Unregisters the previous search loader so a late response for an older keyword no
            // longer reaches it; a new loader is built for each search.
            if(searchLoader != null) {
                NetworkMgr.getInstance().removeOnApiCallFinishedListener(searchLoader);
            }
            if(!searchList.isShown()) {
                searchList.setVisibility(View.VISIBLE);
                featureMineGroup.setVisibility(View.GONE);
            }
            trackEvent(GA_PREFIX, "search");
            TagSearchApi api = new TagSearchApi(keyWord);
            api.setT(new int[]{9});
            searchLoader = new HHApiListLoader<Tag>(this.searchAdapter, searchList, api);
            this.searchAdapter.setOnTagAddedListener(tagAddListener);
            // The same adapter is set again on each search, now fed by the new loader.
            searchList.setAdapter(this.searchAdapter);
            searchLoader.setOnLoadListener(new OnListLoaderLoadListener("搜索标签", searchBottomBtn));
            NetworkMgr.getInstance().addOnApiCallFinishedListener(searchLoader);
            searchLoader.init();
            searchLoader.load();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tag_add_layout);
        // Read before init, which passes it to the adapters and to loadFeature.
        this.series = (Series)this.getIntent().getSerializableExtra("series");
        init();
    }

    /**
     * Turns a list's footer button into a status line for loading, failure or end of list.
     * displayText only identifies the list, and onLoadingFinished compares it with the search
     * label to pick the search list.
     */
    class OnListLoaderLoadListener implements HHApiListLoader.OnLoadListener {
        private final String displayText;
        private final Button bottomBtn;

        public OnListLoaderLoadListener(String displayText, Button bottomBtn) {
            this.displayText = displayText;
            this.bottomBtn = bottomBtn;
        }

        @Override
        public void onStartLoading() {
            bottomBtn.setEnabled(false);
            bottomBtn.setText("正在载入中，请稍候...");
        }

        @Override
        public void onLoadingSucceeded() {
        }

        @Override
        public void onLoadingFailed() {
            bottomBtn.setEnabled(false);
            // NetworkUtils.isNetworkAvailable chooses between the server-side message and the
            // no-network message.
            if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                bottomBtn.setText("服务器开小差了，稍等一会吧...");
            } else {
                bottomBtn.setText("您的网络好像不给力哦～");
            }
        }

        @Override
        public void onLoadingFinished() {
            bottomBtn.setEnabled(false);
            bottomBtn.setText("没有更多标签了...");
            // For the search list only, appends a Tag named after the current keyword once results
            // end, so the typed text itself appears as an entry; searching "abc" lists the results
            // followed by an "abc" item.
            if(displayText.equals("搜索标签") && searchAdapter != null) {
                Tag tag = new Tag();
                tag.setName(keyword);
                searchAdapter.addItem(tag);
            }

        }
    }

    private class TagAddSuccess implements PopupAddTagToSeriesAdapter.OnTagAddedListener {
        @Override
        public void onTagAdded(Series series, Tag tag) {
            Toast.makeText(TagAddActivity.this, "标签添加成功:)", Toast.LENGTH_SHORT).show();
            TagAddActivity.this.finish();
        }
    }
}
