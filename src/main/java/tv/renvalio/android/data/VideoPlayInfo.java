package tv.renvalio.android.data;

import java.io.Serializable;

public class VideoPlayInfo implements Serializable {
    
    public static final int DEVICE_TYPE_ANDROID = 1003;
    
    private static final long serialVersionUID = 1L;
    
    private String appPromotionTips;
    private String appPromotionUrl;
    private VideoQuality[] availableQualities;
    private String copyrightTips;
    private int duration;
    private int endingTime;

    private boolean playDirectly;
    
    private VideoQuality quality;
    private VideoRequirement[] requirements;
    /**
     * The playable sections of the video, each with its own URL, number and duration. See
     * VideoPlaySection.
     */
    private VideoPlaySection[] sections;
    
    
    private String videoId;
    
    private String videoPageUrl;
    
    public String getAppPromotionTips() {
        return appPromotionTips;
    }

    public String getAppPromotionUrl() {
        return appPromotionUrl;
    }

    public VideoQuality[] getAvailableQualities() {
        return availableQualities;
    }

    public String getCopyrightTips() {
        return copyrightTips;
    }

    public int getDuration() {
        return duration;
    }

    public int getEndingTime() {
        return endingTime;
    }

    public VideoQuality getQuality() {
        return quality;
    }

    /**
     * Walks requirements in array order and returns the speed of the first entry whose quality
     * type equals qualityType. For example, entries for types 1 and 2 with speeds 300 and 800 give
     * 800 for type 2. If two entries share a type, only the earlier one is ever returned.
     */
    public int getRequiredSpeed(int qualityType) {
        if (this.requirements != null) {
            for (VideoRequirement req: this.requirements) {
                if (req.getQualityType() == qualityType) {
                    return req.getSpeed();
                }
            }
        }
        // Reached when requirements is null or no entry matches, so type 3 in the example above
        // gives -1. Callers must treat a negative result as "no requirement", not as a speed.
        return -1;
    }

    public VideoRequirement[] getRequirements() {
        return requirements;
    }

    public VideoPlaySection[] getSections() {
        return sections;
    }

    public String getVideoId() {
        return videoId;
    }
    
    public String getVideoPageUrl() {
        return videoPageUrl;
    }

    public boolean isPlayDirectly() {
        return playDirectly;
    }

    public void setAppPromotionTips(String appPromotionTips) {
        this.appPromotionTips = appPromotionTips;
    }

    public void setAppPromotionUrl(String appPromotionUrl) {
        this.appPromotionUrl = appPromotionUrl;
    }

    public void setAvailableQualities(VideoQuality[] availableQualities) {
        this.availableQualities = availableQualities;
    }

    public void setCopyrightTips(String copyrightTips) {
        this.copyrightTips = copyrightTips;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEndingTime(int endingTime) {
        this.endingTime = endingTime;
    }

    public void setPlayDirectly(boolean playDirectly) {
        this.playDirectly = playDirectly;
    }

    public void setQuality(VideoQuality quality) {
        this.quality = quality;
    }

    public void setRequirements(VideoRequirement[] requirements) {
        this.requirements = requirements;
    }

    public void setSections(VideoPlaySection[] sections) {
        this.sections = sections;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
    
    public void setVideoPageUrl(String videoPageUrl) {
        this.videoPageUrl = videoPageUrl;
    }


}
