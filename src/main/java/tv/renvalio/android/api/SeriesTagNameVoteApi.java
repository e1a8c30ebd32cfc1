/*
 * Votes for a tag by name and type on one series. The series id goes into the path, the name and
 * numeric type go into the query, and ApiUtils parses the reply as an Activity.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Activity;

public class SeriesTagNameVoteApi extends AbsApi<Activity> {

	private final static String URL = "http://api.example/coral_api/series/:seriesId/tag/vote";
	private static final long serialVersionUID = 1L;
	
	private final String seriesId;
	private final String tagName;
	private final Integer tagT;
	
	public SeriesTagNameVoteApi(String seriesId, String tagName, int tagT) {
		this.seriesId = seriesId;
		this.tagName = tagName;
		this.tagT = tagT;
	}
	
	@Override
	public ApiCallResponse<Activity> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// String.valueOf turns a null name into the text "null" rather than throwing. The int tagT
		// was boxed into an Integer by the constructor.
		params.put("name", String.valueOf(tagName));
		params.put("type", String.valueOf(tagT));

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL.replace(":seriesId", seriesId), params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
	}

	
}
