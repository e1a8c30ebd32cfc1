/*
 * Fetches one page of episode topics for a series, ordered by the sort value. call() substitutes
 * the series id into the path, then sends limit, offset and sort as query parameters, and ApiUtils
 * runs the request and parses a SeriesEpisodeTopic array. The series id and sort order can be
 * changed between calls, and limit and offset start at 10 and 0.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.SeriesEpisodeTopic;

public class SeriesEpisodeTopicListApi extends AbsListApi<SeriesEpisodeTopic> {

	private final static String URL = "http://api.example/renvalio_api/v1/series/:seriesId/series_episode_topic/";
	private static final long serialVersionUID = 1L;
	
	public final static int DEFAULT_LIMIT = 10;
	public final static int DEFAULT_OFFSET = 0;
	
	public final static String SORT_ASC = "asc";
	public final static String SORT_DESC = "desc";
	
	private String seriesId;
	/**
	 * Defaults to descending. setSort stores any string without checking it, so choosing SORT_ASC
	 * or SORT_DESC is up to the caller.
	 */
	private String sort = SORT_DESC;
	
	public SeriesEpisodeTopicListApi(String seriesId) {
		this.seriesId = seriesId;
		this.limit = DEFAULT_LIMIT;
		this.offset = DEFAULT_OFFSET;
	}
	
	@Override
	public ApiCallResponse<SeriesEpisodeTopic[]> call(Context context) {
		String url = URL.replace(":seriesId", seriesId);
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		params.put("sort", sort);
		
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, SeriesEpisodeTopic[].class);
	}

	public String getSeriesId() {
		return seriesId;
	}

	public String getSort() {
		return sort;
	}

	public void setSeriesId(String seriesId) {
		this.seriesId = seriesId;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

}
