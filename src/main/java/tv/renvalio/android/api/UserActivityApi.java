/*
 * Fetches a paged list of a user's activities, optionally filtered by the int codes in t. The
 * constructors store the user id, t and the paging values, and call() builds the request and
 * returns the parsed Activity[] response.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.data.Activity;

public class UserActivityApi extends AbsListApi<Activity> {
	public static final int DEFAULT_LIMIT = 20;
    public static final int DEFAULT_OFFSET = 0;
    private static final String URL = "http://api.example/coral_api/user/:userId/activity/";

    private static final long serialVersionUID = 1L;

    private final String userId;
    private final int[] t;

    /**
     * Chains to the four-argument constructor with DEFAULT_OFFSET 0 and DEFAULT_LIMIT 20.
     */
    public UserActivityApi(String userId, int[] t) {
        this(userId, t, DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public UserActivityApi(String userId, int[] t, int offset) {
        this(userId, t, offset, DEFAULT_LIMIT);
    }

    public UserActivityApi(String userId, int[] t, int offset, int limit) {
        this.userId = userId;
        this.t = t;
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public ApiCallResponse<Activity[]> call(Context context) {
    	TreeMap<String, String> apiParams = new TreeMap<String, String>();
        apiParams.put("limit", String.valueOf(this.limit));
        apiParams.put("offset", String.valueOf(this.offset));
        // A null t omits the filter; otherwise the ints are imploded with commas, so {2, 5} gives
        // "2,5".
        if (t != null) {
            apiParams.put("t", JavaLangUtils.implode(t, ","));
        }
        // "-" stands for the signed-in user
        String userId = "-".equals(this.userId) ? AccountManager.getInstance().getUserId() : this.userId;
        // The "-" placeholder is resolved on every call rather than at construction, so it takes
        // the signed-in user's id at the time the request is built. The local userId shadows the
        // field.
        String url = URL.replace(":userId", userId);
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, apiParams));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity[].class);
    }

	public int[] getT() {
		return t;
	}

	public String getUserId() {
		return userId;
	}
}
