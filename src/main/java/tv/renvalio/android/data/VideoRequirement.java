/*
 * Pairs a quality type with the speed it needs. VideoPlayInfo.getRequiredSpeed searches an array
 * of these by quality type and returns the matching speed.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class VideoRequirement implements Serializable {
    
    public static final int DEVICE_TYPE_ANDROID = 1003;

    private static final long serialVersionUID = 1L;

    private int qualityType;
    
    private int speed;

    public int getQualityType() {
        return qualityType;
    }

    public int getSpeed() {
        return speed;
    }

    public void setQualityType(int qualityType) {
        this.qualityType = qualityType;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

}
