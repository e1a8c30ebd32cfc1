/*
 * Pairs a video id with the page URL it is downloaded from, as a plain Serializable bean with no
 * checks between the two fields.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * The page URL from which a video is downloaded.
 */
public class DownloadUrl implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;
    private String videoId;

    public DownloadUrl() {
    }

    public String getUrl() {
        return url;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
