/*
 * Plain Serializable bean that pairs a banner image URL with its title and link target. Setters
 * fill it and getters read it back, with no checks.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * One banner of the web show movie screen, from the config "web_show_movie_banners".
 */
public class ConfigBannerItem implements Serializable {
    /**
     * Fixed version, so serialized copies keep reading back after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    private String imageUrl;
    private String title;
    private String url;

    public ConfigBannerItem() {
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
