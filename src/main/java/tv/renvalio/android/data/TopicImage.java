package tv.renvalio.android.data;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * An image of a topic or comment, with its size in pixels.
 */
public class TopicImage implements Serializable {
    private static final long serialVersionUID = 1L;

    private int height;
    private String url;
    private int width;

    public TopicImage() {
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Same as getUrl(width, height, true): the image is clipped to the box.
     */
    public String getUrl(int width, int height) {
        return getUrl(width, height, true);
    }

    /**
     * The Qiniu resize URL: url "a.jpg" with 100, 80 and clip true gives
     * "a.jpg?imageView2/1/w/100/h/80"; clip false puts 2 in place of the 1 (fit inside the box).
     * Returns null when there is no url, so callers can fall back to another image.
     */
    public String getUrl(int width, int height, boolean clip) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return url + "?imageView2/" + (clip ? 1 : 2) + "/w/" + width + "/h/" + height;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
