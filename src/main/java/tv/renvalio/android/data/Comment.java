/*
 * Plain serializable holder for one comment on a topic: its id, text, images and videos, owner,
 * timestamps, reply and vote lists, a nested array of further comments, and an optional quoted
 * comment with its id. Every accessor stores or returns the same reference it was given, so arrays
 * and lists are shared with the caller rather than copied. The only derived value is the vote
 * count, which is raised to one when the comment is marked as voted.
 */
package tv.renvalio.android.data;

import java.io.Serializable;
import java.util.List;

/**
 * 话题 评论实体类,包含评论引用
 */
public class Comment implements Serializable {
    /**
     * Java serialization compares this value when reading a stored Comment, so changing it makes
     * earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * topic的owner的type
     */
    public static final int OWNER_TYPE_USER = 0;

    private String _id;
    private int commentCount;
    /**
     * Comments of this same type are nested here, so serializing a Comment walks this array and
     * relatedComment recursively.
     */
    private Comment[] commentList;
    private List<CommentReply> commentReplies;
    private List<CommentVote> commentVotes;
    private String content;
    private TopicImage[] images;
    /**
     * Boxed Long, so null means the time was not supplied, unlike the primitive counters, which
     * default to 0.
     */
    private Long insertedTime;
    private Long lastCommentedTime;
    private User owner;
    private int source;
    private boolean sticky;
    private CommentTiebaScript tiebaScript;
    private String title;
    //引用评论
    private Comment relatedComment;
    private String relatedCommentId;
    private TopicRelatedObject relatedObject;
    private String relatedObjectId;
    private int relatedObjectType;
    private Topic topic;
    private TopicVideo[] videos;
    /**
     * Raw stored count; when read through getVoteCount it may be reported as a larger value.
     */
    private int voteCount;
    private boolean voted;
    private String ownerId;
    private int ownerType;
    private String topicId;
    private boolean selected;

    public Comment() {
    }

    public String get_id() {
        return _id;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public Comment[] getCommentList() {
        return commentList;
    }

    public List<CommentReply> getCommentReplies() {
        return commentReplies;
    }

    public List<CommentVote> getCommentVotes() {
        return commentVotes;
    }

    public String getContent() {
        return content;
    }

    public TopicImage[] getImages() {
        return images;
    }

    public Long getInsertedTime() {
        return insertedTime;
    }

    public Long getLastCommentedTime() {
        return lastCommentedTime;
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

    public Comment getRelatedComment() {
        return relatedComment;
    }

    public String getRelatedCommentId() {
        return relatedCommentId;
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

    public int getSource() {
        return source;
    }

    public CommentTiebaScript getTiebaScript() {
        return tiebaScript;
    }

    public String getTitle() {
        return title;
    }

    public Topic getTopic() {
        return topic;
    }

    public String getTopicId() {
        return topicId;
    }

    public TopicVideo[] getVideos() {
        return videos;
    }

    /**
     * 已投票时至少返回1
     */
    public int getVoteCount() {
        // Takes the larger of the stored count and a floor that is one when voted and zero
        // otherwise: voted with voteCount 0 gives 1, voted with 5 gives 5, and not voted with -1
        // gives 0.
        return Math.max(voted ? 1 : 0, voteCount);
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isSticky() {
        return sticky;
    }

    public boolean isVoted() {
        return voted;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setCommentList(Comment[] commentList) {
        this.commentList = commentList;
    }

    public void setCommentReplies(List<CommentReply> commentReplies) {
        this.commentReplies = commentReplies;
    }

    public void setCommentVotes(List<CommentVote> commentVotes) {
        this.commentVotes = commentVotes;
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

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setOwnerType(int ownerType) {
        this.ownerType = ownerType;
    }

    public void setRelatedComment(Comment relatedComment) {
        this.relatedComment = relatedComment;
    }

    public void setRelatedCommentId(String relatedCommentId) {
        this.relatedCommentId = relatedCommentId;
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

    public void setSource(int source) {
        this.source = source;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public void setTiebaScript(CommentTiebaScript tiebaScript) {
        this.tiebaScript = tiebaScript;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public void setVideos(TopicVideo[] videos) {
        this.videos = videos;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    /**
     * Changing this flag changes what getVoteCount returns, even when voteCount itself stays the
     * same.
     */
    public void setVoted(boolean voted) {
        this.voted = voted;
    }

}
