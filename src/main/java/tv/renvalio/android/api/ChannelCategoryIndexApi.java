/*
 * Requests the full list of channel categories from a fixed path and returns the reply parsed as a
 * ChannelCategory array. The request carries no parameters and the class holds no state.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.ChannelCategory;

public class ChannelCategoryIndexApi extends AbsListApi<ChannelCategory> {

    private static final String URL = "http://api.example/app_api/v1/channel/category/";
    private static final long serialVersionUID = 1L;

    public ChannelCategoryIndexApi() {
    }

    @Override
    public ApiCallResponse<ChannelCategory[]> call(Context context) {
        // Null is passed as the parameter map because nothing varies from one call to the next.
        HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context, URL, null));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, httpRequest, ChannelCategory[].class);
    }
}
