/*
 * Fetches one celebrity record and parses the reply as a Celebrity. The id given at construction
 * is put into the path, and no query parameters are sent.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.Celebrity;

public class CelebrityShowApi extends AbsApi<Celebrity> {

    private static final String URL = "http://api.example/app_api/v1/celebrity/:celebrityId/";
    private static final long serialVersionUID = 1L;

    private final String celebrityId;

    public CelebrityShowApi(String celebrityId) {
        this.celebrityId = celebrityId;
    }

    @Override
    public ApiCallResponse<Celebrity> call(Context context) {
        String celebrityId_placehold = ":celebrityId";
        // The field is read directly because this class has no getter, and it must be non-null for
        // String.replace to accept it.
        String requestURL = URL.replace(celebrityId_placehold, this.celebrityId);
        HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context, requestURL, null));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, httpRequest, Celebrity.class);
    }

}
