/*
 * Records a single player event: a type string taken from the TYPE_ constants, the time it
 * happened, playback progress, section, quality type, measured network speed and a free-text
 * remark. Items are collected in the list held by VideoPlayerLog.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class VideoPlayerLogItem implements Serializable {
    /**
     * Known values for the type field. setType accepts any string, so nothing restricts type to
     * this set. Note that TYPE_START_PLAY is stored as "play", so anything reading type must
     * compare against that value.
     */
    public static final String TYPE_CHANGE_QUALITY = "changeQuality";
    public static final String TYPE_CONTINUE = "continue";
    public static final String TYPE_ERROR = "error";
    public static final String TYPE_LOAD_ERROR = "loadError";
    public static final String TYPE_PARSE_ERROR = "parseError";
    public static final String TYPE_PAUSE = "pause";
    public static final String TYPE_QUIT = "quit";
    public static final String TYPE_START_PLAY = "play";
    public static final String TYPE_STUCK = "stuck";
    
    private static final long serialVersionUID = 1L;

    private long networkSpeed;
    
    private long progress;
    
    /**
     * Uses the same int quality type that VideoRequirement and VideoPlayInfo.getRequiredSpeed
     * match on.
     */
    private int qualityType;
    
    private String remark;
    
    /**
     * Held as a long, while VideoPlaySection numbers its sections with an int.
     */
    private long section;
    
    private long time;
    
    private String type;

    public long getNetworkSpeed() {
        return networkSpeed;
    }

    public long getProgress() {
        return progress;
    }

    public int getQualityType() {
        return qualityType;
    }

    public String getRemark() {
        return remark;
    }

    public long getSection() {
        return section;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public void setNetworkSpeed(long networkSpeed) {
        this.networkSpeed = networkSpeed;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setQualityType(int qualityType) {
        this.qualityType = qualityType;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSection(long section) {
        this.section = section;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }
}
