/*
 * Creates a topic from optional fields that callers fill in through setters before call(). call()
 * copies each field that is set into a sorted parameter map, joining list-valued fields into
 * comma-separated strings. It sends the result as a PUT to the topic endpoint and maps the
 * response to a Topic. This class requires none of the fields; which ones the server needs is not
 * decided here.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import tv.renvalio.android.data.Topic;
import tv.renvalio.android.misc.StringUtils;

public class NewTopicApi extends AbsApi<Topic> {
	private static final String URL = "http://api.example/renvalio_api/v1/topic/";
	private static final long serialVersionUID = 1L;

	private String title;
	private String content;
	/**
	 * -1 marks that no related object type is set; call() leaves the parameter out while it holds
	 * that value, so -1 itself can never be sent.
	 */
	private int relatedObjectType = -1;
	private String relatedObjectId;
	private List<String> imageUrls;
	private Vector<String> videoUrls;
	private String source;
	private String boardId;
	private String[] characterIds;

	public String getBoardId() {
		return boardId;
	}

	public String[] getCharacterIds() {
		return characterIds;
	}

	public NewTopicApi() {
	}

	public NewTopicApi(final String title) {
		this.title = title;
	}

	@Override
	public ApiCallResponse<Topic> call(final Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();

		// Title, content, related id and source are checked only for null, so empty strings are
		// still sent. boardId below uses TextUtils.isEmpty and drops empty strings.
		if (title != null) {
			params.put("title", title);
		}

		if (content != null) {
			params.put("content", content);
		}

		if (relatedObjectType != -1) {
			params.put("relatedObjectType", String.valueOf(relatedObjectType));
		}

		if (relatedObjectId != null) {
			params.put("relatedObjectId", relatedObjectId);
		}

		if (source != null) {
			params.put("source", source);
		}

		if (imageUrls != null && imageUrls.size() > 0) {
			params.put("imageUrls", StringUtils.implode(imageUrls, ","));
		}

		// Joins the videos with commas by hand: every entry but the last is appended with a
		// trailing comma, then the last is appended alone. ["a","b","c"] gives "a,b,c", and a
		// single ["a"] skips the loop and gives "a". The size check guarantees that get(size - 1)
		// finds an element.
		if (videoUrls != null && videoUrls.size() > 0) {
			StringBuffer sb = new StringBuffer();
			int size = videoUrls.size();

			for (int i = 0; i < size - 1; i++) {
				sb = sb.append(new StringBuffer(videoUrls.get(i)) + ",");
			}

			sb = sb.append(new StringBuffer(videoUrls.get(videoUrls.size() - 1)));
			params.put("videoUrls", sb.toString());
		}
		if (!TextUtils.isEmpty(boardId)) {
			params.put("boardId", boardId);
		}
		if (characterIds != null && characterIds.length > 0) {
			// The array is wrapped as a List so that the same StringUtils.implode used for image
			// URLs can join it.
			params.put("characterIds", StringUtils.implode(Arrays.asList(characterIds), ","));
		}

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params), "PUT");

		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Topic.class);
	}

	public String getContent() {
		return content;
	}

	public List<String> getImageUrls() {
		return imageUrls;
	}

	public String getRelatedObjectId() {
		return relatedObjectId;
	}

	public int getRelatedObjectType() {
		return relatedObjectType;
	}

	public String getSource() {
		return source;
	}

	public String getTitle() {
		return title;
	}

	public Vector<String> getVideoUrls() {
		return videoUrls;
	}

	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}

	public void setCharacterIds(final String[] ids) {
		this.characterIds = ids;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public void setImageUrls(final List<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	public void setRelatedObjectId(final String relatedObjectId) {
		this.relatedObjectId = relatedObjectId;
	}

	public void setRelatedObjectType(final int relatedObjectType) {
		this.relatedObjectType = relatedObjectType;
	}

	public void setSource(final String source) {
		this.source = source;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setVideoUrls(final Vector<String> videoUrls) {
		this.videoUrls = videoUrls;
	}
}
