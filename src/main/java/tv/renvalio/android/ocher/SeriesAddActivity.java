/*
 * Lets the user search for series by keyword and shows the matches in a list whose adapter is
 * bound to the Tag from the intent's "tag" extra. Typing schedules a search through a Handler
 * after a 500 ms pause. Pressing Enter hides the keyboard and searches at once. Both paths end in
 * loadSeries, which unregisters the previous loader from NetworkMgr and builds a fresh adapter,
 * API and HHApiListLoader. The loader's callbacks write status text into a list footer, and the
 * activity always reports result code 3 to its caller.
 */
package tv.renvalio.android.ocher;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.SeriesSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.widget.PopupAddSeriesToTagAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class SeriesAddActivity extends BaseActivity {
	
	/**
	 * Set as the result in init, so every later finish() returns this code to the caller, whether
	 * the user leaves through the back button or otherwise.
	 */
	public static final int RESULT_CODE = 3;
	
	ListView seriesList;
	private PopupAddSeriesToTagAdapter seriesAdapter;
	private HHApiListLoader<Series> seriesLoader;
	private TextView listIndicator;
	/**
	 * Last searched text, written both by the Enter handler and by the delayed Handler message.
	 */
	private String keyword;
	
	/**
	 * Read from the "tag" extra in onCreate and handed to every adapter built in loadSeries; it is
	 * null when the extra is absent.
	 */
	private Tag tag;
	
	private final String GA_PREFIX = "tag/add";
	
	private void init() {
		setResult(RESULT_CODE);
		seriesList = (ListView) findViewById(R.id.seriesList);
		LayoutInflater inflater = this.getLayoutInflater();
		// The footer's Msg view is the status line that the loader callbacks write to. The footer
		// is added before any adapter is set, which older platform versions require.
		View footerView = inflater.inflate(R.layout.popup_list_indicator, null);
		listIndicator = (TextView) footerView.findViewById(R.id.Msg);
		seriesList.setDivider(null);
		seriesList.addFooterView(footerView);
		
		// When the device check returns true the back button is hidden; otherwise tapping it
		// closes the activity.
		if (OcherUtils.hasMeizuSmartBar()) {
			(findViewById(R.id.BtnBack)).setVisibility(View.GONE);
		} else {
			(findViewById(R.id.BtnBack)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		((EditText) findViewById(R.id.TxtSearch)).
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the key-down of an Enter key starts a search. Editor actions that arrive
				// with a null KeyEvent, and key-ups, return false and are left to the system.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && 
						event.getAction() == KeyEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) SeriesAddActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					keyword = v.getText().toString();
					loadSeries(keyword);
					return true;
				}
				return false;
			}
		});
		((EditText) findViewById(R.id.TxtSearch)).
		addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				Log.i(GA_PREFIX, "handler send msg~");
				// Debounce: each edit cancels the pending search message and queues a new one 500
				// ms later. Typing "abc" quickly therefore yields one search for "abc", 500 ms
				// after the last key.
				handler.removeMessages(MSG_SEARCH_TAGS);
				Message msg = handler.obtainMessage(MSG_SEARCH_TAGS, SeriesAddActivity.this);
				handler.sendMessageDelayed(msg, 500);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// The keyboard is forced visible only if the search box actually took focus.
		if (((EditText) findViewById(R.id.TxtSearch)).requestFocus()) {
			getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
	
	private final int MSG_SEARCH_TAGS = 0;
	/**
	 * Reads the search box's text when the message is delivered, not when the edit happened, so a
	 * search always uses the latest text. onDestroy removes pending messages so this handler does
	 * not search after the activity is gone.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof SeriesAddActivity) {

				Log.i(GA_PREFIX, "hanlder get msg");
				
				SeriesAddActivity pa = (SeriesAddActivity) msg.obj;
				if (msg.what == MSG_SEARCH_TAGS) {
					keyword = ((EditText) pa.findViewById(R.id.TxtSearch))
							.getText().toString();

					Log.i(GA_PREFIX, "handle load series, keyword=" + keyword);
					
					loadSeries(keyword);
				}
			}
		}
	};
	
	/**
	 * Starts a search from scratch. The old loader is unregistered first, so it stops receiving
	 * NetworkMgr results. A new adapter then replaces the list contents. The new loader is
	 * registered before init() and load(), so it is listening when its own call finishes.
	 */
	private void loadSeries(String keyword){
		if (seriesLoader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(
					seriesLoader);
		}
		SeriesSearchApi seriesSearchApi = new SeriesSearchApi(keyword);
		seriesAdapter = new PopupAddSeriesToTagAdapter(this, GA_PREFIX, tag);
		seriesList.setAdapter(seriesAdapter);
		seriesLoader = new HHApiListLoader<Series>(seriesAdapter, seriesList,
				seriesSearchApi);
		seriesLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
			@Override
			public void onLoadingSucceeded() {
				listIndicator.setText("");
			}

			@Override
			public void onLoadingFinished() {
				listIndicator.setText("没有更多了...");
			}

			@Override
			public void onLoadingFailed() {
				// The failure text depends on connectivity: a server-error message when a network
				// is available, otherwise a no-network message.
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					listIndicator.setText("服务器开小差了，稍等一会吧...");
				} else {
					listIndicator.setText("您的网络好像不给力哦～");
				}
			}

			@Override
			public void onStartLoading() {
				listIndicator.setText("正在载入中，请稍候...");
			}
		});
		NetworkMgr.getInstance().addOnApiCallFinishedListener(seriesLoader);
		seriesLoader.init();
		seriesLoader.load();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_add_layout);
		tag = (Tag) getIntent().getSerializableExtra("tag");
		init();
	}

	@Override
	protected void onDestroy() {
		// Dropping the pending search message keeps the Handler from calling loadSeries after
		// destruction.
		handler.removeMessages(MSG_SEARCH_TAGS);
		if (seriesLoader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(
					seriesLoader);
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Hides the soft keyboard before closing, since init forces it visible.
		InputMethodManager inputManager = (InputMethodManager) 
		getSystemService(Context.INPUT_METHOD_SERVICE);     
		inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 
		                InputMethodManager.HIDE_NOT_ALWAYS); 
		super.finish();
	}
}
