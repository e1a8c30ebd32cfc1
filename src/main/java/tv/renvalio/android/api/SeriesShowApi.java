/*
 * Fetches one series by id, with optional extras chosen through setters: tag-type filtering and a
 * tag count for the embedded tags, and flags for preview and clip videos. call() adds only the
 * options that are set, so a bare instance sends just the id in the path. ApiUtils parses the
 * reply into a single Series.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.HttpRequest;

import java.util.SortedMap;
import java.util.TreeMap;

import tv.renvalio.android.data.Series;

public class SeriesShowApi extends AbsApi<Series> {

	private final static String URL = "http://api.example/coral_api/series/:seriesId/";
	private static final long serialVersionUID = 1L;
	
	private final String seriesId;
	private int[] seriesTagsT;
	private int seriesTagsLimit;
	private boolean includePreviewVideo;
	private boolean includeClipVideo;
	
	public SeriesShowApi(String seriesId) {
		this.seriesId = seriesId;
	}

	@Override
	public ApiCallResponse<Series> call(Context context) {
		SortedMap<String, String> params = new TreeMap<String, String>();

		// A null array leaves the key out. An empty array is still passed to implode.
		if (seriesTagsT != null) {
			params.put("seriesTags_t", JavaLangUtils.implode(seriesTagsT, ","));
		}
		
		// Zero (the default) or any negative value leaves the key out; a value of 5 is sent as
		// "5".
		if (seriesTagsLimit > 0) {
			params.put("seriesTags_limit", String.valueOf(seriesTagsLimit));
		}
		
		// Each flag is sent only as "true". False is expressed by leaving the key out, not by
		// sending "false".
		if (isIncludePreviewVideo()) {
			params.put("includePreviewVideo", "true");
		}
		
		if (isIncludeClipVideo()) {
			params.put("includeClipVideo", "true");
		}

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL.replace(":seriesId", seriesId), params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Series.class);
	}

	public String getSeriesId() {
		return seriesId;
	}

	public int getSeriesTagsLimit() {
		return seriesTagsLimit;
	}

	public int[] getSeriesTagsT() {
		return seriesTagsT;
	}

	public boolean isIncludeClipVideo() {
		return includeClipVideo;
	}

	public boolean isIncludePreviewVideo() {
		return includePreviewVideo;
	}

	public void setIncludeClipVideo(boolean includeClipVideo) {
		this.includeClipVideo = includeClipVideo;
	}

	public void setIncludePreviewVideo(boolean includePreviewVideo) {
		this.includePreviewVideo = includePreviewVideo;
	}

	public void setSeriesTagsLimit(int seriesTagsLimit) {
		this.seriesTagsLimit = seriesTagsLimit;
	}

	public void setSeriesTagsT(int[] seriesTagsT) {
		this.seriesTagsT = seriesTagsT;
	}

}
