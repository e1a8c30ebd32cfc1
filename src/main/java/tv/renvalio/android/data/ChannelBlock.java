package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * One block of a channel page. displayType picks the view that renders it (see
 * ChannelBlockView.CHANNEL_BLOCK_VIEW_MAPPING); "placeHolder" is the block the adapter adds itself.
 */
public class ChannelBlock implements Serializable {
    private static final long serialVersionUID = 1L;

    private String displayType;
    private ChannelItem[] items;
    private String title;
    private String url;
    private String urlTitle;
    /**
     * Whether the block's view event was tracked: screen state only, so not part of the data.
     */
    private transient boolean viewTracked;

    public ChannelBlock() {
    }

    public String getDisplayType() {
        return displayType;
    }

    public ChannelItem[] getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlTitle() {
        return urlTitle;
    }

    public boolean isViewTracked() {
        return viewTracked;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public void setItems(ChannelItem[] items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrlTitle(String urlTitle) {
        this.urlTitle = urlTitle;
    }

    public void setViewTracked(boolean viewTracked) {
        this.viewTracked = viewTracked;
    }
}
