package tv.renvalio.android.data;

/**
 * A series a user played, kept as the play record (t = 110500). relatedObject is the series.
 */
public class ActivityUserSeriesAutoFollow extends Activity {
    private static final long serialVersionUID = 1L;

    private Series relatedObject;

    public ActivityUserSeriesAutoFollow() {
    }

    public Series getRelatedObject() {
        return relatedObject;
    }

    public void setRelatedObject(Series relatedObject) {
        this.relatedObject = relatedObject;
    }
}
