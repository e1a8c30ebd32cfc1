/*
 * Updates a user's nick and avatar URL with a PUT request. Callers set only the fields they want
 * to change before call. call sends each non-null field as a parameter, puts the user id into the
 * path and has ApiUtils map the response to the updated User.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.User;

public class UserUpdateApi extends AbsApi<User> {
	private static final String URL = "http://api.service.example/coral_api/user/:userId/";
	private static final long serialVersionUID = 1L;
	
	private String userId; 
	private String avatarUrl;
	private String nick;

	public UserUpdateApi(String userId) {
		this.userId = userId;
	}

	@Override
	public ApiCallResponse<User> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Null fields are left out, so after only setNick("x") the map is {nick=x}. An empty
		// string is still sent.
		if (nick != null) {
			params.put("nick", nick);
		}
		if (avatarUrl != null) {
			params.put("avatarUrl", avatarUrl);
		}
		
		String url = URL.replace(":userId", this.userId);
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, params), "PUT");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, User.class);
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

}
