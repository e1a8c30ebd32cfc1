/*
 * Shows a grid of channel navigation items that a list loader fills from a network API through a
 * grid adapter, caching the result under a fixed name. A spinning indicator runs while the first
 * load is in progress. The loader's success and failure callbacks stop the page-load timer once
 * and fade the popup out. A failure also shows a toast whose text depends on whether the network
 * is reachable, then closes the screen. The loader is registered with the shared network manager
 * in onCreate and unregistered in onDestroy.
 */
package tv.renvalio.android.ocher;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.Toast;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.ChannelNavigationListApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.ChannelItem;
import tv.renvalio.android.misc.PageLoadTimeReportUtil;
import tv.renvalio.android.ocher.widget.ChannelNavigationListAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class ChannelNavigationActivity extends BaseActivity {
  /**
   * Expiry passed with the cache name to setUpCache for the navigation list.
   */
  private static final long NAVIGATION_CACHE_EXPIRE_TIME = 1800000;
  private static String GA_PREFIX = "channelNavigation";

  private GridView gridView;
  private ChannelNavigationListAdapter listAdapter;
  private ChannelNavigationListApi listApi;
  private HHApiListLoader<ChannelItem> listLoader;
  /**
   * Guards the "openComplete" timer so that it is finished only once, whichever load callback
   * comes first.
   */
  private boolean pageLoadTimeTracked = false;

  /**
   * Fades out the loading popup; when the fade ends, it clears the indicator's animation and
   * removes the popup from layout with GONE, and fill-after keeps it faded until then.
   */
  private void hideLoadingNotification() {
    Animation animOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
    animOut.setFillBefore(true);
    animOut.setFillAfter(true);
    findViewById(R.id.PopupLoadingNotification).setAnimation(animOut);
    animOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        findViewById(R.id.LoadingIndicator).setAnimation(null);
        findViewById(R.id.PopupLoadingNotification).setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Closes the "open" timing and starts "openComplete", which the first load callback closes.
    PageLoadTimeReportUtil.init(GA_PREFIX);
    PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "open");
    PageLoadTimeReportUtil.startTrack(GA_PREFIX, "openComplete");

    setContentView(R.layout.channel_navigation);
    // When hasMeizuSmartBar reports true, the on-screen back button is hidden; otherwise it simply
    // finishes the activity.
    if (OcherUtils.hasMeizuSmartBar()) {
      findViewById(R.id.BtnBack).setVisibility(View.GONE);
    } else {
      findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
    }

    gridView = (GridView) findViewById(R.id.GridView);
    listAdapter = new ChannelNavigationListAdapter(this, GA_PREFIX);
    gridView.setAdapter(listAdapter);
    listApi = new ChannelNavigationListApi();
    // The loader ties the adapter, the grid and the API together and pushes loaded ChannelItems
    // into the adapter.
    listLoader = new HHApiListLoader<ChannelItem>(listAdapter, gridView, listApi);
    listLoader.setLoadOnce(true);
    listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
      @Override
      public void onStartLoading() {
      }

      @Override
      public void onLoadingSucceeded() {
        if (!pageLoadTimeTracked) {
          pageLoadTimeTracked = true;
          PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "openComplete");
        }
        // Only fades while the popup is still visible, so later callbacks don't restart the fade
        // on a hidden view.
        if (findViewById(R.id.PopupLoadingNotification).getVisibility() == View.VISIBLE) {
          hideLoadingNotification();
        }
      }

      @Override
      public void onLoadingFailed() {
        if (!pageLoadTimeTracked) {
          pageLoadTimeTracked = true;
          PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "openComplete");
        }
        if (findViewById(R.id.PopupLoadingNotification).getVisibility() == View.VISIBLE) {
          hideLoadingNotification();
        }
        String tips;
        // The toast blames the server when the network is reachable and the connection otherwise;
        // either way the screen is closed.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
          tips = "服务器开小差了，稍等一会吧...";
        } else {
          tips = "您的网络好像不给力哦～";
        }
        Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_LONG).show();
        finish();
      }

      @Override
      public void onLoadingFinished() {
      }
    });
    // NetworkMgr is a singleton, so this registration outlives the activity unless onDestroy
    // removes it.
    NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
    listLoader.setUpCache("ChannelNavigationCache", NAVIGATION_CACHE_EXPIRE_TIME);
    listLoader.setLoadOnce(true);
    // The indicator starts spinning before init() begins loading, and the load callbacks hide it.
    showLoadingNotification();
    listLoader.init();

    trackPageView(GA_PREFIX);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // listLoader is only assigned in onCreate, hence the null check before unregistering.
    if (listLoader != null) {
      NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
    }
  }

  /**
   * Drops any fade still set on the popup, so a pending fade can't hide it, and starts the
   * rotation on the indicator.
   */
  private void showLoadingNotification() {
    findViewById(R.id.PopupLoadingNotification).setAnimation(null);
    findViewById(R.id.LoadingIndicator).startAnimation(
        AnimationUtils.loadAnimation(this, R.anim.rotate));
  }
}
