/*
 * Wraps the single background image URL of a user, which stays null until it is set.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * A user's uploaded page background image.
 */
public class UserBackground implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;

    public UserBackground() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
