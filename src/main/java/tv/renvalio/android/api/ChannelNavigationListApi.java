/*
 * Fetches the channel navigation entries from a fixed path and parses them as a ChannelItem array.
 * Nothing has to be configured before call.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.ChannelItem;

public class ChannelNavigationListApi extends AbsListApi<ChannelItem> {

    private static final String URL = "http://api.example/app_api/v1/channel/navigation/";
    private static final long serialVersionUID = 1L;

    @Override
    public ApiCallResponse<ChannelItem[]> call(Context context) {
        // The map stays empty, so the inherited offset and limit are never sent; an empty map is
        // passed here, where the category request passes null.
        TreeMap<String, String> params = new TreeMap<String, String>();
        HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context,
                URL, params));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this,
                httpRequest, ChannelItem[].class);
    }
}
