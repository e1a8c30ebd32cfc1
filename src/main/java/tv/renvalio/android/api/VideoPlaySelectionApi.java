/*
 * Asks the server which play options are available for a batch of videos. The ids are fixed at
 * construction, and the URL prefixes may be set afterwards. call joins each array into one
 * comma-separated parameter, always asks for play info with a fixed deviceType and has ApiUtils
 * map the response to an array of VideoPlaySelectionItem.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.VideoPlaySelectionItem;

public class VideoPlaySelectionApi extends AbsListApi<VideoPlaySelectionItem> {
	private static final String URL = "http://api.service.example/coral_api/video/play_selection";
	private static final long serialVersionUID = 1L;
	
	private final String[] videoIds;
	private String[] playableUrlPrefixes;
	
	public VideoPlaySelectionApi(String[] videoIds) {
		super();
		this.videoIds = videoIds;
	}

	@Override
	public ApiCallResponse<VideoPlaySelectionItem[]> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// A null array leaves its parameter out instead of sending an empty value.
		if (videoIds != null) {
			params.put("videoIds", JavaLangUtils.implode(videoIds, ","));
		}
		if (playableUrlPrefixes != null) {
			params.put("playableUrlPrefixes", JavaLangUtils.implode(playableUrlPrefixes, ","));
		}
		params.put("enablePlayInfo", "true");
		params.put("deviceType", String.valueOf(1003));
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, VideoPlaySelectionItem[].class);
	}

	public String[] getPlayableUrlPrefixes() {
		return playableUrlPrefixes;
	}

	public void setPlayableUrlPrefixes(String[] playableUrlPrefixes) {
		this.playableUrlPrefixes = playableUrlPrefixes;
	}

}
