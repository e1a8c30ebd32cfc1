/*
 * Dialog that searches tags by keyword and lets the user attach one to the given series through
 * the list adapter. Edits to the search box are debounced through a shared static handler, which
 * reruns the search 500 ms after the last change, while the Enter key searches at once. Each
 * search replaces the previous loader, unregistering it from NetworkMgr before registering the new
 * one, so only the latest query gets completion callbacks. When the adapter reports an added tag,
 * the keyboard is hidden and the dialog is dismissed.
 */
package tv.renvalio.android.ocher.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.api.TagSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.widget.PopupAddTagToSeriesAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class PopupAddTagToSeries extends Dialog {
	
	/**
	 * The "what" code for the debounced search message posted to the shared handler.
	 */
	private static final int MSG_SEARCH_TAGS      = 0;
	
	private static final String GA_PREFIX = "popupAddTagToSeries";
	
	private final BaseActivity activity;
	private final Series series;
	
	private ListView listView;
	private TextView listIndicator;
	private PopupAddTagToSeriesAdapter tagAdapter;
	private HHApiListLoader<Tag> tagLoader;
	private String keyword;
	private String btnPosition;
	
	protected PopupAddTagToSeries(BaseActivity activity, boolean cancelable,
			OnCancelListener cancelListener, Series series) {
		super(activity, cancelable, cancelListener);
		this.activity = activity;
		this.series = series;
		init();
	}

	public PopupAddTagToSeries(BaseActivity activity, int theme, Series series) {
		super(activity, theme);
		this.activity = activity;
		this.series = series;
		init();
	}

	public PopupAddTagToSeries(BaseActivity activity, Series series) {
		super(activity);
		this.activity = activity;
		this.series = series;
		init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated on its own so its message view can show loading state below the
		// list rows.
		View listIndicatorViewContainer = inflater.inflate(R.layout.popup_list_indicator, null);
		setContentView(R.layout.popup_add_tag_to_series);
		listView = (ListView)findViewById(R.id.List);
		tagAdapter = new PopupAddTagToSeriesAdapter(activity,
				GA_PREFIX + (btnPosition == null ? "" : btnPosition), series);
		listIndicator = (TextView)listIndicatorViewContainer.findViewById(R.id.Msg);
		EditText searchView = (EditText)findViewById(R.id.TxtSearch);
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean consumed = false;
				// Only the Enter key-down event is handled, so the matching key-up does not
				// trigger a second search. Returning false for other events lets the editor treat
				// them normally.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {//回车键
					InputMethodManager imm = (InputMethodManager)
							activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					keyword = view.getText().toString();
					loadTags(keyword);
					consumed = true;
				}
				return consumed;
			}
		});
		
		((EditText)findViewById(R.id.TxtSearch)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// This clears every pending search message on the shared handler, whatever dialog
				// it carries, so only the newest edit triggers a search. For example, typing "ab"
				// quickly sends one search, for "ab", 500 ms after the last key.
				handler.removeMessages(MSG_SEARCH_TAGS);
				handler.sendMessageDelayed(handler.obtainMessage(MSG_SEARCH_TAGS, PopupAddTagToSeries.this),
						500);
			}
		});
		
		listView.setDivider(null);
		listView.addFooterView(listIndicatorViewContainer);
		listView.setAdapter(tagAdapter);
		// Starts with an empty keyword, which shows the prompt and an empty list without calling
		// the server.
		loadTags(null);
		tagAdapter.setOnTagAddedListener(new PopupAddTagToSeriesAdapter.OnTagAddedListener() {
			
			@Override
			public void onTagAdded(Series series, Tag tag) {
				InputMethodManager imm = (InputMethodManager)
						activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.TxtSearch)).getWindowToken(),
						0);
				dismiss();
			}
		});
		
		activity.trackPageView(GA_PREFIX
				+ (btnPosition == null ? "" : btnPosition));
	}
	
	private void loadTags(String keyword) {
		// Empty or null keywords skip the network entirely. They detach any running loader so its
		// late results stop arriving through NetworkMgr, then clear the list.
		if (TextUtils.isEmpty(keyword)) {
			listIndicator.setText("请输入查询关键字。");
			if (tagLoader != null) {
				NetworkMgr.getInstance().removeOnApiCallFinishedListener(tagLoader);
			}
			tagAdapter.setListData(new ArrayList<Tag>());
		} else {
			
			// The old loader is unregistered before it is replaced, since only the field's current
			// loader can be removed later in onStop.
			if (tagLoader != null) {
				NetworkMgr.getInstance().removeOnApiCallFinishedListener(tagLoader);
			}
			final TagSearchApi tagSearchApi = new TagSearchApi(keyword);
			tagSearchApi.setT(new int[] { 9 });
			tagLoader = new HHApiListLoader<Tag>(tagAdapter, listView, tagSearchApi);
			tagLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
				
				@Override
				public void onStartLoading() {
					listIndicator.setText("正在载入中，请稍候...");
				}
				
				@Override
				public void onLoadingSucceeded() {
					
				}
				
				@Override
				public void onLoadingFinished() {
					// The keyword is read from the search box at finish time rather than from the
					// loader's query, so it reflects what the user now sees.
					String keyword = ((EditText)findViewById(R.id.TxtSearch)).getText().toString();
					if (!TextUtils.isEmpty(keyword)) {
						List<Tag> tags = tagLoader.getData();
						boolean contained = false;
						for (Tag tag : tags) {
							if (keyword.equals(tag.getName())
									|| keyword.equals(tag.getDefaultTitle())) {
								contained = true;
								break;
							}
						}
						// When no loaded tag matches the typed text by name or default title, a
						// new Tag with that name is appended so the user can add it anyway. For
						// example, typing "abc" with results ["abcd"] yields ["abcd", "abc"].
						if (!contained) {
							Tag newTag = new Tag();
							newTag.setName(keyword);
							tags.add(newTag);
							tagLoader.setData(tags);
						}
					}
					listIndicator.setText("没有更多标签了...");
				}
				
				@Override
				public void onLoadingFailed() {
					// The failure message depends on whether the device has a network connection
					// at that moment.
					if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
						listIndicator.setText("服务器开小差了，稍等一会吧...");
					} else {
						listIndicator.setText("您的网络好像不给力哦～");
					}
				}
			});
			NetworkMgr.getInstance().addOnApiCallFinishedListener(tagLoader);
			tagLoader.init();
			tagLoader.load();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Only this dialog's pending searches are removed, so other dialogs sharing the static
		// handler keep theirs.
		handler.removeMessages(MSG_SEARCH_TAGS, this);
		if (tagLoader != null) {
			NetworkMgr.getInstance().removeOnApiCallFinishedListener(tagLoader);
		}
	}
	
	public void setBtnPosition(String btnPosition) {
		this.btnPosition = btnPosition;
	}
	
	/**
	 * A single static handler serves every instance. Each message carries its dialog in obj, and
	 * the instanceof check drops messages without one.
	 */
	private static final Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof PopupAddTagToSeries) {
				PopupAddTagToSeries contributeDialog = (PopupAddTagToSeries)msg.obj;
				switch (msg.what) {
				case MSG_SEARCH_TAGS:
					// The text is read when the message fires, not when it was posted, so the
					// search uses the box's latest content.
					String searchText = ((EditText)contributeDialog.findViewById(R.id.TxtSearch)).getText().toString();
					contributeDialog.loadTags(searchText);
					break;
				}
			}
		}
	};

}
