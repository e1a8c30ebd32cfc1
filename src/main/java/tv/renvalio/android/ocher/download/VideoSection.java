package tv.renvalio.android.ocher.download;

/**
 * One file of a downloaded video. VideoDownloadTaskInfo keeps the list of them in
 * video_info.json, so each field has a getter and setter pair.
 */
public class VideoSection {

    /**
     * Position of the section in the video, from 0.
     */
    private int no;

    /**
     * Id of the HHDownloadService task that downloads this section; null until it is added.
     */
    private String id;

    private String url;

    /**
     * Name of the file in the task folder, e.g. "1.mp4"; the partial file adds ".download".
     */
    private String fileName;

    private boolean completed;

    /**
     * Failed attempts in a row; VideoDownloadTask retries up to three times.
     */
    private int failCount;

    private long totalSize;

    /**
     * Bytes in the file so far, those of earlier runs included.
     */
    private long totalDownloadSize;

    /**
     * Bytes received in the current run.
     */
    private long downloadSize;

    public VideoSection() {
    }

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotalDownloadSize() {
        return totalDownloadSize;
    }

    public void setTotalDownloadSize(long totalDownloadSize) {
        this.totalDownloadSize = totalDownloadSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }
}
