/*
 * Serializable record of one vote on a comment, holding the voter and the ids of the topic and of
 * the voted comment, with plain accessors over an Entity base.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * 话题 评论投票实体类
 */
public class CommentVote extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String topicId;
    // CommentId不等于_id；_id是Vote自己的id；CommentId是对应的Comment的Id
    private String commentId;
    /**
     * The voting user; a Comment holds a list of these votes in its commentVotes field.
     */
    private User owner;

    public CommentVote() {
        super();
    }

    public String getCommentId() {
        return commentId;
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
