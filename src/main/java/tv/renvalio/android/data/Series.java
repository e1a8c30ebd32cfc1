/*
 * Serializable record of one series: name, cover image, intro, score, follow and topic counts,
 * status code, tags and video sources. Besides plain accessors it derives three things on demand:
 * a sized cover URL built from the image URL, and filtered lists of tags and of videos whose type
 * code matches any requested value. The filters keep the original order and return null rather
 * than an empty list when the underlying list is unset.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 作品实体类
 */
public class Series extends Entity implements Serializable {
    /**
     * Java serialization checks this value when reading a stored Series, including the Series part
     * of a SellingPointSeries, so changing it makes earlier serialized data unreadable.
     */
    private static final long serialVersionUID = 6L;

    /**
     * 正常
     */
    public static final int STATUS_NORMAL = 0;

    /**
     * 隐藏
     */
    public static final int STATUS_HIDDEN = 1;

    /**
     * 无视频源
     */
    public static final int STATUS_NO_VIDEO = 3;

    /**
     * 版权限制
     */
    public static final int STATUS_COPYRIGHTED = 4;

    /**
     * 预发布状态
     */
    public static final int STATUS_PRE_RELEASE = 5;

    private List<String> alias;
    private SeriesBaike baike;
    private Board board;
    private Activity followActivity;
    /**
     * Boxed counters and flags such as followCount, followed and updatingEnded can be null when
     * not supplied, unlike status and paymentNeeded, which default to 0 and false.
     */
    private Integer followCount;
    private Boolean followed;
    private String hint;
    private NestedImage image;
    private String intro;
    private Video latestVideo;
    private String name;
    private boolean paymentNeeded;
    private Long releasedTime;
    private Float score;
    private SeriesAlbum seriesAlbum;
    private List<SeriesTag> seriesTags;
    // 作品状态
    // 0: normal
    // 1: hide
    // 3: no video
    // 4: copyrighted
    // 5: pre release
    private int status;
    private List<Tag> tags;
    private SeriesTieba tieba;
    private Integer topicCount;
    private Integer totalEpisodeCount;
    private Boolean updatingEnded;
    private List<Video> videos;
    private VideoSourceIcon[] videoSourceIcons;
    private List<String> videoSourceOrder;

    public Series() {
    }

    public List<String> getAlias() {
        return alias;
    }

    public SeriesBaike getBaike() {
        return baike;
    }

    public Board getBoard() {
        return board;
    }

    public Activity getFollowActivity() {
        return followActivity;
    }

    public Integer getFollowCount() {
        return followCount;
    }

    public String getHint() {
        return hint;
    }

    public NestedImage getImage() {
        return image;
    }

    /**
     * 获取封面url
     *
     * @param width
     * @param height
     * @return
     */
    public String getImageUrl(int width, int height) {
        // Defaults to clip mode, which becomes the "1" mode in the URL built below.
        return getImageUrl(width, height, true);
    }

    public String getImageUrl(int width, int height, boolean clip) {
        // A missing image and an empty URL both lead to null, so callers must handle a null result
        // rather than an empty string.
        if (getImage() != null && !TextUtils.isEmpty(getImage().getUrl())) {
            // Appends a resize query to the stored URL: with URL u, width 200, height 300 and clip
            // true the result is u + "?imageView2/1/w/200/h/300"; clip false puts 2 in place of 1.
            // The "?" is added whatever u already contains.
            return getImage().getUrl() + "?imageView2/" + (clip ? "1" : "2") + "/w/" + width + "/h/" + height + "";
        }
        return null;
    }

    public String getIntro() {
        return intro;
    }

    public Video getLatestVideo() {
        return latestVideo;
    }

    public String getName() {
        return name;
    }

    public Long getReleasedTime() {
        return releasedTime;
    }

    public Float getScore() {
        return score;
    }

    public SeriesAlbum getSeriesAlbum() {
        return seriesAlbum;
    }

    public List<SeriesTag> getSeriesTags() {
        return seriesTags;
    }

    public int getStatus() {
        return status;
    }

    public List<Tag> getTags() {
        return tags;
    }

