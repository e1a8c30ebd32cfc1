/*
 * Serializable model linking a vote to its owner and its topic, each kept both as an object and as
 * an id, plus an owner type code. Setters change only their own field, so setTopic does not update
 * topicId, and the two can disagree unless the caller sets both.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class TopicVote implements Serializable {
    
    private static final long serialVersionUID = 1L;
    /**
     * Equals the default of an unset int, so a vote whose ownerType was never set reads as
     * OWNER_TYPE_USER.
     */
    public static final int OWNER_TYPE_USER = 0;
    
    public String get_id() {
        return _id;
    }
    
    public User getOwner() {
        return owner;
    }
    
    public String getOwnerId() {
        return ownerId;
    }
    
    public int getOwnerType() {
        return ownerType;
    }
    
    public Topic getTopic() {
        return topic;
    }
    
    public String getTopicId() {
        return topicId;
    }
    
    public void set_id(String _id) {
        this._id = _id;
    }
    
    public void setOwner(User owner) {
        this.owner = owner;
    }
    
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }
    
    public void setOwnerType(int ownerType) {
        this.ownerType = ownerType;
    }
    
    public void setTopic(Topic topic) {
        this.topic = topic;
    }
    
    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }
    
    private String _id;
    
    private User owner;
    
    private String ownerId;
    
    private int ownerType;
    
    private Topic topic;
    
    private String topicId;
}
