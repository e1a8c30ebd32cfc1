package tv.renvalio.android.data;

import java.io.Serializable;
import java.util.List;

/**
 * A category of the home category tab with its tags. included, excluded and filter are tag names
 * that make up the search opened when the category is tapped.
 */
public class ChannelCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    private String iconUrl;
    private List<String> excluded;
    private List<String> filter;
    private List<String> included;
    private String name;
    private List<ChannelCategoryTag> tags;

    public ChannelCategory() {
    }

    public List<String> getExcluded() {
        return excluded;
    }

    public List<String> getFilter() {
        return filter;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public List<String> getIncluded() {
        return included;
    }

    public String getName() {
        return name;
    }

    public List<ChannelCategoryTag> getTags() {
        return tags;
    }

    public void setExcluded(List<String> excluded) {
        this.excluded = excluded;
    }

    public void setFilter(List<String> filter) {
        this.filter = filter;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setIncluded(List<String> included) {
        this.included = included;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTags(List<ChannelCategoryTag> tags) {
        this.tags = tags;
    }
}
