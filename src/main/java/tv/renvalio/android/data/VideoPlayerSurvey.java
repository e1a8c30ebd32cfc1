/*
 * Holds the player survey read from online config: the title, message and URL to show, the app
 * version names it targets, and a cap on how often it appears. The class holds no logic, so the
 * checks against versions and the display count happen outside it.
 */
package tv.renvalio.android.data;

import java.io.Serializable;
import java.util.List;

/**
 * The player survey of the config "video_player_nps_survey_with_version". It is shown only to the
 * app versions listed in versions, at most maxDisplayCount times.
 */
public class VideoPlayerSurvey implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so a config that lacks it gives 0.
     */
    private int maxDisplayCount;
    private String message;
    private String title;
    private String url;
    /**
     * Null when the config has no list, so a caller must check for null before calling contains on
     * it.
     */
    private List<String> versions;

    public VideoPlayerSurvey() {
    }

    public int getMaxDisplayCount() {
        return maxDisplayCount;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getVersions() {
        return versions;
    }

    public void setMaxDisplayCount(int maxDisplayCount) {
        this.maxDisplayCount = maxDisplayCount;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersions(List<String> versions) {
        this.versions = versions;
    }
}
