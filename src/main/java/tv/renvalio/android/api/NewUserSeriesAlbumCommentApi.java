/*
 * Adds a comment to a user series album, optionally linked to an earlier comment. The album id
 * fills the path placeholder and the content is always sent. call() issues a PUT and maps the
 * response to a UserSeriesAlbumComment.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.UserSeriesAlbumComment;

public class NewUserSeriesAlbumCommentApi extends AbsApi<UserSeriesAlbumComment> {
	private static final String URL = "http://api.example/renvalio_api/v1/user_series_album/"
			+ ":userSeriesAlbumId/comment/";
	private static final long serialVersionUID = 1L;

	private final String content;
	private final String userSeriesAlbumId;
	private String relatedCommentId;

	public NewUserSeriesAlbumCommentApi(final String userSeriesAlbumId,
			final String content) {
		this.userSeriesAlbumId = userSeriesAlbumId;
		this.content = content;
	}

	@Override
	public ApiCallResponse<UserSeriesAlbumComment> call(final Context context) {
		String url = URL.replace(":userSeriesAlbumId", userSeriesAlbumId);
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Content is put unconditionally, while relatedCommentId is added only when it is
		// non-empty.
		params.put("content", content);
		if (!TextUtils.isEmpty(relatedCommentId)) {
			params.put("relatedCommentId", relatedCommentId);
		}

		// The same map is given both to the four-argument ApiUtils.getApiUrl, with null as its
		// third argument, and to the HttpRequest constructor alongside "PUT".
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url,
				null, params), "PUT", params);

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				UserSeriesAlbumComment.class);
	}

	public void setRelatedCommentId(final String relatedCommentId) {
		this.relatedCommentId = relatedCommentId;
	}

}
