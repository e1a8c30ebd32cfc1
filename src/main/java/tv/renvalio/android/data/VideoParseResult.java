package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * The result of parsing a video page in a WebView: the stream URL and its length in seconds.
 */
public class VideoParseResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private double duration;
    private String url;

    public VideoParseResult() {
    }

    public double getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
