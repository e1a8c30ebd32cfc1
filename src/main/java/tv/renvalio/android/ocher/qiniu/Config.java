package tv.renvalio.android.ocher.qiniu;

import java.util.UUID;

/**
 * Upload settings for the picture uploads of the topic screens.
 */
public class Config {

    /**
     * Upload token of the picture bucket. The account's real token is a credential and is not kept
     * in the source; this placeholder is sent in its place.
     */
    private static final String UP_TOKEN = "upload-token-placeholder";

    /**
     * Read in field initialisers, so it only returns the stored token.
     */
    public static String getToken() {
        return UP_TOKEN;
    }

    /**
     * A new unique key for each upload; the picture is then served as "http://host/@/" + key.
     */
    public static String getUploadFileName() {
        return "android-" + System.currentTimeMillis() + "-"
                + UUID.randomUUID().toString().replace("-", "");
    }
}
