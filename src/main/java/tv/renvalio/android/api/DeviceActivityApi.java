/*
 * Fetches one page of activity records for a device and parses them as an Activity array. The
 * device id and an optional integer filter t are fixed at construction, together with the
 * inherited offset and limit. call turns these into query parameters and a path segment, and it
 * resolves the special id "-" to this device's own id at call time.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Activity;

public class DeviceActivityApi extends AbsListApi<Activity> {

    private static final String URL = "http://api.example/coral_api/device/:deviceId/activity/";
    private static final long serialVersionUID = 1L;
    public static final int DEFAULT_OFFSET = 0;
    public static final int DEFAULT_LIMIT = 20;

    private final String deviceId;
    /**
     * When non-null, this array is sent as the t parameter after JavaLangUtils.implode joins it
     * with ","; null leaves the key out.
     */
    private final int[] t;

    public DeviceActivityApi(String deviceId, int[] t) {
        this(deviceId, t, DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public DeviceActivityApi(String deviceId, int[] t, int offset) {
        this(deviceId, t, offset, DEFAULT_LIMIT);
    }

    public DeviceActivityApi(String deviceId, int[] t, int offset, int limit) {
        this.deviceId = deviceId;
        this.t = t;
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public ApiCallResponse<Activity[]> call(Context context) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        // Only null is checked here, so an empty non-null array still adds a t key.
        if (t != null) {
            params.put("t", JavaLangUtils.implode(t, ","));
        }
        // A local copy is resolved so that the field keeps "-" and getDeviceId still returns it;
        // each call asks ApiUtils for the id again.
        String deviceId = this.deviceId;
        if ("-".equals(deviceId)) {
            deviceId = ApiUtils.getDeviceId(context);
        }

        String deviceId_placehold = ":deviceId";
        String requestURL = URL.replace(deviceId_placehold, deviceId);
        HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context,
                requestURL, params));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this,
                httpRequest, Activity[].class);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int[] getT() {
        return t;
    }

}
