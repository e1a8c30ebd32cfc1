/*
 * Lists the tags a given user has participated in, as a Tag array. The user id is fixed at
 * construction and substituted into the :userId placeholder of the path. call then adds paging, a
 * fixed category of All and, when set, fields, and sends a GET request through ApiUtils.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Tag;

public class TagUserParticipatedApi extends AbsListApi<Tag> {

    public static final int DEFAULT_LIMIT = 20;
    public static final int DEFAULT_OFFSET = 0;
    private static final String URL = "http://api.example/coral_api/user/:userId/tag/participated";
    private static final long serialVersionUID = 1L;
    /**
     * Empty by default, which keeps fields out of the query; any other value, null included, is
     * sent.
     */
    private String fields = "";
    private String userId;

    public TagUserParticipatedApi(String userId,int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
        this.userId = userId;
    }

    public TagUserParticipatedApi(String userId) {
        this(userId, DEFAULT_OFFSET, DEFAULT_LIMIT);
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
        // A null userId makes String.replace throw NullPointerException before any request is
        // built.
        String url = URL.replace(":userId", userId);
        url = ApiUtils.getApiUrl(context, url, params);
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
