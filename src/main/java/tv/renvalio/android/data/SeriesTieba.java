/*
 * Serializable settings used as the tieba of a Series: a URL, a user agent string and six
 * clear-prefixed strings. The class only stores them; nothing here applies the strings or fetches
 * the URL.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * 贴吧
 *
 */
public class SeriesTieba implements Serializable {
    /**
     * Changing this value makes earlier serialized SeriesTieba objects unreadable, including those
     * stored inside a serialized Series.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All eight fields are Strings that default to null, so any field that is never set stays
     * null.
     */
    private String clear;
    private String clearPattern;
    private String clearPatternReplacement;
    private String clearTiebaItem;
    private String clearTiebaPattern;
    private String clearTiebaReplacement;
    private String url;
    private String userAgent;

    public SeriesTieba() {
    }

    public String getClear() {
        return clear;
    }

    public String getClearPattern() {
        return clearPattern;
    }

    public String getClearPatternReplacement() {
        return clearPatternReplacement;
    }

    public String getClearTiebaItem() {
        return clearTiebaItem;
    }

    public String getClearTiebaPattern() {
        return clearTiebaPattern;
    }

    public String getClearTiebaReplacement() {
        return clearTiebaReplacement;
    }

    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setClear(String clear) {
        this.clear = clear;
    }

    public void setClearPattern(String clearPattern) {
        this.clearPattern = clearPattern;
    }

    public void setClearPatternReplacement(String clearPatternReplacement) {
        this.clearPatternReplacement = clearPatternReplacement;
    }

    public void setClearTiebaItem(String clearTiebaItem) {
        this.clearTiebaItem = clearTiebaItem;
    }

    public void setClearTiebaPattern(String clearTiebaPattern) {
        this.clearTiebaPattern = clearTiebaPattern;
    }

    public void setClearTiebaReplacement(String clearTiebaReplacement) {
        this.clearTiebaReplacement = clearTiebaReplacement;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
