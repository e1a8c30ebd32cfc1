/*
 * Fetches one page of a user's series albums. The constructors fill the inherited offset and
 * limit, defaulting to 0 and 10. call puts the user id into the path, sends both paging values as
 * parameters and has ApiUtils map the response to an array of UserSeriesAlbum.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.UserSeriesAlbum;

public class UserSeriesAlbumListApi extends AbsListApi<UserSeriesAlbum> {
	public static final int DEFAULT_LIMIT = 10;
	public static final int DEFAULT_OFFSET = 0;
	private static final String URL = "http://api.service.example/app_api/v1/user/:userId/user_series_album";
	private static final long serialVersionUID = 1L;
	
	private String userId;

	public UserSeriesAlbumListApi(String userId) {
		this(userId, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}
	
	public UserSeriesAlbumListApi(String userId, int offset) {
		// Shorthand for paging forward with the default page size: offset 20 gives offset 20 and
		// limit 10.
		this(userId, offset, DEFAULT_LIMIT);
	}

	public UserSeriesAlbumListApi(String userId, int offset, int limit) {
		super();
		this.userId = userId;
		this.offset = offset;
		this.limit = limit;
	}

	@Override
	public ApiCallResponse<UserSeriesAlbum[]> call(Context context) {
		// userId must be non-null here, because String.replace throws NullPointerException on a
		// null replacement.
		String url = URL.replace(":userId", this.userId);
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, params));
		
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, UserSeriesAlbum[].class);
	}
}
