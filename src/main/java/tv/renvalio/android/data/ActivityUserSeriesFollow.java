package tv.renvalio.android.data;

/**
 * A user following a series (t = 110100). relatedObject is the series.
 */
public class ActivityUserSeriesFollow extends Activity {
    private static final long serialVersionUID = 1L;

    private Series relatedObject;

    public ActivityUserSeriesFollow() {
    }

    public Series getRelatedObject() {
        return relatedObject;
    }

    public void setRelatedObject(Series relatedObject) {
        this.relatedObject = relatedObject;
    }
}
