package tv.renvalio.android.data;

/**
 * A device, with no user signed in, following a series (t = 110300). relatedObject is the series.
 */
public class ActivityDeviceSeriesFollow extends Activity {
    private static final long serialVersionUID = 1L;

    private Series relatedObject;

    public ActivityDeviceSeriesFollow() {
    }

    public Series getRelatedObject() {
        return relatedObject;
    }

    public void setRelatedObject(Series relatedObject) {
        this.relatedObject = relatedObject;
    }
}
