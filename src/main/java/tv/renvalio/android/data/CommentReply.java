/*
 * Serializable record of one reply to a comment: its text, its author, and the ids of the topic
 * and of the comment it answers, with plain accessors over an Entity base.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * 话题 评论回复实体类
 */
public class CommentReply extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String content;
    private User owner;
    private String topicId;
    /**
     * Links this reply to its parent comment by id only; the reply holds no reference to the
     * Comment object itself.
     */
    private String commentId;

    public CommentReply() {
        super();
    }

    public String getCommentId() {
        return commentId;
    }

    public String getContent() {
        return content;
    }

    public User getOwner() {
        return owner;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    @Override
    public ContentValues toContentValues() {
        return null;
    }

    @Override
    public ContentValues toUpdateContentValues() {
        return null;
    }

}
