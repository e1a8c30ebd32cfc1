/*
 * Sends a request with no parameters to the logout endpoint and maps the response to a Device.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.Device;

public class LogoutApi extends AbsApi<Device> {
	private static final String URL = "http://api.example/renvalio_api/v1/user/logout";
	private static final long serialVersionUID = 1L;

	@Override
	public ApiCallResponse<Device> call(final Context context) {

        // null is passed as the parameter map because this call has no arguments of its own to
        // send.
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, null));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Device.class);
	}

}
