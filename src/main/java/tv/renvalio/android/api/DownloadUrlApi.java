/*
 * Requests download URLs for several videos in one call. The ids given at construction are joined
 * with commas into a videoIds parameter, and the reply is parsed as a DownloadUrl array, one
 * request for the whole set.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.DownloadUrl;

public class DownloadUrlApi extends AbsListApi<DownloadUrl> {

    private static final String URL = "http://api.example/coral_api/video/downloadable_selection";
    private static final long serialVersionUID = 1L;
    private String[] videoIds;

    public DownloadUrlApi(String[] videoIds) {
        this.videoIds = videoIds;
    }


    @Override
    public ApiCallResponse<DownloadUrl[]> call(Context context) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        // A null array sends the request without a videoIds key, but an empty array still goes
        // through implode and adds the key.
        if (this.videoIds != null) {
            params.put("videoIds", JavaLangUtils.implode(videoIds, ","));
        }
        HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context,
                URL, params));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, httpRequest,
                DownloadUrl[].class);
    }
}
