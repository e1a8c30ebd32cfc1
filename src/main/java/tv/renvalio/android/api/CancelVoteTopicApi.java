package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.TopicVote;

/**
 * DELETE that withdraws one vote from a topic. The vote is named by its own _id, which the caller
 * sets through setVoteId before the call.
 */
public class CancelVoteTopicApi extends AbsApi<TopicVote> {

	private static final long serialVersionUID = 1L;
	private static final String URL = "http://api.example/api/v1/topic/:topicId/vote/:voteId";

	private String topicId;
	private String voteId;

	public CancelVoteTopicApi(String mTopicId) {
		this.topicId = mTopicId;
	}

	@Override
	public ApiCallResponse<TopicVote> call(Context context) {
		// Both ids fill path placeholders. A null one makes String.replace throw
		// NullPointerException.
		HttpRequest request = new HttpRequest(
				ApiUtils.getApiUrl(
						context,
						URL.replace(":topicId", topicId).replace(":voteId", voteId),
						null),
				"DELETE");
		return ApiUtils.getApiCallResponseByHttpRequest(
				context,
				this,
				request,
				TopicVote.class);
	}

	public String getTopicId() {
		return topicId;
	}

	public String getVoteId() {
		return voteId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public void setVoteId(String voteId) {
		this.voteId = voteId;
	}
}
