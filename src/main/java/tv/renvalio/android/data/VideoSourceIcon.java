/*
 * Pairs a video source name with the URL of its icon, so a list of these can be searched by
 * Video.source to find the image to show.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * The icon URL for one video source.
 */
public class VideoSourceIcon implements Serializable {
    private static final long serialVersionUID = 1L;

    private String icon;
    private String source;

    public VideoSourceIcon() {
    }

    public String getIcon() {
        return icon;
    }

    public String getSource() {
        return source;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
