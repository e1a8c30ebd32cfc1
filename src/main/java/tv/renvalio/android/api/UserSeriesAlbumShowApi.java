/*
 * Fetches a single user series album by id. call puts the id into the path, builds the URL through
 * ApiUtils with no parameter map and has ApiUtils map the response to one UserSeriesAlbum.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.UserSeriesAlbum;

public class UserSeriesAlbumShowApi extends AbsApi<UserSeriesAlbum> {
	private static final String URL = "http://api.service.example/app_api/v1/user_series_album/:userSeriesAlbumId/";
	private static final long serialVersionUID = 1L;
	
	private final String userSeriesAlbumId;
	
	public UserSeriesAlbumShowApi(String userSeriesAlbumId) {
		this.userSeriesAlbumId = userSeriesAlbumId;
	}

	@Override
	public ApiCallResponse<UserSeriesAlbum> call(Context context) {
		// A null id makes String.replace throw NullPointerException, so the constructor argument
		// must be set.
		String url = URL.replace(":userSeriesAlbumId", userSeriesAlbumId);
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, null));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, UserSeriesAlbum.class);
	}

}
