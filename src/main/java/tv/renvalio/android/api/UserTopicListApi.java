/*
 * Fetches one page of a user's topics with optional filters. Setters for tags, image support and a
 * related object id may be called at any time before call. call reads their current values
 * together with the inherited offset and limit, builds the URL through ApiUtils and maps the
 * response to an array of Topic.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Topic;

public class UserTopicListApi extends AbsListApi<Topic> {
	public static final int DEFAULT_LIMIT = 10;
	public static final int DEFAULT_OFFSET = 0;
	private static final String URL = "http://api.service.example/coral_api/user/:userId/topic";
	private static final long serialVersionUID = 1L;
	
	private String userId;
	private String tags;
	/**
	 * This defaults to false, so unless it is set the request still carries imageSupported=false
	 * rather than leaving it out.
	 */
	private boolean imageSupported;
	private String relatedObjectId;

	public UserTopicListApi(String userId) {
		this(userId, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}
	
	public UserTopicListApi(String userId, int offset) {
		this(userId, offset, DEFAULT_LIMIT);
	}

	public UserTopicListApi(String userId, int offset, int limit) {
		super();
		this.userId = userId;
		this.offset = offset;
		this.limit = limit;
		this.relatedObjectId = null;
	}

	@Override
	public ApiCallResponse<Topic[]> call(Context context) {
		String url = URL.replace(":userId", this.userId);
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		// This entry is added even when tags was never set, so the map then holds a null value for
		// this key.
		params.put("tags", tags);
		params.put("imageSupported", String.valueOf(imageSupported));
		// The parameter is left out both when it is null and when it is empty, so
		// setRelatedObjectId("") behaves like never setting it.
		if (relatedObjectId != null && !"".equals(relatedObjectId)) {
			params.put("relatedObjectId", relatedObjectId);
		}
		
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url, params));
		
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Topic[].class);
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public boolean isImageSupported() {
		return imageSupported;
	}

	public void setImageSupported(boolean imageSupported) {
		this.imageSupported = imageSupported;
	}

	public String getRelatedObjectId() {
		return relatedObjectId;
	}

	public void setRelatedObjectId(String relatedObjectId) {
		this.relatedObjectId = relatedObjectId;
	}
}
