/*
 * Reports a notification event to the tracking endpoint. The constructor fixes the event type and
 * group, and call() sends both as parameters and returns the parsed Activity response.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Activity;

public class TrackNotificationApi extends AbsApi<Activity> {
    /**
     * These are the two type strings defined here; the constructor stores whatever string it is
     * given without checking it against them.
     */
    public static final String TYPE_CLICK = "click";
    public static final String TYPE_DELIVERY = "delivery";
    public static final String URL = "http://api.example/coral_api/notification/track/";
    private static final long serialVersionUID = 1L;
    final String type;
    final String group;

    public TrackNotificationApi(String type, String group) {
        this.type = type;
        this.group = group;
    }

    @Override
    public ApiCallResponse<Activity> call(Context context) {
        final TreeMap<String, String> apiParams = new TreeMap<String, String>();
        // Both keys are put on every call, even when a value is null.
        apiParams.put("type", type);
        apiParams.put("group", group);
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(
                context,
                URL,
                apiParams));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
    }
}
