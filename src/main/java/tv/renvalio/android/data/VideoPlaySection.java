/*
 * Describes one playable section of a video: its number, its duration, its URL, and a host and
 * script pair stored for direct parsing. Instances fill the sections array of VideoPlayInfo.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class VideoPlaySection implements Serializable {
    private static final long serialVersionUID = 1L;

    private String directParseHost;
    
    private String directParseScript;
    
    /**
     * Stored as a double, unlike the int duration on VideoPlayInfo, so a section length can carry
     * a fraction.
     */
    private double duration;
    
    /**
     * The section's number. VideoPlayerLogItem records sections as a long, so a number passed from
     * here widens without loss.
     */
    private int number;
    
    private String videoUrl;

    public String getDirectParseHost() {
        return directParseHost;
    }

    public String getDirectParseScript() {
        return directParseScript;
    }

    public double getDuration() {
        return duration;
    }

    public int getNumber() {
        return number;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setDirectParseHost(String directParseHost) {
        this.directParseHost = directParseHost;
    }

    public void setDirectParseScript(String directParseScript) {
        this.directParseScript = directParseScript;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
    
    
}
