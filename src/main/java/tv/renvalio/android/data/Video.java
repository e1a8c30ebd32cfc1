/*
 * Describes one playable video of a series as read by Jackson, with "_id" filling id. Every other
 * field is boxed or a string, so a caller must check for null before unboxing number, hot, t or
 * publishedTime.
 */
package tv.renvalio.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A video (episode, clip, ...) of a series. The boxed fields are null when the server leaves them
 * out.
 */
public class Video implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("_id")
    private String id;
    private Boolean downloadable;
    private Integer hot;
    private String name;
    /**
     * The episode (or issue) number.
     */
    private Integer number;
    /**
     * Unix time in seconds.
     */
    private Long publishedTime;
    /**
     * The same kind of key as VideoSourceIcon.source; the videos of a variety show that share one
     * source form a VarietyVideoSet.
     */
    private String source;
    /**
     * 0: feature (正片), 1: clip, 2: preview.
     */
    private Integer t;

    public Video() {
    }

    /**
     * A boxed Boolean: using it directly in a condition throws NullPointerException when the
     * server sent no value.
     */
    public Boolean getDownloadable() {
        return downloadable;
    }

    public Integer getHot() {
        return hot;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getNumber() {
        return number;
    }

    /**
     * In seconds, not milliseconds, so it must be multiplied by 1000 before a java.util.Date is
     * built, as UnixTimestampUtils does.
     */
    public Long getPublishedTime() {
        return publishedTime;
    }

    public String getSource() {
        return source;
    }

    public Integer getT() {
        return t;
    }

    public void setDownloadable(Boolean downloadable) {
        this.downloadable = downloadable;
    }

    public void setHot(Integer hot) {
        this.hot = hot;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setPublishedTime(Long publishedTime) {
        this.publishedTime = publishedTime;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setT(Integer t) {
        this.t = t;
    }
}
