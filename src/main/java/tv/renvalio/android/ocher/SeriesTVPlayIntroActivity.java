/*
 * Shows a series' description and its director, actor and episode-count lines in a list header,
 * followed by a paged list of episode topics loaded from the server. showBasicInfo fills the
 * header before it is attached, and the topic list is driven by an HHApiListLoader registered with
 * the NetworkMgr singleton. The header's sort button toggles ascending and descending order. It
 * does this by unregistering the old loader and registering a new API and loader over the same
 * adapter. One shared OnLoadListener updates the footer button and re-enables sorting; when the
 * "showEpisodeTopic" extra is true, it also scrolls once to bring the topic section up.
 */
package tv.renvalio.android.ocher;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import java.util.List;

import tv.renvalio.android.api.SeriesEpisodeTopicListApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesEpisodeTopic;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.ocher.widget.SeriesEpisodeTopicAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class SeriesTVPlayIntroActivity extends BaseActivity {
    private static final String GA_PREFIX = "seriesTVPlayIntro";

    /**
     * Sort modes map to the API's "asc" or "desc" parameter; the screen starts in ascending order.
     */
    private static final int SORT_MODE_ASC = 0;
    private static final int SORT_MODE_DESC = 1;

    private SeriesEpisodeTopicAdapter adapter;
    private HHApiListLoader<SeriesEpisodeTopic> loader;
    private SeriesEpisodeTopicListApi seriesEpisodeTopicListApi;
    private ListView listView;
    private TextView sortButton;
    private int currentSortMode = SORT_MODE_ASC;
    private Series series;
    /**
     * Limits the scroll to the topic section to the first successful load, not to later pages or
     * re-sorts.
     */
    private boolean autoScrolled = false;
    private boolean showTopic = false;
    private View header;
    private Button btnBottom;
    /**
     * Shared by every loader this screen creates, so state such as autoScrolled carries across
     * re-sorts.
     */
    private HHApiListLoader.OnLoadListener onLoadListener = new HHApiListLoader.OnLoadListener() {
        @Override
        public void onLoadingFailed() {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                btnBottom.setText("服务器开小差了，稍等一会吧...");
            } else {
                btnBottom.setText("您的网络好像不给力哦～");
            }
            // Sorting is re-enabled after a failure as well as after success, because the click
            // handler disables it until the new load reports back.
            sortButton.setEnabled(true);
        }

        @Override
        public void onLoadingFinished() {
            // When the loader reports the end of the list, the footer button is hidden.
            btnBottom.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingSucceeded() {
            sortButton.setEnabled(true);
            if (showTopic && !autoScrolled) {
                // Scrolls by the header's height minus the topic row's height, so the description
                // part moves off screen and the topic row stays visible. For example, a 600 px
                // header with a 50 px row scrolls 550 px.
                listView.smoothScrollBy(
                        header.getHeight() - header.findViewById(R.id.EpisodeTopicHeader).getHeight(),
                        0);
                autoScrolled = true;
            }

            // The topic section row and the footer button are shown only once the adapter holds at
            // least one topic.
            if (adapter.getCount() > 0) {
                header.findViewById(R.id.EpisodeTopicHeader).setVisibility(View.VISIBLE);
                btnBottom.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onStartLoading() {
            btnBottom.setText("正在加载...");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.series_episode_topic_list);

        series = (Series) getIntent().getSerializableExtra("series");
        showTopic = getIntent().getBooleanExtra("showEpisodeTopic", false);
        // showBasicInfo and the API both need the series, so without one the activity finishes and
        // returns early.
        if (series == null) {
            finish();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
        if (hasMeizuSmartBar()) {
            findViewById(R.id.BtnBack).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        listView = (ListView) findViewById(R.id.List);
        listView.setDivider(null);

        // The header and footer are added before setAdapter, which older platform versions
        // require.
        header = inflater.inflate(R.layout.series_tvplay_intro_header, null);
        showBasicInfo();

        listView.addHeaderView(header);
        View footerView = inflater.inflate(R.layout.list_btn, null);
        footerView.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
        btnBottom = (Button) footerView.findViewById(R.id.Btn);
        btnBottom.setVisibility(View.GONE);
        listView.addFooterView(footerView);

        adapter = new SeriesEpisodeTopicAdapter(this, GA_PREFIX);
        listView.setAdapter(adapter);

        seriesEpisodeTopicListApi = new SeriesEpisodeTopicListApi(series.getId());
        seriesEpisodeTopicListApi.setSort(currentSortMode == SORT_MODE_ASC ? "asc" : "desc");

        loader = new HHApiListLoader<SeriesEpisodeTopic>
                (adapter, listView, seriesEpisodeTopicListApi);
        loader.setOnLoadListener(onLoadListener);
        NetworkMgr.getInstance().addOnApiCallFinishedListener(loader);
        loader.init();

        sortButton = (TextView) header.findViewById(R.id.SortButton);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the new loader reports success or failure, so
                // taps cannot start overlapping re-sorts.
                sortButton.setEnabled(false);
                currentSortMode = currentSortMode == SORT_MODE_ASC ? SORT_MODE_DESC : SORT_MODE_ASC;
                // A fresh API object carries the new sort. The old loader is unregistered from
                // NetworkMgr before its replacement is registered, so it no longer receives call
                // results.
                seriesEpisodeTopicListApi = new SeriesEpisodeTopicListApi(series.getId());
                seriesEpisodeTopicListApi.setSort(currentSortMode == SORT_MODE_ASC ? "asc" : "desc");

                if (loader != null) {
                    NetworkMgr.getInstance().removeOnApiCallFinishedListener(loader);
                }

                // The same adapter and the same shared listener are reused with the new loader.
                loader = new HHApiListLoader<SeriesEpisodeTopic>
                        (adapter, listView, seriesEpisodeTopicListApi);
                loader.setOnLoadListener(onLoadListener);
                NetworkMgr.getInstance().addOnApiCallFinishedListener(loader);
                loader.init();
            }
        });

        trackPageView(GA_PREFIX);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistered from the NetworkMgr singleton so the loader stops receiving callbacks after
        // the activity is gone.
        if (loader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(loader);
        }
    }

    /**
     * Builds the header text: the intro with carriage returns removed, then director and actor
     * lines with names joined by ", ". A section with no text has its container hidden. For
     * example, directors A and B, actor C and 24 episodes on a tvplay series give "导演: A, B", "演员:
     * C" and "集数: 24".
     */
    private void showBasicInfo() {
        // Reads the "series" extra again; onCreate has already confirmed it is non-null.
        series = (Series) this.getIntent().getSerializableExtra("series");

        String description;
        if (series.getIntro() == null) {
            description = "";
        } else {
            // Removing \r turns CRLF line endings into plain newlines, so "a\r\nb" becomes "a\nb".
            description = series.getIntro().replace("\r", "");
        }

        StringBuilder metaInfoBuilder = new StringBuilder();
        // tag type 7: directors, tag type 3: actors
        List<Tag> directorList = series.getTagsOfType(Integer.valueOf(7));
        List<Tag> actorList = series.getTagsOfType(Integer.valueOf(3));
        // Every name but the last is followed by ", ", and each line ends with a newline so the
        // next section starts on its own line.
        if (directorList.size() > 0) {
            metaInfoBuilder.append("导演: ");
            for (int counter = 0; counter < directorList.size(); counter++) {
                metaInfoBuilder.append(directorList.get(counter).getName());
                if (counter != directorList.size() - 1) {
                    metaInfoBuilder.append(", ");
                }
            }
            metaInfoBuilder.append("\n");
        }
        if (actorList.size() > 0) {
            metaInfoBuilder.append("演员: ");
            for (int counter = 0; counter < actorList.size(); counter++) {
                metaInfoBuilder.append(actorList.get(counter).getName());
                if (counter != actorList.size() - 1) {
                    metaInfoBuilder.append(", ");
                }
            }
            metaInfoBuilder.append("\n");
        }
        // The episode count appears only when a category tag is "电视剧". It is the last line, so
        // no newline follows it.
        if (series.getTotalEpisodeCount() != null &&
                series.getTags() != null && SeriesUtils.getCategory(series).contains("tvplay")) {
            metaInfoBuilder.append("集数: ");
            metaInfoBuilder.append(series.getTotalEpisodeCount());
        }


        TextView intro = (TextView) header.findViewById(R.id.Description);
        View container = header.findViewById(R.id.DescriptionContainer);
        // TextUtils.isEmpty treats both null and "" as empty, so a series without an intro hides
        // the whole description container.
        if (TextUtils.isEmpty(description)) {
            container.setVisibility(View.GONE);
        } else {
            intro.setText(description);
            container.setVisibility(View.VISIBLE);
        }

        TextView metaInfo = (TextView) header.findViewById(R.id.MetaInfo);
        View metaInfoContainer = header.findViewById(R.id.MetaInfoContainer);
        // The meta section is hidden when no director, actor or episode line was added.
        if (metaInfoBuilder.length() > 0) {
            metaInfoContainer.setVisibility(View.VISIBLE);
            metaInfo.setText(metaInfoBuilder.toString());
        } else {
            metaInfoContainer.setVisibility(View.GONE);
        }
    }
}
