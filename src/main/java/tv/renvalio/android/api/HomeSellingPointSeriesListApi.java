/*
 * Requests one page of selling-point featured series and returns them as a SellingPointSeries
 * array. Callers set the optional keyword, tags and excluded tags before call(). call() puts
 * whichever of them are set, plus the code and the paging window, into a sorted parameter map. It
 * hands that map to ApiUtils with the endpoint URL, and ApiUtils runs the request and maps the
 * response.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.SellingPointSeries;

public class HomeSellingPointSeriesListApi extends AbsListApi<SellingPointSeries> {
	public static final int DEFAULT_LIMIT = 20;
	public static final int DEFAULT_OFFSET = 0;

	private static final String URL = "http://api.example/renvalio_api/v1/channel/featured_series/selling_point";
	private static final long serialVersionUID = 1L;

	private String code;
	private String[] excludedTags;
	private String keyword;
	private String[] tags;

	public void setKeyword(final String keyword) {
		this.keyword = keyword;
	}

	/**
	 * The inherited limit and offset start at 20 and 0, so an unchanged instance asks for the
	 * first 20 entries.
	 */
	public HomeSellingPointSeriesListApi(final String code) {
		this.code = code;
        this.limit = DEFAULT_LIMIT;
        this.offset = DEFAULT_OFFSET;
	}

	@Override
	public ApiCallResponse<SellingPointSeries[]> call(final Context context) {
        TreeMap<String, String> params = new TreeMap<String, String>();

        // Null and empty keywords are both skipped; a non-empty one is sent under the key "q".
        if ( !TextUtils.isEmpty(keyword) )
        	params.put("q", keyword);

        // Tags are sent whenever the array is non-null, even if it has no elements. Excluded tags
        // below are sent only when the array has at least one element.
        if ( getTags() != null )
        	params.put("tags", JavaLangUtils.implode(getTags(), ","));

        if ( getExcludedTags() != null && getExcludedTags().length > 0 )
        	params.put("exludedTags", JavaLangUtils.implode(getExcludedTags(), ","));

        // The code is always put, even when it is null.
        params.put("code", getCode());
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));

        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, SellingPointSeries[].class);
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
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

	public void setExcludedTags(final String[] excludedTags) {
		this.excludedTags = excludedTags;
	}

	public void setTags(final String[] tags) {
		this.tags = tags;
	}

}
