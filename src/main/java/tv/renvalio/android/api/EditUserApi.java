/*
 * Updates a user profile with a PUT request. Callers construct it with a user id, set the profile
 * fields that should change, and then call it. call puts the id into the path, copies the set
 * values into parameters and parses the returned User.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.User;

public class EditUserApi extends AbsApi<User> {

	private static final String URL = "http://api.example/coral_api/user/:userId/";
	private static final long serialVersionUID = 1L;

	private String userId;
	private String nick;
	private String avatarUrl;
	private String backgroundUrl;
	private int gender;

	public EditUserApi(String userId) {
		this.userId = userId;
	}

	@Override
	public ApiCallResponse<User> call(Context context) {

		TreeMap<String, String> params = new TreeMap<String, String>();
		// Gender is always sent, so an instance that never calls setGender sends 0, the int
		// default.
		params.put("gender", String.valueOf(gender));

		// Each text field is sent only when non-empty, so null or "" leaves out its key; a blank
		// value cannot be sent this way.
		if (!TextUtils.isEmpty(nick)) {
			params.put("nick", nick);
		}

		if (!TextUtils.isEmpty(avatarUrl)) {
			params.put("avatarUrl", avatarUrl);
		}

		if (!TextUtils.isEmpty(backgroundUrl)) {
			params.put("backgroundUrl", backgroundUrl);
		}

		String userId_placehold = ":userId";
		// userId can change through setUserId, and the value read here is the one current at call
		// time.
		String requestURL = URL.replace(userId_placehold, this.userId);

		HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context,
				requestURL, params), "PUT");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, httpRequest, User.class);

	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getBackgroundUrl() {
		return backgroundUrl;
	}

	public int getGender() {
		return gender;
	}

	public String getNick() {
		return nick;
	}

	public String getUserId() {
		return userId;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setBackgroundUrl(String backgroundUrl) {
		this.backgroundUrl = backgroundUrl;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
