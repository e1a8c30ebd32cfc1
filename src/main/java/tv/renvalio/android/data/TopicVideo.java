package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * A video attached to a topic or comment: its cover image and the video to play.
 */
public class TopicVideo implements Serializable {
    private static final long serialVersionUID = 1L;

    private TopicImage image;
    private String videoId;

    public TopicVideo() {
    }

    public TopicImage getImage() {
        return image;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setImage(TopicImage image) {
        this.image = image;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
