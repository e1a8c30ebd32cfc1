/*
 * Describes one entry of the promoted apps list as a plain Serializable bean. title and desc are
 * display text, icon and url are links, and nothing checks them.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * An app on the promoted apps list: icon is the icon's URL, url the download page.
 */
public class PromotedApp implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Short description text for the entry; it stays null if never set.
     */
    private String desc;
    private String icon;
    private String title;
    private String url;

    public PromotedApp() {
    }

    public String getDesc() {
        return desc;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
