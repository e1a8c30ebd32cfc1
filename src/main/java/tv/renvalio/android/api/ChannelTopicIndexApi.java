/*
 * Fetches one page of topics for a category and parses them as a Topic array. The constructors fix
 * the inherited offset and limit. Category, tag names and the image-only flag are set through
 * setters before call, which turns them into the path segment and optional query parameters.
 * Because these fields are mutable, one instance can be reconfigured and called again.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Topic;

public class ChannelTopicIndexApi extends AbsListApi<Topic> {

    private static final String URL = "http://api.example/app_api/v1/channel/topic/:category/";
    private static final long serialVersionUID = 1L;
    public static final int DEFAULT_OFFSET = 0;
    public static final int DEFAULT_LIMIT = 20;

    /**
     * No constructor sets the category, so setCategory must run before call, since String.replace
     * does not accept a null replacement.
     */
    private String category;
    private String[] tagNames;
    private boolean imageOnly;

    public ChannelTopicIndexApi() {
        this(DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public ChannelTopicIndexApi(int offset) {
        this(offset, DEFAULT_LIMIT);
    }

    public ChannelTopicIndexApi(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public ApiCallResponse<Topic[]> call(Context context) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        // The imageOnly key is added only when the flag is true; leaving it out stands for false.
        if (this.isImageOnly()) {
            params.put("imageOnly", "true");
        }
        // A null or empty array leaves out the tagNames key. Otherwise the names are joined by
        // JavaLangUtils.implode with "," as the separator into a single parameter value.
        if (getTagNames() != null && getTagNames().length > 0) {
            params.put("tagNames", JavaLangUtils.implode(getTagNames(), ","));
        }

        String category_placehold = ":category";
        String requestURL = URL.replace(category_placehold, category);
        HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context,
                requestURL, params));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this,
                httpRequest, Topic[].class);
    }

    public String getCategory() {
        return category;
    }

    public String[] getTagNames() {
        return tagNames;
    }

    public boolean isImageOnly() {
        return imageOnly;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setImageOnly(boolean imageOnly) {
        this.imageOnly = imageOnly;
    }

    public void setTagNames(String[] tagNames) {
        this.tagNames = tagNames;
    }
}
