/*
 * Describes one series character and links it to a Celebrity and a Series. Each link is kept
 * twice, as a nested object and as an id string. The character also holds its image, names and
 * topic count, and the whole object is passed between screens as one Serializable value.
 */
package tv.renvalio.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A character (role) of a series, played by a celebrity. Passed between screens as the "character"
 * extra.
 */
public class Character implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Jackson reads and writes this field under the JSON key "_id", the id key the server uses,
     * instead of "id".
     */
    @JsonProperty("_id")
    private String id;
    /**
     * The nested Celebrity and celebrityId are separate fields, and nothing in this class keeps
     * them in step; the same holds for series and seriesId.
     */
    private Celebrity celebrity;
    private String celebrityId;
    private String description;
    private NestedImage image;
    private String intro;
    private String name;
    /**
     * Other names besides name, as an array that stays null when it is not set.
     */
    private String[] names;
    private Series series;
    private String seriesId;
    /**
     * Plain int, so it reads 0 when the data omits it.
     */
    private int topicCount;

    public Character() {
    }

    public Celebrity getCelebrity() {
        return celebrity;
    }

    public String getCelebrityId() {
        return celebrityId;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public NestedImage getImage() {
        return image;
    }

    public String getIntro() {
        return intro;
    }

    public String getName() {
        return name;
    }

    public String[] getNames() {
        return names;
    }

    public Series getSeries() {
        return series;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public void setCelebrity(Celebrity celebrity) {
        this.celebrity = celebrity;
    }

    public void setCelebrityId(String celebrityId) {
        this.celebrityId = celebrityId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(NestedImage image) {
        this.image = image;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public void setSeries(Series series) {
        this.series = series;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }
}
