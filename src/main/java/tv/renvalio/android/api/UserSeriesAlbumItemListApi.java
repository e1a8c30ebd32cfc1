/*
 * Fetches one page of the items in a user series album. call puts the album id into the endpoint
 * path, adds limit and offset as parameters, builds the request URL through ApiUtils and has
 * ApiUtils map the response to an array of UserSeriesAlbumItem. Paging lives in the offset and
 * limit fields inherited from AbsListApi, which the constructor sets once.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.UserSeriesAlbumItem;

public class UserSeriesAlbumItemListApi extends AbsListApi<UserSeriesAlbumItem> {
	public static final int DEFAULT_LIMIT = 10;
	public static final int DEFAULT_OFFSET = 0;
	private static final String URL = "http://api.service.example/app_api/v1/user_series_album/:userSeriesAlbumId/item/";
	private static final long serialVersionUID = 1L;
	
	private final String userSeriesAlbumId;
	
	public UserSeriesAlbumItemListApi(String userSeriesAlbumId) {
		// The single-argument form starts at the first page, with offset 0 and limit 10.
		this(userSeriesAlbumId, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public UserSeriesAlbumItemListApi(String userSeriesAlbumId, int offset, int limit) {
		super();
		this.userSeriesAlbumId = userSeriesAlbumId;
		this.offset = offset;
		this.limit = limit;
	}

	@Override
	public ApiCallResponse<UserSeriesAlbumItem[]> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		// The album id must be non-null here, because String.replace throws NullPointerException
		// on a null replacement.
		String url = URL.replace(":userSeriesAlbumId", userSeriesAlbumId);
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, UserSeriesAlbumItem[].class);
	}

}
