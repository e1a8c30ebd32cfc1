/*
 * Searches tags using the keyword, ancestor tag ids, title and type array passed as intent extras,
 * and lists the results. onCreate reads the extras and then calls initCmp. initCmp falls back to
 * the keyword as the title, sets up back handling and the title view, configures a TagSearchApi,
 * and joins it to a TagAdapter and the list view through an HHApiListLoader. A footer button,
 * updated by OnListLoaderLoadListener, shows loading, end-of-list and error text. The loader is
 * registered with NetworkMgr before loading and removed in onDestroy before the superclass call.
 */
package tv.renvalio.android.ocher;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.TagSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.widget.TagAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class SearchTagActivity extends BaseActivity {
	private LayoutInflater inflater;
	private static final String GA_PREFIX = "SearchTagActivity";
	private ListView listView;
	private Button btnBottom;
	private HHApiListLoader<Tag> loader;
	private TagSearchApi searchApi;
	private TagAdapter adapter;
	//查询关键字
	private String keyword;
	private String ancestorTagIds;
	private String title;
	private int[] types;

	/**
	 * Needs the extras and inflater already set, so onCreate calls it last; e.g. a null title with
	 * keyword "abc" gives title "abc" and the page view "SearchTagActivity/tagList_abc".
	 */
	private void initCmp() {
		if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(keyword)) {
			title = keyword;
		}
		trackPageView(GA_PREFIX + "/tagList_" + title);
		if (hasMeizuSmartBar()) {
			findViewById(R.id.BackIcon).setVisibility(View.GONE);
		} else {
			findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					trackEvent(GA_PREFIX, "tagList_" + title + "_back");
					finish();
				}
			});
		}

		if (!TextUtils.isEmpty(title)) {
			TextView titleView = (TextView) findViewById(R.id.Title);
			titleView.setText(title);
		}

		// init the ui
		listView = (ListView) findViewById(R.id.List);
		View viewListFooter = inflater.inflate(R.layout.list_btn, null);
		btnBottom = (Button) viewListFooter.findViewById(R.id.Btn);

		searchApi = new TagSearchApi(keyword);
		// Ancestor ids and types are optional filters, applied only when the extras supply them.
		if (!TextUtils.isEmpty(ancestorTagIds)) {
			searchApi.setAncestorTagIds(ancestorTagIds);
		}
		if (types != null) {
			searchApi.setT(types);
		}

		View viewListFooter1 = inflater.inflate(R.layout.list_btn, null);
		Button btnFetchMore = (Button) viewListFooter1.findViewById(R.id.Btn);

		listView.setDivider(null);
		listView.addFooterView(viewListFooter1);

		// The adapter's tracking prefix includes the title, e.g. "SearchTagActivity_tagList_abc".
		adapter = new TagAdapter(this, GA_PREFIX + "_tagList_" + title);
		if (!TextUtils.isEmpty(keyword)) {
			// The keyword becomes the adapter's only series category.
			adapter.setSeriesCategories(new String[] { keyword });
		}
		loader = new HHApiListLoader<Tag>(adapter, listView, searchApi);
		loader.setOnLoadListener(new OnListLoaderLoadListener("标签搜索结果", btnFetchMore));

		NetworkMgr.getInstance().addOnApiCallFinishedListener(loader);

		listView.setAdapter(adapter);

		loader.init();
		loader.load();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		inflater = getLayoutInflater();

		keyword = getIntent().getStringExtra("keyword");
		ancestorTagIds = getIntent().getStringExtra("ancestorTagIds");
		title = getIntent().getStringExtra("title");
		types = getIntent().getIntArrayExtra("type");

		initCmp();
	}

	@Override
	protected void onDestroy() {
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(loader);
		super.onDestroy();
	}

	/**
	 * Updates the footer button text for each load state while keeping the button disabled in all
	 * of them.
	 */
	class OnListLoaderLoadListener implements HHApiListLoader.OnLoadListener {
		private final String displayText;
		private final Button bottomBtn;

		public OnListLoaderLoadListener(String displayText, Button bottomBtn) {
			this.displayText = displayText;
			this.bottomBtn = bottomBtn;
		}

		public void onStartLoading() {
			bottomBtn.setEnabled(false);
			bottomBtn.setText("正在载入中，请稍候...");
		}

		public void onLoadingSucceeded() {
		}

		/**
		 * Loading finished means there are no more pages, so the footer text says there is nothing
		 * more.
		 */
		public void onLoadingFinished() {
			bottomBtn.setEnabled(false);
			bottomBtn.setText("没有更多了...");
		}

		public void onLoadingFailed() {
			bottomBtn.setEnabled(false);
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				bottomBtn.setText("服务器开小差了，稍等一会吧...");
			} else {
				bottomBtn.setText("您的网络好像不给力哦～");
			}
		}
	}
}
