package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * One item of a series' encyclopedia page, with the page it links to.
 */
public class SeriesBaikeItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String url;

    public SeriesBaikeItem() {
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
