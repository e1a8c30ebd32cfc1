package tv.renvalio.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * An activity record of a user or device, e.g. following a series. Its type code t picks the class
 * Jackson makes: 110100 ActivityUserSeriesFollow, 110300 ActivityDeviceSeriesFollow, 110500
 * ActivityUserSeriesAutoFollow, 110600 ActivityDeviceSeriesAutoFollow; any other code (or none)
 * gives a plain Activity.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "t", visible = true, defaultImpl = Activity.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ActivityUserSeriesFollow.class, name = "110100"),
        @JsonSubTypes.Type(value = ActivityDeviceSeriesFollow.class, name = "110300"),
        @JsonSubTypes.Type(value = ActivityUserSeriesAutoFollow.class, name = "110500"),
        @JsonSubTypes.Type(value = ActivityDeviceSeriesAutoFollow.class, name = "110600")
})
public class Activity implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("_id")
    private String id;
    /**
     * Where playback of watchedLatestVideo stopped, in seconds.
     */
    private int progress;
    /**
     * The type code, see the class comment.
     */
    private int t;
    /**
     * The last video watched of the related series.
     */
    private Video watchedLatestVideo;

    public Activity() {
    }

    public String getId() {
        return id;
    }

    public int getProgress() {
        return progress;
    }

    public int getT() {
        return t;
    }

    public Video getWatchedLatestVideo() {
        return watchedLatestVideo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setT(int t) {
        this.t = t;
    }

    public void setWatchedLatestVideo(Video watchedLatestVideo) {
        this.watchedLatestVideo = watchedLatestVideo;
    }
}
