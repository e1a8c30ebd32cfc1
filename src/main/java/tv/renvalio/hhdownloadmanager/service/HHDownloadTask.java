package tv.renvalio.hhdownloadmanager.service;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import tv.renvalio.hhdownloadmanager.data.HHDownloadTaskInfo;

/**
 * Downloads one URL to path + file name. The bytes go to a partial file named with ".download"
 * added, which is renamed when the transfer is complete. An existing partial file is continued
 * with a Range request. All work, the listener calls included, runs in doInBackground, because the
 * task is started from the manager's own thread.
 */
public class HHDownloadTask extends AsyncTask<Void, Void, Void> {
	private static final String TEMP_SUFFIX = ".download";
	private static final int BUFFER_SIZE = 8 * 1024;
	private static final int MAX_REDIRECT_COUNT = 5;
	private static final int TIME_OUT = 30000;
	/**
	 * Least time between two progress calls to the listener.
	 */
	private static final long UPDATE_INTERVAL = 500;

	private final Context mContext;
	private final HHDownloadTaskInfo taskInfo;
	private final HHDownloadTaskListener listener;
	private volatile boolean cancelled = false;
	private volatile HttpURLConnection connection;

	public HHDownloadTask(Context context, HHDownloadTaskInfo taskInfo, HHDownloadTaskListener listener) {
		mContext = context;
		this.taskInfo = taskInfo;
		this.listener = listener;
	}

	public HHDownloadTaskInfo getTaskInfo() {
		return taskInfo;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (listener != null)
			listener.preDownload(taskInfo);
		if (shouldStop() || !taskInfo.take())
			return null;
		boolean done = false;
		try {
			done = run();
		} finally {
			if (!done)
				taskInfo.release();
		}
		return null;
	}

