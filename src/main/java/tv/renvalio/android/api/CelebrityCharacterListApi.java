package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

/**
 * Pages the characters one celebrity plays. Paging starts at 10 items from offset 0, kept in the
 * offset and limit inherited from AbsListApi.
 */
public class CelebrityCharacterListApi extends AbsListApi<tv.renvalio.android.data.Character> {

	private final static String URL = "http://api.example/app_api/v1/celebrity/:celebrityId/character/";
	private static final long serialVersionUID = 1L;

	private final String celebrityId;

	public CelebrityCharacterListApi(String celebrityId) {
		this.celebrityId = celebrityId;
		this.limit = 10;
		this.offset = 0;
	}

	@Override
	public ApiCallResponse<tv.renvalio.android.data.Character[]> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));

		// A null celebrityId throws NullPointerException here.
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL.replace(":celebrityId", celebrityId), params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, tv.renvalio.android.data.Character[].class);
	}

	public String getCelebrityId() {
		return celebrityId;
	}

}
