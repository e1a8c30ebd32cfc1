package tv.renvalio.android.data;

/**
 * A series played on a device with no user signed in, kept as the play record (t = 110600).
 * relatedObject is the series.
 */
public class ActivityDeviceSeriesAutoFollow extends Activity {
    private static final long serialVersionUID = 1L;

    private Series relatedObject;

    public ActivityDeviceSeriesAutoFollow() {
    }

    public Series getRelatedObject() {
        return relatedObject;
    }

    public void setRelatedObject(Series relatedObject) {
        this.relatedObject = relatedObject;
    }
}
