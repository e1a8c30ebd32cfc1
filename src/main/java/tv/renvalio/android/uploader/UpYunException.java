package tv.renvalio.android.uploader;

/**
 * An avatar upload failed: the server refused it or could not be reached.
 */
public class UpYunException extends Exception {
    private static final long serialVersionUID = 1L;

    public UpYunException(String message) {
        super(message);
    }

    public UpYunException(String message, Throwable cause) {
        super(message, cause);
    }
}
