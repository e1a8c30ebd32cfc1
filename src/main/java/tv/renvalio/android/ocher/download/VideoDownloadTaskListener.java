package tv.renvalio.android.ocher.download;

/**
 * Told by a VideoDownloadTask when its whole video is downloaded and when its status changes.
 */
public interface VideoDownloadTaskListener {

    void onCompleted(VideoDownloadTask task);

    /**
     * The statuses are the VideoDownloadTaskInfo.STATUS_* values.
     */
    void onStatusChanged(VideoDownloadTask task, int oldStatus, int newStatus);
}
