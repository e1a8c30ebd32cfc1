/*
 * Batches field/key pairs and sends them in one request. add() groups keys under their field, and
 * call() serializes the whole map to JSON as the data parameter, empties the map, and returns the
 * parsed Activity response.
 */
package tv.renvalio.android.api;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.deserializer.DeserializerUtils;

public class UniqueCountApi extends AbsApi<Activity> {
    private static final String URL = "http://api.example/coral_api/counter/unique_count";
    private static final long serialVersionUID = 1L;
    private HashMap<String, List<String>> data = new HashMap<String, List<String>>();

    /**
     * Duplicate keys are kept, so adding ("f","k") twice gives {"f":["k","k"]}.
     */
    public void add(String field, String key) {
        if (!this.data.containsKey(field)) {
            this.data.put(field, new ArrayList<String>());
        }
        List<String> keys = this.data.get(field);
        keys.add(key);
    }

    @Override
    public ApiCallResponse<Activity> call(Context context) {
        // Returns null without sending when nothing has been added, so callers must handle a null
        // response.
        if (data.size() == 0) return null;

        TreeMap<String, String> params = new TreeMap<String, String>();
        try {
            params.put("data", DeserializerUtils.DEFAULT_OBJECT_MAPPER.writeValueAsString(data));
            // The map is cleared after serialization succeeds but before the request is sent, so
            // the keys are gone even if the request later fails. If writeValueAsString throws, the
            // data stays in the map and call() returns null.
            data.clear();
            HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));
            return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
        } catch (JsonProcessingException e) {
        }
        return null;
    }

    public HashMap<String, List<String>> getData() {
        return data;
    }

    public void setData(HashMap<String, List<String>> data) {
        this.data = data;
    }
}
