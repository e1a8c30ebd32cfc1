/*
 * Describes one tile of a channel block. Its image, title, subtitle and target url are data, and
 * one transient flag lives only in memory.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * One item of a channel block.
 */
public class ChannelItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String imageUrl;
    private String subTitle;
    private String title;
    private String url;
    /**
     * Whether the item's view event was tracked: screen state only, so not part of the data.
     */
    private transient boolean viewTracked;

    public ChannelItem() {
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Because the flag is transient, default Java deserialization gives every read-back copy
     * false, whatever the stored object held.
     */
    public boolean isViewTracked() {
        return viewTracked;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setViewTracked(boolean viewTracked) {
        this.viewTracked = viewTracked;
    }
}
