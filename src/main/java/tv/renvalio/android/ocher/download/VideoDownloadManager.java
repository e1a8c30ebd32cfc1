/*
 * Schedules video downloads so that at most MAX_DOWNLOAD_TASK_COUNT tasks sit in runningTasks, and
 * reports their progress and failures. addTask wraps each task info in a VideoDownloadTask and
 * keeps it in taskMap by video id. Unpaused, uncompleted tasks go into TaskQueue, and run() on
 * this thread moves them into runningTasks and starts them as slots free up. The task listener
 * frees slots and sends downloadSuccess or downloadFail reports. A shared daemon timer posts
 * progress messages over EventBus every second while needReport is set, and onEvent turns error
 * messages into downloadFail reports. close stops polling, cancels the timer task and pauses every
 * task.
 */
package tv.renvalio.android.ocher.download;

import android.content.Context;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.renvalio.peterson.network.NetworkMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;

import tv.renvalio.android.api.VideoDownloadReportApi;
import tv.renvalio.android.misc.CounterUtils;

/**
 * 管理视频的下载
 */
public class VideoDownloadManager extends Thread{
	
	private Context context;

	/**
	 * 正在运行的任务和 等待开始的任务
	 */
	private Map<String, VideoDownloadTask> taskMap;

	/**
	 * 等待运行的任务队列
	 */
	private TaskQueue taskQueue;

	/**
	 * 正在运行的任务
	 */
	private List<VideoDownloadTask> runningTasks;

	/**
	 * Volatile because run() and poll() read it on the manager thread while startManage and close
	 * set it from the caller's thread.
	 */
	private volatile boolean isRunning = false;

	/**
	 * 同时允许的最大下载任务数量
	 */
	public static final int MAX_DOWNLOAD_TASK_COUNT = 2;
	
	private static final String PAGE = "download_manager";

	/**
	 * 是否需要客户端报告下载状态
	 */
	private boolean needReport = false;

	/**
	 * Static and created as a daemon, so one timer thread serves every manager and does not keep
	 * the process alive.
	 */
	private static final Timer TIMER = new Timer(true);

	private VideoDownloadTaskListener taskListener = new VideoDownloadTaskListener() {

		@Override
		public void onCompleted(VideoDownloadTask task) {
			// Removes every entry with the completed video id and also any null entry. location--
			// undoes the shift after a removal: with [A, B], removing A at 0 sets location to -1,
			// and the loop then checks B at 0.
			for(int location=0; location<runningTasks.size(); location++){
				VideoDownloadTask t = runningTasks.get(location);
				if(t == null || t.getTaskInfo().getVideoId().equals(task.getTaskInfo().getVideoId())){
					runningTasks.remove(location);
					location--;
				}
			}


			CounterUtils.countEvent(PAGE,new String[]{"download_completed","completed_video_download#" + task.getTaskInfo().getVideoId()});

			VideoDownloadReportApi videoDownloadReportApi = new VideoDownloadReportApi("downloadSuccess");
			videoDownloadReportApi.setVideoIds(new String[]{task.getTaskInfo().getVideoId()});
			NetworkMgr.getInstance().startSync(videoDownloadReportApi);
		}

		@Override
		public void onStatusChanged(VideoDownloadTask task, int oldStatus, int newStatus) {

			String videoId = task.getTaskInfo().getVideoId();
			String category = "errorUnknown";
			// Maps status 1 to 4 onto report categories; any other status stays errorUnknown. Only
			// status 3 (file already exists) frees a running slot here.
			switch (newStatus) {
				case 1:
					category = "errorNetwork";
					break;
				case 2:
					category = "errorNoMemory";
					break;
				case 3:
					category = "errorFileAlreadyExist";
					removeRunningTask(videoId);
					break;
				case 4:
					category = "errorTooManyRedirection";
					break;
				default:
					break;
			}

			// A report goes out only when the status changes to something other than 0 or 1. For
			// example, 0 to 2 sends downloadFail with errorNoMemory, while 2 to 2 or 0 to 1 sends
			// nothing.
			if (oldStatus != newStatus && newStatus != 0 && newStatus != 1) {

				VideoDownloadReportApi videoDownloadReportApi = new VideoDownloadReportApi("downloadFail");
				videoDownloadReportApi.setVideoIds(new String[]{videoId});
				videoDownloadReportApi.setCategory(category);
				NetworkMgr.getInstance().startSync(videoDownloadReportApi);

			}

		}

	};


