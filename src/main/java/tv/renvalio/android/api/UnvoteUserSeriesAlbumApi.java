/*
 * Withdraws a vote on one user series album by sending a PUT to an endpoint whose path carries the
 * album id. It returns the parsed Activity response.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.Activity;

public class UnvoteUserSeriesAlbumApi extends AbsApi<Activity> {
    private static final String URL = "http://api.example/renvalio_api/v1/user_series_album/:userSeriesAlbumId/unvote/";
    private static final long serialVersionUID = 1L;
    private String userSeriesAlbumId;

    public UnvoteUserSeriesAlbumApi(String userSeriesAlbumId) {
        this.userSeriesAlbumId = userSeriesAlbumId;
    }

    @Override
    public ApiCallResponse<Activity> call(Context context) {
        // The id must be non-null, as String.replace throws NullPointerException on a null
        // replacement. No query parameters are sent, so null is passed for them.
        String apiEndPoint = URL.replace(":userSeriesAlbumId", userSeriesAlbumId);
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, apiEndPoint, null),
                "PUT");
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
    }
}
