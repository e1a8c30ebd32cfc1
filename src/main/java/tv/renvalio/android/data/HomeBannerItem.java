package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * One banner of the home screen, from the config "home_banners". tab names the home tab that shows
 * it, e.g. "recommend".
 */
public class HomeBannerItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String imageUrl;
    private String tab;
    private String title;
    private String url;

    public HomeBannerItem() {
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTab() {
        return tab;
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

    public void setTab(String tab) {
        this.tab = tab;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
