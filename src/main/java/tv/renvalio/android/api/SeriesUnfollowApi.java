/*
 * Sends the unfollow request for one series, the counterpart of the follow request. It carries
 * only the id in the path, passes a null parameter map, and parses an Activity from the reply.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.Activity;

public class SeriesUnfollowApi extends AbsApi<Activity> {

	private final static String URL = "http://api.example/coral_api/series/:seriesId/unfollow";
	private static final long serialVersionUID = 1L;
	
	private final String seriesId;
	
	public SeriesUnfollowApi(String seriesId) {
		this.seriesId = seriesId;
	}
	
	@Override
	public ApiCallResponse<Activity> call(Context context) {
		// replace swaps every :seriesId occurrence, and the template has just one.
		String url = URL.replace(":seriesId", seriesId);

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, null));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
	}

	public String getSeriesId() {
		return seriesId;
	}

}
