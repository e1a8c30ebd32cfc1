/*
 * Runs queued file downloads on a background thread, keeps a record of every unfinished task in a
 * JSON file and posts status maps through EventBus. Adding or continuing a task stores its record
 * in taskInfos, rewrites the file and offers an HHDownloadTask to TaskQueue. The run loop then
 * polls the queue, keeps no more than maxDownloadThreadCount entries in runningTasks, and executes
 * each task on the AsyncTask pool. Task callbacks report progress and completion back through
 * taskListener, a timer posts progress for running tasks every 500 ms, and Wi-Fi broadcasts or
 * setWifiOnly resume or interrupt all tasks. startManage needs a root path first, and it reloads
 * unfinished tasks from the file.
 */
package tv.renvalio.hhdownloadmanager.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.event.EventBus;

import in.renvalio.peterson.network.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import tv.renvalio.hhdownloadmanager.data.HHDownloadTaskInfo;
import tv.renvalio.hhdownloadmanager.utils.StorageUtils;

public class HHDownloadManager extends Thread {
	/**
	 * Unknown JSON properties are ignored, so a record file with fields HHDownloadTaskInfo lacks
	 * still loads instead of failing the whole read.
	 */
	private static final ObjectMapper DEFAULT_OBJECT_MAPPER;
	private static final DefaultPrettyPrinter pp;
	static {
		DEFAULT_OBJECT_MAPPER = new ObjectMapper() {
			{
				configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			}
		};
		// Used only when writing the record file, so arrays are indented with line feeds and two
		// spaces.
		pp = new DefaultPrettyPrinter() {
			{
				indentArraysWith(new DefaultPrettyPrinter.Lf2SpacesIndenter());
			}
		};
	}
	/**
	 * Default limit on concurrent downloads; TaskQueue.poll compares runningTasks.size() against
	 * the current maxDownloadThreadCount.
	 */
	private static final int DEFAULT_MAX_DOWNLOAD_THREAD_COUNT = 3;
	/**
	 * addTask rejects a new task with an error_too_much_task message once this many records exist.
	 */
	private static final int MAX_TASK_COUNT = 100;
	/**
	 * Static daemon timer shared by all managers; it does not keep the process alive on its own.
	 */
	private static final Timer TIMER = new Timer(true);

	private TaskQueue mTaskQueue;
	private File jsonFile;
	private Map<String, HHDownloadTaskInfo> taskInfos;

	private Context mContext;
	/**
	 * Written by close and startManage and read by the loop thread and TaskQueue.poll, so it is
	 * volatile.
	 */
	private volatile Boolean isRunning = false;
	private int maxDownloadThreadCount = DEFAULT_MAX_DOWNLOAD_THREAD_COUNT;
	private String rootPath;

