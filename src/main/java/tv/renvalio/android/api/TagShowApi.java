/*
 * Loads one tag by id as a single Tag. call substitutes the id into the :tagId placeholder of the
 * endpoint path. When there are any series categories, it adds them as one comma-joined parameter,
 * then sends a GET request through ApiUtils.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Tag;

public class TagShowApi extends AbsApi<Tag> {

    private final String[] seriesCategories;
    private static final String URL = "http://api.example/coral_api/tag/:tagId/";
    private static final long serialVersionUID = 1L;
    private final String tagId;

    public TagShowApi(String tagId, String[] seriesCategories) {
        this.tagId = tagId;
        this.seriesCategories = seriesCategories;
    }

    @Override
    public ApiCallResponse<Tag> call(Context context) {
        String url = URL;
        // String.replace throws NullPointerException for a null tagId. The template's trailing
        // slash stays after the id, so tag "42" gives ".../tag/42/".
        url = url.replace(":tagId", tagId);
        TreeMap<String, String> params = new TreeMap<String, String>();
        // A null array and an empty array both leave seriesCategories out of the query.
        if (seriesCategories != null && seriesCategories.length > 0) {
            params.put("seriesCategories",
                    JavaLangUtils.implode(seriesCategories, ","));
        }
        url = ApiUtils.getApiUrl(context, url, params);
        HttpRequest httpRequest = new HttpRequest(url);
        return ApiUtils.getApiCallResponseByHttpRequest(
                context, this, httpRequest, Tag.class);
    }

    public String getTagId() {
        return tagId;
    }

}
