/*
 * Lists series tags under one tag, paged and filtered by series category. The constructor resolves
 * the tag into the path once. call() then sends limit, offset and the imploded categories, and
 * ApiUtils parses the SeriesTag array.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.SeriesTag;

public class SeriesTagApi extends AbsListApi<SeriesTag> {

	public final static int DEFAULT_LIMIT = 20;
	public final static int DEFAULT_OFFSET = 0;
	private static final long serialVersionUID = 1L;

	/**
	 * This is an instance field, not a constant, and the constructor overwrites it with the
	 * resolved path. Only the :tag placeholder with its colon is replaced, not the literal tag/
	 * segment before it.
	 */
	private String URL = "http://api.example/coral_api/tag/:tag/series_tag";

	private final String tag;
	private String[] seriesCategories;

	/**
	 * Takes limit before offset, the reverse of the other constructors here. The one-argument form
	 * gives limit 20, offset 0.
	 */
	public SeriesTagApi(String tag, int limit, int offset) {
		this.tag = tag;
		this.limit = limit;
		this.offset = offset;
		this.URL = URL.replace(":tag", this.tag);
	}

	public SeriesTagApi(String tag) {
		this(tag, DEFAULT_LIMIT, DEFAULT_OFFSET);
	}

	@Override
	public ApiCallResponse<SeriesTag[]> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put("limit", String.valueOf(this.limit));
		params.put("offset", String.valueOf(this.offset));
		params.put("seriesCategories",
				JavaLangUtils.implode(this.seriesCategories, ","));

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this,
				request, SeriesTag[].class);
	}

	public String[] getSeriesCategories() {
		return seriesCategories;
	}

	public void setSeriesCategories(String[] seriesCategories) {
		this.seriesCategories = seriesCategories;
	}

}
