/*
 * Requests one page of experts for a series. call() fills the series id into the path, adds limit
 * and offset, and returns the SeriesExpert array that ApiUtils parses.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.SeriesExpert;

public class SeriesExpertIndexApi extends AbsListApi<SeriesExpert> {
	
	private final static String URL = "http://api.example/renvalio_api/v1/series/:seriesId/expert/";
	private static final long serialVersionUID = 1L;
	
	public final static int DEFAULT_LIMIT = 20;
	public final static int DEFAULT_OFFSET = 0;
	
	private final String seriesId;
	
	/**
	 * Unlike the other list requests, this constructor does not assign limit or offset. They keep
	 * whatever values AbsListApi gives them until setLimit or setOffset is called.
	 */
	public SeriesExpertIndexApi(String seriesId) {
		this.seriesId = seriesId;
	}

	@Override
	public ApiCallResponse<SeriesExpert[]> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));

		HttpRequest request = new HttpRequest(
				ApiUtils.getApiUrl(context, URL.replace(":seriesId", seriesId), params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, SeriesExpert[].class);
	}

	public String getSeriesId() {
		return seriesId;
	}

}
