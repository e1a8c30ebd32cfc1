/*
 * Carries one topic board as Jackson reads it from the board list answer: its name, image, topic
 * and comment counts and a few hot topic names, in a Serializable object.
 */
package tv.renvalio.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A topic board (讨论区) of the board list.
 */
public class Board implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The server names this field _id; the annotation maps it to id.
     */
    @JsonProperty("_id")
    private String id;
    /**
     * Stays null when the answer leaves the field out, so check it before reading.
     */
    private String[] hotTopicNames;
    private NestedImage image;
    private String name;
    /**
     * Both counts stay 0 when the answer lacks them.
     */
    private int topicCommentCount;
    private int topicCount;

    public Board() {
    }

    public String[] getHotTopicNames() {
        return hotTopicNames;
    }

    public String getId() {
        return id;
    }

    public NestedImage getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public int getTopicCommentCount() {
        return topicCommentCount;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public void setHotTopicNames(String[] hotTopicNames) {
        this.hotTopicNames = hotTopicNames;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(NestedImage image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTopicCommentCount(int topicCommentCount) {
        this.topicCommentCount = topicCommentCount;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }
}
