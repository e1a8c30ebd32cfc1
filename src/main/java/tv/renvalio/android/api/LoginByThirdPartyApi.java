/*
 * Logs in with a third-party account and maps the response to a User. An integer t and a key, both
 * given at construction, are sent to the third-party login endpoint.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.User;

public class LoginByThirdPartyApi extends AbsApi<User> {
	
	private static final String URL = "http://api.example/renvalio_api/v1/user/login_by_third_party_account";
	private static final long serialVersionUID = 1L;
	private String key;
	private int t;
	
	public LoginByThirdPartyApi(final int t, final String key) {
		this.t = t;
		this.key = key;
	}
		
	@Override
	public ApiCallResponse<User> call(final Context context) {
        
		TreeMap<String, String> params = new TreeMap<String, String>();
        
        // t is sent as its decimal string, so t = 2 becomes "2". key is put even when it is null.
        params.put("t", String.valueOf(t));
        params.put("key", key);
        
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));
       
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, User.class);
	}
	
}
