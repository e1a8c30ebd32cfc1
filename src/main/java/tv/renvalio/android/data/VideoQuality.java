/*
 * Names one playback quality: type is the numeric code compared with VideoRequirement.qualityType,
 * and description is the label shown for it.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * A quality a video can be played in. type matches VideoRequirement.qualityType.
 */
public class VideoQuality implements Serializable {
    private static final long serialVersionUID = 1L;

    private String description;
    /**
     * Left at 0 when the JSON has no type.
     */
    private int type;

    public VideoQuality() {
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(int type) {
        this.type = type;
    }
}
