/*
 * Sends the follow request for one series. The id is written into the path, no parameters are
 * passed, and ApiUtils parses the reply as a single Activity.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.Activity;

public class SeriesFollowApi extends AbsApi<Activity> {

	private final static String URL = "http://api.example/coral_api/series/:seriesId/follow";
	private static final long serialVersionUID = 1L;
	
	private final String seriesId;
	
	public SeriesFollowApi(String seriesId) {
		this.seriesId = seriesId;
	}
	
	@Override
	public ApiCallResponse<Activity> call(Context context) {
		String url = URL.replace(":seriesId", seriesId);

		// The parameter map is null, so everything the server receives is in the path.
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, null));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
	}

	public String getSeriesId() {
		return seriesId;
	}

}
