package tv.renvalio.android.ocher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import java.util.HashMap;
import java.util.List;

import tv.renvalio.android.api.SeriesTagIndexApi;
import tv.renvalio.android.api.TagShowApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.User;
import tv.renvalio.android.misc.IntentUtils;
import tv.renvalio.android.ocher.widget.SeriesTagAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class TagActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {
    private static final String GA_PREFIX = "tag";

    private static final int REQUEST_CODE = 1;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour. Both the series list cache and the tag info cache
     * use it.
     */
    private static final long LIST_EXPIRE_TIME = 60 * 60 * 1000;

    private Button btnBottom;
    private ListView listView;
    private SeriesTagAdapter seriesTagAdapter;
    private HHApiListLoader<SeriesTag> listLoader;

    private Tag tag;
    // 标签的类别，有 tvplay, movie, star, variety, anime, documentary等
    private static String category = "";
    private RelativeLayout btnAddSeriesToTag;
    private HashMap<String, String> cateMap = null;
    private String[] seriesCategories = new String[0];
    private TagShowApi tagShowApi;
    private ImageView imageView;

    private String EXTRA_PREFIX = "";    // 额外后缀，用于区分标签待完善(_toComplete)

    // 解析标签对应的类别
    private String getCategory(Tag _tag) {
        StringBuilder sb = new StringBuilder();
        // With no series tags, or no type-4 tags on the first series, the category falls back to
        // "tvplay".
        if (null == _tag || null == _tag.getSeriesTags() || _tag.getSeriesTags().size() < 1) {
            return "tvplay";
        }
        // The category comes from the first series' type-4 tags, mapped through cateMap and joined
        // with "_". For example, tags 电视剧 and 电影 give "tvplay_movie". A name missing from cateMap
        // is skipped.
        List<Tag> tagList = _tag.getSeriesTags().get(0).getSeries().getTagsOfType(4);
        if (null == tagList || tagList.size() == 0) {
            return "tvplay";
        }

        for (int i = 0; i < tagList.size(); ++i) {
            String name = cateMap.get(tagList.get(i).getName());
            if (name == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(name);
        }
        return sb.toString();
    }

    public String[] getSeriesCategories() {
        return seriesCategories;
    }

    private void hideLoadingNotification() {
        Animation hideNotificationAnimation
                = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        // Fill-after keeps the popup faded out once the animation ends, and the list becomes
        // visible right away.
        hideNotificationAnimation.setFillBefore(true);
        hideNotificationAnimation.setFillAfter(true);
        findViewById(R.id.PopupLoadingNotification).startAnimation(hideNotificationAnimation);
        findViewById(R.id.List).setVisibility(View.VISIBLE);
        hideNotificationAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Stops the rotating indicator once the popup is gone.
                findViewById(R.id.LoadingIndicator).setAnimation(null);
            }
        });
    }

    private void initCateMap() {
        cateMap = new HashMap<String, String>();
        cateMap.put("电视剧", "tvplay");
        cateMap.put("电影", "movie");
        cateMap.put("明星", "star");
        cateMap.put("综艺", "variety");
        cateMap.put("动漫", "anime");
        cateMap.put("纪录片", "documentary");
    }

    private void initLoader() {
        // The tracking prefix is built from category and EXTRA_PREFIX as they stand now. Values
        // showInfo sets later do not reach this adapter.
        seriesTagAdapter = new SeriesTagAdapter(this, GA_PREFIX + "_" + category + EXTRA_PREFIX + "_series");
        listView.setAdapter(seriesTagAdapter);

        SeriesTagIndexApi seriesTagIndexApi = new SeriesTagIndexApi(tag.getId(), seriesCategories);
        listLoader = new HHApiListLoader<SeriesTag>(seriesTagAdapter, listView, seriesTagIndexApi);
        // 设置缓存数据
        listLoader.setUpCache(seriesTagIndexApi.getClass().getName() + tag.getId(), LIST_EXPIRE_TIME);
        listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onLoadingSucceeded() {
            }

            @Override
            public void onLoadingFinished() {
                btnBottom.setText("");
                btnBottom.setEnabled(false);
                btnBottom.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed() {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    btnBottom.setText("服务器开小差了，稍等一会吧...");
                } else {
                    btnBottom.setText("您的网络好像不给力哦～");
                }
                btnBottom.setEnabled(false);
            }

            @Override
            public void onStartLoading() {
                btnBottom.setText("正在载入中，请稍候...");
                btnBottom.setEnabled(false);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only SeriesAddActivity.RESULT_CODE on this request code forces a reload. The forced path skips the cache
        // and always hits the network.
        if (requestCode == REQUEST_CODE && resultCode == SeriesAddActivity.RESULT_CODE) {
            // 添加成功了，显示 notification
            showLoadingNotification();
            showInfo(true);
        }
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        if (response.getApi() instanceof TagShowApi) {
            TagShowApi showApi = (TagShowApi) response.getApi();
            // Listeners on the shared NetworkMgr receive every TagShowApi result, so results for
            // other tag ids are ignored here.
            if (showApi.getTagId().equals(tag.getId())) {
                if (response.isSucceeded() && response.getData() != null) {
                    tag = (Tag) response.getData();
                    CachedData cachedData = new CachedData();
                    cachedData.setData(response.getData());
                    cachedData.setUpdatedAt(System.currentTimeMillis());
                    // The tag is saved under the same key showInfo reads, stamped with the current
                    // time. The showInfo() call below then finds a fresh entry and starts no
                    // further sync.
                    cachedData.save(DataMgr.getInstance(),
                            tagShowApi.getClass().getName() + tag.getId());
                    showInfo();
                } else {
                    Toast.makeText(getApplicationContext(), "您的网络好像不给力哦～", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag);
        showLoadingNotification();
        // Must run before showInfo, because getCategory reads cateMap.
        initCateMap();

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View listHead = inflater.inflate(R.layout.tag_top, null);
        View listBottom = inflater.inflate(R.layout.list_btn, null);

        if (getIntent().getSerializableExtra("tag") != null) {
            tag = (Tag) getIntent().getSerializableExtra("tag");
        }

        // This can be null when the extra is absent. showInfo checks for null before reading it.
        seriesCategories = (String[]) ((String[]) getIntent()
                .getSerializableExtra("seriesCategories"));
        // With no "tag" extra, only the id from "tagId" is known. The rest of the tag is filled in
        // later from the cache or from TagShowApi.
        if (tag == null) {
            String tagId = (String) getIntent().getSerializableExtra("tagId");
            tag = new Tag();
            tag.setId(tagId);
        }

        listView = (ListView) findViewById(R.id.List);
        btnBottom = (Button) listBottom.findViewById(R.id.Btn);
        imageView = (ImageView) listHead.findViewById(R.id.CreatorAvatar);
        btnAddSeriesToTag = (RelativeLayout) findViewById(R.id.BtnAddSeriesToTag);
        listView.setDivider(null);
        listView.addHeaderView(listHead);
        listView.addFooterView(listBottom);

        initLoader();
        // On these devices the same share, topic and add actions come from the options menu, which
        // is inflated only in this case.
        if (OcherUtils.hasMeizuSmartBar()) {
            // 隐藏返回按钮和底部按钮栏
            findViewById(R.id.BtnBack).setVisibility(View.GONE);
            findViewById(R.id.BottomContainer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackEvent(GA_PREFIX, category + EXTRA_PREFIX + "_back");
                    finish();
                }
            });
            btnAddSeriesToTag.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TagActivity.this, SeriesAddActivity.class);
                    intent.putExtra("tag", tag);
                    startActivityForResult(intent, REQUEST_CODE);
                    trackEvent(GA_PREFIX, category + EXTRA_PREFIX + "_add");
                }
            });

            View topic = findViewById(R.id.BtnGotoTopic);
            topic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateUnReadTopicCount();
                    View topicCountText = findViewById(R.id.TopicCountTagText);
                    topicCountText.setVisibility(View.GONE);
                    Intent intent = new Intent(TagActivity.this, SeriesTopicListActivity.class);
                    intent.putExtra("topic_relatedObject_Id", tag.getId());
                    intent.putExtra("topic_relatedObject_name", tag.getName());
                    intent.putExtra("topic_relatedObject_type", "tag");
                    startActivity(intent);
                    trackEvent(GA_PREFIX, "topic.list.click." + tag.getTopicCount());
                }
            });

            View share = findViewById(R.id.BtnShare);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share();
                }
            });
        }

        // Both listeners stay registered on the singleton until onDestroy removes them.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);

        // Must exist before showInfo, which uses it both for the cache key and for the sync call.
        tagShowApi = new TagShowApi(tag.getId(), seriesCategories);
        showInfo();
    }

    protected void updateUnReadTopicCount() {
        // Stores the topic count just seen for this tag id, so the unread badge reads 0 until the
        // count grows.
        SharedPreferences.Editor prefEditor = getSharedPreferences(GA_PREFIX, 0).edit();
        if (tag != null && tag.getTopicCount() != null) {
            prefEditor.putInt(tag.getId(), tag.getTopicCount());
        }
        prefEditor.apply();
    }

    private int getUnReadTopicCount() {
        int unReadTopicCount = 0;
        // The stored value is the topic count last seen for this tag. For example, 5 seen and 8
        // now gives 3 unread. The first visit stores 0 and reports the full count. A null topic
        // count gives 0.
        if (tag.getTopicCount() != null) {
            int topicId = -1;
            SharedPreferences sharedata = getSharedPreferences(GA_PREFIX, 0);
            if (sharedata != null) {
                topicId = sharedata.getInt(tag.getId(), -1);
            }
            if (topicId == -1) {
                SharedPreferences.Editor prefEditor = getSharedPreferences(GA_PREFIX, -1).edit();
                prefEditor.putInt(tag.getId(), 0);
                prefEditor.apply();
                unReadTopicCount = tag.getTopicCount();
            } else {
                Log.v(GA_PREFIX, "getUnReadTopicCount topicCoujnt= " + tag.getTopicCount());
                Log.v(GA_PREFIX, "getUnReadTopicCount topicCoujnt=s " + (tag.getTopicCount() - topicId));
                unReadTopicCount = tag.getTopicCount() - topicId;
            }
        }
        return unReadTopicCount;
    }

    /**
     * 分享标签
     */
    public void share() {
        // The share text names the first two series, so fewer than two series cancels the share.
        if (tag.getSeriesTags() == null || tag.getSeriesTags().size() < 2) {
            Toast.makeText(this, "分享不给力，待会再试试吧 ...", Toast.LENGTH_LONG).show();
            return;
        }
        final Series series0 = tag.getSeriesTags().get(0).getSeries();
        final Series series1 = tag.getSeriesTags().get(1).getSeries();
        String preShareText = MobclickAgent.getConfigParams(this,
                Config.UMENG_KEY_WEIBO_SHARING_TAG);
        // Fills the %name, %seriesNames and %id placeholders in the remotely configured template.
        // For example, series A and B become 《A》、《B》.
        preShareText = preShareText.replace("%name", tag.getDisplayedName())
                .replace("%seriesNames", "《" + series0.getName() + "》" + "、" + "《"
                        + series1.getName() + "》").replace("%id", tag.getId());
        Intent lastShareIntent = IntentUtils.getShareFilterIntent(null, preShareText, this);
        if (lastShareIntent != null) {
            startActivity(IntentUtils.getShareFilterIntent(null, preShareText, this));
        } else {
            Toast.makeText(
                    getApplicationContext(),
                    "现在支持分享到微博、微信、QQ、QQ空间，请至少安装上述软件中的一款。",
                    Toast.LENGTH_LONG).show();
        }
        trackEvent(GA_PREFIX, category + EXTRA_PREFIX + "_share");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setSeriesCategories(String[] seriesCategories) {
        this.seriesCategories = seriesCategories;
    }

    private void showInfo() {
        showInfo(false);
    }

    /**
     * 显示标签相关信息
     * 
     * @param forceUpdate
     *            是否强制刷新
     */
    private void showInfo(boolean forceUpdate) {
        if (forceUpdate) {
            NetworkMgr.getInstance().startSync(tagShowApi);
            return;
        }

        // Cached data is shown even when stale. Being stale only triggers a background sync, whose
        // result re-enters through onApiCallFinished.
        boolean invalidate = false;

        CachedData cachedData = CachedData.readFromDatabase(tagShowApi.getClass().getName()
                + tag.getId());
        Tag _tag = null;
        if (cachedData != null) {
            _tag = (Tag) cachedData.getData();
            // The data is stale when it was last updated more than one hour ago.
            invalidate = cachedData.getUpdatedAt() < System.currentTimeMillis() - LIST_EXPIRE_TIME;
        } else {
            invalidate = true;
        }

        // A cached tag without a vote count is treated as unusable: nothing is shown and a sync is
        // started.
        if (_tag != null && _tag.getVoteCount() != null) {
            tag = _tag;
            final int commentCount = tag.getVoteCount();

            // getCategory runs first so the "明星" override below takes precedence.
            category = getCategory(tag);

            // 如果选择电视剧tab中选中“明星”二级标签，修改category为star
            if (null != seriesCategories && seriesCategories.length > 0
                    && seriesCategories[0].equals("明星")) {
                category = "star";
            }
            if (tag.isImperfect()) {
                // 标签待完善
                EXTRA_PREFIX = "_toComplete";
            }
            trackPageView(GA_PREFIX + "/" + category + EXTRA_PREFIX);

            // The cached tag already carries its series tags, so the list is seeded from them
            // before the loader initialises.
            listLoader.setData(tag.getSeriesTags());
            listLoader.init();
            // 现在都显示
            btnAddSeriesToTag.setVisibility(View.VISIBLE);
            hideLoadingNotification();
            ((TextView) findViewById(R.id.ListStatics)).setText(Html.fromHtml("<font color='#BF1313'>"
                    + commentCount + "</font>&nbsp;人顶"));

            if (!TextUtils.isEmpty(tag.getDisplayedName())) {
                ((TextView) findViewById(R.id.Title)).setText(tag.getDisplayedName());
            }

            User creator = tag.getCreator();
            if (creator == null) {
                ((TextView) findViewById(R.id.CreatorName)).setText("火花网友");
            } else {
                if (TextUtils.isEmpty(creator.getNick())) {
                    ((TextView) findViewById(R.id.CreatorName)).setText("用户"
                            + creator.getId().substring(0, 8));
                } else {
                    ((TextView) findViewById(R.id.CreatorName)).setText(creator.getNick());
                }

                if (!TextUtils.isEmpty(creator.getAvatarUrl())) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage(creator.getAvatarUrl(), imageView);
                }

            }

            if (!TextUtils.isEmpty(tag.getIntro())) {
                ((TextView) findViewById(R.id.introTextView)).setText(tag.getIntro());
                findViewById(R.id.introTextView).setVisibility(View.VISIBLE);
            }

            int unReadTopicCount = getUnReadTopicCount();
            // Zero and negative counts both hide the badge. Counts above 99 show as "99+".
            if (unReadTopicCount < 1) {
                ((TextView) findViewById(R.id.TopicCountTagText)).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.TopicCountTagText)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TopicCountTagText))
                        .setText(unReadTopicCount > 99 ? "99+" : unReadTopicCount + "");
            }

        } else {
            invalidate = true;
        }

        if (invalidate) {
            NetworkMgr.getInstance().startSync(tagShowApi);
        }
    }

    private void showLoadingNotification() {
        // Clears the popup's earlier fade-out, which stays applied because of fill-after, so the
        // popup shows again. The list stays invisible until hideLoadingNotification.
        findViewById(R.id.PopupLoadingNotification).setAnimation(null);
        findViewById(R.id.LoadingIndicator).startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.rotate));
        findViewById(R.id.List).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (OcherUtils.hasMeizuSmartBar()) {
            // 魅族手机显示actionBar以及actionItems
            mSherlock.getMenuInflater().inflate(R.layout.tag_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.Share:
            share();
            break;
        case R.id.Topic:
            Intent intent = new Intent(TagActivity.this, SeriesTopicListActivity.class);
            intent.putExtra("topic_relatedObject_Id", tag.getId());
            intent.putExtra("topic_relatedObject_name", tag.getName());
            intent.putExtra("topic_relatedObject_type", "tag");
            startActivity(intent);
            trackEvent(GA_PREFIX, "topic.list.click." + tag.getTopicCount());
            break;
        case R.id.Add:
            Intent addSeriesIntent = new Intent(TagActivity.this, SeriesAddActivity.class);
            addSeriesIntent.putExtra("tag", tag);
            startActivityForResult(addSeriesIntent, REQUEST_CODE);
            trackEvent(GA_PREFIX, category + EXTRA_PREFIX + "_add");
            break;
        }
        // The menu is invalidated after every selection, including ids that no case handles.
        mSherlock.dispatchInvalidateOptionsMenu();
        return true;
    }
}
