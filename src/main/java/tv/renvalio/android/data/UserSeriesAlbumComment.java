/*
 * Holds one comment in a user's series album: its text, insertion time, author, and an optional
 * link to another comment of the same type. Both ContentValues conversions return null here.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

public class UserSeriesAlbumComment extends Entity {
    private static final long serialVersionUID = 1L;

    private String content;
    
    private long insertedTime;
    
    private User owner;
    
    /**
     * A comment of the same type that this one refers to. It is stored and returned as given, so a
     * chain of comments is walked one reference at a time.
     */
    private UserSeriesAlbumComment relatedComment;

    public String getContent() {
        return content;
    }

    public long getInsertedTime() {
        return insertedTime;
    }

    public User getOwner() {
        return owner;
    }

    public UserSeriesAlbumComment getRelatedComment() {
        return relatedComment;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setInsertedTime(long insertedTime) {
        this.insertedTime = insertedTime;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setRelatedComment(UserSeriesAlbumComment relatedComment) {
        this.relatedComment = relatedComment;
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
