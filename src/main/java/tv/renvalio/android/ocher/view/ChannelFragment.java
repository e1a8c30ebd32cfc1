/*
 * Shows a list of channel blocks for one channel, or for the home page when the hosting activity's
 * intent carries no "channelId". onCreateView reads the intent and picks the tracking names. It
 * then builds the footer and list in initView before initData wires a ChannelBlockListAdapter, a
 * ChannelBlockListApi and an HHApiListLoader together and calls the loader's init. The loader is
 * registered with NetworkMgr while the view exists and is removed again in onDestroyView.
 * Page-load timing starts in onCreateView and ends at the first load success or failure.
 */
package tv.renvalio.android.ocher.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.ChannelBlockListApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.ChannelBlock;
import tv.renvalio.android.misc.CounterUtils;
import tv.renvalio.android.misc.PageLoadTimeReportUtil;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.widget.ChannelBlockListAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class ChannelFragment extends Fragment {
	private ChannelBlockListApi channelBlockListApi;

	private LayoutInflater inflater;
	private View view;

	private ChannelBlockListAdapter channelBlockListAdapter;
	private HHApiListLoader<ChannelBlock> listLoader;

	private String channelId;
	private String channelTitle;

	/**
	 * 60 * 1000 * 30 evaluates to 1,800,000; it is used only as the expiry of the home-page cache.
	 */
	private static final long HOME_ITEM_CACHE_EXPIRE_TIME = 60 * 1000 * 30;
	
	public final static String GA_PREFIX_CHANNEL="channel";
	public final static String GA_PREFIX_HOME="home";
	/**
	 * Replaced in onCreateView with "home" for the home page, otherwise "channel_" plus the title,
	 * e.g. "channel_News".
	 */
	private String gaPrefix = GA_PREFIX_CHANNEL;

	private String pageLoadTimePage = "channel";
	/**
	 * Guards the "openComplete" timing so that only the first success or failure callback finishes
	 * it.
	 */
	private boolean pageLoadTimeTracked = false;
	
	// listView
	private View footer;
	private Button loadingIndicator;
	private ListView listView;

	private void initData() {
		channelBlockListApi = new ChannelBlockListApi(channelId);
		// An empty id means the home page, which requests up to 50 blocks.
		if (TextUtils.isEmpty(channelId)) {
			channelBlockListApi.setLimit(50);
		}
		// Needs listView from initView, so initView must run before this method.
		channelBlockListAdapter = new ChannelBlockListAdapter((BaseActivity) getActivity(), gaPrefix, channelTitle);
		listView.setAdapter(channelBlockListAdapter);
		listLoader = new HHApiListLoader<ChannelBlock>(channelBlockListAdapter, listView, channelBlockListApi);
		listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {

			@Override
			public void onLoadingFailed() {
				
				if ( !pageLoadTimeTracked ) {
					pageLoadTimeTracked = true;
					PageLoadTimeReportUtil.finishTrack(pageLoadTimePage, "openComplete");
				}	
				
				// On failure the footer button stays visible but disabled, with one message when
				// the network is available and another when it is not.
				loadingIndicator.setEnabled(false);
				loadingIndicator.setVisibility(View.VISIBLE);
				if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
					loadingIndicator.setText("服务器开小差了，稍等一会吧...");
				} else {
					loadingIndicator.setText("您的网络好像不给力哦～");
				}

			}

			@Override
			public void onLoadingFinished() {
				// Once the loader reports it has finished, the footer with its status button is
				// removed from the list.
				listView.removeFooterView(footer);
			}

			@Override
			public void onLoadingSucceeded() {
				
				if ( !pageLoadTimeTracked ) {
					pageLoadTimeTracked = true;
					PageLoadTimeReportUtil.finishTrack(pageLoadTimePage, "openComplete");
				}
				
			}

			@Override
			public void onStartLoading() {
				loadingIndicator.setEnabled(false);
				loadingIndicator.setVisibility(View.VISIBLE);
				loadingIndicator.setText("正在载入中，请稍候...");
			}

		});

		// The home list is fetched only once and cached under "HomeChannelCache" for
		// HOME_ITEM_CACHE_EXPIRE_TIME.
		if (TextUtils.isEmpty(channelId)) {
			listLoader.setLoadOnce(true);
			listLoader.setUpCache("HomeChannelCache", HOME_ITEM_CACHE_EXPIRE_TIME);
		}

		// The loader gets finished API calls through NetworkMgr; this registration is undone in
		// onDestroyView.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
		listLoader.init();
	}

	private void initView() {
		footer = inflater.inflate(R.layout.list_btn, null);
		footer.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
		loadingIndicator = (Button) footer.findViewById(R.id.Btn);
		listView = (ListView) view.findViewById(R.id.ListView);

		// The footer is added before initData calls setAdapter, because older Android versions
		// reject addFooterView after setAdapter.
		listView.addFooterView(footer);
	}


	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
		inflater = mInflater;
		view = inflater.inflate(R.layout.channel_fragment, container, false);

		channelId = getActivity().getIntent().getStringExtra("channelId");
		channelTitle = getActivity().getIntent().getStringExtra("title");
		if (TextUtils.isEmpty(channelTitle)) {
			// The default title also feeds the adapter and the counter event name below.
			channelTitle = "首页";
		}
		
		if ( TextUtils.isEmpty(channelId) ) {
			pageLoadTimePage = "home";
			gaPrefix = GA_PREFIX_HOME;
		} else {
			gaPrefix = GA_PREFIX_CHANNEL + "_" + channelTitle;
		}
		
		pageLoadTimeTracked = false;
		// Timing sequence: reset the page, close the "open" step, then open "openComplete", which
		// the load listener closes.
		PageLoadTimeReportUtil.init(pageLoadTimePage);
		PageLoadTimeReportUtil.finishTrack(pageLoadTimePage, "open");
		PageLoadTimeReportUtil.startTrack(pageLoadTimePage,"openComplete");		
		
		initView();
		initData();

		// Counted on every view creation and keyed by the title, so the home page is counted under
		// the default title.
		CounterUtils.countEventByApiKey("Channel_" + channelTitle + ".show");

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration made in initData on each view creation.
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
	}

}
