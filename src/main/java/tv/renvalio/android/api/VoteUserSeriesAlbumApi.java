/*
 * Sends a PUT vote for a user series album, identified only by the id given at construction, and
 * parses the reply as an Activity rather than a vote object.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.Activity;

/**
 * Vote an album using PUT
 *
 */
public class VoteUserSeriesAlbumApi extends AbsApi<Activity> {
    private static final long serialVersionUID = 1L;
    private static final String URL = "http://api.example/api/v1/user_series_album/:userSeriesAlbumId/vote/";

    private String userSeriesAlbumId;

    public VoteUserSeriesAlbumApi(String userSeriesAlbumId) {
        this.userSeriesAlbumId = userSeriesAlbumId;
    }

    @Override
    public ApiCallResponse<Activity> call(Context context) {
        // The id replaces the :userSeriesAlbumId placeholder and must be non-null; the trailing
        // slash of the template is kept and no query parameters are sent.
        HttpRequest request = new HttpRequest(
                ApiUtils.getApiUrl(
                        context,
                        URL.replace(":userSeriesAlbumId", userSeriesAlbumId),
                        null),
                "PUT");
        return ApiUtils.getApiCallResponseByHttpRequest(
                context,
                this,
                request,
                Activity.class
        );
    }
}
