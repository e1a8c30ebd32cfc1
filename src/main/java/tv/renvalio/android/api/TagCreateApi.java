/*
 * Asks the tag endpoint to create a tag and parses the reply as one Tag. The name, parent tag ids
 * and an optional intro are sent as query parameters on a PUT request.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Tag;

public class TagCreateApi extends AbsApi<Tag> {

    private static final String URL = "http://api.example/coral_api/tag";
    private static final long serialVersionUID = 1L;
    private final String parentTagIds;
    private final String name;
    private final String intro;

    public TagCreateApi(String tagId, String tagName, String intro) {
        this.parentTagIds = tagId;
        this.name = tagName;
        this.intro = intro;
    }

    @Override
    public ApiCallResponse<Tag> call(Context context) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        // String.valueOf turns a null name into the text "null", so a name parameter is always
        // present.
        params.put("name", String.valueOf(name));
        params.put("parentTagIds", parentTagIds);
        // An intro that is null or empty is left out rather than sent blank.
        if (intro != null && !intro.equals(""))
            params.put("intro", intro);
        String url = ApiUtils.getApiUrl(context, URL, params);
        HttpRequest httpRequest = new HttpRequest(url, "PUT");
        return ApiUtils.getApiCallResponseByHttpRequest(
            context, this, httpRequest, Tag.class);
    }

}
