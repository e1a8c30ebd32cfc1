/*
 * Sends one device registration request to a fixed path with no parameters and parses the reply as
 * a Device.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.Device;

public class DeviceRegisterApi extends AbsApi<Device> {

    private static final long serialVersionUID = 1L;
    private static final String URL = "http://api.example/coral_api/device/register";

    public DeviceRegisterApi() {
    }

    @Override
    public ApiCallResponse<Device> call(Context context) {
        HttpRequest httpRequest = new HttpRequest(
                ApiUtils.getApiUrl(context, URL, null, false));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this,
                httpRequest, Device.class);
    }
}
