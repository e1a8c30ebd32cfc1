/*
 * Buffers player event logs in the local cache and sends them in one batch. createLog stores an
 * empty log under "VideoPlayerLog" plus a new id and adds that id to a stored, ordered id set. log
 * reads that log back, appends one timestamped item and saves the whole log again. upload collects
 * every log named in the set, deletes each one, passes them to NetworkMgr.startSync and then drops
 * the set. log needs the id that createLog returned, and does nothing once upload has removed that
 * log.
 */
package tv.renvalio.android.misc;

import android.text.TextUtils;

import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.api.UploadVideoPlayerLogApi;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.VideoPlayInfo;
import tv.renvalio.android.data.VideoPlayerLog;
import tv.renvalio.android.data.VideoPlayerLogItem;

public class VideoPlayerLogUtils {

    public static String createLog(int network, VideoPlayInfo playInfo) {
        // The id is the current time in milliseconds. Two calls within one millisecond get the
        // same id, so the set keeps a single entry and the second save replaces the first log.
        String logId = String.valueOf(System.currentTimeMillis());
        Set<String> logIdList = new LinkedHashSet<>();
        final CachedData logListCachedData = CachedData.readFromDatabase("VideoPlayerLogIdList");
        if (null != logListCachedData) {
            // A LinkedHashSet keeps insertion order, so logs are sent oldest first.
            logIdList = (LinkedHashSet<String>)logListCachedData.getData();
        }
        logIdList.add(logId);
        final CachedData cachedData1 = new CachedData();
        cachedData1.setData(logIdList);
        cachedData1.setUpdatedAt(System.currentTimeMillis());
        cachedData1.save(DataMgr.getInstance(), "VideoPlayerLogIdList");

        VideoPlayerLog videoPlayerLog = new VideoPlayerLog();
        videoPlayerLog.setNetwork(network);
        videoPlayerLog.setPlayInfo(playInfo);

        final CachedData cachedData = new CachedData();
        cachedData.setData(videoPlayerLog);
        cachedData.setUpdatedAt(System.currentTimeMillis());
        cachedData.save(DataMgr.getInstance(), "VideoPlayerLog" + logId);

        return logId;
    }

    public static void log(String logId, String type, long networkSpeed, int qualityType, long progress, int section, String remark) {
        // An empty id, or a log that is no longer stored, leaves everything unchanged.
        if (!TextUtils.isEmpty(logId)) {
            final CachedData logCachedData = CachedData.readFromDatabase("VideoPlayerLog" + logId);
            if (null != logCachedData) {
                final VideoPlayerLog log = (VideoPlayerLog)logCachedData.getData();
                VideoPlayerLogItem item = new VideoPlayerLogItem();
                item.setTime(System.currentTimeMillis());
                item.setType(type);
                item.setNetworkSpeed(networkSpeed);
                item.setQualityType(qualityType);
                item.setProgress(progress);
                item.setSection(section);
                item.setRemark(remark);
                // A log starts with no item list; the list is created on the first event.
                if (null == log.getItems()) {
                    log.setItems(new ArrayList<VideoPlayerLogItem>());
                }
                log.getItems().add(item);

                CachedData newLogCachedData = new CachedData();
                newLogCachedData .setData(log);
                newLogCachedData .setUpdatedAt(System.currentTimeMillis());
                newLogCachedData .save(DataMgr.getInstance(), "VideoPlayerLog" + logId);
            }
        }
    }

    /**
     * The method is synchronized on the class, so two upload calls never interleave.
     */
    public static synchronized void upload() {
        final CachedData logIdListCachedData = CachedData.readFromDatabase("VideoPlayerLogIdList");
        if (null != logIdListCachedData) {
            Set<String> logIdList = (LinkedHashSet<String>) logIdListCachedData.getData();
            List<VideoPlayerLog> logs = new ArrayList<>();
            for (String logId : logIdList) {
                final CachedData logCachedData = CachedData.readFromDatabase("VideoPlayerLog" + logId);
                if (null != logCachedData) {
                    logs.add((VideoPlayerLog)logCachedData.getData());
                    // Each log is deleted as soon as it is read, before the batch is sent.
                    DataMgr.getInstance().removeSetting("VideoPlayerLog" + logId);
                }
            }

            // When no log could be read, the id set is kept and nothing is sent.
            if (0 != logs.size()) {
                UploadVideoPlayerLogApi api = new UploadVideoPlayerLogApi(logs);
                NetworkMgr.getInstance().startSync(api);
                DataMgr.getInstance().removeSetting("VideoPlayerLogIdList");
            }
        }
    }
}
