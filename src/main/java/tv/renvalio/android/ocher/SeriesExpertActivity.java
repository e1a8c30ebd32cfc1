/*
 * Shows one series' expert ranking in a list and, for a logged-in user who is not in that ranking,
 * fills a row in the list footer with their own score. onCreate reads the series id and title,
 * then loadList builds the footer and an HHApiListLoader over the index API with a limit of 10 per
 * request. When that loader reports loading finished, loadSelfScore requests the user's own entry.
 * The activity-level listener recognises that response by comparing it by reference with the
 * stored request. Both listeners registered with NetworkMgr are removed in onDestroy.
 */
package tv.renvalio.android.ocher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import java.util.List;

import tv.renvalio.android.api.SeriesExpertIndexApi;
import tv.renvalio.android.api.SeriesExpertMineApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.SeriesExpert;
import tv.renvalio.android.ocher.widget.SeriesExpertAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class SeriesExpertActivity extends BaseActivity {
  private final String GA_PREFIX = "seriesExpert";

  private SeriesExpertIndexApi seriesExpertIndexApi;
  /**
   * Kept as a field so the shared listener can recognise this request's response by reference;
   * each loadSelfScore call replaces it, so only the latest request is acted on.
   */
  private SeriesExpertMineApi seriesExpertMineApi;
  private String seriesId;
  /**
   * Footer view, held as a field because the own-score handler writes into its child views after
   * the list has loaded.
   */
  private View bottom;
  private HHApiListLoader<SeriesExpert> listLoader;
  private SeriesExpertAdapter adapter;


  private void loadList() {
    LayoutInflater inflater = (LayoutInflater) getSystemService(
      Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent because the ListView attaches it as a footer below.
    bottom = inflater.inflate(
      R.layout.series_expert_list_bottom, null);
    final TextView loadingTips = (TextView) bottom
      .findViewById(R.id.LoadingTips);
    bottom.findViewById(R.id.GuideTopic)
      .setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent intent = new Intent(getApplicationContext(),
            TopicActivity.class);
          // Fixed topic id opened by the guide entry in the footer.
          intent.putExtra("topicID", "5301b42fabacaeb2028b4582");
          startActivity(intent);
        }
      });


    ListView listView = (ListView) findViewById(R.id.List);
    listView.setDivider(null);
    // The footer is added before setAdapter because older Android versions reject addFooterView
    // after an adapter is set.
    listView.addFooterView(bottom);
    adapter = new SeriesExpertAdapter(SeriesExpertActivity.this, GA_PREFIX);
    listView.setAdapter(adapter);
    seriesExpertIndexApi = new SeriesExpertIndexApi(seriesId);
    seriesExpertIndexApi.setLimit(10);

    listLoader = new HHApiListLoader<SeriesExpert>(adapter, listView,
      seriesExpertIndexApi);
    listLoader.setLoadOnce(true);
    listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {

      @Override
      public void onLoadingFailed() {
        // The message depends on connectivity: with a network available the failure is put on the
        // server side, otherwise the user is told their network is poor.
        loadingTips.setVisibility(View.VISIBLE);
        if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
          loadingTips.setText("服务器开小差了，稍等一会吧...");
        else
          loadingTips.setText("您的网络好像不给力哦～");
      }

      @Override
      public void onLoadingFinished() {
        loadingTips.setVisibility(View.GONE);
        // The own-score request waits until the ranking has loaded, because the response handler
        // checks the adapter's data to decide whether the user already appears; asking earlier
        // could show the footer row for a ranked user.
        loadSelfScore();
      }

      @Override
      public void onLoadingSucceeded() {

      }

      @Override
      public void onStartLoading() {
        loadingTips.setVisibility(View.VISIBLE);
        loadingTips.setText("正在载入中，请稍候...");
      }
    });
    // The loader receives its API results through NetworkMgr, so it is registered before init()
    // starts loading.
    NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
    listLoader.init();
  }

  private void loadSelfScore() {
    // Guests get no request, so the footer's own-score container keeps its layout-defined state.
    if (AccountManager.getInstance().isLogin()) {
      seriesExpertMineApi = new SeriesExpertMineApi(seriesId);
      NetworkMgr.getInstance().startSync(seriesExpertMineApi);
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.series_expert_list);
    String seriesName = getIntent().getStringExtra("seriesName");
    seriesId = getIntent().getStringExtra("seriesId");
    if (TextUtils.isEmpty(seriesId)) {
      finish();
    }
    ((TextView) findViewById(R.id.Title)).setText(
      TextUtils.isEmpty(seriesName) ? "返回" : seriesName);
    // With a smart bar present, the on-screen back icon is hidden and BtnBack gets no click
    // listener.
    if (hasMeizuSmartBar()) {
      findViewById(R.id.BackIcon).setVisibility(View.GONE);
    } else {
      findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          finish();
        }
      });
    }
    loadList();
    NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);

  }

  private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
      // NetworkMgr delivers every API response to this shared listener, so only the response to
      // the current own-score request is handled.
      if (response.getApi() == seriesExpertMineApi) {
        if (response.isSucceeded() && response.getData() != null) {
          final SeriesExpert seriesExpert = (SeriesExpert) response.getData();
          if (seriesExpert.getUser() != null) {
            List<SeriesExpert> displayedSeriesExpert = null;
            if (adapter != null) {
              displayedSeriesExpert = adapter.getListData();
            }
            // Only show the own score row when the user is not already in the list
            boolean hasDisplay = false;
            if (displayedSeriesExpert != null) {
              for (SeriesExpert data : displayedSeriesExpert) {
                // Entries without a user are skipped; ids are compared with TextUtils.equals,
                // which treats two null ids as equal.
                if (data.getUser() != null && TextUtils.equals(data.getUser().getId(), seriesExpert.getUser().getId())) {
                  hasDisplay = true;
                  break;
                }
              }
            }
            if (!hasDisplay) {
              bottom.findViewById(R.id.SelfScoreContainer).setVisibility(View.VISIBLE);
              bottom.findViewById(R.id.SelfScoreContainer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  Intent intent = new Intent(SeriesExpertActivity.this, UserActivity.class);
                  intent.putExtra("userId", seriesExpert.getUser().getId());
                  startActivity(intent);
                }
              });
              ((TextView) bottom.findViewById(R.id.IndexTextView)).setText("?");
              ((TextView) bottom.findViewById(R.id.IndexTextView)).setBackgroundResource(R.drawable.main_bg_rounded_flat_background);
              if (!TextUtils.isEmpty(seriesExpert.getUser().getAvatarUrl())) {
                ImageLoader.getInstance().displayImage(seriesExpert.getUser().getAvatarUrl(), (ImageView) bottom.findViewById(R.id.AvatarImageView));
              }
              ((TextView) bottom.findViewById(R.id.NicknameTextView)).setText(seriesExpert.getUser() == null ? "" : seriesExpert.getUser().getNick());

              ((TextView) bottom.findViewById(R.id.ScoreTextView)).setText("在本剧获得 " + seriesExpert.getScore() + " 积分");
            }

          }
        }
      }
    }
  };

  @Override
  public void onDestroy() {
    super.onDestroy();
    NetworkMgr.getInstance().removeOnApiCallFinishedListener(
      onApiCallFinishedListener);
    if (listLoader != null) {
      NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
    }
  }


}
