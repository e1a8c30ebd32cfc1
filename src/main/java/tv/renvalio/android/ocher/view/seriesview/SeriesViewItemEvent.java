package tv.renvalio.android.ocher.view.seriesview;

/**
 * An event from one of the series page's parts to its listener. The code says what happened, the
 * optional object carries the data (a Topic, a Video, a source name, ...).
 */
public class SeriesViewItemEvent {
    private final int code;
    private Object object;

    public SeriesViewItemEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
