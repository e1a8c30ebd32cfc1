/*
 * Joins one series to one tag as a Jackson and Serializable bean: the server's "_id" fills id, and
 * a link may carry the full Series and Tag objects, their ids, or both, along with the vote count
 * and whether the current user voted.
 */
package tv.renvalio.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A tag put on a series, with the votes for it.
 */
public class SeriesTag implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Jackson reads the JSON key "_id" into this field through the annotation, so the field can be
     * renamed without breaking the mapping.
     */
    @JsonProperty("_id")
    private String id;
    private Series series;
    private String seriesId;
    private Tag tag;
    private String tagId;
    /**
     * A primitive, so a response without it leaves 0 rather than null, unlike the boxed voteCount
     * of Tag.
     */
    private int voteCount;
    /**
     * Whether the current user voted for it.
     */
    private boolean voted;

    public SeriesTag() {
    }

    public String getId() {
        return id;
    }

    public Series getSeries() {
        return series;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public Tag getTag() {
        return tag;
    }

    public String getTagId() {
        return tagId;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public boolean isVoted() {
        return voted;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSeries(Series series) {
        this.series = series;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }
}
