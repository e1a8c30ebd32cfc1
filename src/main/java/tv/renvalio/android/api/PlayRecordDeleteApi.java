/*
 * Sends a request to the series remove_auto_follow endpoint, with the series id in its path, and
 * maps the response to an Activity.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.Activity;

public class PlayRecordDeleteApi extends AbsApi<Activity> {
	private static final String URL = "http://api.example/coral_api/series/:seriesId/remove_auto_follow";
	private static final long serialVersionUID = 1L;
	private final String seriesId;

	public PlayRecordDeleteApi(final String seriesId) {
		this.seriesId = seriesId;
    }

	@Override
	public ApiCallResponse<Activity> call(final Context context) {
		// The id replaces ":seriesId" as plain text, so "42" gives
		// ".../series/42/remove_auto_follow", and a null id makes String.replace throw
		// NullPointerException. No parameter map is sent.
		String url = URL.replace(":seriesId", seriesId);
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, null));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
	}

	public String getSeriesId() {
		return seriesId;
	}

}
