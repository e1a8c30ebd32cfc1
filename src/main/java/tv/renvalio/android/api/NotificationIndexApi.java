/*
 * Fetches one page of notifications as a Notification array from one of two endpoints. The
 * needMarkAsRead flag chooses between them: when true, the endpoint whose path lists unread
 * notifications and marks them as read; when false, the plain notification endpoint. Offset and
 * limit are sent as parameters in both cases.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Notification;

public class NotificationIndexApi extends AbsListApi<Notification> {
	public static final int DEFAULT_LIMIT = 20;
	public static final int DEFAULT_OFFSET = 0;
	private static final String URL_MARK_AS_READ = "http://api.example/coral_api/notification/get_unread_list_and_mark_as_read";
	private static final String URL_NORMAL = "http://api.example/coral_api/notification";
	private static final long serialVersionUID = 1L;
	/**
	 * Starts as true, so a new instance calls the mark-as-read endpoint until
	 * setNeedMarkAsRead(false) is called.
	 */
	private boolean needMarkAsRead = true;

	public NotificationIndexApi(final int offset, final int limit) {
		this.offset = offset;
		this.limit = limit;
	}

	public NotificationIndexApi() {
		this(DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	/**
	 * Pages from the given offset with the default limit of 20.
	 */
	public NotificationIndexApi(final String keyword, final int offset) {
		this(offset, DEFAULT_LIMIT);
	}

	@Override
	public ApiCallResponse<Notification[]> call(final Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		String url = URL_NORMAL;
		if (isNeedMarkAsRead()) {
			url = URL_MARK_AS_READ;
		}
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url,
				params));

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Notification[].class);
	}

	public boolean isNeedMarkAsRead() {
		return needMarkAsRead;
	}

	public void setNeedMarkAsRead(boolean needMarkAsRead) {
		this.needMarkAsRead = needMarkAsRead;
	}
}
