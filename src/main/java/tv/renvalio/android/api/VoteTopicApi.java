/*
 * Sends a PUT vote for one topic with no query parameters and parses the reply as a TopicVote; the
 * topic id can be replaced through setTopicId before call() runs.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.TopicVote;

public class VoteTopicApi extends AbsApi<TopicVote> {

	private static final long serialVersionUID = 1L;
	private static final String URL = "http://api.example/api/v1/topic/:topicId/vote";

    private String topicId;

    public VoteTopicApi(String mTopicId) {
    	this.topicId = mTopicId;
    }

	@Override
	public ApiCallResponse<TopicVote> call(Context context) {
		// For topicId "42" the path becomes .../topic/42/vote; a null topicId makes String.replace
		// throw NullPointerException.
		HttpRequest request = new HttpRequest(
				ApiUtils.getApiUrl(
						context,
						URL.replace(":topicId", topicId),
                        null),
				"PUT");
		return ApiUtils.getApiCallResponseByHttpRequest(
				context,
				this,
				request,
				TopicVote.class);
	}

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }
}
