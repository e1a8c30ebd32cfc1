/*
 * Fetches one topic by id together with a window of its comments. call() fills the :topicId
 * placeholder, sends comment_limit and comment_offset, and returns the parsed Topic. setTopicId
 * must run before call().
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Topic;

public class TopicShowApi extends AbsApi<Topic> {
    public static final int DEFAULT_LIMIT = 10;
    public static final int COMMENT_LIMIT = 10;
    public static final int COMMENT_OFFSET = 0;
    public static final int DEFAULT_OFFSET = 0;
    private static final long serialVersionUID = 1L;
    private static String URL = "http://api.example/coral_api/topic/:topicId";
    private String topicId;
    private int commentLimit;

    private int commentOffiset;

    /**
     * The shorter constructors all chain to the four-argument one, supplying COMMENT_LIMIT 10 and
     * COMMENT_OFFSET 0 in that order.
     */
    public TopicShowApi() {
        this(DEFAULT_OFFSET, DEFAULT_LIMIT, COMMENT_LIMIT, COMMENT_OFFSET);
    }

    public TopicShowApi(int offset) {
        this(offset, DEFAULT_LIMIT, COMMENT_LIMIT, COMMENT_OFFSET);
    }

    public TopicShowApi(int offset, int limit) {
        this(offset, limit, COMMENT_LIMIT, COMMENT_OFFSET);
    }

    /**
     * Takes commentLimit before commentOffset, the reverse of the offset-then-limit order of the
     * first two arguments.
     */
    public TopicShowApi(int offset, int limit, int commentLimit, int commentOffset) {
        this.commentLimit = commentLimit;
        this.commentOffiset = commentOffset;
    }

    @Override
    public ApiCallResponse<Topic> call(Context context) {
        // A null topicId makes String.replace throw NullPointerException, so the id must be set
        // before this runs.
        String url = URL.replace(":topicId", this.topicId);
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("comment_limit", String.valueOf(this.commentLimit));
        params.put("comment_offset", String.valueOf(this.commentOffiset));
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, params));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Topic.class);
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }
}
