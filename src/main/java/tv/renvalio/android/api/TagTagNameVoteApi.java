/*
 * Sends the same PUT request to the same tag endpoint as TagCreateApi, with name, parent tag ids
 * and an optional intro as query parameters. It parses the reply as an Activity instead of a Tag.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Activity;

public class TagTagNameVoteApi extends AbsApi<Activity>{

    private final String parentTagIds;
    private final String name;
    private final String intro;

    public TagTagNameVoteApi(String tagId, String tagName, String intro) {
        this.parentTagIds = tagId;
        this.name = tagName;
        this.intro = intro;
    }

    private static final String URL = "http://api.example/coral_api/tag";
    private static final long serialVersionUID = 1L;

    @Override
    public ApiCallResponse<Activity> call(Context context) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        // A null name becomes the text "null" through String.valueOf, while a null parentTagIds is
        // stored as a null map value.
        params.put("name", String.valueOf(name));
        params.put("parentTagIds", parentTagIds);
        // An intro that is null or empty is not sent.
        if (intro != null && !intro.equals(""))
            params.put("intro", intro);
        String url = ApiUtils.getApiUrl(context, URL, params);
        HttpRequest httpRequest = new HttpRequest(url, "PUT");
        return ApiUtils.getApiCallResponseByHttpRequest(
            context, this, httpRequest, Activity.class);
    }

}
