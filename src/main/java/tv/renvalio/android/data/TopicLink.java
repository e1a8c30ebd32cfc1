/*
 * Holds a titled link of a topic: two plain strings that stay null when the JSON leaves them out.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * A link attached to a topic.
 */
public class TopicLink implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String url;

    public TopicLink() {
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
