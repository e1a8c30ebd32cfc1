/*
 * Fetches a page of comments for a topic from the v2 topic comment endpoint as a Comment array,
 * ten by default. The topic id is substituted into the path and the paging values go into the
 * query. An owner id set through setOwnerId before call adds an ownerId parameter, and ApiUtils
 * builds the URL and runs the GET request.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Comment;

public class TopicCommentListApi extends AbsListApi<Comment> {

    public static final int DEFAULT_LIMIT = 10;
    public static final int DEFAULT_OFFSET = 0;
    private static final String URL = "http://api.example/app_api/v2/topic/:topicId/comment";
    private static final long serialVersionUID = 1L;
    private boolean imageSupported;
    private String ownerId;
    private String topicId;

    public TopicCommentListApi(String topicId) {
        this(topicId, DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public TopicCommentListApi(String topicId, int offset) {
        this(topicId, offset, DEFAULT_LIMIT);
    }

    /**
     * Offset and limit are stored in fields inherited from AbsListApi, which call reads as the
     * paging parameters.
     */
    public TopicCommentListApi(String topicId, int offset, int limit) {
        this.topicId = topicId;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public ApiCallResponse<Comment[]> call(Context context) {
        // Topic id "t7" gives ".../v2/topic/t7/comment"; a null id makes String.replace throw
        // NullPointerException.
        String url = URL.replace(":topicId", topicId);
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        // TextUtils.isEmpty leaves out both null and empty owner ids. String.valueOf on a
        // non-empty string returns the same text.
        if (!TextUtils.isEmpty(ownerId)) {
            params.put("ownerId", String.valueOf(ownerId));
        }
        url = ApiUtils.getApiUrl(context, url, params);
        HttpRequest httpRequest = new HttpRequest(url);
        return ApiUtils.getApiCallResponseByHttpRequest(
                context, this, httpRequest, Comment[].class);
    }

    public String getOwnerId() {
        return ownerId;
    }

    public boolean isImageSupported() {
        return imageSupported;
    }

    public void setImageSupported(boolean imageSupported) {
        this.imageSupported = imageSupported;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }


}
