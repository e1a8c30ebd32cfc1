/*
 * Holds one entry of the notification list: id, text, image and the in-app link. Jackson maps the
 * server's "_id" onto id.
 */
package tv.renvalio.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A message of the user's notification list. appUrl is opened when it is tapped.
 */
public class Notification implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Maps the JSON key "_id" onto this field for both reading and writing.
     */
    @JsonProperty("_id")
    private String id;
    private String appUrl;
    private String content;
    private String imageUrl;
    /**
     * Unix time in seconds.
     */
    private Long insertedTime;

    public Notification() {
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Boxed Long, so it is null when the data carried no time. Multiply by 1000 for APIs that take
     * milliseconds; for example, 1000 s becomes 1000000 ms.
     */
    public Long getInsertedTime() {
        return insertedTime;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setInsertedTime(Long insertedTime) {
        this.insertedTime = insertedTime;
    }
}
