/*
 * Posts a reply to one comment of a topic. The topic and comment ids are fixed at construction and
 * placed into the path. The reply text is set later through setContent, and call() sends it as a
 * PUT whose response maps to a CommentReply.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.CommentReply;

public class NewCommentReplyApi extends AbsApi<CommentReply> {
    private static final String URL = "http://api.example/renvalio_api/v2/topic/:topicId/comment/:commentId/reply";
    private static final long serialVersionUID = 1L;

    private final String commentId;
    private String content;
    private final String topicId;

    public NewCommentReplyApi(final String topicId, final String commentId) {
        this.topicId = topicId;
        this.commentId = commentId;
    }

    @Override
    public ApiCallResponse<CommentReply> call(final Context context) {
        // Each placeholder is replaced as plain text, so topic "12" and comment "7" give
        // ".../topic/12/comment/7/reply". A null id makes String.replace throw
        // NullPointerException.
        String url = URL.replace(":topicId", topicId).replace(":commentId", commentId);
        TreeMap<String, String> params = new TreeMap<String, String>();

        // Without setContent the map stays empty and the request is sent with no content entry.
        if (content != null) {
            params.put("content", content);
        }

        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, params), "PUT");

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, CommentReply.class);
    }

    public String getCommentId() {
        return this.commentId;
    }

    public String getContent() {
        return this.content;
    }

    public String getTopicId() {
        return this.topicId;
    }

    public void setContent(final String content) {
        this.content = content;
    }
}
