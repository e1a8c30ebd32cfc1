/*
 * Fetches a page of comments for a topic from its tieba comment endpoint as a Comment array, five
 * at a time by default. The topic id goes into the path and the paging values into the query. An
 * optional tiebaUrl set beforehand through setTiebaUrl is added as a parameter, and ApiUtils
 * builds and runs the GET request.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Comment;

public class TiebaTopicCommentListApi extends AbsListApi<Comment> {

    public static final int DEFAULT_LIMIT = 5;
    public static final int DEFAULT_OFFSET = 0;
    private static final String URL = "http://api.example/app_api/v1/topic/:topicId/tieba/comment";
    private static final long serialVersionUID = 1L;
    private String tiebaUrl;
    private String topicId;

    public TiebaTopicCommentListApi(String topicId) {
        this(topicId, DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public TiebaTopicCommentListApi(String topicId, int offset) {
        this(topicId, offset, DEFAULT_LIMIT);
    }

    public TiebaTopicCommentListApi(String topicId, int offset, int limit) {
        this.topicId = topicId;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public ApiCallResponse<Comment[]> call(Context context) {
        // Topic id "t7" yields ".../v1/topic/t7/tieba/comment"; a null id throws
        // NullPointerException here.
        String url = URL.replace(":topicId", topicId);
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        // TextUtils.isEmpty is true for both null and an empty string, so either one leaves
        // tiebaUrl out.
        if (!TextUtils.isEmpty(tiebaUrl)) {
            params.put("tiebaUrl", tiebaUrl);
        }
        url = ApiUtils.getApiUrl(context, url, params);
        HttpRequest httpRequest = new HttpRequest(url);
        return ApiUtils.getApiCallResponseByHttpRequest(
                context, this, httpRequest, Comment[].class);
    }

    public String getTiebaUrl() {
        return tiebaUrl;
    }

    public void setTiebaUrl(String tiebaUrl) {
        this.tiebaUrl = tiebaUrl;
    }


}
