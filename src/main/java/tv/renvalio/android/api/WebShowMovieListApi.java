/*
 * Fetches one page of series from the web-show-movie list, paging with the offset and limit fields
 * inherited from AbsListApi, and parses the reply as a Series array.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Series;

public class WebShowMovieListApi extends AbsListApi<Series> {

    private static final long serialVersionUID = 1L;
    public static final int DEFAULT_LIMIT = 10;
    public static final int DEFAULT_OFFSET = 0;
    private static final String URL = "http://api.example/api/v1/series/web_show_movie";

    /**
     * Starts at the first page: offset 0, limit 10.
     */
    public WebShowMovieListApi() {
        this(DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

	public WebShowMovieListApi(int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
	}

	@Override
	public ApiCallResponse<Series[]> call(Context context) {
		// Both paging values are always sent; with the defaults the map holds limit=10 and
		// offset=0, and unlike the vote requests no method string is passed to HttpRequest.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));

		HttpRequest request = new HttpRequest(
				ApiUtils.getApiUrl(
						context,
						URL,
						params));
		return ApiUtils.getApiCallResponseByHttpRequest(
				context,
				this,
				request,
				Series[].class);
	}
}
