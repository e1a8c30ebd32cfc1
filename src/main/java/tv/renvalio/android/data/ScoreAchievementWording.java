/*
 * Holds two score-gain texts, one in createTopic and one in createTopicComment, as a plain
 * Serializable bean with no logic.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * Texts shown when the user gains score, from the config "score_archive_wording".
 */
public class ScoreAchievementWording implements Serializable {
    /**
     * Fixed, so a stored copy still deserializes after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String createTopic;
    private String createTopicComment;

    public ScoreAchievementWording() {
    }

    public String getCreateTopic() {
        return createTopic;
    }

    public String getCreateTopicComment() {
        return createTopicComment;
    }

    public void setCreateTopic(String createTopic) {
        this.createTopic = createTopic;
    }

    public void setCreateTopicComment(String createTopicComment) {
        this.createTopicComment = createTopicComment;
    }
}
