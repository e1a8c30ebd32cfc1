/*
 * Carries one download event over EventBus: a type (process, error, completed or deleted), an
 * optional error code and text, and for messages built from a task info, a progress snapshot. The
 * snapshot sums downloaded and total bytes across sections and averages their completion
 * fractions. VideoDownloadManager then sets the snapshot's state number before posting.
 */
package tv.renvalio.android.ocher.download;

import java.util.ArrayList;
import java.util.List;

public class VideoDownloadMessage {

	/**
	 * 错误，创建集数文件夹失败
	 */
	public static final int CODE_ERROR_CREATE_FOLDER_FAILED = 104;

	/**
	 * 错误，获取解析用的Javascript失败
	 */
	public static final int CODE_ERROR_GET_PARSE_JAVASCRIPT = 101;

	/**
	 * 错误，IO Error，硬盘不可读或不可写等等
	 */
	public static final int CODE_ERROR_IO_ERROR = 107;

	/**
	 * 错误，要继续的任务不存在
	 */
	public static final int CODE_ERROR_CONTINUE_TASK_NOT_EXIST = 105;

	/**
	 * 错误，尚未初始化
	 */
	public static final int CODE_ERROR_NOT_INITED = 106;

	/**
	 * 错误，从网页上获取Url后无法进行下一步Parse操作
	 */
	public static final int CODE_ERROR_CANT_PARSE_URL_FROM_WEB = 108;

	/**
	 * Type values compared by receivers; TYPE_PROCESS messages carry progress, and TYPE_ERROR
	 * messages carry one of the CODE_ERROR values.
	 */
	public static final int TYPE_COMPLETED = 3, TYPE_ERROR = 2, TYPE_DELETED = 4;

	public static final int TYPE_PROCESS = 1;

	/**
	 * code stays -1 when no code is given; the constructors without a code pass -1 explicitly.
	 */
	private int code = -1, type;

	private String message;
	
	private VideoDownloadProgress progress;
	
	private String videoId;

	/**
	 * This constructor leaves progress null, so receivers must check getProgress() before use.
	 */
	public VideoDownloadMessage(String videoId, int type, int code) {
		this.videoId = videoId;
		this.type = type;
		this.code = code;
	}
	
	public VideoDownloadMessage(VideoDownloadTask.VideoDownloadTaskInfo taskInfo,
			int type, int code, String message) {
		this.videoId = taskInfo.getVideoId();
		this.type = type;
		this.code = code;
		this.message = message;
		if(taskInfo != null){
			this.progress = new VideoDownloadProgress(taskInfo);
		}
	}

	public VideoDownloadMessage(VideoDownloadTask.VideoDownloadTaskInfo taskInfo, int type) {
		this(taskInfo, type, -1, null);
	}

	public VideoDownloadMessage(VideoDownloadTask.VideoDownloadTaskInfo taskInfo, int type,
			int code) {
		this(taskInfo, type, code, null);
	}
	
	public VideoDownloadMessage(VideoDownloadTask.VideoDownloadTaskInfo taskInfo, int type, String message) {
		this(taskInfo, type, -1, message);
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public VideoDownloadProgress getProgress() {
		return progress;
	}

	public int getType() {
		return type;
	}

	public String getVideoId() {
		return videoId;
	}

	/**
	 * Non-static inner class, so each snapshot holds a reference to the message that created it.
	 */
	public class VideoDownloadProgress {
		
		/**
		 * 已下载文件大小
		 */
		private long totalDownloadSize;
		/**
		 * 总文件大小
		 */
		private long totalSize;

		/**
		 * 所有数据绝对文件路径
		 */
		private List<String> filePaths;
		
		/**
		 * 用于显示下载进度,0-1之间
		 */
		private float percent;
		
		/**
		 * 是否为暂停状态
		 */
		private boolean paused;
		
		private String videoId, title, seriesName, videoPageUrl, seriesId;
		
		/**
		 * 报告状态
		 */
		private int state;
		
		/**
		 * percent is the unweighted mean of the per-section fractions. Sections with a total size
		 * of 0, and null sections, add nothing but still count in the divisor. For example,
		 * sections at 50/100 and 30/30 bytes give (0.5 + 1.0) / 2 = 0.75, with totalDownloadSize
		 * 80 and totalSize 130.
		 */
		public VideoDownloadProgress(VideoDownloadTask.VideoDownloadTaskInfo taskInfo) {
			// progress
			if (taskInfo.getSections() != null
					&& taskInfo.getSections().size() > 0) {
				percent = 0;
				filePaths = new ArrayList<String>();
				for (int location = 0; location < taskInfo.getSections()
						.size(); location++) {
					VideoSection section = taskInfo.getSections().get(location);

					if (section != null) {

						// 下载比例
						if (section.getTotalSize() > 0) {
							percent += ((float) section.getTotalDownloadSize() / (float) section
									.getTotalSize())
									/ (float) taskInfo.getSections().size();
						}

						// 已下载文件大小
						totalDownloadSize += section.getTotalDownloadSize();
						totalSize += section.getTotalSize();

						// The path and the file name are joined with no separator added.
						filePaths.add(taskInfo.getPath()
								+ section.getFileName());
					}
				}
				// Set only when sections exist; without sections, paused stays false and filePaths
				// stays null.
				paused = taskInfo.isPaused();
			}
			
			title = taskInfo.getTitle();
			seriesName = taskInfo.getSeriesName();
			seriesId = taskInfo.getSeriesId();
			videoId = taskInfo.getVideoId();
			videoPageUrl = taskInfo.getVideoPageUrl();
		}

		public List<String> getFilePaths() {
			return filePaths;
		}

		public float getPercent() {
			return percent;
		}

		public String getSeriesId() {
			return seriesId;
		}

		public String getSeriesName() {
			return seriesName;
		}

		public int getState() {
			return state;
		}

		public String getTitle() {
			return title;
		}

		public long getTotalDownloadSize() {
			return totalDownloadSize;
		}

		public long getTotalSize() {
			return totalSize;
		}

		public String getVideoId() {
			return videoId;
		}

		public String getVideoPageUrl() {
			return videoPageUrl;
		}

		public boolean isPaused() {
			return paused;
		}

		/**
		 * Stays 0 until set; VideoDownloadManager sets values from 1 to 8.
		 */
		public void setState(int state) {
			this.state = state;
		}
		
		
		
	}

}
