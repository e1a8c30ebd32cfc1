package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * The selling point of a recommended series: an intro and a short status label.
 */
public class SeriesSellingPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private String intro;
    private String status;

    public SeriesSellingPoint() {
    }

    public String getIntro() {
        return intro;
    }

    public String getStatus() {
        return status;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
