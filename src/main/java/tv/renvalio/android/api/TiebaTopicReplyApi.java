/*
 * Posts a reply to a topic's tieba comment endpoint with a PUT request and parses the result as
 * one Comment. The topic and series ids are fixed at construction, while content and tiebaUrl are
 * set beforehand through setters. call reads all four, putting the topic id in the path and the
 * rest into query parameters.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Comment;
import tv.renvalio.android.data.Topic;

public class TiebaTopicReplyApi extends AbsApi<Comment> {

    private static final String URL = "http://api.example/app_api/v1/topic/:topicId/tieba/comment";
    private static final long serialVersionUID = 1L;

    private String content;
    private String tiebaUrl;
    private final String topicId;
    private final String seriesId;

    public TiebaTopicReplyApi(String topicId, String seriesId) {
        this.topicId = topicId;
        this.seriesId = seriesId;
    }

    public String getContent() {
        return content;
    }

    public String getTiebaUrl() {
        return tiebaUrl;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTiebaUrl(String tiebaUrl) {
        this.tiebaUrl = tiebaUrl;
    }

    @Override
    public ApiCallResponse<Comment> call(Context context) {
        String url = URL.replace(":topicId", topicId);
        TreeMap<String, String> params = new TreeMap<String, String>();
        // Only null content is skipped, so an empty reply text is still sent.
        if (content != null) {
            params.put("content", content);
        }
        if (!TextUtils.isEmpty(tiebaUrl)) {
            params.put("tiebaUrl", String.valueOf(tiebaUrl));
        }
        // A non-empty series id adds a pair of parameters that link the reply to that series, with
        // the type taken from Topic.RELATED_OBJECT_TYPE_SERIES. Without a series id, neither
        // parameter is sent.
        if (!TextUtils.isEmpty(seriesId)) {
            params.put("relatedObjectId", seriesId);
            params.put("relatedObjectType", String.valueOf(Topic.RELATED_OBJECT_TYPE_SERIES));
        }
        url = ApiUtils.getApiUrl(context, url, params);
        HttpRequest httpRequest = new HttpRequest(url, "PUT");
        return ApiUtils.getApiCallResponseByHttpRequest(
                context, this, httpRequest, Comment.class);
    }

}
