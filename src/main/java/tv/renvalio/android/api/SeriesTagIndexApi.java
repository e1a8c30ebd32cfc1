/*
 * Lists series tags under a tag id, paged and optionally filtered by series category. All state is
 * fixed at construction. call() substitutes the tag id into the path, adds limit, offset and any
 * non-empty categories, and returns the SeriesTag array that ApiUtils parses.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.SeriesTag;

public class SeriesTagIndexApi extends AbsListApi<SeriesTag> {

	private final static String URL = "http://api.example/coral_api/tag/:tagId/series_tag";
	private static final long serialVersionUID = 1L;
	
	public final static int DEFAULT_LIMIT = 20;
	public final static int DEFAULT_OFFSET = 0;
	
	private final String tagId;
	/**
	 * The field is final, but it holds the caller's array reference, so later edits to that array
	 * change what call() sends.
	 */
	private final String[] seriesCategories;
	
	public SeriesTagIndexApi(String tagId, String[] seriesCategories) {
		// Arguments run offset then limit. With two arguments the page is offset 0, limit 20.
		this(tagId, seriesCategories, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}
	
	public SeriesTagIndexApi(String tagId, String[] seriesCategories, int offset) {
		this(tagId, seriesCategories, offset, DEFAULT_LIMIT);
	}
	
	public SeriesTagIndexApi(String tagId, String[] seriesCategories, int offset, int limit) {
		this.tagId = tagId;
		this.offset = offset;
		this.limit = limit;
		this.seriesCategories = seriesCategories;
	}

	@Override
	public ApiCallResponse<SeriesTag[]> call(Context context) {
		String url = URL;
		url = url.replace(":tagId", tagId);

		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		
		if (seriesCategories != null && seriesCategories.length > 0) {
			params.put("seriesCategories", JavaLangUtils.implode(seriesCategories, ","));
		}

		HttpRequest request = new HttpRequest(
				ApiUtils.getApiUrl(context, url, params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, SeriesTag[].class);
	}
	
	public String getTagId() {
		return tagId;
	}

}
