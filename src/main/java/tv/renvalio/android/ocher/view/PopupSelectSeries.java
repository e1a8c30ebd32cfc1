/*
 * Dialog listing series from a search API, with a footer line that reports loading, end-of-list
 * and failure states. A new loader is built and started in onStart and registered with NetworkMgr
 * for completion callbacks. It is unregistered again in onStop, so each start of the dialog runs a
 * fresh load.
 */
package tv.renvalio.android.ocher.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.SeriesSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.widget.PopupSelectSeriesAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class PopupSelectSeries extends Dialog {
	
	private static final String GA_PREFIX = "popupSelectSeries";

	private final BaseActivity activity;
	
	private ListView listView;
	private TextView listIndicator;
	private PopupSelectSeriesAdapter seriesAdapter;
	private HHApiListLoader<Series> listLoader;
	
	protected PopupSelectSeries(BaseActivity activity, boolean cancelable,
			OnCancelListener cancelListener) {
		super(activity, cancelable, cancelListener);
		this.activity = activity;
		init();
	}

	public PopupSelectSeries(BaseActivity activity, int theme) {
		super(activity, theme);
		this.activity = activity;
		init();
	}

	public PopupSelectSeries(BaseActivity activity) {
		super(activity);
		this.activity = activity;
		init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View listIndicatorViewContainer = inflater.inflate(R.layout.popup_list_indicator, null);
		// The indicator is inflated before the content view and later added as the list footer,
		// keeping the status text below the rows.
		setContentView(R.layout.popup_select_series);
		listView = (ListView)findViewById(R.id.List);
		listIndicator = (TextView)listIndicatorViewContainer.findViewById(R.id.Msg);
		seriesAdapter = new PopupSelectSeriesAdapter(activity, GA_PREFIX);
		findViewById(R.id.BtnClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		listView.setDivider(null);
		listView.addFooterView(listIndicatorViewContainer);
		listView.setAdapter(seriesAdapter);
		
		activity.trackPageView(GA_PREFIX);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A new loader is created on every start. The field then holds only the latest one, which
		// is the one onStop removes.
		SeriesSearchApi seriesSearchApi = new SeriesSearchApi(null);
		listLoader = new HHApiListLoader<Series>(seriesAdapter, listView, seriesSearchApi);
		listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
			
			@Override
			public void onStartLoading() {
				listIndicator.setText("正在载入中，请稍候...");
			}
			
			@Override
			public void onLoadingSucceeded() {
				// A successful page clears the indicator, and onLoadingFinished then replaces it
				// with the end-of-list message.
				listIndicator.setText("");
			}
			
			@Override
			public void onLoadingFinished() {
				listIndicator.setText("没有更多了...");
			}
			
			@Override
			public void onLoadingFailed() {
				if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
					listIndicator.setText("服务器开小差了，稍等一会吧...");
				} else {
					listIndicator.setText("您的网络好像不给力哦～");
				}
			}
		});
		listLoader.init();
		listLoader.load();
		
		// The listener is registered after load() has been called.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Assumes onStart ran first. Otherwise listLoader is still null when passed here.
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
	}
	
}
