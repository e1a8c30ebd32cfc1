/*
 * Asks the server for series suggestions that match a partial string. call() puts the text under
 * the key string, and ApiUtils returns the parsed Series array. No limit or offset is added to the
 * request here. requestTime is only held on the instance for callers, and call() does not send it.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Series;

public class SeriesCompletionSuggestApi extends AbsListApi<Series> {

	private final static String URL = "http://api.example/renvalio_api/v1/series/completion_suggest";
	private static final long serialVersionUID = 1L;
	
	public final static int DEFAULT_LIMIT = 20;
	public final static int DEFAULT_OFFSET = 0;
	
	private String string;
	private long requestTime;
	
	public SeriesCompletionSuggestApi() {
	}
	
	public SeriesCompletionSuggestApi(String string) {
		this.string = string;
	}

	@Override
	public ApiCallResponse<Series[]> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();

		// TreeMap accepts a null value, so an instance built with the no-arg constructor still
		// reaches getApiUrl with string mapped to null.
		params.put("string", string);

		HttpRequest request = new HttpRequest(
				ApiUtils.getApiUrl(context, URL, params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Series[].class);
	}

	public long getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}

}
