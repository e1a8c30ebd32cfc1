/*
 * Sends one unfollow request for one celebrity and parses the reply as an Activity. It mirrors the
 * follow request step for step and differs only in its path template, so a change to one usually
 * needs the same change in the other.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.Activity;

public class CelebrityUnFollowApi extends AbsApi<Activity> {

    private static final String URL = "http://api.example/coral_api/celebrity/:celebrityId/unfollow";
    private static final long serialVersionUID = 1L;

    private final String celebrityId;

    public CelebrityUnFollowApi(String celebrityId) {
        this.celebrityId = celebrityId;
    }

    @Override
    public ApiCallResponse<Activity> call(Context context) {
        String celebrityId_placehold = ":celebrityId";
        // Every occurrence of the placeholder is replaced, and a null id makes String.replace
        // throw.
        String requestURL = URL.replace(celebrityId_placehold, this.getCelebrityId());
        HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context, requestURL, null));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, httpRequest, Activity.class);
    }

    public String getCelebrityId() {
        return celebrityId;
    }

}
