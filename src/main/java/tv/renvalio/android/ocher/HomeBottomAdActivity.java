/*
 * Lists home bottom ad items fetched from the "home_bottom_ads" config list through
 * ConfigShowListApi. onCreate builds the list with a footer status button and wires a
 * HomeBottomAdAdapter to an HHApiListLoader. The loader's listener switches the footer between
 * loading and error text and hides it when loading finishes. The loader is set to load once,
 * registered with NetworkMgr in onCreate and removed in onDestroy.
 */
package tv.renvalio.android.ocher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.ConfigShowListApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.HomeBottomAdItem;
import tv.renvalio.android.ocher.widget.HomeBottomAdAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class HomeBottomAdActivity extends BaseActivity {
	private static final String GA_PREFIX = "app_promotion";
	private LayoutInflater inflater;

	private HomeBottomAdAdapter adapter;
	private ListView listView;
	private Button btnBottom;
	private HHApiListLoader<HomeBottomAdItem> loader;
	private ConfigShowListApi<HomeBottomAdItem> listApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_bottom_ad_list);

		inflater = (LayoutInflater) getSystemService(BaseActivity.LAYOUT_INFLATER_SERVICE);
		
		// When the smart-bar check is true the back icon is hidden; otherwise tapping the back
		// button finishes the activity.
		if (hasMeizuSmartBar()) {
			findViewById(R.id.BackIcon).setVisibility(View.GONE);
		} else {
			findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		// init the ui
		listView = (ListView) findViewById(R.id.List);
		listView.setDivider(null);
		View viewListFooter = inflater.inflate(R.layout.list_btn, null);
		viewListFooter.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
		btnBottom = (Button) viewListFooter.findViewById(R.id.Btn);
		listView.addFooterView(viewListFooter);

		adapter = new HomeBottomAdAdapter(this, GA_PREFIX);
		listView.setAdapter(adapter);

		// HomeBottomAdItem[].class gives the type of the results, and "home_bottom_ads" selects
		// which config list is fetched.
		listApi = new ConfigShowListApi<HomeBottomAdItem>(HomeBottomAdItem[].class, "home_bottom_ads");

		loader = new HHApiListLoader<HomeBottomAdItem>(adapter, listView, listApi);
		loader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
			public void onStartLoading() {
				btnBottom.setEnabled(false);
				btnBottom.setVisibility(View.VISIBLE);
				btnBottom.setText("正在载入中，请稍候...");
			}

			public void onLoadingSucceeded() {
			}

			public void onLoadingFinished() {
				btnBottom.setEnabled(true);
				btnBottom.setVisibility(View.GONE);
			}

			public void onLoadingFailed() {
				btnBottom.setEnabled(false);
				btnBottom.setVisibility(View.VISIBLE);

				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					btnBottom.setText("服务器开小差了，稍等一会吧...");
				} else {
					btnBottom.setText("您的网络好像不给力哦～");
				}
			}
		});
		loader.setLoadOnce(true);

		// Registered before init so finished API calls reach the loader; the matching removal is
		// in onDestroy.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(loader);
		loader.init();

		trackPageView(GA_PREFIX);
	}

	public void onDestroy() {
		super.onDestroy();
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(loader);
	}
}
