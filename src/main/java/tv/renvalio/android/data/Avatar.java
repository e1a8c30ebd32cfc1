/*
 * Holds the address of a user's uploaded avatar image as its one serializable field, read through
 * getUrl.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * A user's uploaded avatar image.
 */
public class Avatar implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;

    public Avatar() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
