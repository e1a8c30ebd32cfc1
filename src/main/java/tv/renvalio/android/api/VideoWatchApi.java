/*
 * Records that a video was watched, optionally with a progress value. call puts the video id into
 * the path, adds progress only if it was set and has ApiUtils map the response to an Activity.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Activity;

public class VideoWatchApi extends AbsApi<Activity> {
	private static final String URL = "http://api.service.example/coral_api/video/:videoId/watch";
	private static final long serialVersionUID = 1L;
	
	private final String videoId;
	/**
	 * This is a boxed Integer so that null can mean not set. setProgress(120) sends progress=120,
	 * and setProgress(null) drops the parameter again.
	 */
	private Integer progress;

	public VideoWatchApi(String videoId) {
		super();
		this.videoId = videoId;
	}

	@Override
	public ApiCallResponse<Activity> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		if (progress != null) {
			params.put("progress", String.valueOf(progress));
		}
		String url = URL.replace(":videoId", this.videoId);
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
	}
	
	public String getVideoId() {
		return videoId;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

}
