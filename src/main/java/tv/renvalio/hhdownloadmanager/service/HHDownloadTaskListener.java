package tv.renvalio.hhdownloadmanager.service;

import tv.renvalio.hhdownloadmanager.data.HHDownloadTaskInfo;

public interface HHDownloadTaskListener {
	void preDownload(HHDownloadTaskInfo taskInfo);

	/**
	 * @param forceUpdateFile true when the state changed and the saved task file must be rewritten
	 */
	void updateProcess(HHDownloadTaskInfo taskInfo, boolean forceUpdateFile);

	void finishDownload(HHDownloadTaskInfo taskInfo);
}
