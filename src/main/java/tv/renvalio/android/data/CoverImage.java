/*
 * Wraps a single URL for the small version of a celebrity's cover image; the url is null when it
 * was never set.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * A celebrity's cover image.
 */
public class CoverImage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String smallImageUrl;

    public CoverImage() {
    }

    public String getSmallImageUrl() {
        return smallImageUrl;
    }

    public void setSmallImageUrl(String smallImageUrl) {
        this.smallImageUrl = smallImageUrl;
    }
}
