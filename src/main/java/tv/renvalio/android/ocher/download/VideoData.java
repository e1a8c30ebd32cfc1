package tv.renvalio.android.ocher.download;

import java.util.Arrays;

/**
 * One item to download, as queued by the selection screens for AddDownloadTaskUtils: the series,
 * the title shown for the task and the ids of the videos that may serve it (the server picks one).
 */
public class VideoData {

    private final String seriesId;
    private final String seriesName;
    /**
     * Episode number; null for an item of a variety show, which is picked by date.
     */
    private final Integer episodeNo;
    private final String[] videos;
    private String title;

    public VideoData(String seriesId, String seriesName, Integer episodeNo, String[] videos) {
        this.seriesId = seriesId;
        this.seriesName = seriesName;
        this.episodeNo = episodeNo;
        this.videos = videos;
    }

    public VideoData(String seriesId, String seriesName, String[] videos) {
        this(seriesId, seriesName, null, videos);
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String[] getVideos() {
        return videos;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Two items are the same when they name the same series and the same videos, so a screen can
     * find and remove an item it built again.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VideoData)) {
            return false;
        }
        VideoData other = (VideoData) o;
        return (seriesId == null ? other.seriesId == null : seriesId.equals(other.seriesId))
                && Arrays.equals(videos, other.videos);
    }

    @Override
    public int hashCode() {
        return 31 * (seriesId == null ? 0 : seriesId.hashCode()) + Arrays.hashCode(videos);
    }
}
