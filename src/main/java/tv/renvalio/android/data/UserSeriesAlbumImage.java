/*
 * An album image type that adds nothing to TopicImage except its own serial version.
 */
package tv.renvalio.android.data;

public class UserSeriesAlbumImage extends TopicImage {
    private static final long serialVersionUID = 1L;
}
