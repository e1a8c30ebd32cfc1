package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * Scripts for a series' encyclopedia page. clear is run in the page once it has loaded.
 */
public class SeriesBaikeScript implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clear;

    public SeriesBaikeScript() {
    }

    public String getClear() {
        return clear;
    }

    public void setClear(String clear) {
        this.clear = clear;
    }
}
