/*
 * Fetches a page of comments on one user series album. The album id goes into the endpoint path,
 * limit and offset are sent as parameters, and the parsed UserSeriesAlbumComment[] response is
 * returned.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.UserSeriesAlbumComment;

public class UserSeriesAlbumCommentListApi extends AbsListApi<UserSeriesAlbumComment> {
	public static final int DEFAULT_LIMIT = 10;
	public static final int DEFAULT_OFFSET = 0;
	private static final String URL = "http://api.example/renvalio_api/v1/user_series_album/:userSeriesAlbumId/comment/";
	private static final long serialVersionUID = 1L;
	private final String userSeriesAlbumId;

	/**
	 * Defaults to the first page of 10, via DEFAULT_OFFSET 0 and DEFAULT_LIMIT 10.
	 */
	public UserSeriesAlbumCommentListApi(String userSeriesAlbumId) {
		this(userSeriesAlbumId, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	/**
	 * Takes offset before limit, so (id, 10, 20) sends offset 10 and limit 20; swapping the two
	 * changes which page is fetched.
	 */
	public UserSeriesAlbumCommentListApi(String userSeriesAlbumId, int offset,
			int limit) {
		this.userSeriesAlbumId = userSeriesAlbumId;
		this.offset = offset;
		this.limit = limit;
	}

	@Override
	public ApiCallResponse<UserSeriesAlbumComment[]> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(this.limit));
		params.put("offset", String.valueOf(this.offset));
		// userSeriesAlbumId must be non-null, since replace throws NullPointerException on a null
		// replacement.
		String apiEndPoint = URL.replace(":userSeriesAlbumId",
				userSeriesAlbumId);
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context,
				apiEndPoint, params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				UserSeriesAlbumComment[].class);
	}
}
