/*
 * Registers a user from a nickname and password, with an optional gender and avatar URL set
 * through setters before call(). call() puts the fields into the parameter map for the register
 * endpoint and maps the response to a User.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.User;

public class RegisterApi extends AbsApi<User> {
	private static final String URL = "http://api.example/renvalio_api/v1/user/register";
	private static final long serialVersionUID = 1L;

	private String nick;
	private String password;
	private String avatarUrl;
	/**
	 * Stays 0 unless setGender is called, and call() always sends it, so an unset gender is sent
	 * as "0".
	 */
	private int gender;

	public RegisterApi(final String nick, final String password) {
		this.nick = nick;
		this.password = password;
	}

	@Override
	public ApiCallResponse<User> call(final Context context) {

		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put("gender", String.valueOf(gender));
		params.put("nick", nick);
		params.put("password", password);
		// The avatar URL is the only optional entry; nick and password are put even when they are
		// null.
		if ( avatarUrl != null )
			params.put("avatarUrl", avatarUrl);

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, User.class);
	}

	public void setAvatarUrl(final String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setGender(final int gender) {
		this.gender = gender;
	}

	/**
	 * Lets the nickname given to the constructor be replaced before call().
	 */
	public void setNick(final String nick) {
		this.nick = nick;
	}

	public String getNick() {
		return nick;
	}

	public String getPassword() {
		return password;
	}

}
