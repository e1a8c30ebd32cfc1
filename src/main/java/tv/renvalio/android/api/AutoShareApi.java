/*
 * Fetches the auto-share setting with a signed GET and returns the parsed AutoShare or a failure
 * from ApiUtils.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.AutoShare;

/**
 * Reads the auto-share switches from the "auto_share" config entry.
 */
public class AutoShareApi extends AbsApi<AutoShare> {

	private static final String URL = "http://api.example/coral_api/config/auto_share";
	private static final long serialVersionUID = 1L;

	public AutoShareApi() {
	}

	@Override
	public ApiCallResponse<AutoShare> call(Context context) {
		// Null params still give appKey, appVersion, deviceId and sign, and getting deviceId may
		// register the device first.
		HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context, URL, null));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, httpRequest, AutoShare.class);
	}
}
