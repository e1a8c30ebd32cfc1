/*
 * Builds and runs a paged request for the characters of one series. call() fills the series id
 * into the path template, sends limit and offset as query parameters, and hands the request to
 * ApiUtils, which returns the parsed Character array. Paging state lives on the instance, so a
 * caller sets offset and limit before each call.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class SeriesCharacterListApi extends AbsListApi<tv.renvalio.android.data.Character> {
	
	private final static String URL = "http://api.example/renvalio_api/v1/series/:seriesId/character/";
	private static final long serialVersionUID = 1L;
	
	private final String seriesId;

	private int limit;
	private int offset;
	
	public SeriesCharacterListApi(String seriesId) {
		this.seriesId = seriesId;
		this.limit = 10;
		this.offset = 0;
	}
	
	@Override
	public ApiCallResponse<tv.renvalio.android.data.Character[]> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		
		// For seriesId "42" the path becomes .../series/42/character/. A null seriesId makes
		// String.replace throw NullPointerException.
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL.replace(":seriesId", seriesId), params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, tv.renvalio.android.data.Character[].class);
	}

	@Override
	public int getLimit() {
		return limit;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	public String getSeriesId() {
		return seriesId;
	}

	@Override
	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public void setOffset(int offset) {
		this.offset = offset;
	}

}
