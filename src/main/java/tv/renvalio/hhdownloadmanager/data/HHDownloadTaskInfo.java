package tv.renvalio.hhdownloadmanager.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State of one file download. HHDownloadManager keeps these by id and saves the whole map to
 * download_info.json in the root path, so each field has a getter and setter pair.
 */
public class HHDownloadTaskInfo {
	private String id;
	private String url;
	/**
	 * Folder of the file, ending with "/": the file is path + fileName.
	 */
	private String path;
	private String fileName;
	private volatile boolean paused;
	/**
	 * Set while the network is lost or the task is cancelled. It is not saved, so a task read back
	 * from the file is never born interrupted.
	 */
	private volatile boolean interrupt;
	/**
	 * Held by the task that downloads this info, and kept once the file is done: the manager may
	 * queue a running or finished info again (on each Wi-Fi change), and that second task must
	 * not fetch it twice. Not saved.
	 */
	private final AtomicBoolean taken = new AtomicBoolean();
	/**
	 * Size of the whole file, the bytes of a partial file included.
	 */
	private long totalSize;
	/**
	 * Bytes received in the current run.
	 */
	private long downloadSize;
	/**
	 * Size of the partial file when the current run started.
	 */
	private long previousFileSize;
	/**
	 * Milliseconds spent downloading, summed over all runs.
	 */
	private long totalTime;
	/**
	 * 0 normal, 1 network error, 2 no space, 3 file already exists, 4 too many redirects, 5 IO
	 * error.
	 */
	private int status;

	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_ERROR_NETWORK = 1;
	public static final int STATUS_ERROR_NO_MEMORY = 2;
	public static final int STATUS_ERROR_FILE_ALREADY_EXIST = 3;
	public static final int STATUS_ERROR_TOO_MANY_REDIRECTION = 4;
	public static final int STATUS_ERROR_IO_ERROR = 5;

	public HHDownloadTaskInfo() {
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

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Same value as getFileName; only getFileName is saved.
	 */
	@JsonIgnore
	public String getFilename() {
		return fileName;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@JsonIgnore
	public boolean isInterrupt() {
		return interrupt;
	}

	@JsonIgnore
	public void setInterrupt(boolean interrupt) {
		this.interrupt = interrupt;
	}

	/**
	 * @return true when the caller may download this info, false while another task does or once
	 * it is done
	 */
	public boolean take() {
		return taken.compareAndSet(false, true);
	}

	/**
	 * Lets a later task download this info again, after a run that stopped before the end.
	 */
	public void release() {
		taken.set(false);
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public long getPreviousFileSize() {
		return previousFileSize;
	}

	public void setPreviousFileSize(long previousFileSize) {
		this.previousFileSize = previousFileSize;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
