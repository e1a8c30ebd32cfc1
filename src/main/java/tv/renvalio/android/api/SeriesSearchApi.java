/*
 * Runs a keyword search over series, with optional tag filters and paging. The constructors fix
 * the keyword and the page, and the setters add include or exclude tag lists. call() turns all of
 * this into query parameters for ApiUtils, which returns the parsed Series array.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Series;

public class SeriesSearchApi extends AbsListApi<Series> {

	private final static String URL = "http://api.example/renvalio_api/v1/series/search";
	private static final long serialVersionUID = 1L;
	
	public final static int DEFAULT_LIMIT = 20;
	public final static int DEFAULT_OFFSET = 0;
	
	private final String keyword;
	private String[] tags;
	private String[] excludedTags;
	
	/**
	 * With one argument the page is offset 0, limit 20. The three-argument form takes offset
	 * before limit.
	 */
	public SeriesSearchApi(String keyword) {
		this(keyword, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}
	
	public SeriesSearchApi(String keyword, int offset) {
		this(keyword, offset, DEFAULT_LIMIT);
	}
	
	public SeriesSearchApi(String keyword, int offset, int limit) {
		this.keyword = keyword;
		this.offset = offset;
		this.limit = limit;
	}

	@Override
	public ApiCallResponse<Series[]> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put("q", keyword);

		// Any non-null tags array is sent, even an empty one. excludedTags below also needs at
		// least one element.
		if (tags != null) {
			params.put("tags", JavaLangUtils.implode(tags, ","));
		}

		if (excludedTags != null && excludedTags.length > 0) {
			params.put("exludedTags", JavaLangUtils.implode(excludedTags, ","));
		}

		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));

		HttpRequest request = new HttpRequest(
				ApiUtils.getApiUrl(context, URL, params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Series[].class);
	}
	
	public String[] getExcludedTags() {
		return excludedTags;
	}

	public String getKeyword() {
		return keyword;
	}

	public String[] getTags() {
		return tags;
	}

	public void setExcludedTags(String[] excludedTags) {
		this.excludedTags = excludedTags;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}
	
}
