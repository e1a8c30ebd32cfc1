/*
 * Serializable holder of four strings named clear, pattern, replacement and userAgent, with a
 * getter and setter for each and no other logic; each field is null until set.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class TopicTiebaScript implements Serializable {

    /**
     * Changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    
    public String getClear() {
        return clear;
    }

    public String getPattern() {
        return pattern;
    }

    public String getReplacement() {
        return replacement;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setClear(String clear) {
        this.clear = clear;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    private String clear;
    
    private String pattern;
    
    private String replacement;
    
    private String userAgent;    
}
