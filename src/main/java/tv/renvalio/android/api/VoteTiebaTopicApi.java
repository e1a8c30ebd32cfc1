/*
 * Sends a PUT vote for a topic, optionally tied to a series and a tieba URL, and parses the reply
 * as a TopicVote. The series id is fixed at construction, while the tieba URL can only be given
 * through setTiebaUrl before call() runs.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.SortedMap;
import java.util.TreeMap;

import tv.renvalio.android.data.Topic;
import tv.renvalio.android.data.TopicVote;

public class VoteTiebaTopicApi extends AbsApi<TopicVote> {

	private static final long serialVersionUID = 1L;
	private static final String URL = "http://api.example/api/v1/topic/:topicId/tieba/vote";

    private String topicId;
    private String seriesId;
    private String tiebaUrl;

    public VoteTiebaTopicApi(String mTopicId, String seriesId) {
    	this.topicId = mTopicId;
        this.seriesId = seriesId;
    }

	@Override
	public ApiCallResponse<TopicVote> call(Context context) {
        // Only non-empty values become query parameters; with seriesId "7" and no tieba URL the
        // map holds relatedObjectId=7 and relatedObjectType set to the series constant, and
        // TreeMap keeps the keys sorted.
        SortedMap<String, String> params = new TreeMap<String, String>();
        if (!TextUtils.isEmpty(tiebaUrl)) {
            params.put("tiebaUrl", tiebaUrl);
        }
        if (!TextUtils.isEmpty(seriesId)) {
            params.put("relatedObjectId", seriesId);
            params.put("relatedObjectType", String.valueOf(Topic.RELATED_OBJECT_TYPE_SERIES));
        }
		// topicId must be non-null here, since String.replace throws NullPointerException on a
		// null replacement.
		HttpRequest request = new HttpRequest(
				ApiUtils.getApiUrl(
						context,
						URL.replace(":topicId", topicId),
                        params),
				"PUT");
		return ApiUtils.getApiCallResponseByHttpRequest(
				context,
				this,
				request,
				TopicVote.class);
	}

    public String getTiebaUrl() {
        return tiebaUrl;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTiebaUrl(String tiebaUrl) {
        this.tiebaUrl = tiebaUrl;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }
}
