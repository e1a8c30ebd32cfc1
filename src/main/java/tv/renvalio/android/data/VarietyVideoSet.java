package tv.renvalio.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The videos of a variety show that share one source (SeriesUtils.sortVarietyVideos). showWithTime
 * says whether they are listed by published time (true) or by number.
 */
public class VarietyVideoSet implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * True until a video without a published time turns it off.
     */
    private boolean showWithTime = true;
    private List<Video> videos = new ArrayList<Video>();

    public VarietyVideoSet() {
    }

    public List<Video> getVideos() {
        return videos;
    }

    public boolean isShowWithTime() {
        return showWithTime;
    }

    public void setShowWithTime(boolean showWithTime) {
        this.showWithTime = showWithTime;
    }

    public void setVideos(List<Video> videos) {
        this.videos = videos;
    }
}
