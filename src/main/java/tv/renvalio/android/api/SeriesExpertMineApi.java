/*
 * Fetches a single SeriesExpert record for one series from the expert/mine path. The request
 * carries no query parameters, only the series id in the path, and ApiUtils parses the reply into
 * one object rather than an array.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.SortedMap;
import java.util.TreeMap;

import tv.renvalio.android.data.SeriesExpert;

public class SeriesExpertMineApi extends AbsApi<SeriesExpert> {

	private final static String URL = "http://api.example/renvalio_api/v1/series/:seriesId/expert/mine/";
	private static final long serialVersionUID = 1L;
	
	private final String seriesId;
	
	public SeriesExpertMineApi(String seriesId) {
		this.seriesId = seriesId;
	}
	
	@Override
	public ApiCallResponse<SeriesExpert> call(Context context) {
		// The map is passed empty rather than null, unlike the follow and vote requests.
		SortedMap<String, String> params = new TreeMap<String, String>();

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL.replace(":seriesId", seriesId), params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, SeriesExpert.class);
	}

	public String getSeriesId() {
		return seriesId;
	}

}
