/*
 * Requests the list of sticky topics, optionally narrowed to one related object, and returns them
 * as a Topic[] response. Unlike the list APIs here, it sends no paging parameters.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Topic;

public class TopicStickApi extends AbsApi<Topic[]> {
    private static final String URL = "http://api.example/coral_api/topic/sticky";
    private static final long serialVersionUID = 1L;
    private String relatedObjectId = null;

    @Override
    public ApiCallResponse<Topic[]> call(Context context) {
        TreeMap<String, String> apiParams = new TreeMap<String, String>();
        // Null and empty ids are both skipped, so an unset id leaves the map empty and no
        // parameters are sent.
        if (this.relatedObjectId != null && !"".equals(this.relatedObjectId)) {
            apiParams.put("relatedObjectId", this.relatedObjectId);
        }
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context,
                TopicStickApi.URL, apiParams));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Topic[].class);
    }

    public String getRelatedObjectId() {
        return relatedObjectId;
    }

    public void setRelatedObjectId(String relatedObjectId) {
        this.relatedObjectId = relatedObjectId;
    }
}
