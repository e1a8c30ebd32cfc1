/*
 * Serializable model of a discussion topic: title, content, attached images, links and videos,
 * counters, owner, and an optional related object, vote and script. Apart from accessors, the only
 * logic is that getParticipationCount clamps the count from below. Owner and related object are
 * each kept both as an object and as an id plus a type code. Each setter updates only the field it
 * names, so a caller that changes one side must change the other.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class Topic implements Serializable {
    
    // The topic id used for score
    public static final String SCORE_TOPIC_ID = "5301b42fabacaeb2028b4582";
    

    /**
     * Serializing a Topic also writes each non-null referenced object (owner, vote, related
     * object, script and the arrays), so those types must be serializable or writeObject throws
     * NotSerializableException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 0 is also the default of an unset int, so a topic whose ownerType was never set reads as
     * this value.
     */
    public static final int OWNER_TYPE_USER = 0;
    
    /**
     * Codes named for related object kinds; nothing in this class checks relatedObjectType against
     * them, so any int can be stored.
     */
    public static int RELATED_OBJECT_TYPE_CELEBRITY = 3;
    
    public static int RELATED_OBJECT_TYPE_SERIES = 1;
    
    public static int RELATED_OBJECT_TYPE_TAG = 2;
    
    /**
     * TYPE_NORMAL is 0, the default of the type field, so a Topic whose type was never set equals
     * TYPE_NORMAL.
     */
    public static int TYPE_NORMAL = 0;
    
    public static int TYPE_VOTE = 1;
    
    public static int TYPE_TIEBA = 2;

    public String get_id() {
        return _id;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public String getContent() {
        return content;
    }

    public TopicImage[] getImages() {
        return images;
    }

    /**
     * Null when unset, unlike the int counters, which default to 0.
     */
    public Long getInsertedTime() {
        return insertedTime;
    }

    public Long getLastCommentedTime() {
        return lastCommentedTime;
    }

    public TopicLink[] getLinks() {
        return links;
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

    /**
     * A stored 0 or a negative count reads as 1; a stored 7 reads as 7.
     */
    public int getParticipationCount() {
        // Never report fewer than one participant
        return Math.max(1, participationCount);
    }

    public TopicRelatedObject getRelatedObject() {
        return relatedObject;
    }

    public String getRelatedObjectId() {
        return relatedObjectId;
    }

    public int getRelatedObjectType() {
        return relatedObjectType;
    }

    public TopicTiebaScript getTiebaScript() {
        return tiebaScript;
    }

    public String getTiebaUrl() {
        return tiebaUrl;
    }

    public String getTitle() {
        return title;
    }

    public TopicVote getTopicVote() {
        return topicVote;
    }

    public int getType() {
        return type;
    }

    public TopicVideo[] getVideos() {
        return videos;
    }

    public int getViewedCount() {
        return viewedCount;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public boolean isPopular() {
        return popular;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImages(TopicImage[] images) {
        this.images = images;
    }

    public void setInsertedTime(Long insertedTime) {
        this.insertedTime = insertedTime;
    }

    public void setLastCommentedTime(Long lastCommentedTime) {
        this.lastCommentedTime = lastCommentedTime;
    }

    public void setLinks(TopicLink[] links) {
        this.links = links;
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

    /**
     * Accepts any int, including 0 or negatives; the clamp applies only on read.
     */
    public void setParticipationCount(int participationCount) {
        this.participationCount = participationCount;
    }

    public void setPopular(boolean popular) {
        this.popular = popular;
    }

    public void setRelatedObject(TopicRelatedObject relatedObject) {
        this.relatedObject = relatedObject;
    }

    public void setRelatedObjectId(String relatedObjectId) {
        this.relatedObjectId = relatedObjectId;
    }

    public void setRelatedObjectType(int relatedObjectType) {
        this.relatedObjectType = relatedObjectType;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public void setTiebaScript(TopicTiebaScript tiebaScript) {
        this.tiebaScript = tiebaScript;
    }

    public void setTiebaUrl(String tiebaUrl) {
        this.tiebaUrl = tiebaUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTopicVote(TopicVote topicVote) {
        this.topicVote = topicVote;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVideos(TopicVideo[] videos) {
        this.videos = videos;
    }

    public void setViewedCount(int viewedCount) {
        this.viewedCount = viewedCount;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    private String _id;
    
    private int commentCount;
    
    private String content;
    
    /**
     * Arrays are stored and returned by reference, so changes made to a getter's result show in
     * this Topic.
     */
    private TopicImage[] images;
    
    private Long insertedTime;
    
    private Long lastCommentedTime;
    
    private TopicLink[] links;
    
    private User owner;
    
    private String ownerId;
    
    private int ownerType;
    
    private int participationCount;
    
    private boolean popular;
    
    private TopicRelatedObject relatedObject;
    
    private String relatedObjectId;
    
    private int relatedObjectType;
    
    private boolean selected;
    
    private TopicTiebaScript tiebaScript;
    
    private String tiebaUrl;
    
    private String title;
    
    /**
     * A TopicVote itself holds a Topic, so the two can reference each other; Java serialization
     * handles such a loop by writing each object once and referring back to it.
     */
    private TopicVote topicVote;
    
    private int type;
    
    private TopicVideo[] videos;
    
    private int viewedCount;
    
    private int voteCount;
    
    private boolean sticky;
}
