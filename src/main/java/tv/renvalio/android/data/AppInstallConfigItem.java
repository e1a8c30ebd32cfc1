package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * One entry of the Umeng online config APP_INSTALL_CONFIG (a JSON array). A URL starting with
 * urlPrefix needs the app called name; when it is missing, message is shown and installUrl offered.
 */
public class AppInstallConfigItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String installUrl;
    private String message;
    private String name;
    private String urlPrefix;

    public AppInstallConfigItem() {
    }

    public String getInstallUrl() {
        return installUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }
}
