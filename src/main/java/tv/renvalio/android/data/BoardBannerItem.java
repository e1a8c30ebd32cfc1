/*
 * Holds the title and link of one board-list banner as a mutable bean that its setters fill field
 * by field, with no logic of its own.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * One banner of the board list, from the config "board_banners".
 */
public class BoardBannerItem implements Serializable {
    /**
     * Kept fixed so that a serialized copy still reads back after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String url;

    public BoardBannerItem() {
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
