/*
 * Posts a reply comment to one topic with a PUT request. call() puts the topic id into the
 * endpoint path and adds content and the related comment id when set. It also adds the image and
 * video URL lists, each joined with commas, when non-empty, and returns the parsed Comment. The
 * topic id is fixed at construction; the other fields are set through setters before call().
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;
import java.util.Vector;

import tv.renvalio.android.data.Comment;

public class TopicReplyApi extends AbsApi<Comment> {
    private static final long serialVersionUID = 1L;
    private static final String URL = "http://api.example/renvalio_api/v2/topic/:topicId/comment";
    private final String topicId;
    private String content;
    private String relatedCommentId;
    private Vector<String> imageUrls;
    private Vector<String> videoUrls;

    public TopicReplyApi(String mTopicId) {
        this.topicId = mTopicId;
    }

    @Override
    public ApiCallResponse<Comment> call(Context context) {
        // topicId must be non-null, since String.replace throws NullPointerException on a null
        // replacement.
        String apiEndPoint = URL.replace(":topicId", topicId);
        TreeMap<String, String> params = new TreeMap<String, String>();
        // Null fields are omitted, but an empty string is still sent.
        if (this.content != null) {
            params.put("content", content);
        }
        if (this.relatedCommentId != null) {
            params.put("relatedCommentId", this.relatedCommentId);
        }
        if (this.imageUrls != null && this.imageUrls.size() > 0) {
            // Appends the first n-1 entries each followed by a comma, then the last one bare, so
            // ["a","b","c"] gives "a,b,c" and a single entry gives just "a". A null entry throws
            // NullPointerException in the StringBuffer constructor.
            StringBuffer sb = new StringBuffer();
            for (int i = 0, n = this.imageUrls.size(); i < n - 1; i++) {
                sb = sb.append(new StringBuffer(this.imageUrls.get(i)) + ",");
            }
            sb = sb.append(new StringBuffer(this.imageUrls.get(this.imageUrls.size() - 1)));
            params.put("imageUrls", sb.toString());
        }
        if (this.videoUrls != null && this.videoUrls.size() > 0) {
            // Joins videoUrls with the same comma rule as the image list above.
            StringBuffer sb = new StringBuffer();
            for (int i = 0, n = this.videoUrls.size(); i < n - 1; i++) {
                sb = sb.append(new StringBuffer(this.videoUrls.get(i)) + ",");
            }
            sb = sb.append(new StringBuffer(this.videoUrls.get(this.videoUrls.size() - 1)));
            params.put("videoUrls", sb.toString());
        }
        // Unlike the list and show requests, this one is sent with the PUT method.
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, apiEndPoint, params), "PUT");
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
                Comment.class);
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRelatedCommentId() {
        return this.relatedCommentId;
    }

    public void setRelatedCommentId(String relatedCommentId) {
        this.relatedCommentId = relatedCommentId;
    }

    public Vector<String> getImageUrls() {
        return this.imageUrls;
    }

    public void setImageUrls(Vector<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public String getTopicId() {
        return topicId;
    }

    public Vector<String> getVideoUrls() {
        return videoUrls;
    }

    public void setVideoUrls(Vector<String> videoUrls) {
        this.videoUrls = videoUrls;
    }
}
