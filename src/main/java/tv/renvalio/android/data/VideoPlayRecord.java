/*
 * Records how far playback of one video in a series got, as a progress value tied to a series id
 * and a video id.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class VideoPlayRecord implements Serializable {
    /**
     * Java serialization compares this value on read, so changing it makes previously serialized
     * records fail to deserialize.
     */
    private static final long serialVersionUID = 6L;

    private int progress;
    
    private String seriesId;
    
    private String videoId;

    public int getProgress() {
        return progress;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
