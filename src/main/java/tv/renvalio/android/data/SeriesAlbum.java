package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * The album of a series. Nothing of it is read.
 */
public class SeriesAlbum implements Serializable {
    private static final long serialVersionUID = 1L;

    public SeriesAlbum() {
    }
}
