package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.SortedMap;
import java.util.TreeMap;

import tv.renvalio.android.data.Topic;
import tv.renvalio.android.data.TopicVote;

/**
 * DELETE that withdraws a vote given through VoteTiebaTopicApi. It sends the same optional tieba
 * URL and series link as the vote, and the vote id set through setVoteId fills the last path
 * segment.
 */
public class CancelVoteTiebaTopicApi extends AbsApi<TopicVote> {

	private static final long serialVersionUID = 1L;
	private static final String URL = "http://api.example/api/v1/topic/:topicId/tieba/vote/:voteId";

	private String topicId;
	private String seriesId;
	private String tiebaUrl;
	private String voteId;

	public CancelVoteTiebaTopicApi(String mTopicId, String seriesId) {
		this.topicId = mTopicId;
		this.seriesId = seriesId;
	}

	@Override
	public ApiCallResponse<TopicVote> call(Context context) {
		SortedMap<String, String> params = new TreeMap<String, String>();
		// tiebaUrl is left out of the request when it is null or empty.
		if (!TextUtils.isEmpty(tiebaUrl)) {
			params.put("tiebaUrl", tiebaUrl);
		}
		// relatedObjectId and relatedObjectType are sent together, and only when seriesId is
		// non-empty.
		if (!TextUtils.isEmpty(seriesId)) {
			params.put("relatedObjectId", seriesId);
			params.put("relatedObjectType", String.valueOf(Topic.RELATED_OBJECT_TYPE_SERIES));
		}
		// Both ids fill path placeholders. A null one makes String.replace throw
		// NullPointerException.
		HttpRequest request = new HttpRequest(
				ApiUtils.getApiUrl(
						context,
						URL.replace(":topicId", topicId).replace(":voteId", voteId),
						params),
				"DELETE");
		return ApiUtils.getApiCallResponseByHttpRequest(
				context,
				this,
				request,
				TopicVote.class);
	}

	public String getTiebaUrl() {
		return tiebaUrl;
	}

	public String getTopicId() {
		return topicId;
	}

	public String getVoteId() {
		return voteId;
	}

	public void setTiebaUrl(String tiebaUrl) {
		this.tiebaUrl = tiebaUrl;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public void setVoteId(String voteId) {
		this.voteId = voteId;
	}
}
