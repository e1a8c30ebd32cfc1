/*
 * Sends an unbind request for a linked third-party account and returns the parsed User response.
 * The only parameter is t, sent as a decimal string.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.User;

public class UnbindThirdPartyApi extends AbsApi<User> {
    public static final int TYPE_QQ = 2;
    public static final int TYPE_SINA = 1;
    public static final int TYPE_TENCENT = 3;
    private static final String URL = "http://api.example/renvalio_api/v1/user/unbind_third_party_account";
    private static final long serialVersionUID = 1L;
    private int t;

    /**
     * With this constructor t stays 0 until setT is called, and call() then sends "0".
     */
    public UnbindThirdPartyApi() {
    }

    public UnbindThirdPartyApi(int mT) {
        this.t = mT;
    }

    @Override
    public ApiCallResponse<User> call(Context context) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        // t is sent on every call, even when it was never set.
        params.put("t", String.valueOf(this.t));
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, User.class);
    }

    public int getT() {
        return t;
    }

    public void setT(int t) {
        this.t = t;
    }
}
