/*
 * Fetches one page of tags from the tag actors endpoint as a Tag array. The constructors only fill
 * the inherited offset and limit. call turns those two values into query parameters, builds the
 * URL through ApiUtils, and passes the GET request to ApiUtils to run and parse.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Tag;

public class TagActorApi extends AbsListApi<Tag> {

    public static final int DEFAULT_LIMIT = 10;
    public static final int DEFAULT_OFFSET = 0;
    private static final String URL = "http://api.example/coral_api/tag/actors";
    private static final long serialVersionUID = 1L;

    public TagActorApi() {
        this(DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public TagActorApi(int offset) {
        this(offset, DEFAULT_LIMIT);
    }

    public TagActorApi(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public ApiCallResponse<Tag[]> call(Context context) {
        // A TreeMap keeps its keys sorted, so iterating over it yields limit before offset
        // whatever order they were put in.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        String url = ApiUtils.getApiUrl(context, URL, params);
        HttpRequest httpRequest = new HttpRequest(url);
        return ApiUtils.getApiCallResponseByHttpRequest(
                context, this, httpRequest, Tag[].class);
    }

}
