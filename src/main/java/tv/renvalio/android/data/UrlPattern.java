package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * A rule of the config "url_pattern" for pages opened in the app: pages whose URL matches pattern
 * (a regex, case-insensitive) get the back handling and secret that the flags ask for.
 */
public class UrlPattern implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean handleBackward;
    private boolean needSecret;
    private String pattern;

    public UrlPattern() {
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isHandleBackward() {
        return handleBackward;
    }

    public boolean isNeedSecret() {
        return needSecret;
    }

    public void setHandleBackward(boolean handleBackward) {
        this.handleBackward = handleBackward;
    }

    public void setNeedSecret(boolean needSecret) {
        this.needSecret = needSecret;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
