/*
 * Pairs a Series with a free-text description as one entry of a user's series album.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

public class UserSeriesAlbumItem extends Entity {
    private static final long serialVersionUID = 1L;

    /**
     * The series this entry refers to. It is held by reference and is set and read without any
     * checks.
     */
    private Series series;
    
    private String description;

    public String getDescription() {
        return description;
    }

    public Series getSeries() {
        return series;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSeries(Series series) {
        this.series = series;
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
