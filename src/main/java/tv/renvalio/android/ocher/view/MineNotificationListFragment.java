/*
 * Lists the current account's notifications above a footer button that shows load status.
 * onCreateView builds the list with a fresh NotificationAdapter and drops any loader left from an
 * earlier view. onResume calls loadData whenever the account user id differs from the one last
 * loaded. The first load creates and registers an HHApiListLoader; later loads clear the adapter
 * and reload it. onPause passes read state to the adapter, and onDestroy unregisters the loader
 * from NetworkMgr.
 */
package tv.renvalio.android.ocher.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.NotificationIndexApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Notification;
import tv.renvalio.android.misc.PageLoadTimeReportUtil;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.widget.NotificationAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class MineNotificationListFragment extends Fragment {
	private static final String GA_PREFIX = "mineNotificationList";
	private NotificationAdapter notificationAdapter;
	private NotificationIndexApi listApi;
	private LayoutInflater inflater;
	private View view;
	private String userId;
	private Button btnNotificationBottom;
	/**
	 * Reset in each loadData so the "loadData" timing is finished once per load.
	 */
	private boolean loadTimeTracked = false;
	private ListView notificationListView;
	private HHApiListLoader<Notification> listLoader;

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
		PageLoadTimeReportUtil.init("mineNotification");
		PageLoadTimeReportUtil.finishTrack("mineNotification", "open");
		inflater = mInflater;
		view = inflater.inflate(R.layout.notification_list, null);
		view.findViewById(R.id.TitleBar).setVisibility(View.GONE);

		View topicBottom = inflater.inflate(R.layout.list_btn, null);
		btnNotificationBottom = (Button) topicBottom.findViewById(R.id.Btn);
		topicBottom.findViewById(R.id.CopyRightText).setVisibility(View.GONE);

		notificationListView = (ListView) view.findViewById(R.id.NotificationListView);
		notificationListView.setDivider(null);
		notificationListView.addFooterView(topicBottom);
		notificationAdapter = new NotificationAdapter((BaseActivity) getActivity(), GA_PREFIX);
		notificationListView.setAdapter(notificationAdapter);
		// A loader kept from a previous view still points at the old adapter and list. It is
		// unregistered and dropped, and clearing userId makes the next onResume call loadData,
		// which builds a new loader for the new views.
		if (listLoader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
			listLoader = null;
			userId = null;
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration made in loadData.
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, so read state reaches the adapter each time the screen leaves the
		// foreground.
		notificationAdapter.updateReadedNotificationIds();
	}

	@Override
	public void onResume() {
		super.onResume();

		// userId is null before the first load, so the first resume always loads; later resumes
		// reload only after the account changes.
		if (!AccountManager.getInstance().getUserId().equals(userId)) {
			loadData();
		}
	}

	private void loadData() {
		userId = AccountManager.getInstance().getUserId();
		loadTimeTracked = false;
		// Finished by whichever of the success or failure callbacks fires first for this load.
		PageLoadTimeReportUtil.startTrack("mineNotification", "loadData");

		if (listLoader == null) {
			listApi = new NotificationIndexApi();
			listApi.setNeedMarkAsRead(false);

			listLoader = new HHApiListLoader<Notification>(notificationAdapter, notificationListView, listApi);
			listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {

				@Override
				public void onLoadingFailed() {
					if ( !loadTimeTracked ) {
						loadTimeTracked = true;
						PageLoadTimeReportUtil.finishTrack("mineNotification", "loadData");
					}					
					// The failure text depends on whether the network is available at the moment
					// of failure.
					btnNotificationBottom.setEnabled(false);
					if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
						btnNotificationBottom.setText("服务器开小差了，稍等一会吧...");
					} else {
						btnNotificationBottom.setText("您的网络好像不给力哦～");
					}
				}

				@Override
				public void onLoadingFinished() {
					// The footer stays in the list here, and its button becomes an end-of-list
					// note.
					btnNotificationBottom.setText("没有更多了");
				}

				@Override
				public void onLoadingSucceeded() {					
					if ( !loadTimeTracked ) {
						loadTimeTracked = true;
						PageLoadTimeReportUtil.finishTrack("mineNotification", "loadData");
					}						
				}

				@Override
				public void onStartLoading() {
					btnNotificationBottom.setEnabled(false);
					btnNotificationBottom.setText("正在载入中，请稍候...");
				}

			});

			NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
			listLoader.init();
		} else {
			// On an account change the existing loader and API are reused; the old rows are
			// removed first so they are not mixed with the new account's rows.
			notificationAdapter.removeAll();
			listLoader.reload();
		}
	}

}
