/*
 * Fetches the votes on one topic. call() substitutes the topic id into the endpoint path and
 * returns the parsed TopicVote[] response.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.TopicVote;

public class TopicVoteListApi extends AbsListApi<TopicVote> {
    private static final String URL = "http://api.example/renvalio_api/v1/topic/:topicId/vote";
    private static final long serialVersionUID = 1L;
    private String topicId;

    public TopicVoteListApi(String mTopicId) {
        this.topicId = mTopicId;
    }

    @Override
    public ApiCallResponse<TopicVote[]> call(Context context) {
        // topicId must be non-null before call(), since replace throws on a null replacement.
        String apiEndPoint = URL.replace(":topicId", topicId);
        // No parameter map is built, so null is passed, and the limit and offset inherited from
        // AbsListApi are not sent.
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, apiEndPoint, null));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, TopicVote[].class);
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }
}
