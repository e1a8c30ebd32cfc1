/*
 * Sends a signed DELETE for one comment's vote and parses the answer into a CommentVote; both ids
 * go into the path only when call runs, so the setters change which vote is withdrawn.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.CommentVote;

/**
 * Withdraws the vote that VoteCommentApi gave: DELETE on the same URL.
 */
public class CancelVoteCommentApi extends AbsApi<CommentVote> {
	private static final String URL = "http://api.service.example/app_api/v2/topic/:topicId/comment/:commentId/vote";
	private static final long serialVersionUID = 1L;

	private String topicId;
	private String commentId;

	public CancelVoteCommentApi(String topicId, String commentId) {
		this.topicId = topicId;
		this.commentId = commentId;
	}

	@Override
	public ApiCallResponse<CommentVote> call(Context context) {
		// Each placeholder takes its id as given; a null id makes String.replace throw
		// NullPointerException.
		String url = URL.replace(":topicId", topicId).replace(":commentId", commentId);
		// Only the signed fields ApiUtils adds go into the query string.
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, null), "DELETE");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, CommentVote.class);
	}

	public String getCommentId() {
		return commentId;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}
}
