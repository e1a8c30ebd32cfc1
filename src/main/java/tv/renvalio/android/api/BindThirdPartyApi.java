package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.User;

/**
 * Binds a third-party account to the user. t is one of the UnbindThirdPartyApi.TYPE_ codes and
 * key is the user id on that platform. The nick and the extra info (a JSON text) are sent only
 * when set.
 */
public class BindThirdPartyApi extends AbsApi<User> {

	private static final String URL = "http://api.example/renvalio_api/v1/user/bind_third_party_account";
	private static final long serialVersionUID = 1L;
	private String key;
	private int t;
	private String nick;
	private String extraInfo;

	public BindThirdPartyApi(final int t, final String key) {
		this.t = t;
		this.key = key;
	}

	@Override
	public ApiCallResponse<User> call(final Context context) {

		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put("t", String.valueOf(t));
		params.put("key", key);
		if (!TextUtils.isEmpty(nick)) {
			params.put("nick", nick);
		}
		if (!TextUtils.isEmpty(extraInfo)) {
			params.put("extraInfo", extraInfo);
		}

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, User.class);
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public String getKey() {
		return key;
	}

	public String getNick() {
		return nick;
	}

	public int getT() {
		return t;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}
}