    /**
     * 根据type来过滤标签
     *
     * @param types type,见 {@link Tag}
     * @return
     */
    public List<Tag> getTagsOfType(int[] types) {
        // A null tag list yields null, while an empty list yields an empty result, so callers see
        // two different "no tags" values.
        if (tags == null) {
            return null;
        }

        List<Tag> result = new ArrayList<Tag>();
        // Each tag is added at most once, because the inner loop breaks on the first matching
        // type; the result follows the tag list's order, not the types array. An empty types array
        // gives an empty list.
        for (Tag tag : tags) {
            for (int t : types) {
                // The int t is boxed to an Integer before the equals call on the tag's getT()
                // value.
                if (tag.getT().equals(t)) {
                    result.add(tag);
                    break;
                }
            }
        }
        return result;
    }

    public List<Tag> getTagsOfType(Integer type) {
        // Unboxes type into a one-element array, so a null type throws NullPointerException before
        // any filtering.
        return getTagsOfType(new int[]{type});
    }

    /**
     * 贴吧
     *
     * @return
     */
    public SeriesTieba getTieba() {
        return tieba;
    }

    public Integer getTopicCount() {
        return topicCount;
    }

    public Integer getTotalEpisodeCount() {
        return totalEpisodeCount;
    }

    public List<Video> getVideos() {
        return videos;
    }

    public List<Video> getVideosOfType(int type) {
        return getVideosOfType(new int[]{type});
    }

    /**
     * 根据source type 来获取抓取源列表
     *
     * @param types List of Video T, 见 {@link Video}
     * @return
     */
    public List<Video> getVideosOfType(int[] types) {
        // Same null rule as getTagsOfType: an unset video list gives null, and an empty one gives
        // an empty list.
        if (videos == null) {
            return null;
        }

        List<Video> result = new ArrayList<Video>();
        // Example: videos of types 1, 2, 1 filtered with types {1} give the first and third videos
        // in that order; a video is added once even if types repeats a value.
        for (Video video : videos) {
            for (int t : types) {
                if (video.getT().equals(t)) {
                    result.add(video);
                    break;
                }
            }
        }
        return result;
    }

    public VideoSourceIcon[] getVideoSourceIcons() {
        return videoSourceIcons;
    }

    /**
     * 播放源的排序
     *
     * @return
     */
    public List<String> getVideoSourceOrder() {
        return videoSourceOrder;
    }

    public Boolean isFollowed() {
        return followed;
    }

    public boolean isPaymentNeeded() {
        return paymentNeeded;
    }

    public Boolean isUpdatingEnded() {
        return updatingEnded;
    }

    public void setAlias(List<String> alias) {
        this.alias = alias;
    }

    public void setBaike(SeriesBaike baike) {
        this.baike = baike;
    }

    public void setBoard(Board board) {
        this.board = board;
    }

    public void setFollowActivity(Activity followActivity) {
        this.followActivity = followActivity;
    }

    public void setFollowCount(Integer followCount) {
        this.followCount = followCount;
    }

    public void setFollowed(Boolean followed) {
        this.followed = followed;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setImage(NestedImage image) {
        this.image = image;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setLatestVideo(Video latestVideo) {
        this.latestVideo = latestVideo;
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

    public void setScore(Float score) {
        this.score = score;
    }

    public void setSeriesAlbum(SeriesAlbum seriesAlbum) {
        this.seriesAlbum = seriesAlbum;
    }

    public void setSeriesTags(List<SeriesTag> seriesTags) {
        this.seriesTags = seriesTags;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public void setTieba(SeriesTieba tieba) {
        this.tieba = tieba;
    }

    public void setTopicCount(Integer topicCount) {
        this.topicCount = topicCount;
    }

    public void setTotalEpisodeCount(Integer totalEpisodeCount) {
        this.totalEpisodeCount = totalEpisodeCount;
    }

    public void setUpdatingEnded(Boolean updatingEnded) {
        this.updatingEnded = updatingEnded;
    }

    public void setVideos(List<Video> videos) {
        this.videos = videos;
    }

    public void setVideoSourceIcons(VideoSourceIcon[] videoSourceIcons) {
        this.videoSourceIcons = videoSourceIcons;
    }

    public void setVideoSourceOrder(List<String> videoSourceOrder) {
        this.videoSourceOrder = videoSourceOrder;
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
