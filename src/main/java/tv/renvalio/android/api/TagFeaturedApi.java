/*
 * Fetches a page of featured tags as a Tag array, 20 from offset 0 by default. Paging values come
 * from the inherited offset and limit set by the constructors. An optional key set through setKey
 * before call is added to the query.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Tag;

public class TagFeaturedApi extends AbsListApi<Tag> {

    public static final int DEFAULT_LIMIT = 20;
    public static final int DEFAULT_OFFSET = 0;
    private static final String URL = "http://api.example/coral_api/tag/featured";
    private static final long serialVersionUID = 1L;
    /**
     * Stays null until setKey is called, and a null key keeps the parameter out of the request.
     */
    private String key;

    public TagFeaturedApi() {
        this(DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public TagFeaturedApi(int offset) {
        this(offset, DEFAULT_LIMIT);
    }

    public TagFeaturedApi(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public ApiCallResponse<Tag[]> call(Context context) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        // Only null is skipped here, so an empty key is still sent as an empty key parameter.
        if (key != null) {
            params.put("key", key);
        }
        String url = ApiUtils.getApiUrl(context, URL, params);
        HttpRequest httpRequest = new HttpRequest(url);
        return ApiUtils.getApiCallResponseByHttpRequest(
                context, this, httpRequest, Tag[].class);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

}
