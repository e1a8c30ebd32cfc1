/*
 * Carries one celebrity's profile as a Serializable bean: name, intro, cover image, encyclopedia
 * data and follow state. Because CelebrityBaike and CoverImage are Serializable too, the nested
 * data goes with the object when it is passed between screens. Setters fill it and getters only
 * read it back.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * A celebrity (actor, host, ...). Passed between screens as the "celebrity" extra.
 */
public class Celebrity implements Serializable {
    private static final long serialVersionUID = 1L;

    private CelebrityBaike celebrityBaike;
    private CoverImage coverImage;
    /**
     * Plain int, so a follower count that is never set reads as 0.
     */
    private int followCount;
    /**
     * Defaults to false, so an object whose follow state was never set reads as not followed.
     */
    private boolean followed;
    private String intro;
    private String name;

    public Celebrity() {
    }

    public CelebrityBaike getCelebrityBaike() {
        return celebrityBaike;
    }

    public CoverImage getCoverImage() {
        return coverImage;
    }

    public int getFollowCount() {
        return followCount;
    }

    public String getIntro() {
        return intro;
    }

    public String getName() {
        return name;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setCelebrityBaike(CelebrityBaike celebrityBaike) {
        this.celebrityBaike = celebrityBaike;
    }

    public void setCoverImage(CoverImage coverImage) {
        this.coverImage = coverImage;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setName(String name) {
        this.name = name;
    }
}
