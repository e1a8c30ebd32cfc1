/*
 * Lists the tags the current device has participated in, as a Tag array. call puts the paging
 * values and a fixed category of All into the query, and adds fields when it is not empty. It then
 * places the device id from ApiUtils into the endpoint path and sends a GET request.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Tag;

public class TagParticipatedApi extends AbsListApi<Tag> {

    public static final int DEFAULT_LIMIT = 20;
    public static final int DEFAULT_OFFSET = 0;
    private static final long serialVersionUID = 1L;
    /**
     * Starts empty, so no fields parameter is sent; setting it to any other value, null included,
     * makes call add it.
     */
    private String fields = "";

    public TagParticipatedApi(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public TagParticipatedApi() {
        this(DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    @Override
    public ApiCallResponse<Tag[]> call(Context context) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        params.put("category", "All");
        if (!"".equals(fields)) {
            params.put("fields", fields);
        }
        // The device id is spliced into the path as a segment rather than sent as a query
        // parameter.
        String deviceId = ApiUtils.getDeviceId(context);
        String url = ApiUtils.getApiUrl(context,
                "http://api.example/coral_api/device/" + deviceId + "/tag/participated",
                params);
        HttpRequest httpRequest = new HttpRequest(url);
        return ApiUtils.getApiCallResponseByHttpRequest(
                context, this, httpRequest, Tag[].class);
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }


}
