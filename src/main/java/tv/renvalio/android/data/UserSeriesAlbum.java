/*
 * Model of a user's album: title, description, image, owner, view, vote and comment counts, a
 * voted flag, and an array of related albums of the same type. It has only accessors. Both
 * ContentValues methods return null, so it contributes no columns for an insert or update.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

public class UserSeriesAlbum extends Entity {

    private static final long serialVersionUID = 1L;

    public int getCommentCount() {
        return commentCount;
    }

    public String getDescription() {
        return description;
    }

    public UserSeriesAlbumImage getImage() {
        return image;
    }

    public User getOwner() {
        return owner;
    }

    /**
     * Related albums are full UserSeriesAlbum objects, each able to hold its own related albums;
     * the array is returned by reference, not copied.
     */
    public UserSeriesAlbum[] getRelatedAlbums() {
        return relatedAlbums;
    }

    public String getTitle() {
        return title;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getVoteCount() {
        return voteCount;
    }

    /**
     * voted and voteCount are set independently; setVoted does not change the count.
     */
    public boolean isVoted() {
        return voted;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(UserSeriesAlbumImage image) {
        this.image = image;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setRelatedAlbums(UserSeriesAlbum[] relatedAlbums) {
        this.relatedAlbums = relatedAlbums;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    @Override
    public ContentValues toContentValues() {
        return null;
    }

    @Override
    public ContentValues toUpdateContentValues() {
        return null;
    }

    private int commentCount;

    private String description;

    private UserSeriesAlbumImage image;

    private User owner;

    private UserSeriesAlbum[] relatedAlbums;

    private String title;

    private int viewCount;

    private int voteCount;

    private boolean voted;
}
