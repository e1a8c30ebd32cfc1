package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * The JSON payload of a push message.
 */
public class PushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Sent back with the tracking calls of this push.
     */
    private String group;
    private String imageUrl;
    private String message;
    /**
     * 1: the notification shows imageUrl; otherwise the plain layout.
     */
    private int style;
    private String title;
    /**
     * 0: silent update (message holds an updated series id); 1: show a notification.
     */
    private int type;
    private String url;

    public PushMessage() {
    }

    public String getGroup() {
        return group;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMessage() {
        return message;
    }

    public int getStyle() {
        return style;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
