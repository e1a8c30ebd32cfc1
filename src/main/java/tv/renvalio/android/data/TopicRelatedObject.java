/*
 * Serializable model of the object a topic is related to, holding names, alias list, intro, three
 * image fields, counters, score and flags. Apart from accessors, it builds a sized image URL by
 * appending a resize query to the URL of image; smallImage and img are not used for that. The int
 * counters default to 0 and releasedTime to null when not set.
 */
package tv.renvalio.android.data;

import android.text.TextUtils;

import java.io.Serializable;

public class TopicRelatedObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private int imageCount;
	private int videoQuality;
	private String[] alias;
	private String intro;
	private String hint;
	private String name;
	private NestedImage image;
	private SeriesImgs img;
	private NestedImage smallImage;
	private boolean paymentNeeded;
	private int followCount;
	private int topicCount;
	private int score;
	/**
	 * Null when unset, while latestVideoPublishedTime, an int, reads as 0.
	 */
	private Long releasedTime;
	private boolean followed;
	private int latestVideoPublishedTime;
	private int totalEpisodeCount;
	private boolean updatingEnded;

	public String[] getAlias() {
		return alias;
	}

	public int getFollowCount() {
		return followCount;
	}

	public String getHint() {
		return hint;
	}

	public NestedImage getImage() {
		return image;
	}

	public int getImageCount() {
		return imageCount;
	}

	/**
	 * Always clips; same as the three-argument form with clip true.
	 */
	public String getImageUrl(int wDip, int hDip) {
		return getImageUrl(wDip, hDip, true);
	}

	/**
	 * With image URL u, width 200, height 120 and clip false, this returns u +
	 * "?imageView2/2/w/200/h/120"; clip true puts 1 in place of 2. Returns null when image is null
	 * or its URL is empty. The sizes are not checked, so 0 or negative values go into the URL as
	 * given.
	 */
	public String getImageUrl(int wDip, int hDip, boolean clip) {
		if (this.getImage() == null || TextUtils.isEmpty(this.getImage().getUrl())) {
			return null;
		}
		return this.getImage().getUrl() + "?imageView2/" + (clip ? 1 : 2) + "/w/" + wDip + "/h/" + hDip;
	}

	public SeriesImgs getImg() {
		return img;
	}

	public String getIntro() {
		return intro;
	}

	public int getLatestVideoPublishedTime() {
		return latestVideoPublishedTime;
	}

	public String getName() {
		return name;
	}

	public Long getReleasedTime() {
		return releasedTime;
	}

	public int getScore() {
		return score;
	}

	public NestedImage getSmallImage() {
		return smallImage;
	}

	public int getTopicCount() {
		return topicCount;
	}

	public int getTotalEpisodeCount() {
		return totalEpisodeCount;
	}

	public int getVideoQuality() {
		return videoQuality;
	}

	public boolean isFollowed() {
		return followed;
	}

	public boolean isPaymentNeeded() {
		return paymentNeeded;
	}

	public boolean isUpdatingEnded() {
		return updatingEnded;
	}

	public void setAlias(String[] alias) {
		this.alias = alias;
	}

	public void setFollowCount(int followCount) {
		this.followCount = followCount;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setImage(NestedImage image) {
		this.image = image;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public void setImg(SeriesImgs img) {
		this.img = img;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setLatestVideoPublishedTime(int latestVideoPublishedTime) {
		this.latestVideoPublishedTime = latestVideoPublishedTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPaymentNeeded(boolean paymentNeeded) {
		this.paymentNeeded = paymentNeeded;
	}

	public void setReleasedTime(Long releasedTime) {
		this.releasedTime = releasedTime;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setSmallImage(NestedImage smallImage) {
		this.smallImage = smallImage;
	}

	public void setTopicCount(int topicCount) {
		this.topicCount = topicCount;
	}

	public void setTotalEpisodeCount(int totalEpisodeCount) {
		this.totalEpisodeCount = totalEpisodeCount;
	}

	public void setUpdatingEnded(boolean updatingEnded) {
		this.updatingEnded = updatingEnded;
	}

	public void setVideoQuality(int videoQuality) {
		this.videoQuality = videoQuality;
	}

}
