/*
 * Requests playback information for one section of a video at a given quality. call puts the video
 * id into the path and sends section, quality and a fixed deviceType, replacing the -1 marker set
 * by the constructor with defaults. It then has ApiUtils map the response to a VideoPlayInfo.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.VideoPlayInfo;

public class VideoPlayInfoApi extends AbsApi<VideoPlayInfo> {
	private static final String URL = "http://x.service.example/app_api/v1/video/:videoId/play_info/";
	private static final long serialVersionUID = 1L;
	
	private final String videoId;
	// -1 means unset; a default is sent instead
	private int sectionNumber;
	private int quality;

	public VideoPlayInfoApi(String videoId) {
		// videoId is final, but section and quality can still change through the setters between
		// calls.
		this.videoId = videoId;
		this.sectionNumber = -1;
		this.quality = -1;
	}

	@Override
	public ApiCallResponse<VideoPlayInfo> call(Context context) {
		String url = URL.replace(":videoId", this.videoId);

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("sectionNumber", String.valueOf(sectionNumber == -1 ? 0 : sectionNumber));
		// Unset quality defaults to 1 here, while VideoDownloadInfoApi defaults it to 3. With no
		// setters called, the parameters are sectionNumber=0 and quality=1.
		params.put("quality", String.valueOf(quality == -1 ? 1 : quality));
		params.put("deviceType", String.valueOf(1003));
		
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this,
				request, VideoPlayInfo.class);
	}

	public int getQuality() {
		return quality;
	}

	public int getSectionNumber() {
		return sectionNumber;
	}

	public String getVideoId() {
		return videoId;
	}
	
	public void setQuality(int quality) {
		this.quality = quality;
	}

	public void setSectionNumber(int sectionNumber) {
		this.sectionNumber = sectionNumber;
	}

}
