/*
 * Shows the followed-series activity list for the signed-in user, for another user named by the
 * "userId" extra, or for the device when nobody is logged in. onCreate decides whether the page is
 * the viewer's own and picks the matching list API. It hands that API, an
 * ActivitySeriesFollowAdapter and the list view to an HHApiListLoader, whose listener drives a
 * footer status button. Only the viewer's own page offers the toggle that puts the adapter into
 * edit mode. The loader is registered with NetworkMgr in onCreate and removed in onDestroy.
 */
package tv.renvalio.android.ocher;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.DeviceActivityApi;
import tv.renvalio.android.api.UserActivityApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.data.Activity;
import tv.renvalio.android.ocher.widget.ActivitySeriesFollowAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

/**
 * 追剧列表
 *
 */
public class FollowedSeriesActivity extends PlayRecordActivity{
	private static final String GA_PREFIX = "followed_series";
	private ActivitySeriesFollowAdapter activityAutoFollowAdapter;
	private ListView listView;
	private Button btnBottom;
	
	private boolean isEdit = false;
	private ImageView editImage;
	/**
	 * True when the list shown is the viewer's own; it picks the title and decides whether the
	 * edit toggle is shown.
	 */
	private boolean selfPage = false;
	private String userId;
	
	private HHApiListLoader<Activity> listLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so it can be added as the list footer; it holds the status
		// button.
		View rootView = inflater.inflate(R.layout.list_btn, null);

		setContentView(R.layout.play_record);

		userId = getIntent().getStringExtra("userId");
		// An empty extra counts as the own page even when logged out; e.g. no extra and no login
		// gives selfPage true, the title 我追的剧 and the device API below.
		if(TextUtils.isEmpty(userId) || 
				(AccountManager.getInstance().isLogin() && userId.equals(AccountManager.getInstance().getUserId()))) {
			selfPage = true;
		}
		
		TextView titleView = (TextView) findViewById(R.id.Title);
		titleView.setText(selfPage ? "我追的剧" : "TA 追的剧");
		
		activityAutoFollowAdapter = new ActivitySeriesFollowAdapter(this,GA_PREFIX);
		
		//初始化UI
		listView = (ListView) this.findViewById(R.id.List);
		btnBottom = (Button) rootView.findViewById(R.id.Btn);
		rootView.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
		
		editImage = (ImageView) findViewById(R.id.play_record_edit);
		listView.setDivider(null);
		// The footer is added before setAdapter, since older Android versions reject addFooterView
		// once an adapter is set.
		listView.addFooterView(rootView);
		listView.setAdapter(activityAutoFollowAdapter);
		//list加载器
		AbsListApi<Activity> listApi;
		// The extra takes priority over the login; the logged-in id is used only when no extra is
		// given, and the device API with "-" is the last fallback.
		if(!TextUtils.isEmpty(userId)) {
			listApi = new UserActivityApi(userId, new int[] {110100});
		} else if (AccountManager.getInstance().isLogin() && !"".equals(AccountManager.getInstance().getUserId())){
			listApi = new UserActivityApi(AccountManager.getInstance().getUserId(), new int[] {110100});
		} else {
			listApi = new DeviceActivityApi("-", new int[] {110300});
		}
		
		listLoader = new HHApiListLoader<Activity>(activityAutoFollowAdapter, listView, listApi);
		listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
			public void onStartLoading() {
				btnBottom.setEnabled(false);
				btnBottom.setVisibility(View.VISIBLE);
				btnBottom.setText("正在载入中，请稍候...");
			}
			public void onLoadingSucceeded() {
			}
			public void onLoadingFinished() {
				btnBottom.setEnabled(false);
				btnBottom.setVisibility(View.GONE);
			}
			public void onLoadingFailed() {
				btnBottom.setEnabled(false);
				btnBottom.setVisibility(View.VISIBLE);

				// The failure text tells server trouble apart from having no network at all.
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					btnBottom.setText("服务器开小差了，稍等一会吧...");
				} else {
					btnBottom.setText("您的网络好像不给力哦～");
				}
			}
		});
		
		if(selfPage) {
			editImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each tap flips edit mode; the event is tracked only when entering it.
					isEdit = !isEdit;
					if (isEdit) {
						editImage.setImageResource(R.drawable.complete_btn);
						activityAutoFollowAdapter.setEdit(true);
						trackEvent("mine/" + GA_PREFIX, "edit");
					} else {
						editImage.setImageResource(R.drawable.edit_btn);
						activityAutoFollowAdapter.setEdit(false);
					}
				}
			});
		} else {
			editImage.setVisibility(View.GONE);
		}
		
		if (hasMeizuSmartBar()) {
			findViewById(R.id.BackIcon).setVisibility(View.GONE);
		} else {
			findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		// Registered before init and load so the loader is already listening when the call it
		// starts finishes.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
		listLoader.init();
		
		//加载
		listLoader.load();

		trackPageView("mine/" + GA_PREFIX);
	}

	public void onDestroy() {
		super.onDestroy();
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
	}
}
