/*
 * A dialog that searches series by keyword and lists the results for adding to a given Tag. init
 * builds the layout and wires three controls: a search button, the Enter key in the search field,
 * and a close button. It also adds a footer line that shows status messages. Each search calls
 * loadSeries, which builds a new HHApiListLoader over SeriesSearchApi, registers it with
 * NetworkMgr and starts loading, while the footer text follows the loader's callbacks. At most one
 * loader is registered at a time, and it is removed in onStop.
 */
package tv.renvalio.android.ocher.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.SeriesSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.widget.PopupAddSeriesToTagAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class PopupAddSeriesToTag extends Dialog {
	private static final String GA_PREFIX = "popupAddSeriesToTag";
	
	/**
	 * Used for system services, for the layout inflater, and for trackEvent and trackPageView.
	 */
	private final BaseActivity activity;
	private PopupAddSeriesToTagAdapter seriesAdapter;
	private ListView listView;
	private Button btnSearch;
	private TextView listIndicator;
	private HHApiListLoader<Series> seriesLoader;
	private String keyword;
	/**
	 * Fixed for the dialog's lifetime and handed to the adapter when it is built.
	 */
	private final Tag tag;

	/**
	 * All three constructors assign activity and tag before calling init, because init passes both
	 * to the adapter and uses activity for services and tracking.
	 */
	protected PopupAddSeriesToTag(BaseActivity activity, boolean cancelable,
			OnCancelListener cancelListener, Tag tag) {
		super(activity, cancelable, cancelListener);
		this.activity = activity;
		this.tag = tag;
		init();
	}

	public PopupAddSeriesToTag(BaseActivity activity, int theme, Tag tag) {
		super(activity, theme);
		this.activity = activity;
		this.tag = tag;
		init();
	}

	public PopupAddSeriesToTag(BaseActivity activity, Tag tag) {
		super(activity);
		this.activity = activity;
		this.tag = tag;
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// setContentView must come before the findViewById calls below, which search the dialog's
		// content.
		setContentView(R.layout.popup_add_series_to_tag);
		
		listView = (ListView) findViewById(R.id.List);
		seriesAdapter = new PopupAddSeriesToTagAdapter(activity, GA_PREFIX, tag);

		btnSearch = (Button) findViewById(R.id.BtnSearch);

		View listFooter = inflater.inflate(R.layout.popup_list_indicator, null);
		listIndicator = (TextView) listFooter.findViewById(R.id.Msg);

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editor = (EditText) findViewById(R.id.TxtSearch);
				// An empty field does nothing: the keyboard stays open, no search starts and no
				// event is tracked.
				if (editor.getText().length() > 0) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
					keyword = editor.getText().toString();
					loadSeries(keyword);
					
					activity.trackEvent(GA_PREFIX, "search_" + keyword);
				}
			}
		});
		
    	((EditText) this.findViewById(R.id.TxtSearch)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
		        
		    	// Only an Enter key-down event starts a search. Callbacks with a null event return
		    	// false and are left to the default handling.
		    	if ((event != null) &&
		    			(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
		    			(event.getAction() == KeyEvent.ACTION_DOWN)) {
		    		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		    		keyword = v.getText().toString();
		    		loadSeries(keyword);
		    		
					activity.trackEvent(GA_PREFIX, "search_" + keyword);
					handled = true;
		    	}
		        return handled;
			}
		});
		
		this.findViewById(R.id.BtnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editor = (EditText) findViewById(R.id.TxtSearch);
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
				
				PopupAddSeriesToTag.this.dismiss();
			}
		});

		// This footer text asks for a keyword and stays until the first search changes it.
		listIndicator.setText("请输入查询关键字。");

		listView.setDivider(null);
		// As with header views, the footer is added before setAdapter.
		listView.addFooterView(listFooter);
		listView.setAdapter(seriesAdapter);
		
		activity.trackPageView(GA_PREFIX);
	}

	private void loadSeries(String keyword) {
		// Unregisters the previous loader so that at most one loader is registered with NetworkMgr
		// at a time.
		if (this.seriesLoader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(this.seriesLoader);
		}

		SeriesSearchApi api = new SeriesSearchApi(keyword);
		// Each search builds a new loader over the same adapter and list.
		this.seriesLoader = new HHApiListLoader<Series>(seriesAdapter, listView, api);
		this.seriesLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
			@Override
			public void onLoadingFailed() {
				// On failure, the message depends on whether the network is available: a
				// server-busy message if it is, and a poor-network message if it is not.
				if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
					listIndicator.setText("服务器开小差了，稍等一会吧...");
				} else {
					listIndicator.setText("您的网络好像不给力哦～");
				}
			}

			@Override
			public void onLoadingFinished() {
				listIndicator.setText("没有更多电视剧了...");
			}

			@Override
			public void onLoadingSucceeded() {
				listIndicator.setText("");
			}

			@Override
			public void onStartLoading() {
				listIndicator.setText("正在载入中，请稍候...");
			}
		});
		// The loader is registered before init and load are called.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(this.seriesLoader);

		this.seriesLoader.init();
		this.seriesLoader.load();
	}

	@Override
	public void onStop() {
		// The registered loader is removed when the dialog stops; a later search registers a new
		// one.
		super.onStop();
		if (this.seriesLoader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(this.seriesLoader);
		}
	}
}
