/*
 * Submits user feedback as a PUT request to a fixed path. Content and contact are set through
 * setters, each is added as a parameter only when non-empty, and the reply is parsed as a
 * Feedback.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Feedback;

public class FeedbackApi extends AbsApi<Feedback> {
    private static final String URL = "http://api.example/app_api/v1/feedback";
    private static final long serialVersionUID = 1L;

    private String content;
    private String contact;

    @Override
    public ApiCallResponse<Feedback> call(Context context) {
        // If neither field is set, the map stays empty and the request is still sent with no
        // parameters, because nothing here rejects blank feedback.
        TreeMap<String, String> params = new TreeMap<String, String>();
        if (!TextUtils.isEmpty(content)) {
            params.put("content", content);
        }
        // Contact is optional and independent of content, so feedback can be sent with either one,
        // both or neither.
        if (!TextUtils.isEmpty(contact)) {
            params.put("contact", contact);
        }

        HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context,
                URL, params), "PUT");
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, httpRequest, Feedback.class);
    }


    public String getContact() {
        return contact;
    }

    public String getContent() {
        return content;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
