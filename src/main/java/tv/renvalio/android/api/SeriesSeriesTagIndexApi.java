/*
 * Lists the tags attached to one series, a page at a time, with an optional status filter. call()
 * substitutes the series id into the path, then adds limit, offset and, when set, the status
 * string, and ApiUtils returns the parsed SeriesTag array. The id and the filter are mutable, so
 * one instance can be pointed at another series.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.SeriesTag;

public class SeriesSeriesTagIndexApi extends
		AbsListApi<SeriesTag> {

	private final static String URL = "http://api.example/coral_api/series/:seriesId/series_tag";
	private static final long serialVersionUID = 1L;
	
	public final static int STATUS_NORMAL = 0; // 有效
	public final static int STATUS_INREVIEW = 1; // 审核中
	public final static int STATUS_INVALID = 2; // 无效
	
	public final static int DEFAULT_LIMIT = 20;
	public final static int DEFAULT_OFFSET = 0;
	
	private String seriesId;
	private String statuses;
	
	/**
	 * Starts with an empty series id and a page of offset 0, limit 20. The path carries no id
	 * until setSeriesId is used.
	 */
	public SeriesSeriesTagIndexApi() {
		this("", DEFAULT_OFFSET, DEFAULT_LIMIT);
	}
	
	public SeriesSeriesTagIndexApi(String seriesId, int offset, int limit) {
		this.seriesId = seriesId;
		this.offset = offset;
		this.limit = limit;
	}

	@Override
	public ApiCallResponse<SeriesTag[]> call(Context context) {
		String url = URL;
		url = url.replace(":seriesId", seriesId);

		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));

		// The filter is sent as given under the key status. The STATUS_ integers are not converted
		// here.
		if (statuses != null) {
			params.put("status", statuses);
		}

		HttpRequest request = new HttpRequest(
				ApiUtils.getApiUrl(context, url, params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, SeriesTag[].class);
	}

	public String getSeriesId() {
		return seriesId;
	}

	public String getStatuses() {
		return statuses;
	}

	public void setSeriesId(String seriesId) {
		this.seriesId = seriesId;
	}

	public void setStatuses(String statuses) {
		this.statuses = statuses;
	}

}
