/*
 * Serializable link between a series and a topic, carrying both ids, the episode number and,
 * optionally, the Topic object itself, over an Entity base. SellingPointSeries holds one of these
 * to attach a topic to a series.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * Series与Topic的关联
 */
public class SeriesEpisodeTopic extends Entity implements Serializable {
    private static final long serialVersionUID = 1L; 

    /**
     * Primitive int, so an unset episode number reads as 0.
     */
    private int epNumber;
    private String seriesId;
    /**
     * topicId and topic are set independently, so changing one does not update the other.
     */
    private String topicId;
    private Topic topic;

    public SeriesEpisodeTopic() {
        super();
    }

    @Override
    public ContentValues toContentValues() {
        return null;
    }

    @Override
    public ContentValues toUpdateContentValues() {
        return null;
    }

    public int getEpNumber() {
        return epNumber;
    }

    public void setEpNumber(int epNumber) {
        this.epNumber = epNumber;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

}
