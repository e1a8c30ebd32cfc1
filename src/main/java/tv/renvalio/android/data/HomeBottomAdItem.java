/*
 * Plain Serializable bean for one bottom ad on the home screen, holding title, description, image
 * URL and link target. Setters fill it and getters read it, with no validation.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * One entry of the home screen's bottom ads, from the config "home_bottom_ads".
 */
public class HomeBottomAdItem implements Serializable {
    /**
     * Fixed version, so serialized copies stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String description;
    private String imageUrl;
    private String title;
    private String url;

    public HomeBottomAdItem() {
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
