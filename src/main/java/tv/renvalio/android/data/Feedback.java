package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * The answer to a sent feedback. Nothing of it is read.
 */
public class Feedback implements Serializable {
    private static final long serialVersionUID = 1L;

    public Feedback() {
    }
}
