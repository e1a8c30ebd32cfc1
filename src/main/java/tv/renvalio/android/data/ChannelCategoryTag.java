package tv.renvalio.android.data;

import java.io.Serializable;
import java.util.List;

/**
 * A tag of a ChannelCategory. included, excluded and filter are tag names that make up the search
 * opened when the tag is tapped.
 */
public class ChannelCategoryTag implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> excluded;
    private List<String> filter;
    private List<String> included;
    private String name;

    public ChannelCategoryTag() {
    }

    public List<String> getExcluded() {
        return excluded;
    }

    public List<String> getFilter() {
        return filter;
    }

    public List<String> getIncluded() {
        return included;
    }

    public String getName() {
        return name;
    }

    public void setExcluded(List<String> excluded) {
        this.excluded = excluded;
    }

    public void setFilter(List<String> filter) {
        this.filter = filter;
    }

    public void setIncluded(List<String> included) {
        this.included = included;
    }

    public void setName(String name) {
        this.name = name;
    }
}
