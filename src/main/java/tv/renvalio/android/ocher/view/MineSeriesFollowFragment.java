/*
 * Shows a "my series" page with two parts: a header strip of up to MAX_AUTO_FOLLOW_SERIES_COUNT
 * auto-followed series and, below it, a paged list of followed series. loadUserData runs from
 * onResume whenever the account user id changes. It builds both requests against the user when one
 * is logged in and against the device otherwise. The strip request is started directly through
 * NetworkMgr; onApiCallFinishedListener picks out its result by comparing the response's API with
 * userFollowApi, and showAutoFollowedSeries fills the header slots. The list is driven by a new
 * HHApiListLoader on each load, and both listeners are removed from NetworkMgr in onDestroy.
 */
package tv.renvalio.android.ocher.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.DeviceActivityApi;
import tv.renvalio.android.api.UserActivityApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.ActivityDeviceSeriesAutoFollow;
import tv.renvalio.android.data.ActivityUserSeriesAutoFollow;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.misc.PageLoadTimeReportUtil;
import tv.renvalio.android.ocher.PlayRecordActivity;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.ocher.widget.ActivitySeriesFollowAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class MineSeriesFollowFragment extends Fragment {
	/**
	 * Used both as the request limit for the strip and as the count at which the strip's "more"
	 * link appears.
	 */
	private static final int MAX_AUTO_FOLLOW_SERIES_COUNT = 5;

	/**
	 * Disk-only caching, exact scaling and resetting the view before loading keep reused slots
	 * from showing a previous image while the new one loads.
	 */
	private static final DisplayImageOptions SERIES_DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.resetViewBeforeLoading(true)
			.build();

	private AbsListApi<Activity> listApi;
	private LayoutInflater inflater;
	private View view;

	/**
	 * Holds the latest strip request; onApiCallFinishedListener matches responses against it by
	 * identity.
	 */
	private AbsListApi<Activity> userFollowApi;
	/**
	 * Account user id that the current data was loaded for; it stays null until the first
	 * loadUserData.
	 */
	private String userId;

	private ActivitySeriesFollowAdapter listAdapter;

	private HHApiListLoader<Activity> listLoader;

	private static final String GA_PREFIX = "mineSeriesFollow";

	/**
	 * Reset on each load so the "loadFollowedSeries" timing ends at the first success or failure
	 * only.
	 */
	private boolean followedSeriesLoadTimeTracked = false;

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
		PageLoadTimeReportUtil.init("mineSeries");
		PageLoadTimeReportUtil.finishTrack("mineSeries", "open");
		inflater = mInflater;
		// initLayout must run before initData and before any load, since both listeners write into
		// the views it creates.
		initLayout();
		initData();
		return view;
	}

	private View header;
	private View footer;
	private TextView loadingIndicator;
	private ListView listView;
	private View autoFollowedSeriesContainer;
	private ViewGroup autoFollowedSeriesItemContainer;
	private View playRecordTitle;

	private void initLayout() {
		view = inflater.inflate(R.layout.mine_series_follow, null);
		
		listView = (ListView) view.findViewById(R.id.ListView);
		
		header = inflater.inflate(R.layout.mine_series_follow_header, null);
		// The play-record title and the two strip containers are shown or hidden together by
		// onApiCallFinishedListener.
		playRecordTitle = header.findViewById(R.id.PlayRecordTitle);
		autoFollowedSeriesContainer = header.findViewById(R.id.AutoFollowedSeriesContainer);

		autoFollowedSeriesItemContainer = (ViewGroup) header.findViewById(R.id.AutoFollowedSeriesItemContainer);

		((TextView) playRecordTitle.findViewById(R.id.Title)).setText("最近播放");
		playRecordTitle.findViewById(R.id.More).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity().getApplicationContext(), PlayRecordActivity.class);
				getActivity().startActivity(intent);

				// The "more" link opens the full play-record screen and records a click event.
				getBaseActivity().trackEvent(GA_PREFIX, "autoFollowedSeries_more.click");
			}

		});

		((TextView) header.findViewById(R.id.FollowTitle).findViewById(R.id.Title)).setText("我的收藏");
		// The follow-list section has no "more" link.
		header.findViewById(R.id.FollowTitle).findViewById(R.id.More).setVisibility(View.GONE);

		footer = inflater.inflate(R.layout.list_btn, null);
		footer.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
		loadingIndicator = (Button) footer.findViewById(R.id.Btn);

		listView = (ListView) view.findViewById(R.id.ListView);
		// Header and footer are added before setAdapter, which older Android versions require.
		listView.addHeaderView(header);

		listView.addFooterView(footer);

		listAdapter = new ActivitySeriesFollowAdapter((BaseActivity) getActivity(), GA_PREFIX);
		listView.setAdapter(listAdapter);
	}

	private void initData() {
		// Registered once per view creation; this strip-result listener lives until onDestroy.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// listLoader is still null if no load has run, e.g. when the fragment is destroyed before
		// its first resume.
		if (listLoader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
		}
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
	}

	private void showAutoFollowedSeries(Activity[] activities) {
		getBaseActivity().trackEvent(GA_PREFIX, "autoFollowedSeries.show");

		// Example: with 3 activities the "more" link is hidden; with 5 it is shown and an extra
		// show event is tracked.
		header.findViewById(R.id.PlayRecordTitle).findViewById(R.id.More)
					.setVisibility((activities.length < MAX_AUTO_FOLLOW_SERIES_COUNT) ? View.GONE : View.VISIBLE);

		if (activities.length >= MAX_AUTO_FOLLOW_SERIES_COUNT) {
			getBaseActivity().trackEvent(GA_PREFIX, "autoFollowedSeries_more.show");
		}

		// Loops over the slots present in the layout rather than over the data. Slot i shows
		// activities[i]; any slot beyond the data, or whose activity is neither auto-follow type,
		// is hidden and has its click listener cleared so a stale series cannot be opened.
		for (int i = 0; i < autoFollowedSeriesItemContainer.getChildCount(); i += 1) {
			final Series series;
			final View followedSeriesItem = autoFollowedSeriesItemContainer.getChildAt(i);

			Activity activityObject = null;
			if (i < activities.length) {
				activityObject = activities[i];
			}

			Series relatedObject = null;
			if (activityObject instanceof ActivityUserSeriesAutoFollow) {
				relatedObject = ((ActivityUserSeriesAutoFollow) activityObject).getRelatedObject();
			} else if (activityObject instanceof ActivityDeviceSeriesAutoFollow) {
				relatedObject = ((ActivityDeviceSeriesAutoFollow) activityObject).getRelatedObject();
			}

			if (relatedObject == null) {
				series = null;
			} else {
				series = relatedObject;
			}

			if (series == null) {
				followedSeriesItem.setVisibility(View.GONE);
				followedSeriesItem.setOnClickListener(null);
			} else {
				autoFollowedSeriesItemContainer.getChildAt(i).setVisibility(View.VISIBLE);

				// The requested image size comes from the list series image dimension resources.
				final String seriesImageUrl = series.getImageUrl(
                        getActivity().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.hs_global_list_series_image_width),
                        getActivity().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.hs_global_list_series_image_height)
                    );
				((ImageView) followedSeriesItem.findViewById(R.id.ImageView)).setImageResource(R.drawable.default_image_vertical);
				// The placeholder is set first, so a slot whose series has no image URL does not
				// keep an earlier image.
				if (!TextUtils.isEmpty(seriesImageUrl)) {
					ImageLoader.getInstance().displayImage(seriesImageUrl, (ImageView) followedSeriesItem.findViewById(R.id.ImageView), SERIES_DISPLAY_IMAGE_OPTIONS);
				}
				((TextView) followedSeriesItem.findViewById(R.id.Title)).setText(series.getName() + " ");

				// The click handler reads the series back from this tag instead of the loop
				// variable.
				followedSeriesItem.setTag(series);

				// Captured for the event name, e.g. "autoFollowedSeries_2.click" for the third
				// slot.
				final int index = i;
				followedSeriesItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Series series = (Series) v.getTag();
						if (series != null) {
							Intent intent = new Intent(getActivity(), SeriesActivity.class);
							intent.putExtra("seriesId", series.getId());
							intent.putExtra("series", series);
							startActivity(intent);

							getBaseActivity().trackEvent(GA_PREFIX, "autoFollowedSeries_" + index + ".click");
						}
					}

				});
			}
		}
	}

	private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {

		@Override
		public void onApiCallFinished(ApiCallResponse<?> response) {
			// Only the response for the current strip request is handled. Results of other APIs,
			// and of a request replaced by a later loadUserData, carry a different API object and
			// are ignored.
			if (response.getApi() == userFollowApi) {
				// The strip timing ends whatever the outcome.
				PageLoadTimeReportUtil.finishTrack("mineSeries", "loadAutoFollowedSeries");
				final Activity[] activities;
				// A failed call or null data is treated like an empty result.
				if (response.isSucceeded() && response.getData() != null) {
					activities = ((Activity[]) response.getData());
				} else {
					activities = null;
				}

				// With nothing to show, the title and both strip containers are hidden, leaving
				// only the follow list under the header.
				if (activities == null || activities.length == 0) {
					playRecordTitle.setVisibility(View.GONE);
					autoFollowedSeriesContainer.setVisibility(View.GONE);
					autoFollowedSeriesItemContainer.setVisibility(View.GONE);
				} else {
					playRecordTitle.setVisibility(View.VISIBLE);
					autoFollowedSeriesContainer.setVisibility(View.VISIBLE);
					autoFollowedSeriesItemContainer.setVisibility(View.VISIBLE);
					showAutoFollowedSeries(activities);
				}

			}
		}

	};

	@Override
	public void onResume() {
		super.onResume();

		// userId is null before the first load, so the first resume always loads; later resumes
		// reload only after the account changes.
		if (!AccountManager.getInstance().getUserId().equals(userId)) {
			loadUserData();
		}
	}

	private void loadUserData() {
		userId = AccountManager.getInstance().getUserId();
		// A non-empty user id selects the user activity API; otherwise the device API is used with
		// "-" as its first argument.
		if (!TextUtils.isEmpty(userId)) {
			userFollowApi = new UserActivityApi(userId, new int[] {
				110500,
			});
			userFollowApi.setLimit(MAX_AUTO_FOLLOW_SERIES_COUNT);

		} else {
			userFollowApi = new DeviceActivityApi("-", new int[] {
				110600,
			});
			userFollowApi.setLimit(MAX_AUTO_FOLLOW_SERIES_COUNT);
		}

		PageLoadTimeReportUtil.startTrack("mineSeries", "loadAutoFollowedSeries");
		// The result comes back through onApiCallFinishedListener, not through the list loader.
		NetworkMgr.getInstance().startSync(userFollowApi);

		// The follow list makes the same user-or-device choice, with its own activity type code.
		if (!TextUtils.isEmpty(userId)) {
			listApi = new UserActivityApi(userId, new int[] {
				110100
			});
		} else {
			listApi = new DeviceActivityApi("-", new int[] {
				110300
			});			
		}
		
		followedSeriesLoadTimeTracked = false;
		PageLoadTimeReportUtil.startTrack("mineSeries", "loadFollowedSeries");
		// The old loader is unregistered and its rows are cleared, so results for the previous
		// account no longer reach the adapter.
		if (listLoader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
			listAdapter.removeAll();
			listLoader = null;
		}
		// Always true after the block above, so every call builds a new loader around the new
		// listApi.
		if (listLoader == null) {
			listLoader = new HHApiListLoader<Activity>(listAdapter, listView, listApi);
			listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {

				@Override
				public void onLoadingFailed() {
					if ( !followedSeriesLoadTimeTracked ) {
						followedSeriesLoadTimeTracked = true;
						PageLoadTimeReportUtil.finishTrack("mineSeries", "loadFollowedSeries");
					}					
					// The failure text depends on whether the network is available at the moment
					// of failure.
					if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
						loadingIndicator.setText("服务器开小差了，稍等一会吧...");
					} else {
						loadingIndicator.setText("您的网络好像不给力哦～");
					}
				}

				@Override
				public void onLoadingFinished() {
					// Only the status text changes; the footer stays in the list.
					loadingIndicator.setText("没有更多了");
				}

				@Override
				public void onLoadingSucceeded() {
					if ( !followedSeriesLoadTimeTracked ) {
						followedSeriesLoadTimeTracked = true;
						PageLoadTimeReportUtil.finishTrack("mineSeries", "loadFollowedSeries");
					}						
				}

				@Override
				public void onStartLoading() {
					loadingIndicator.setText("正在载入中，请稍候...");
				}

			});

			// This registration is undone in onDestroy or in the next loadUserData.
			NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
			listLoader.init();
		}
	}

	public BaseActivity getBaseActivity() {
		// Callers assume the fragment is attached to a BaseActivity, since the host is cast
		// without a check.
		return (BaseActivity) getActivity();
	}

}
