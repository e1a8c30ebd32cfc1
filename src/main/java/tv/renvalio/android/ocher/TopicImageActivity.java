/*
 * Shows all image topics related to one series in a multi-column waterfall list. onCreate requires
 * the seriesId and seriesName extras and finishes at once if either is empty; otherwise it builds
 * a footer button used as a loading status line, sets the title and back button, and calls
 * loadTopicImages. That method binds a TopicImageAdapter to the list and connects an
 * HHApiListLoader, registered with NetworkMgr, for a topic list filtered to the series and to
 * image-only posts; onDestroy unregisters it.
 */
package tv.renvalio.android.ocher;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.huewu.pla.lib.MultiColumnListView;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.TopicListApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.ocher.widget.TopicImageAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class TopicImageActivity extends BaseActivity {

    private static final String GA_PREFIX = "topic.list.image.only";
    public static final String SERIES_ID = "seriesId";
    public static final String SERIES_NAME = "seriesName";
    /**
     * Footer built in code rather than inflated; its text reports loading state, and it is removed
     * once loading finishes.
     */
    private Button loadingIndicator;


    private String seriesId;
    private String seriesName;
    /**
     * Stays null when onCreate finishes early, which is why onDestroy checks it.
     */
    private HHApiListLoader<Topic> topicListLoader;

    private void loadTopicImages() {
        TopicImageAdapter adapter = new TopicImageAdapter(this, GA_PREFIX);
        MultiColumnListView waterfallView = (MultiColumnListView) findViewById(R.id.list);
        waterfallView.addFooterView(loadingIndicator);
        waterfallView.setAdapter(adapter);
        // The request starts with the arguments 0 and 20, is tied to seriesId as the related
        // object and is limited to topics with images.
        TopicListApi topicListApi = new TopicListApi(0, 20);
        topicListApi.setRelatedObjectId(seriesId);
        topicListApi.setImageOnly(true);
        topicListLoader = new HHApiListLoader<Topic>(adapter, waterfallView, topicListApi);
        topicListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onLoadingSucceeded() {

            }

            @Override
            public void onLoadingFailed() {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            @Override
            public void onLoadingFinished() {
                // Removing the footer at the end leaves no final message; failure texts stay
                // visible until then.
                waterfallView.removeFooterView(loadingIndicator);
            }

            @Override
            public void onStartLoading() {
                loadingIndicator.setText("正在载入中...");
            }
        });
        topicListLoader.init();
        NetworkMgr.getInstance().addOnApiCallFinishedListener(topicListLoader);
        trackPageView(GA_PREFIX);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_image);
        seriesId = this.getIntent().getStringExtra(SERIES_ID);
        seriesName = this.getIntent().getStringExtra(SERIES_NAME);
        // Both extras are required; returning right after finish skips all setup, so no loader is
        // created.
        if (TextUtils.isEmpty(seriesId) || TextUtils.isEmpty(seriesName)) {
            finish();
            return;
        }
        // Padding of 5 dp vertically and 15 dp horizontally is converted to pixels with
        // DensityUtil, so the footer keeps the same physical size across screen densities.
        loadingIndicator = new Button(this.getApplicationContext());
        int loadingIndicatorVerticalPadding = DensityUtil.dip2px(getApplicationContext(), 5);
        int loadingIndicatorHorizontalPadding = DensityUtil.dip2px(getApplicationContext(), 15);
        loadingIndicator.setPadding(loadingIndicatorHorizontalPadding, loadingIndicatorVerticalPadding,
                loadingIndicatorHorizontalPadding, loadingIndicatorVerticalPadding);
        loadingIndicator.setBackgroundResource(R.drawable.list_element_background);
        loadingIndicator.setTextColor(Color.parseColor("#989898"));
        loadingIndicator.setTextSize(16);

        showTitle();
        loadTopicImages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (topicListLoader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(topicListLoader);
        }
    }

    /**
     * The title is fixed text; when hasMeizuSmartBar returns true the back icon is hidden,
     * otherwise the back button finishes the activity.
     */
    private void showTitle() {
        ((TextView) findViewById(R.id.Title)).setText("全部图片");
        if(hasMeizuSmartBar()) {
            findViewById(R.id.BackIcon).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }
}
