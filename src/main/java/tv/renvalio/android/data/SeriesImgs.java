package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * The images of a topic's related series. Nothing of it is read.
 */
public class SeriesImgs implements Serializable {
    private static final long serialVersionUID = 1L;

    public SeriesImgs() {
    }
}
