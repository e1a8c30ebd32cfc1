/*
 * Keeps one play record per series (series id, video id, progress) in the local cache, under
 * "VideoPlayer.PlayRecord" followed directly by the series id. Both writers replace whatever
 * record that series had, and getLocalPlayRecord reads it back.
 */
package tv.renvalio.android.misc;

import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.VideoPlayRecord;

public class VideoPlayRecordUtils {

    public static void updateLocalPlayRecord(Series series) {
        // series must be non-null. The record is written only when the series has follow activity
        // with a latest watched video; otherwise the stored record is left as it is.
        if ((null != series.getFollowActivity()) && null !=(series.getFollowActivity().getWatchedLatestVideo())) {
            VideoPlayRecord record = new VideoPlayRecord();
            record.setSeriesId(series.getId());
            record.setVideoId(series.getFollowActivity().getWatchedLatestVideo().getId());
            record.setProgress(series.getFollowActivity().getProgress());

            CachedData cachedData = new CachedData();
            cachedData.setData(record);
            cachedData.setUpdatedAt(System.currentTimeMillis());
            cachedData.save(DataMgr.getInstance(), "VideoPlayer.PlayRecord" + series.getId());
        }
    }

    public static void savePlayRecord(String seriesId, String videoId, int progress ){
        VideoPlayRecord record = new VideoPlayRecord();
        record.setSeriesId(seriesId);
        record.setVideoId(videoId);
        record.setProgress(progress);

        CachedData cachedData = new CachedData();
        cachedData.setData(record);
        cachedData.setUpdatedAt(System.currentTimeMillis());
        cachedData.save(DataMgr.getInstance(), "VideoPlayer.PlayRecord" + seriesId);
    }

    public static VideoPlayRecord getLocalPlayRecord(String seriesId) {
        VideoPlayRecord record = null;
        final CachedData cachedData = CachedData.readFromDatabase("VideoPlayer.PlayRecord" + seriesId);
        if (null != cachedData) {
            // Returns null when nothing was saved for the series.
            record = (VideoPlayRecord) cachedData.getData();
        }
        return record;
    }
}
