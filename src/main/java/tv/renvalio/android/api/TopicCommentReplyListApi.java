/*
 * Fetches the replies under one comment of a topic as a CommentReply array. Both ids are
 * substituted into the path. The inherited offset and limit, preset to 0 and 10, are sent as query
 * parameters on a GET request built and run through ApiUtils.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.CommentReply;

public class TopicCommentReplyListApi extends AbsListApi<CommentReply> {

    public static final int DEFAULT_LIMIT = 10;
    public static final int DEFAULT_OFFSET = 0;
    private static final String URL = "http://api.example/app_api/v2/topic/:topicId/comment/:commentId/reply";
    private static final long serialVersionUID = 1L;
    private String topicId;
    private String commentId;

    public TopicCommentReplyListApi(String topicId, String commentId) {
        this.topicId = topicId;
        this.commentId = commentId;
        // No constructor takes paging values, so each instance starts at offset 0 with limit 10.
        offset = DEFAULT_OFFSET;
        limit = DEFAULT_LIMIT;
    }

    @Override
    public ApiCallResponse<CommentReply[]> call(Context context) {
        // Topic "t1" and comment "c9" give ".../topic/t1/comment/c9/reply"; a null id for either
        // makes replace throw NullPointerException.
        String url = URL.replace(":topicId", topicId).replace(":commentId", commentId);
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        url = ApiUtils.getApiUrl(context, url, params);
        HttpRequest httpRequest = new HttpRequest(url);
        return ApiUtils.getApiCallResponseByHttpRequest(
                context, this, httpRequest, CommentReply[].class);
    }

}
