/*
 * Casts a vote for an existing tag, by id, on one series. It matches the unvote request except for
 * the path: both ids go in the path, no parameters are sent, and the reply is parsed as an
 * Activity.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.Activity;

public class SeriesTagVoteApi extends AbsApi<Activity> {

	private final static String URL = "http://api.example/coral_api/series/:seriesId/tag/:tagId/vote";
	private static final long serialVersionUID = 1L;
	
	private final String seriesId;
	private final String tagId;
	
	public SeriesTagVoteApi(String seriesId, String tagId) {
		this.seriesId = seriesId;
		this.tagId = tagId;
	}
	
	@Override
	public ApiCallResponse<Activity> call(Context context) {
		// For seriesId "7" and tagId "3" the url becomes .../series/7/tag/3/vote.
		String url = URL;
		url = url.replace(":seriesId", seriesId);
		url = url.replace(":tagId", tagId);

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, null));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
	}

	public String getSeriesId() {
		return seriesId;
	}

	public String getTagId() {
		return tagId;
	}

}
