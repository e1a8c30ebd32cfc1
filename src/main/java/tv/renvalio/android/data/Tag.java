package tv.renvalio.android.data;

import android.text.TextUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * A tag of series: a category, genre, area, actor, brief comment ... (the kind is t), with the
 * series it is put on. Passed between screens as the "tag" extra.
 */
public class Tag implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("_id")
    private String id;
    private User creator;
    private String defaultTitle;
    private NestedImage image;
    /**
     * An image URL of its own; screens fall back to image when it is empty.
     */
    private String imageUrl;
    /**
     * Whether the tag page still lacks content (the screens then show a hint).
     */
    private boolean imperfect;
    private String intro;
    private String name;
    /**
     * The number of tags below this one.
     */
    private int posterityTagCount;
    private Integer seriesCount;
    private List<String> seriesNames;
    private List<SeriesTag> seriesTags;
    /**
     * The kind of tag (see the TYPE_SERIES_* codes of TagSearchApi): 3 actor, 4 category,
     * 5 channel, 6 compere, 7 director, 8 era, 9 brief comment, 10 area, 11 genre, 12 source,
     * 14 group.
     */
    private Integer t;
    private Integer topicCount;
    private Integer voteCount;

    public Tag() {
    }

    public User getCreator() {
        return creator;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    /**
     * The name shown for the tag: name, or defaultTitle when there is no name. A tag made on the
     * device with only setName (PopupAddTagToSeries) shows that name.
     */
    public String getDisplayedName() {
        return !TextUtils.isEmpty(name) ? name : defaultTitle;
    }

    public String getId() {
        return id;
    }

    public NestedImage getImage() {
        return image;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIntro() {
        return intro;
    }

    public String getName() {
        return name;
    }

    public int getPosterityTagCount() {
        return posterityTagCount;
    }

    public Integer getSeriesCount() {
        return seriesCount;
    }

    public List<String> getSeriesNames() {
        return seriesNames;
    }

    public List<SeriesTag> getSeriesTags() {
        return seriesTags;
    }

    public Integer getT() {
        return t;
    }

    public Integer getTopicCount() {
        return topicCount;
    }

    public Integer getVoteCount() {
        return voteCount;
    }

    public boolean isImperfect() {
        return imperfect;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(NestedImage image) {
        this.image = image;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImperfect(boolean imperfect) {
        this.imperfect = imperfect;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosterityTagCount(int posterityTagCount) {
        this.posterityTagCount = posterityTagCount;
    }

    public void setSeriesCount(Integer seriesCount) {
        this.seriesCount = seriesCount;
    }

    public void setSeriesNames(List<String> seriesNames) {
        this.seriesNames = seriesNames;
    }

    public void setSeriesTags(List<SeriesTag> seriesTags) {
        this.seriesTags = seriesTags;
    }

    public void setT(Integer t) {
        this.t = t;
    }

    public void setTopicCount(Integer topicCount) {
        this.topicCount = topicCount;
    }

    public void setVoteCount(Integer voteCount) {
        this.voteCount = voteCount;
    }
}