	/**
	 * Tasks handed to the executor by run; entries leave on completion, pause, cancel or
	 * interruptAllTask, which frees a slot for poll.
	 */
	private List<HHDownloadTask> runningTasks;
	private BroadcastReceiver broadcastReceiver;
	private final TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			reportRunningTaskStatus();
		}
	};

	/**
	 * Receives callbacks from each HHDownloadTask and routes them back into this manager.
	 */
	private HHDownloadTaskListener taskListener = new HHDownloadTaskListener() {
		@Override
		public void finishDownload(HHDownloadTaskInfo taskInfo) {
			completeTask(taskInfo);
		}

		@Override
		public void preDownload(HHDownloadTaskInfo taskInfo) {
			// a task added while the network rule forbids downloading waits as the interrupted ones do
			if (!isNetworkConnected())
				taskInfo.setInterrupt(true);
		}

		@Override
		public void updateProcess(HHDownloadTaskInfo taskInfo, boolean forceUpdateFile) {
			HHDownloadManager.this.updateProcess(taskInfo);
			// Progress is always posted; the file is rewritten too when the task asks for it.
			if (forceUpdateFile)
				updateTaskInfoFile();
		}
	};
	/**
	 * Chooses the connectivity test in isNetworkConnected: Wi-Fi only when true, any network when
	 * false.
	 */
	private Boolean wifiOnly = true;

	public HHDownloadManager(Context context) {
		mContext = context;
		mTaskQueue = new TaskQueue();
		taskInfos = new HashMap<String, HHDownloadTaskInfo>();
		runningTasks = new ArrayList<HHDownloadTask>();

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
					onWifiStatusChanged();
				}
			}

		};

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		context.registerReceiver(broadcastReceiver, intentFilter);
		// Posts progress of running tasks at once, then every 500 ms, until close cancels
		// timerTask.
		TIMER.schedule(timerTask, 0, 500);
	}

	/**
	 * Builds a type 0 progress message; total_download_size adds the bytes of this session to the
	 * previous file size, for example 300 + 700 gives 1000.
	 */
	private void updateProcess(HHDownloadTaskInfo taskInfo) {
		final HashMap<String, Object> message = new HashMap<String, Object>();
		message.put("type", 0);
		message.put("id", taskInfo.getId());
		message.put("is_paused", taskInfo.isPaused());
		message.put("total_size", taskInfo.getTotalSize());
		message.put("download_size", taskInfo.getDownloadSize());
		message.put("total_download_size", taskInfo.getDownloadSize() + taskInfo.getPreviousFileSize());
		message.put("download_time", taskInfo.getTotalTime());
		message.put("status", taskInfo.getStatus());

		EventBus.getDefault().post(message);
	}

	/**
	 * Fields are checked in order: missing required fields or a known id return silently, and the
	 * other failures post a type 11 message with one error_message and stop.
	 */
	public void addTask(final HHDownloadTaskInfo taskInfo) {
		if (TextUtils.isEmpty(taskInfo.getId()) ||
			TextUtils.isEmpty(taskInfo.getPath()) ||
			TextUtils.isEmpty(taskInfo.getFilename()) ||
			TextUtils.isEmpty(taskInfo.getUrl()))
			return;
		// An id that is already recorded is ignored, which also keeps checkUncompleteTasks from
		// re-adding records held in memory.
		if (taskInfos.containsKey(taskInfo.getId()))
			return;

		if (isTaskDuplicated(taskInfo)) {
			final HashMap<String, Object> message = new HashMap<String, Object>();
			message.put("type", 11);
			message.put("error_message", "error_duplicated_task");
			EventBus.getDefault().post(message);
		} else if (!StorageUtils.isSDCardPresent()) {
			// Shows a long toast in addition to the error message.
			Toast.makeText(mContext, "未发现SD卡", Toast.LENGTH_LONG).show();
			final HashMap<String, Object> message = new HashMap<String, Object>();
			message.put("type", 11);
			message.put("error_message", "error_no_sd_card");
			EventBus.getDefault().post(message);
		} else if (!StorageUtils.isSdCardWrittenable()) {
			final HashMap<String, Object> message = new HashMap<String, Object>();
			message.put("type", 11);
			message.put("error_message", "error_sd_card_not_writtenable");
			EventBus.getDefault().post(message);
		} else {
			if (taskInfos.size() >= MAX_TASK_COUNT) {
				final HashMap<String, Object> message = new HashMap<String, Object>();
				message.put("type", 11);
				message.put("error_message", "error_too_much_task");
				EventBus.getDefault().post(message);
			} else {
				// The task and the stored record share the same taskInfo object, so later pause or
				// interrupt flags reach the queued task.
				final HHDownloadTask task = new HHDownloadTask(mContext, taskInfo, taskListener);
				updateTaskInfo(taskInfo);
				// A paused task is recorded and persisted but not queued; continueTask queues it
				// later.
				if (!taskInfo.isPaused()) {
					mTaskQueue.offer(task);
					startManage();
				}
			}

		}
	}

	/**
	 * Reloads the persisted map and passes each entry through addTask, so loaded records get the
	 * same validation, duplicate and limit checks. A file that fails to parse adds nothing; the
	 * error is only printed.
	 */
	public void checkUncompleteTasks() {
		if (jsonFile == null || !jsonFile.exists())
			return;
		try {
			final TypeReference<HashMap<String, HHDownloadTaskInfo>> typeRef = new TypeReference<HashMap<String, HHDownloadTaskInfo>>() {};
			Map<String, HHDownloadTaskInfo> fileTaskInfos = DEFAULT_OBJECT_MAPPER.readValue(jsonFile, typeRef);
			for (String key : fileTaskInfos.keySet()) {
				HHDownloadTaskInfo taskInfo = fileTaskInfos.get(key);
				addTask(taskInfo);
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The run loop and TaskQueue.poll both check this flag.
	 */
	public void close() {
		isRunning = false;
		// the shared timer would go on reporting this manager's tasks after the service is gone
		timerTask.cancel();
		interruptAllTask(true);
		if (broadcastReceiver != null) {
			mContext.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	/**
	 * Runs from the task's finishDownload callback, removes the record and rewrites the file,
	 * drops the matching running task and posts a type 1 message.
	 */
	public synchronized void completeTask(HHDownloadTaskInfo taskInfo) {
		deleteTaskInfo(taskInfo.getId());
		HHDownloadTask matchedTask = null;
		for (int location = 0; location < runningTasks.size(); location++) {
			HHDownloadTask downloadTask = runningTasks.get(location);
			if (taskInfo.getId().equals(downloadTask.getTaskInfo().getId())) {
				matchedTask = downloadTask;
			}
		}
		if (matchedTask != null) {
			runningTasks.remove(matchedTask);
		}

		HashMap<String, Object> message = new HashMap<String, Object>();
		message.put("type", 1);
		message.put("id", taskInfo.getId());

		EventBus.getDefault().post(message);
	}

	/**
	 * Only a paused record is resumed; clearing interrupt as well lets a task paused during a
	 * network outage start again. An unknown id posts a type 11 error with the id.
	 */
	public synchronized void continueTask(String id) {
		if (TextUtils.isEmpty(id))
			return;
		if (taskInfos.containsKey(id)) {
			HHDownloadTaskInfo taskInfo = taskInfos.get(id);
			if (taskInfo.isPaused()) {
				taskInfo.setPaused(false);
				taskInfo.setInterrupt(false);
				updateTaskInfo(taskInfo);
				final HHDownloadTask task = new HHDownloadTask(mContext, taskInfo, taskListener);
				mTaskQueue.offer(task);
				startManage();
			}
		} else {
			HashMap<String, Object> message = new HashMap<String, Object>();
			message.put("type", 11);
			message.put("id", id);
			message.put("error_message", "error_continue_empty_task");
			EventBus.getDefault().post(message);
		}
	}

	/**
	 * The record is removed and the file rewritten first. Then the running copy is flagged as
	 * interrupted and cancelled, and the first queued copy is removed and cancelled. A type 4
	 * message is posted even when no task matched.
	 */
	public synchronized void cancelTask(String id) {
		if (TextUtils.isEmpty(id))
			return;

		deleteTaskInfo(id);

		HHDownloadTask matchedTask = null;
		for (int location = 0; location < runningTasks.size(); location++) {
			HHDownloadTask downloadTask = runningTasks.get(location);
			if (downloadTask.getTaskInfo().getId().equals(id)) {
				matchedTask = downloadTask;
			}
		}
		if (matchedTask != null) {
			matchedTask.getTaskInfo().setInterrupt(true);
			matchedTask.onCancelled();
			runningTasks.remove(matchedTask);
		}

		matchedTask = null;
		for (int location = 0; location < mTaskQueue.size(); location++) {
			final HHDownloadTask task = mTaskQueue.get(location);
			if (task != null && task.getTaskInfo().getId().equals(id)) {
				matchedTask = task;
				break;
			}
		}

		if (matchedTask != null) {
			mTaskQueue.remove(matchedTask);
			matchedTask.onCancelled();
		}

		HashMap<String, Object> message = new HashMap<String, Object>();
		message.put("type", 4);
		message.put("id", id);

		EventBus.getDefault().post(message);
	}

	/**
	 * Rewrites the file even if the id was not present.
	 */
	private synchronized void deleteTaskInfo(String id) {
		if (taskInfos.containsKey(id))
			taskInfos.remove(id);
		updateTaskInfoFile();
	}

	public int getMaxDownloadThreadCount() {
		return maxDownloadThreadCount;
	}

	private boolean isNetworkConnected() {
		return wifiOnly ? NetworkUtils.isWifiConnected(mContext) : NetworkUtils.isNetworkAvailable(mContext);
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Two tasks clash when their ids differ but path and file name are equal, for example two ids
	 * both targeting the same file in the same folder.
	 */
	private boolean isTaskDuplicated(HHDownloadTaskInfo taskInfo) {
		boolean duplicated = false;
		for (String id : taskInfos.keySet()) {
			final HHDownloadTaskInfo ti = taskInfos.get(id);
			if (!taskInfo.getId().equals(ti.getId()) && taskInfo.getPath().equals(ti.getPath()) && taskInfo.getFileName().equals(ti.getFileName())) {
				duplicated = true;
				break;
			}
		}
		return duplicated;
	}

	/**
	 * When the network rule holds, every unpaused record is queued again; TaskQueue.offer drops
	 * ids already waiting, so repeated broadcasts do not duplicate them. Otherwise every task is
	 * interrupted.
	 */
	private void onWifiStatusChanged() {
		if (isNetworkConnected()) {
			interruptAllTask(false);
			for (String id : taskInfos.keySet()) {
				HHDownloadTaskInfo taskInfo = taskInfos.get(id);
				if (!taskInfo.isPaused()) {
					mTaskQueue.offer(new HHDownloadTask(mContext, taskInfo, taskListener));
				}
			}
			startManage();
		} else {
			interruptAllTask(true);
		}
	}

	/**
	 * Sets the flag on every record and persists it. With true, each running task is re-queued as
	 * a new HHDownloadTask over the same record; with false, running entries are only dropped.
	 * Either way runningTasks ends empty, for example 3 running tasks leave 3 free slots.
	 */
	private synchronized void interruptAllTask(boolean interrupt) {
		for (String id : taskInfos.keySet()) {
			final HHDownloadTaskInfo taskInfo = taskInfos.get(id);
			taskInfo.setInterrupt(interrupt);
			updateTaskInfo(taskInfo);
		}
		for (int location = 0; location < runningTasks.size(); location++) {
			runningTasks.get(location).getTaskInfo().setInterrupt(interrupt);
			if (interrupt) {
				mTaskQueue.offer(new HHDownloadTask(mContext, runningTasks.get(location).getTaskInfo(), taskListener));
			}
		}

		runningTasks.clear();
	}

	/**
	 * Marks the record paused and persists it, then frees the running slot. Queued tasks built
	 * from the same record are skipped by the run loop, because it checks isPaused.
	 */
	public synchronized void pauseTask(String id) {
		if (TextUtils.isEmpty(id))
			return;

		if (taskInfos.containsKey(id)) {
			HHDownloadTaskInfo taskInfo = taskInfos.get(id);
			taskInfo.setPaused(true);
			updateTaskInfo(taskInfo);
		}
		HHDownloadTask matchedTask = null;
		for (int location = 0; location < runningTasks.size(); location++) {
			HHDownloadTask downloadTask = runningTasks.get(location);
			if (downloadTask.getTaskInfo().getId().equals(id)) {
				matchedTask = downloadTask;
				break;
			}
		}
		if (matchedTask != null) {
			runningTasks.remove(matchedTask);
			matchedTask.getTaskInfo().setPaused(true);
		}
	}

	/**
	 * Called by the timer thread, so it holds the manager lock while walking runningTasks.
	 */
	public synchronized void reportRunningTaskStatus() {
		for (int location = 0; location < runningTasks.size(); location++) {
			updateProcess(runningTasks.get(location).getTaskInfo());
		}
	}

	/**
	 * Posts one progress message per record, paused ones included, so a listener can rebuild the
	 * full list.
	 */
	public void reportAllTasksStatus() {
		for (String id : taskInfos.keySet()) {
			final HHDownloadTaskInfo taskInfo = taskInfos.get(id);
			updateProcess(taskInfo);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void run() {
		super.run();

		// Ends once close clears isRunning; poll then returns null and the loop exits.
		while (isRunning) {
			HHDownloadTask task = mTaskQueue.poll(); // 获取下一个任务，如果当前正在运行的任务数达到最大值，则会阻塞一直到正在运行的任务小于最大值
			// Paused tasks still in the queue are discarded here rather than started.
			if (task != null && !task.getTaskInfo().isPaused()) {
				synchronized (this) {
					runningTasks.add(task);
				}
				// From Honeycomb, AsyncTask.execute runs tasks one after another, so the thread
				// pool executor is named to let downloads run concurrently.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			}
		}
	}

	public void setMaxDownloadThreadCount(int maxDownloadThreadCount) {
		this.maxDownloadThreadCount = maxDownloadThreadCount;
	}

	public void setWifiOnly(Boolean wifiOnly) {
		if (!this.wifiOnly.equals(wifiOnly)) {
			this.wifiOnly = wifiOnly;
			onWifiStatusChanged();
		}
	}

	/**
	 * Returns early if already running. A failed network check posts error_network, and an empty
	 * root path returns without a message. If mkdir fails the error is only printed and jsonFile
	 * stays unset, so records are kept in memory only.
	 */
	public void startManage() {
		if (isRunning)
			return;

		if (!isNetworkConnected()) {
			final HashMap<String, Object> message = new HashMap<String, Object>();
			message.put("type", 11);
			message.put("error_message", "error_network");
			EventBus.getDefault().post(message);
			return;
		}

		if (TextUtils.isEmpty(rootPath))
			return;

		try {
			StorageUtils.mkdir(rootPath);
			if (jsonFile == null)
				jsonFile = new File(rootPath, "download_info.json");
		} catch (IOException e) {
			e.printStackTrace();
		}

		isRunning = true;
		// The thread is started only when it is not alive already, since a Thread can be started
		// once.
		if (!this.isAlive()) {
			start();
		}
		if (isNetworkConnected()) {
			interruptAllTask(false);
		}
		// Loads persisted tasks only after the loop runs, so tasks read from the file can be
		// polled straight away.
		checkUncompleteTasks();
		reportAllTasksStatus();
	}

	/**
	 * An empty path keeps the root path set earlier.
	 */
	public void startManage(String rootPath) {
		if (!TextUtils.isEmpty(rootPath))
			this.rootPath = rootPath;
		startManage();
	}

	/**
	 * Sets the folder and record file without starting the manager; the file location is fixed the
	 * first time and later paths do not change it.
	 */
	public void setRootPath(String rootPath) {
		if (!TextUtils.isEmpty(rootPath)) {
			this.rootPath = rootPath;
			try {
				StorageUtils.mkdir(this.rootPath);
				if (jsonFile == null)
					jsonFile = new File(this.rootPath, "download_info.json");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void updateTaskInfo(HHDownloadTaskInfo taskInfo) {
		taskInfos.put(taskInfo.getId(), taskInfo);
		updateTaskInfoFile();
	}

	/**
	 * Writes the whole map each time any record changes; before a root path is set it does
	 * nothing.
	 */
	private synchronized void updateTaskInfoFile() {
		if (jsonFile == null) //path not set!
			return;
		try {
			DEFAULT_OBJECT_MAPPER.writer(pp).writeValue(jsonFile, taskInfos);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronizes on the TaskQueue instance, a lock separate from the manager's, so poll's sleep
	 * never blocks the synchronized manager methods.
	 */
	private class TaskQueue {
		private Queue<HHDownloadTask> taskQueue;

		public TaskQueue() {
			taskQueue = new LinkedList<HHDownloadTask>();
		}

		/**
		 * Returns null for a position past the end instead of throwing.
		 */
		public synchronized HHDownloadTask get(int position) {
			return position >= size() ? null : ((LinkedList<HHDownloadTask>) taskQueue).get(position);
		}

		/**
		 * Keeps one waiting task per id; a later task with the same id is dropped, not swapped in.
		 */
		public synchronized void offer(HHDownloadTask task) {
			for (int i = 0; i < mTaskQueue.size(); i++) {
				HHDownloadTask t = mTaskQueue.get(i);
				if (task.getTaskInfo().getId().equals(t.getTaskInfo().getId())) {
					return;
				}
			}
			taskQueue.offer(task);
		}

		public HHDownloadTask poll() {
			while (isRunning) {
				// Blocks until a slot is free and the queue has a task, checking once a second, and
				// returns null only once the manager is closed. For example, with the limit at 3 and
				// 3 tasks running, it waits until completeTask, pauseTask, cancelTask or
				// interruptAllTask removes one from runningTasks.
				if (runningTasks.size() >= maxDownloadThreadCount) {

				} else {
					final HHDownloadTask task;
					synchronized (this) {
						task = taskQueue.poll();
					}
					if (task != null)
						return task;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		public synchronized int size() {
			return taskQueue.size();
		}

		private synchronized void remove(HHDownloadTask task) {
			taskQueue.remove(task);
		}

	}
}
