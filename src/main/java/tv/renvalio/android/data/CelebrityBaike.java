package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * A celebrity's encyclopedia page: its url, the short items shown on the celebrity screen, and a
 * script appended to the page once it has loaded.
 */
public class CelebrityBaike implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appendScript;
    private String[] items;
    private String url;

    public CelebrityBaike() {
    }

    public String getAppendScript() {
        return appendScript;
    }

    public String[] getItems() {
        return items;
    }

    public String getUrl() {
        return url;
    }

    public void setAppendScript(String appendScript) {
        this.appendScript = appendScript;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
