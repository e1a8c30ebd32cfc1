/*
 * Serializable record tied to a series by seriesId, holding a URL, an array of SeriesBaikeItem
 * entries and a SeriesBaikeScript, exposed through plain accessors over an Entity base.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

import java.io.Serializable;

public class SeriesBaike extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The array is stored and returned as the same reference, so edits made through the getter
     * change this object.
     */
    private SeriesBaikeItem[] items;
    private SeriesBaikeScript script;
    /**
     * Links back to the series by id only; Series holds the object itself through its baike field.
     */
    private String seriesId;
    private String url;

    public SeriesBaike() {
    }

    public SeriesBaikeItem[] getItems() {
        return items;
    }

    public SeriesBaikeScript getScript() {
        return script;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getUrl() {
        return url;
    }

    public void setItems(SeriesBaikeItem[] items) {
        this.items = items;
    }

    public void setScript(SeriesBaikeScript script) {
        this.script = script;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public ContentValues toContentValues() {
        return null;
    }

    @Override
    public ContentValues toUpdateContentValues() {
        return null;
    }

}
