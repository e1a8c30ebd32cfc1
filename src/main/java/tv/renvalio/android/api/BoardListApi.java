package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import tv.renvalio.android.data.Board;

/**
 * Fetches all topic boards in one request. The offset and limit inherited from AbsListApi are
 * never sent, so this list is not paged.
 */
public class BoardListApi extends AbsListApi<Board> {

	private static final String URL = "http://api.example/renvalio_api/v1/board/";
	private static final long serialVersionUID = 1L;

	public BoardListApi() {
	}

	@Override
	public ApiCallResponse<Board[]> call(Context context) {
		HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context, URL, null));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, httpRequest, Board[].class);
	}
}
