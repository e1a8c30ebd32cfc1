/*
 * Fetches one user's profile. call puts the user id into the path, builds the URL through ApiUtils
 * with an empty parameter map and has ApiUtils map the response to a User.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.User;

public class UserShowApi extends AbsApi<User> {
	private static final String URL = "http://api.service.example/coral_api/user/:userId/";
	private static final long serialVersionUID = 1L;
	
	private String userId;

	public UserShowApi(String userId) {
		this.userId = userId;
	}
	
	@Override
	public ApiCallResponse<User> call(Context context) {
		// This map stays empty because this lookup defines no query options.
		TreeMap<String, String> params = new TreeMap<String, String>();
		String url = URL.replace(":userId", this.userId);
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, User.class);
	}

}
