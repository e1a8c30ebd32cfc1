/*
 * Batches named counters and posts them in one request. Callers build up increments with addCount.
 * call then serializes the map as JSON into a single data parameter, empties the map and sends a
 * POST, and the reply is parsed as an Activity.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONObject;

import tv.renvalio.android.data.Activity;

public class CountApi extends AbsApi<Activity> {

    private static final String URL = "http://api.example/coral_api/counter/count";
    private static final long serialVersionUID = 1L;

    /**
     * Maps each key to its pending total; setData replaces the whole map, and both call and
     * getData act on whichever map is current.
     */
    private HashMap<String, Integer> data = new HashMap<String, Integer>();

    /**
     * Counts per key accumulate until the next call. Example: addCount("a") twice, then
     * addCount("a", 3), sends {"a":5}.
     */
    public void addCount(String key) {
        addCount(key, 1);
    }

    public void addCount(String key, int count) {
        if (data.containsKey(key)) {
            // Negative counts are summed like positive ones, so addCount(key, -2) after a total of
            // 5 leaves 3.
            count += data.get(key);
        }
        data.put(key, count);
    }

    @Override
    public ApiCallResponse<Activity> call(Context context) {
        // When nothing is pending, no request is made and the caller gets null instead of a
        // response object.
        if (data.size() == 0) {
            return null;
        }
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("data", new JSONObject(data).toString());
        // The map is cleared once the JSON string has been built, so any addCount after this point
        // starts the next batch.
        data.clear();
        HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context, URL, params), "POST");
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, httpRequest, Activity.class);
    }

    public HashMap<String, Integer> getData() {
        return data;
    }

    public void setData(HashMap<String, Integer> data) {
        this.data = data;
    }

}
