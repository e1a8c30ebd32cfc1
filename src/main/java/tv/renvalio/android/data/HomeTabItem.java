/*
 * Serializable description of one home tab: a display name, a code, a search keyword, and tag
 * arrays to include and to exclude. The five-argument constructor takes name before code, the
 * reverse of the field order, so positional arguments must follow that signature.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class HomeTabItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;

    private String name;

    /**
     * 索引的关键字
     */
    private String keyword;

    private String[] tags;

    /**
     * Stored exactly as passed, so a null or an empty array both reach callers unchanged.
     */
    private String[] excludedTags;

    public HomeTabItem() {
    }

    public HomeTabItem(String name, String code, String keyword, String[] tags, String[] excludedTags) {
        this.code = code;
        this.name = name;
        this.keyword = keyword;
        this.tags = tags;
        this.excludedTags = excludedTags;
    }

    public String getCode() {
        return code;
    }

    public String[] getExcludedTags() {
        return excludedTags;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getName() {
        return name;
    }

    public String[] getTags() {
        return tags;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setExcludedTags(String[] excludedTags) {
        this.excludedTags = excludedTags;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

}