	private final TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			if (needReport) {
				reportRunningTasksStatus();
			}
		}
	};

	public VideoDownloadManager(Context context) {
		super();
		this.context = context;
		taskQueue = new TaskQueue();
		taskMap = new LinkedHashMap<String, VideoDownloadTask>();
		runningTasks = Collections.synchronizedList(new ArrayList<VideoDownloadTask>());
		// Fires immediately and then every 1000 ms for the life of this manager, until close
		// cancels it.
		TIMER.schedule(timerTask, 0, 1000);
		EventBus.getDefault().register(this);
	}

	public void addTask(VideoDownloadTask.VideoDownloadTaskInfo taskInfo) {
		// Infos missing a video id, series id or title are ignored. A new task with an existing
		// video id replaces the map entry; the queue itself rejects duplicate ids.
		if (taskInfo != null && !TextUtils.isEmpty(taskInfo.getVideoId())
				&& !TextUtils.isEmpty(taskInfo.getSeriesId())
				&& !TextUtils.isEmpty(taskInfo.getTitle())) {

			VideoDownloadTask task = new VideoDownloadTask(context, taskInfo,
					taskListener);
			task.init();

			taskMap.put(taskInfo.getVideoId(), task);

			if (!taskInfo.isPaused() && !taskInfo.isCompleted()) {

				// 在不超过最大任务数量的情况下才执行

				taskQueue.offer(task);

				startManage();
			}


			// Every accepted task posts a TYPE_PROCESS message with state 3, including paused or
			// completed ones that were not queued.
			VideoDownloadMessage message = new VideoDownloadMessage(task.getTaskInfo(),VideoDownloadMessage.TYPE_PROCESS);
			message.getProgress().setState(3);
			EventBus.getDefault().post(message);

		}

	}

	public void close() {
		isRunning = false;
		// the shared timer would go on reporting this manager's tasks after the service is gone
		timerTask.cancel();

		pauseAllTask();
	}

	public synchronized void continueTask(String videoId) {
		if (!TextUtils.isEmpty(videoId)) {
			if (taskMap.containsKey(videoId)) {
				VideoDownloadTask task = taskMap.get(videoId);

				// The paused flag must be cleared before queuing, because run() drops paused tasks
				// that it polls.
				task.getTaskInfo().setPaused(false);

				taskQueue.offer(task);
			} else {
				EventBus.getDefault().post(
						new VideoDownloadMessage(videoId, VideoDownloadMessage.TYPE_ERROR,
								VideoDownloadMessage.CODE_ERROR_CONTINUE_TASK_NOT_EXIST));
			}
		}
	}

	public synchronized void deleteTask(String videoId) {
		if (!TextUtils.isEmpty(videoId)) {
			// Matches on each task's own video id rather than on the map key, and stops at the
			// first match.
			for (String key : taskMap.keySet()) {
				VideoDownloadTask task = taskMap.get(key);
				if (task != null && task.getTaskInfo().getVideoId().equals(videoId)) {
					task.deleteTask();
					break;
				}
			}
		}
	}

	public boolean isNeedReport() {
		return needReport;
	}

	private synchronized void pauseAllTask() {
		for (String key : taskMap.keySet()) {
			VideoDownloadTask task = taskMap.get(key);
			task.pauseTask();
		}
		// runningTasks is left unchanged here, so the slots stay counted as used.
		for(int location=0; location<runningTasks.size(); location++){
			VideoDownloadTask task = runningTasks.get(location);
			if(task != null){
				task.pauseTask();
			}
		}
	}

	public synchronized void pauseTask(String videoId) {
		if (!TextUtils.isEmpty(videoId)) {
			if (taskMap.containsKey(videoId)) {
				taskMap.get(videoId).pauseTask();
			}
			VideoDownloadTask pauseTask = null;
			for(int location=0; location<runningTasks.size(); location++){
				VideoDownloadTask task = runningTasks.get(location);
				if(task != null && task.getTaskInfo().getVideoId().equals(videoId)){
					pauseTask = task;
					break;
				}
			}
			// Removing the task from runningTasks frees its slot for poll(). The task is not
			// queued again until continueTask.
			if(pauseTask != null){
				runningTasks.remove(pauseTask);
				pauseTask.pauseTask();
			}
		}
	}

	public void reportAllTasksStatus() {
		reportAllTasksStatus(false);
	}

	public void reportAllTasksStatus(boolean onlyUncompleted) {
		List<String> downloadingVideoIds = new ArrayList<String>();

		// Snapshot of the ids now in runningTasks; for tasks with status 0 it tells running (state
		// 1) apart from waiting (state 3).
		for(int location=0; location<runningTasks.size(); location++){
			VideoDownloadTask task = runningTasks.get(location);
			if(task != null){
				downloadingVideoIds.add(task.getTaskInfo().getVideoId());
			}
		}
		try {
			for (String key : taskMap.keySet()) {
				VideoDownloadTask task = taskMap.get(key);
				// With onlyUncompleted, completed tasks are skipped. Otherwise the state is chosen
				// in this order: paused 2, completed 4, status 1 gives 5, status 2 gives 6, status
				// 6 gives 7, any other non-zero status 8, else 1 or 3. A paused task with status 1
				// therefore reports 2, not 5.
				if (!task.isDeleted() && !(task.getTaskInfo().isCompleted() && onlyUncompleted)) {
					VideoDownloadMessage message = new VideoDownloadMessage(task.getTaskInfo(), VideoDownloadMessage.TYPE_PROCESS);

					if (task.getTaskInfo().isPaused()) {

						message.getProgress().setState(2);

					} else if (task.getTaskInfo().isCompleted()) {

						message.getProgress().setState(4);

					} else if (task.getTaskInfo().getStatus() == 1) {

						message.getProgress().setState(5);

					} else if (task.getTaskInfo().getStatus() == 2) {

						message.getProgress().setState(6);

					} else if (task.getTaskInfo().getStatus() == 6) {

						message.getProgress().setState(7);

					} else if (task.getTaskInfo().getStatus() != 0) {

						message.getProgress().setState(8);

					} else {
						if (downloadingVideoIds.contains(task.getTaskInfo().getVideoId())) {
							message.getProgress().setState(1);
						} else {
							message.getProgress().setState(3);
						}
					}

					EventBus.getDefault().post(message);
				}
			}
		}catch(ConcurrentModificationException e){

		}
	}

	/**
	 * 报告正在运行的任务的状态
	 */
	public void reportRunningTasksStatus() {
		reportAllTasksStatus(true);
	}

	private synchronized void resumePreviousTasks() {
		List<VideoDownloadTask.VideoDownloadTaskInfo> taskInfos = VideoDownloadUtils
				.resumePreviousTaskInfo(context);
		for (VideoDownloadTask.VideoDownloadTaskInfo taskInfo : taskInfos) {
			if (taskInfo.getSections() != null
					&& taskInfo.getSections().size() != 0) {
				VideoDownloadTask.VideoDownloadTaskInfo newTaskInfo = new VideoDownloadTask.VideoDownloadTaskInfo();
				// Each imported task gets a fresh id made of "previous", the current milliseconds
				// and a number from 100 to 998, and a series id built the same way without the
				// prefix.
				newTaskInfo.setVideoId("previous" + System.currentTimeMillis()
						+ ((int) (Math.random() * 899 + 100)));
				newTaskInfo.setTitle(taskInfo.getTitle());
				newTaskInfo.setSeriesId("" + System.currentTimeMillis()
						+ ((int) (Math.random() * 899 + 100)));
				newTaskInfo.setPaused(false);
				newTaskInfo.setCompleted(true);
				newTaskInfo.setPrevious(true);

				VideoDownloadTask task = new VideoDownloadTask(context,
						newTaskInfo);
				// init() runs before the section loop, which reads newTaskInfo.getPath() as the
				// rename target. It runs again after the new sections are set.
				task.init();

				List<VideoSection> newVideoSections = new ArrayList<VideoSection>();

				for (VideoSection section : taskInfo.getSections()) {
					VideoSection newSection = new VideoSection();
					newSection.setFileName(FilenameUtils.getName(section
							.getFileName()));
					newSection.setNo(section.getNo());
					newSection.setCompleted(true);
					newVideoSections.add(newSection);

					File videoFile = new File(section.getFileName());
					// Each section file is moved by name into the new task's path. A file that
					// exists but cannot be renamed marks its section as not completed, while a
					// missing file leaves the section marked completed.
					if (videoFile.exists() && !videoFile.renameTo(new File(newTaskInfo.getPath(),
								newSection.getFileName()))) {
						newSection.setCompleted(false);
					}

				}

				// These imported tasks are never put into taskMap or the queue here.
				newTaskInfo.setSections(newVideoSections);

				task.init();
			}
		}
	}

	private synchronized void resumeTasks() {
		List<VideoDownloadTask.VideoDownloadTaskInfo> taskInfos = VideoDownloadUtils
				.resumeTaskInfo(context);
		for (VideoDownloadTask.VideoDownloadTaskInfo taskInfo : taskInfos) {
			// Each saved info goes through addTask, so only valid, unpaused, uncompleted ones are
			// queued.
			addTask(taskInfo);
		}
	}

	/**
	 * poll blocks until a slot is free and a task waits, and returns null once the manager stops.
	 * A task paused or completed after queuing is dropped here without starting.
	 */
	@Override
	public void run() {
		super.run();
		while (isRunning) {
			VideoDownloadTask task = taskQueue.poll();
			if (task != null && !task.getTaskInfo().isPaused() && !task.getTaskInfo().isCompleted()) {
				// The task is added to runningTasks before start(), so the count that poll()
				// checks already includes it.
				runningTasks.add(task);
				task.start();
			}
		}
	}

	public void setNeedReport(boolean needReport) {
		this.needReport = needReport;
	}

	public void startManage() {
		if (!isRunning) {
			// isRunning is set before resumeTasks, so the addTask calls it makes reach startManage
			// and return at once instead of recursing.
			isRunning = true;
			if (!isAlive()) {
				start();
			}
			resumePreviousTasks();
			resumeTasks();
		}
	}

	/**
	 * EventBus calls this for every posted VideoDownloadMessage, including ones this class posts.
	 * Only TYPE_ERROR is handled, and codes without a mapping, such as
	 * CODE_ERROR_CONTINUE_TASK_NOT_EXIST, are reported as errorUnknown.
	 */
	public void onEvent(VideoDownloadMessage message) {
		String videoId = message.getVideoId();
		int code = message.getCode();
		switch (message.getType()) {
			case VideoDownloadMessage.TYPE_ERROR:
				// 错误，上报失败原因
				String category = "errorUnknown";
				if(code == VideoDownloadMessage.CODE_ERROR_CREATE_FOLDER_FAILED){
					category = "errorCreateFolder";
				}else if(code == VideoDownloadMessage.CODE_ERROR_GET_PARSE_JAVASCRIPT){
					category = "errorGetParseJavascript";
				}else if(code == VideoDownloadMessage.CODE_ERROR_IO_ERROR){
					category = "errorIoError";
				}else if(code == VideoDownloadMessage.CODE_ERROR_NOT_INITED){
					category = "errorNotInited";
				}else if(code == VideoDownloadMessage.CODE_ERROR_CANT_PARSE_URL_FROM_WEB){
					category = "errorCantParseUrl";
				}

				VideoDownloadReportApi videoDownloadReportApi = new VideoDownloadReportApi("downloadFail");
				videoDownloadReportApi.setVideoIds(new String[]{videoId});
				videoDownloadReportApi.setCategory(category);
				NetworkMgr.getInstance().startSync(videoDownloadReportApi);

				break;
			default:
				break;
		}
	}

	/**
	 * Same removal as in onCompleted, including null entries; used when a task reports status 3.
	 */
	private void removeRunningTask(String videoId){

		for(int location=0; location<runningTasks.size(); location++){
			VideoDownloadTask t = runningTasks.get(location);
			if(t == null || t.getTaskInfo().getVideoId().equals(videoId)){
				runningTasks.remove(location);
				location--;
			}
		}

	}

	/**
	 * FIFO of tasks waiting for a slot. offer() and the removal in poll() share this object's
	 * lock, and tasks are unique by video id.
	 */
	private class TaskQueue {

		private LinkedList<VideoDownloadTask> taskQueue;

		public TaskQueue() {
			super();
			taskQueue = new LinkedList<VideoDownloadTask>();
		}

		public VideoDownloadTask get(int position) {
			// Returns null for any position at or past the end.
			return position >= size() ? null : taskQueue.get(position);
		}

		public synchronized void offer(VideoDownloadTask task) {
			

			// Linear scan by video id, so calling continueTask twice still leaves the task waiting
			// only once.
			for (int i = 0; i < size(); i++) {
				VideoDownloadTask t = get(i);
				if (task.getTaskInfo().getVideoId().equals(t.getTaskInfo().getVideoId())) {
					return;
				}
			}

			taskQueue.offer(task);
		}

		/**
		 * Checks once per second until fewer than MAX_DOWNLOAD_TASK_COUNT (2) tasks run and one
		 * waits. An interrupt does not end the wait. Returns null once the manager stops running.
		 */
		public VideoDownloadTask poll() {
			while (isRunning) {
				// runningTasks is read outside the queue lock. Only run() adds to it, on this same
				// thread, so the count cannot grow between this check and that add.
				if (runningTasks.size() < MAX_DOWNLOAD_TASK_COUNT) {
					// 如果小于最大允许数 立即获取
					VideoDownloadTask task;
					synchronized (this) {
						task = taskQueue.poll();
					}
					if (task != null) {
						// 不为空，跳出Loop
						return task;
					}
				}

				try {
					// 如果大于等于最大允许数，或者没有 新任务，延迟等待
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		public int size() {
			return taskQueue.size();
		}

	}

}