	/**
	 * @return true when the file is complete and reported
	 */
	private boolean run() {
		final File file = new File(taskInfo.getPath() + taskInfo.getFileName());
		final File tempFile = new File(taskInfo.getPath() + taskInfo.getFileName() + TEMP_SUFFIX);
		if (file.exists()) {
			setError(HHDownloadTaskInfo.STATUS_ERROR_FILE_ALREADY_EXIST);
			return false;
		}
		taskInfo.setStatus(HHDownloadTaskInfo.STATUS_NORMAL);

		try {
			if (download(tempFile)) {
				if (!tempFile.renameTo(file)) {
					setError(HHDownloadTaskInfo.STATUS_ERROR_IO_ERROR);
					return false;
				}
				if (listener != null)
					listener.updateProcess(taskInfo, true);
				// Done: should the manager queue this info again, its run loop drops it as paused.
				taskInfo.setPaused(true);
				if (listener != null)
					listener.finishDownload(taskInfo);
				return true;
			} else {
				// Paused, interrupted or failed: the state is saved and posted.
				saveState();
			}
		} catch (UnknownHostException e) {
			onFailure(e, HHDownloadTaskInfo.STATUS_ERROR_NETWORK);
		} catch (ConnectException e) {
			onFailure(e, HHDownloadTaskInfo.STATUS_ERROR_NETWORK);
		} catch (NoRouteToHostException e) {
			onFailure(e, HHDownloadTaskInfo.STATUS_ERROR_NETWORK);
		} catch (SocketTimeoutException e) {
			onFailure(e, HHDownloadTaskInfo.STATUS_ERROR_NETWORK);
		} catch (IOException e) {
			onFailure(e, HHDownloadTaskInfo.STATUS_ERROR_IO_ERROR);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return false;
	}

	/**
	 * Called directly by the manager when the task is cancelled. It ends the transfer at once; the
	 * files are left for the caller.
	 */
	@Override
	protected void onCancelled() {
		cancelled = true;
		final HttpURLConnection c = connection;
		if (c != null)
			c.disconnect();
	}

	/**
	 * @return true when the whole file is in tempFile, false when the task stopped or an error
	 * status was set
	 */
	private boolean download(File tempFile) throws IOException {
		long previousFileSize = tempFile.exists() ? tempFile.length() : 0;
		taskInfo.setPreviousFileSize(previousFileSize);
		taskInfo.setDownloadSize(0);

		final HttpURLConnection conn = connect(taskInfo.getUrl(), previousFileSize);
		if (conn == null) {
			if (!shouldStop())
				taskInfo.setStatus(HHDownloadTaskInfo.STATUS_ERROR_TOO_MANY_REDIRECTION);
			return false;
		}
		final int code = conn.getResponseCode();
		final long contentLength = getContentLength(conn);
		final boolean append;
		if (code == HttpURLConnection.HTTP_PARTIAL) {
			append = true;
		} else if (code == HttpURLConnection.HTTP_OK) {
			// The server sends the whole file, so the partial file starts over.
			append = false;
			previousFileSize = 0;
			taskInfo.setPreviousFileSize(0);
		} else {
			throw new IOException("HTTP " + code + " for " + taskInfo.getUrl());
		}
		if (contentLength >= 0)
			taskInfo.setTotalSize(previousFileSize + contentLength);

		if (contentLength > 0) {
			final File folder = tempFile.getAbsoluteFile().getParentFile();
			if (folder != null && folder.getUsableSpace() < contentLength) {
				taskInfo.setStatus(HHDownloadTaskInfo.STATUS_ERROR_NO_MEMORY);
				return false;
			}
		}
		if (listener != null)
			listener.updateProcess(taskInfo, true);

		final long startTime = System.currentTimeMillis();
		final long previousTime = taskInfo.getTotalTime();
		long lastUpdate = startTime;
		long downloadSize = 0;
		final InputStream in = conn.getInputStream();
		final OutputStream out = new FileOutputStream(tempFile, append);
		try {
			final byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while (!shouldStop() && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				downloadSize += n;
				taskInfo.setDownloadSize(downloadSize);
				final long now = System.currentTimeMillis();
				taskInfo.setTotalTime(previousTime + now - startTime);
				if (now - lastUpdate >= UPDATE_INTERVAL) {
					lastUpdate = now;
					if (listener != null)
						listener.updateProcess(taskInfo, false);
				}
			}
		} finally {
			out.close();
			in.close();
		}
		taskInfo.setTotalTime(previousTime + System.currentTimeMillis() - startTime);

		if (shouldStop())
			return false;
		if (contentLength >= 0 && downloadSize < contentLength)
			throw new IOException("connection closed after " + downloadSize + " of " + contentLength + " bytes");
		if (contentLength < 0)
			taskInfo.setTotalSize(previousFileSize + downloadSize);
		return true;
	}

	/**
	 * Follows up to MAX_REDIRECT_COUNT redirects by hand, so that a redirect to another protocol
	 * works too.
	 *
	 * @return the connection with the final answer, or null after too many redirects or a stop
	 */
	private HttpURLConnection connect(String url, long rangeStart) throws IOException {
		URL location = new URL(url);
		for (int redirectCount = 0; redirectCount <= MAX_REDIRECT_COUNT; redirectCount++) {
			if (shouldStop())
				return null;
			final HttpURLConnection conn = (HttpURLConnection) location.openConnection();
			connection = conn;
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			if (rangeStart > 0)
				conn.setRequestProperty("Range", "bytes=" + rangeStart + "-");
			final int code = conn.getResponseCode();
			final String redirect = conn.getHeaderField("Location");
			if ((code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
					|| code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) && redirect != null) {
				conn.disconnect();
				location = new URL(location, redirect);
				continue;
			}
			return conn;
		}
		return null;
	}

	private static long getContentLength(HttpURLConnection conn) {
		final String value = conn.getHeaderField("Content-Length");
		if (value == null)
			return -1;
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void onFailure(IOException e, int status) {
		// An error caused by a stop (the connection is closed by onCancelled) is no failure.
		if (shouldStop()) {
			saveState();
			return;
		}
		e.printStackTrace();
		setError(status);
	}

	private void setError(int status) {
		taskInfo.setStatus(status);
		saveState();
	}

	/**
	 * A cancelled task reports nothing more: its info is already gone from the manager.
	 */
	private void saveState() {
		if (!cancelled && listener != null)
			listener.updateProcess(taskInfo, true);
	}

	private boolean shouldStop() {
		return cancelled || taskInfo.isPaused() || taskInfo.isInterrupt();
	}
}
