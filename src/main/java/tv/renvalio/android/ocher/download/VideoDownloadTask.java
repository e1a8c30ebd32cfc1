/*
 * Downloads one video as a chain of numbered sections, one section at a time, by sending intents
 * to HHDownloadService and rewriting the task state to video_info.json in the video's folder after
 * changes. start asks VideoDownloadInfoApi for section 0, and apiListener builds the section list.
 * It takes each section's address either straight from the reply or from a script run in a hidden
 * WebView that answers through JavaScriptHandler. startNextSection hands the first unfinished
 * section to the service, whose reports come back through EventBus into onEvent. Call init before
 * start, since start needs the folder to exist.
 */
package tv.renvalio.android.ocher.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.greenrobot.event.EventBus;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

import tv.renvalio.android.api.VideoDownloadInfoApi;
import tv.renvalio.android.data.VideoParseResult;
import tv.renvalio.android.data.VideoPlayInfo;
import tv.renvalio.android.data.VideoPlaySection;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.hhdownloadmanager.service.HHDownloadService;

public class VideoDownloadTask {
  /**
   * Static, so the parse timeouts of every task run on this one timer thread.
   */
  private static final Timer TIMER = new Timer(true);

  /**
   * Name of the state file; the constructor resolves it inside the video's folder.
   */
  public static final String INFO_FILE_NAME = "video_info.json";
  /**
   * Task state that updateTaskInfoFile serializes with Jackson through its getters; sections holds
   * one entry per numbered part of the video, and null entries are tolerated and rebuilt by
   * continueTask.
   */
  public static class VideoDownloadTaskInfo {
    private String title;
    private String videoId;
    private String seriesId;
    private String seriesName;
    private String videoPageUrl;
    /**
     * Null until the first info reply or a restored state; entry i holds the section whose no is
     * i, and startNextSection names its file (i + 1).mp4.
     */
    private List<VideoSection> sections;
    /**
     * Set by the constructor to end in a slash, because file paths are built by appending a file
     * name to it.
     */
    private String path;
    private boolean previous;
    private boolean completed;
    /**
     * One of the STATUS_ constants below, changed only through setStatus in this class.
     */
    private int status;
    /**
     * Set by pauseTask and by each progress report, cleared by continueTask; start does nothing
     * while it is true and sections exist.
     */
    private boolean paused;

    public String getPath() {
      return path;
    }

    public List<VideoSection> getSections() {
      return sections;
    }

    public String getSeriesId() {
      return seriesId;
    }

    public String getSeriesName() {
      return seriesName;
    }

    public int getStatus() {
      return status;
    }

    public String getTitle() {
      return title;
    }

    public String getVideoId() {
      return videoId;
    }

    public String getVideoPageUrl() {
      return videoPageUrl;
    }

    public boolean isCompleted() {
      return completed;
    }

    public boolean isPaused() {
      return paused;
    }

    public boolean isPrevious() {
      return previous;
    }

    public void setCompleted(boolean completed) {
      this.completed = completed;
    }

    public void setPath(String path) {
      this.path = path;
    }

    public void setPaused(boolean paused) {
      this.paused = paused;
    }

    public void setPrevious(boolean previous) {
      this.previous = previous;
    }

    public void setSections(List<VideoSection> sections) {
      this.sections = sections;
    }

    public void setSeriesId(String seriesId) {
      this.seriesId = seriesId;
    }

    public void setSeriesName(String seriesName) {
      this.seriesName = seriesName;
    }

    public void setStatus(int status) {
      this.status = status;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public void setVideoId(String videoId) {
      this.videoId = videoId;
    }

    public void setVideoPageUrl(String videoPageUrl) {
      this.videoPageUrl = videoPageUrl;
    }

    /**
     * Turns the service's numeric status into this class's constants; 0 to 5 keep the same value,
     * and any other input, 6 included, gives STATUS_UNKNOWN, so STATUS_RETRY never comes out of
     * this switch.
     */
    public static int mapHHDownloadTaskInfoStatus(int hhdownloadTaskInfoStatus) {
      int status;
      switch (hhdownloadTaskInfoStatus) {
        case 0:
          status = STATUS_NORMAL;
          break;
        case 1:
          status = STATUS_ERROR_NETWORK;
          break;
        case 2:
          status = STATUS_ERROR_NO_MEMORY;
          break;
        case 3:
          status = STATUS_ERROR_FILE_ALREADY_EXIST;
          break;
        case 4:
          status = STATUS_ERROR_TOO_MANY_REDIRECTION;
          break;
        case 5:
          status = STATUS_ERROR_IO_ERROR;
          break;
        default:
          status = STATUS_UNKNOWN;
      }
      return status;
    }

    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_ERROR_NETWORK = 1;
    public static final int STATUS_ERROR_NO_MEMORY = 2;
    public static final int STATUS_ERROR_FILE_ALREADY_EXIST = 3;
    public static final int STATUS_ERROR_TOO_MANY_REDIRECTION = 4;
    public static final int STATUS_ERROR_IO_ERROR = 5;
    public static final int STATUS_RETRY = 6;
  }

  private Context context;
  /**
   * Built anew for each parse whose section has a host and a script; kept so setResult can turn
   * its JavaScript off.
   */
  private WebView directParseWebView;
  /**
   * The request now in flight; apiListener ignores any reply whose api object is not this exact
   * one, so replacing it drops answers to older requests.
   */
  private VideoDownloadInfoApi videoDownloadInfoApi;
  private final VideoDownloadTaskListener mTaskListener;
  private final VideoDownloadTaskInfo taskInfo;
  private File jsonFile;
  /**
   * Set by deleteTask; case 4 of onEvent reads it to carry the delete on to the next section.
   */
  private boolean deleted = false;
  /**
   * An IO error report is retried while the section's failCount is 0, 1 or 2; the next one, with
   * failCount at 3, posts CODE_ERROR_IO_ERROR instead.
   */
  private final int MAX_RETRY_COUNT = 3;
  /**
   * Section reply whose parse host and script showDirectParseWebView loads.
   */
  private VideoPlaySection videoPlaySection;
  /**
   * Index of the section whose address is being fetched; -1 until a fetch past section 0, a retry
   * or a WebView parse sets it, and setResult writes the parsed URL to this index.
   */
  private int parsingSectionNo = -1;
  /**
   * False until the first info reply builds the section list; after that replies only fill the
   * section at parsingSectionNo. start sets it when sections already exist, so a restored task
   * skips the rebuild.
   */
  private boolean sectionInited = false;
  /**
   * Set by setResult once a URL is found; the timeout task reads it on the timer thread.
   */
  private boolean webParseSuccees = false;
  private TimerTask parseTimeout;

  /**
   * Registered with NetworkMgr by the constructor, so it also hears replies meant for other tasks
   * and filters them by the api object.
   */
  private final NetworkMgr.OnApiCallFinishedListener apiListener =
      new NetworkMgr.OnApiCallFinishedListener() {
    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
      if (response.getApi() != videoDownloadInfoApi) {
        // 不是当前任务的回调
        return;
      }
      if (response.isSucceeded() && response.getData() != null) {
        VideoPlayInfo videoDownloadInfo = (VideoPlayInfo) response.getData();
        // parsingSectionNo indexes the returned array, so a value past its end is treated like a
        // reply with no sections; before any fetch it is -1, which passes this check.
        if (videoDownloadInfo.getSections() == null
          || videoDownloadInfo.getSections().length == 0
          || parsingSectionNo >= videoDownloadInfo.getSections().length) {
          // 没有分段信息
          EventBus.getDefault().post(new VideoDownloadMessage(taskInfo, VideoDownloadMessage.TYPE_ERROR, VideoDownloadMessage.CODE_ERROR_GET_PARSE_JAVASCRIPT));
          return;
        }
        // Example: a reply with 3 sections gives entries no 0, 1 and 2, all without a URL; if
        // section 0 carries a URL its download starts at once.
        if (!sectionInited) {
          // 任务在第一次开始的时候，会调用到这个接口进行初始化
          sectionInited = true;
          // 第一次初始化是拿到分段数量，和第一段的下载地址
          taskInfo.sections = new ArrayList<>();
          // 顺便初始化下分段信息
          for (int i = 0; i < videoDownloadInfo.getSections().length; i++) {
            VideoSection videoSection = new VideoSection();
            videoSection.setNo(i);
            taskInfo.sections.add(videoSection);
          }
          if (!TextUtils.isEmpty(videoDownloadInfo.getSections()[0].getVideoUrl())) {
            taskInfo.getSections().get(0).setUrl(
                videoDownloadInfo.getSections()[0].getVideoUrl());
            startNextSection();
          } else {
            // 进行网页js解析
            videoPlaySection = videoDownloadInfo.getSections()[0];
            parsingSectionNo = 0;
            javascriptParse();
          }
          // Persisted once the section list exists, so a later start finds the same section count
          // and resumes.
          updateTaskInfoFile();
        } else {
          // A later reply while parsingSectionNo is still -1 leaves the task unchanged.
          if (parsingSectionNo > -1) {
            if (!TextUtils.isEmpty(videoDownloadInfo.getSections()[parsingSectionNo].getVideoUrl())) {
              taskInfo.getSections().get(parsingSectionNo).setUrl(videoDownloadInfo.getSections()[parsingSectionNo].getVideoUrl());
              // startNextSection picks the first unfinished section, which is this one when the
              // earlier sections are complete.
              startNextSection();
            } else {
              videoPlaySection = videoDownloadInfo.getSections()[parsingSectionNo];
              javascriptParse();
            }
            updateTaskInfoFile();
          }
        }
      } else {
        // A failed call or a reply without data ends the fetch with the same error code as a reply
        // without sections.
        EventBus.getDefault().post(new VideoDownloadMessage(taskInfo, VideoDownloadMessage.TYPE_ERROR, VideoDownloadMessage.CODE_ERROR_GET_PARSE_JAVASCRIPT));
      }
    }
  };

  /**
   * No listener, so status changes and completion reach others only through EventBus messages.
   */
  public VideoDownloadTask(Context context, VideoDownloadTaskInfo taskInfo) {
    this(context, taskInfo, null);
  }

  public VideoDownloadTask(Context context, VideoDownloadTaskInfo taskInfo,
                           VideoDownloadTaskListener taskListener) {
    this.context = context;
    this.taskInfo = taskInfo;
    // Overwrites any stored path with the download root plus the video id and a slash; jsonFile
    // follows from it.
    taskInfo.setPath(VideoDownloadUtils.getDownloadFolderPath(context) + taskInfo.videoId + "/");
    jsonFile = new File(taskInfo.getPath(), INFO_FILE_NAME);
    mTaskListener = taskListener;
    // These registrations route service reports to onEvent and info replies to apiListener; they
    // last until deleteTask or finalize, and for apiListener also until the last section
    // completes.
    EventBus.getDefault().register(this);
    NetworkMgr.getInstance().addOnApiCallFinishedListener(apiListener);
  }

  /**
   * Resumes a task that already has sections. Each unfinished section is reset and loses its URL,
   * so startNextSection finds no address on the first such section and fetches a fresh one through
   * onSectionComplete before the service is asked to download again; finished sections are left as
   * they are.
   */
  private void continueTask() {
    taskInfo.paused = false;
    if (taskInfo.getSections() == null || taskInfo.getSections().size() == 0) {
      start();
      return;
    } else {
      // 继续下载的时候先把下载中的任务停了
      stopRunningSection();

      // 检查下各个任务
      for (int i = 0; i < taskInfo.sections.size(); i++) {
        if (taskInfo.sections.get(i) != null && taskInfo.sections.get(i).isCompleted()) {
          // 已完成
          continue;
        }
        // A null entry, as a stored list may hold, is replaced by a fresh section with the
        // matching number.
        if (taskInfo.sections.get(i) == null) {
          taskInfo.sections.set(i, new VideoSection());
          taskInfo.sections.get(i).setNo(i);
        } else {
          // Sends type 4 for the old id before the section's progress is wiped.
          Intent intent = new Intent(context.getApplicationContext(), HHDownloadService.class);
          intent.putExtra("type", 4);
          intent.putExtra("id", taskInfo.sections.get(i).getId());
          context.startService(intent);
          if (!TextUtils.isEmpty(taskInfo.sections.get(i).getFileName())) {
            // Only the partial .download file is removed; a file without that suffix is left on
            // disk.
            File fileToDelete = new File(taskInfo.getPath() + taskInfo.sections.get(i).getFileName()
              + ".download");
            FileUtils.deleteQuietly(fileToDelete);
          }
          taskInfo.sections.get(i).setUrl(null);
          taskInfo.sections.get(i).setDownloadSize(0L);
          taskInfo.sections.get(i).setFailCount(0);
          taskInfo.sections.get(i).setFileName(null);
          taskInfo.sections.get(i).setTotalDownloadSize(0L);
          taskInfo.sections.get(i).setTotalSize(0L);
        }
      }
      // Starts or re-fetches from the first unfinished section; the file is written afterwards to
      // record the reset.
      startNextSection();
      updateTaskInfoFile();
    }
  }

  /**
   * Deletion runs as a chain: each call sends type 4 for the first unfinished section that has an
   * id and returns. The service's type 4 report for that id reaches onEvent, which removes the
   * section while deleted is true and calls this method again. Once no such section remains, the
   * folder is removed, TYPE_DELETED is posted and the task unregisters.
   */
  public void deleteTask() {
    deleted = true;
    updateTaskInfoFile();
    if (taskInfo.sections != null) {
      for (int i = 0; i < taskInfo.sections.size(); i++) {
        VideoSection videoSection = taskInfo.sections.get(i);
        if (videoSection == null) {
          continue;
        }
        if (!TextUtils.isEmpty(videoSection.getId()) &&
          !videoSection.isCompleted()) {
          Intent intent = new Intent(context.getApplicationContext(), HHDownloadService.class);
          intent.putExtra("type", 4);
          intent.putExtra("id", videoSection.getId());
          context.startService(intent);
          return;
        }
      }
    }
    // Reached only when no section is left to cancel; an IO failure is printed and TYPE_DELETED is
    // still posted.
    if (!TextUtils.isEmpty(taskInfo.path)) {
      try {
        FileUtils.deleteDirectory(new File(taskInfo.path));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    EventBus.getDefault().post(new VideoDownloadMessage(taskInfo, VideoDownloadMessage.TYPE_DELETED));
    // EventBus and NetworkMgr hold the task, so finalize never runs; a deleted task stops here
    EventBus.getDefault().unregister(this);
    NetworkMgr.getInstance().removeOnApiCallFinishedListener(apiListener);
  }

  @Override
  public void finalize() throws Throwable {
    super.finalize();
    // unregister eventbus
    EventBus.getDefault().unregister(this);
    NetworkMgr.getInstance().removeOnApiCallFinishedListener(apiListener);
  }

  public VideoDownloadTaskInfo getTaskInfo() {
    return taskInfo;
  }

  /**
   * Creates the download root and this video's folder, then writes the first state file; on
   * failure it posts CODE_ERROR_CREATE_FOLDER_FAILED and writes nothing, and start will later
   * report CODE_ERROR_NOT_INITED.
   */
  public void init() {
    try {
      StorageUtils.mkdir(VideoDownloadUtils.getDownloadFolderPath(context));
      StorageUtils.mkdir(taskInfo.path);
    } catch (IOException e) {
      EventBus.getDefault().post(new VideoDownloadMessage(taskInfo, VideoDownloadMessage.TYPE_ERROR, VideoDownloadMessage.CODE_ERROR_CREATE_FOLDER_FAILED));
      return;
    }
    updateTaskInfoFile();
  }

  public boolean isDeleted() {
    return deleted;
  }

  /**
   * Used when the info reply gives no URL for a section. The WebView is only built when the
   * section has both a parse host and a script; without them no result can arrive, and the timeout
   * below posts the error.
   */
  private void javascriptParse() {
    showDirectParseWebView();
    webParseSuccees = false;
    // TIMER is a daemon timer, so it never keeps the process alive. After 60 seconds message 108
    // is posted unless setResult has found a URL. The flag is reset just before, and the timer of
    // an earlier parse is cancelled, so each parse gets its own window.
    if (parseTimeout != null) {
      parseTimeout.cancel();
    }
    TIMER.schedule(parseTimeout = new TimerTask() {
      @Override
      public void run() {
        // Runs on the timer thread, so this error is posted from there rather than from the main
        // thread.
        if (!webParseSuccees) {
          EventBus.getDefault().post(new VideoDownloadMessage(taskInfo, VideoDownloadMessage.TYPE_ERROR, VideoDownloadMessage.CODE_ERROR_CANT_PARSE_URL_FROM_WEB));
        }
      }
    }, 60000L);

  }

  /**
   * EventBus delivers the service's reports here as maps keyed by a section id; a report for an id
   * no section holds is ignored. The map must carry an Integer type or unboxing it throws; types
   * 0, 1, 11 and 4 are handled and any other is ignored.
   */
  public void onEvent(HashMap<String, Object> map) {
    if (taskInfo.sections == null || taskInfo.sections.size() == 0) {
      // 没有分段信息
      return;
    }
    String id = (String) map.get("id");
    if (TextUtils.isEmpty(id)) {
      return;
    }
    for (int i = 0; i < taskInfo.sections.size(); i++) {
      VideoSection section = taskInfo.sections.get(i);
      if (section == null || section.getId() == null) {
        continue;
      }

      if (section.getId().equals(id)) {
        switch ((Integer) map.get("type")) {

          case 0: {
            // is_paused and status are unboxed, so a progress report without them throws.
            boolean paused = (Boolean) map.get("is_paused");
            Long totalSize = (Long) map.get("total_size");
            Long downloadSize = (Long) map.get("download_size");
            Long totalDownloadSize = (Long) map.get("total_download_size");
            int status =
                (Integer) map.get("status");
            taskInfo.setPaused(paused);
            taskInfo.sections.get(i).setTotalSize(totalSize);
            taskInfo.sections.get(i).setDownloadSize(downloadSize);
            taskInfo.sections.get(i).setTotalDownloadSize(totalDownloadSize);
            // The listener hears the mapped status before the error handling below runs.
            setStatus(VideoDownloadTaskInfo.mapHHDownloadTaskInfoStatus(status));
            // Service status 5 maps to STATUS_ERROR_IO_ERROR. The section gets type 4 and its
            // address is fetched again; when the reply arrives startNextSection sends type 5 with
            // the same id. No network, or failCount already at MAX_RETRY_COUNT, ends the task with
            // CODE_ERROR_IO_ERROR.
            if (status == 5) {
              int failCount = taskInfo.sections.get(i).getFailCount();
              if (failCount >= MAX_RETRY_COUNT ||
                  !VideoDownloadUtils.isNetworkAvaliable(context)) {
                EventBus.getDefault().post(new VideoDownloadMessage(taskInfo, VideoDownloadMessage.TYPE_ERROR, VideoDownloadMessage.CODE_ERROR_IO_ERROR));
                return;
              }
              taskInfo.sections.get(i).setFailCount(failCount + 1);
              Intent intent = new Intent(context, HHDownloadService.class);
              intent.putExtra("type", 4);
              intent.putExtra("id", taskInfo.sections.get(i).getId());
              context.startService(intent);
              videoDownloadInfoApi = new VideoDownloadInfoApi(taskInfo.getVideoId());
              videoDownloadInfoApi.setSectionNumber(taskInfo.sections.get(i).getNo());
              parsingSectionNo = i;
              NetworkMgr.getInstance().startSync(videoDownloadInfoApi);
              updateTaskInfoFile();
              VideoDownloadTaskInfo.mapHHDownloadTaskInfoStatus(6);
              return;
            } else if (status == 3) {
              // 删除已下载的文件，重新获取该段的下载地址
              FileUtils.deleteQuietly(
                  new File(taskInfo.getPath() + taskInfo.sections.get(i).getFileName() + ".download"));
              FileUtils.deleteQuietly(
                  new File(taskInfo.getPath() + taskInfo.sections.get(i).getFileName()));
              // Then the section gets type 4 and its address is fetched again, as in the IO error
              // path, without counting a failure.
              Intent intent = new Intent(context, HHDownloadService.class);
              intent.putExtra("type", 4);
              intent.putExtra("id", taskInfo.sections.get(i).getId());
              context.startService(intent);
              videoDownloadInfoApi = new VideoDownloadInfoApi(taskInfo.getVideoId());
              videoDownloadInfoApi.setSectionNumber(taskInfo.sections.get(i).getNo());
              parsingSectionNo = i;
              NetworkMgr.getInstance().startSync(videoDownloadInfoApi);
              updateTaskInfoFile();
              VideoDownloadTaskInfo.mapHHDownloadTaskInfoStatus(6);
              return;
            }
            // Any other status counts as a healthy report, so the retry count starts over.
            taskInfo.sections.get(i).setFailCount(0);
            break;
          }

          case 1:
            // Marks section i done and fetches the next address, or finishes the task if i is the
            // last.
            onSectionComplete(i);
            break;

          // error_continue_empty_task clears the id, so when startNextSection reaches this section
          // it gets a fresh id and file name and goes out with type 6 and its URL. Any other
          // message is posted as the error text.
          case 11:
            if (map.containsKey("error_message")
                && map.get("error_message").equals(
                "error_continue_empty_task")) {
              taskInfo.sections.get(i).setId(null);
              updateTaskInfoFile();
              startNextSection();
            } else {
              EventBus.getDefault().post(new VideoDownloadMessage(taskInfo,
                  VideoDownloadMessage.TYPE_ERROR, (String) map.get("error_message")));
            }
            break;

          // Only acts while a delete is in progress: removing the section drops it from
          // deleteTask's scan, so the next call moves on to the next unfinished one.
          case 4:
            if (isDeleted()) {
              taskInfo.sections.remove(i);
              deleteTask();
            }
            break;
        }
        // The scan stops at the first section with this id, which also keeps the removal above
        // from shifting later lookups.
        break;
      }
    }
  }

  /**
   * Only a real change reaches the listener, which gets the old and new values while taskInfo
   * still holds the old one.
   */
  private void setStatus(int newStatus) {
    if (taskInfo.getStatus() != newStatus) {
      if (mTaskListener != null) {
        mTaskListener.onStatusChanged(this, taskInfo.getStatus(), newStatus);
      }
      taskInfo.setStatus(newStatus);
    }
  }


  /**
   * The argument is the index of the section just finished, or -1 when none is. Example with 3
   * sections: 0 or 1 fetches the address of section 1 or 2, and 2 marks the task completed, tells
   * the listener, stops hearing info replies and posts TYPE_COMPLETED. An index outside the list
   * is not marked, and -1 starts the fetch at section 0.
   */
  private void onSectionComplete(int completeSectionNo) {
    if (completeSectionNo >= 0 && completeSectionNo < taskInfo.sections.size()) {
      taskInfo.sections.get(completeSectionNo).setCompleted(true);
    }
    if (completeSectionNo < 0) {
      parsingSectionNo = 0;
      videoDownloadInfoApi = new VideoDownloadInfoApi(taskInfo.getVideoId());
      videoDownloadInfoApi.setSectionNumber(0);
      NetworkMgr.getInstance().startSync(videoDownloadInfoApi);
    } else if (completeSectionNo < taskInfo.sections.size() - 1) {
      videoDownloadInfoApi = new VideoDownloadInfoApi(taskInfo.getVideoId());
      videoDownloadInfoApi.setSectionNumber(completeSectionNo + 1);
      parsingSectionNo = completeSectionNo + 1;
      NetworkMgr.getInstance().startSync(videoDownloadInfoApi);
    } else {
      if (mTaskListener != null) {
        mTaskListener.onCompleted(this);
      }
      taskInfo.completed = true;
      NetworkMgr.getInstance().removeOnApiCallFinishedListener(apiListener);
      EventBus.getDefault().post(new VideoDownloadMessage(taskInfo, VideoDownloadMessage.TYPE_COMPLETED));
    }
    updateTaskInfoFile();
  }

  public void pauseTask() {
    if (taskInfo == null) {
      return;
    }

    // Stored and persisted with the stop request; a later progress report can overwrite it with
    // the service's is_paused value.
    taskInfo.setPaused(true);
    stopRunningSection();
    updateTaskInfoFile();
  }

  /**
   * Sends the stop for the running section without marking the task paused, so continueTask can
   * call it while the one-second report still reads the task as running.
   */
  private void stopRunningSection() {
    // Only the first unfinished section with an id gets type 3, as startNextSection starts
    // sections one at a time.
    if (taskInfo.sections != null) {
      for (int i = 0; i < taskInfo.sections.size(); i++) {
        VideoSection videoSection = taskInfo.sections.get(i);
        if (videoSection == null) {
          continue;
        }
        if (!TextUtils.isEmpty(videoSection.getId()) &&
          !videoSection.isCompleted()) {
          Intent intent = new Intent(context.getApplicationContext(), HHDownloadService.class);
          intent.putExtra("type", 3);
          intent.putExtra("id", videoSection.getId());
          context.startService(intent);
          break;
        }
      }
    }
  }

  /**
   * Loads the section's script as an HTML page whose base URL is the parse host, so it runs with
   * that host's origin, and exposes JavaScriptHandler to it as AndroidUtils; the page reports back
   * by calling AndroidUtils.setResult with JSON.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void showDirectParseWebView() {
    if (!TextUtils.isEmpty(videoPlaySection.getDirectParseHost()) &&
      !TextUtils.isEmpty(videoPlaySection.getDirectParseScript())) {
      directParseWebView = new WebView(context);
      directParseWebView.addJavascriptInterface(new JavaScriptHandler(),
          "AndroidUtils");
      directParseWebView.getSettings().setJavaScriptEnabled(true);
      directParseWebView.loadDataWithBaseURL(videoPlaySection.getDirectParseHost(),
          videoPlaySection.getDirectParseScript(),
        "text/html", "utf-8",
        videoPlaySection.getDirectParseScript());
    }
  }

  /**
   * Bridge object handed to the page; its one method takes the parse result as a JSON string of
   * VideoParseResult.
   */
  public class JavaScriptHandler {
    @JavascriptInterface
    public void setResult(final String str) {
      // The bridge calls in on its own thread; the WebView and the task are used on the main one.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          try {
            // The result is written to the section at parsingSectionNo; a result without a URL
            // leaves the flag unset, so the 60-second timeout still posts its error.
            if (taskInfo.sections != null && taskInfo.sections.size() > 0) {
              VideoParseResult videoParseResult =
                DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(str, VideoParseResult.class);
              if (!TextUtils.isEmpty(videoParseResult.getUrl())) {
                taskInfo.sections.get(parsingSectionNo).setUrl(videoParseResult.getUrl());
                updateTaskInfoFile();
                startNextSection();
                webParseSuccees = true;
              }
            }
            // JavaScript is turned off after any result that parses, with or without a URL.
            if (directParseWebView != null) {
              directParseWebView.getSettings().setJavaScriptEnabled(false);
            }
          } catch (JsonParseException e) {
            // Malformed JSON is only printed; the timeout then reports the failure.
            e.printStackTrace();
          } catch (JsonMappingException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  /**
   * Three cases: a task with sections resumes through continueTask unless paused; a new task needs
   * videoId, seriesId, seriesName and title plus its folder from init, and then asks for section
   * 0; a new task missing any of those four does nothing.
   */
  public void start() {
    if (taskInfo.sections != null && taskInfo.sections.size() > 0) {
      if (!taskInfo.paused) {
        sectionInited = true;
        continueTask();
      }
    } else if (!TextUtils.isEmpty(taskInfo.videoId) && !TextUtils.isEmpty(taskInfo.seriesId) &&
      !TextUtils.isEmpty(taskInfo.seriesName) && !TextUtils.isEmpty(taskInfo.title)) {
      File file = new File(taskInfo.path);
      if (!file.exists()) {
        EventBus.getDefault().post(new VideoDownloadMessage(taskInfo, VideoDownloadMessage.TYPE_ERROR, VideoDownloadMessage.CODE_ERROR_NOT_INITED));
      } else {
        videoDownloadInfoApi = new VideoDownloadInfoApi(taskInfo.getVideoId());
        videoDownloadInfoApi.setSectionNumber(0);
        NetworkMgr.getInstance().startSync(videoDownloadInfoApi);
      }
    }
  }

  /**
   * Finds the first section that is neither null nor completed. Without a URL it asks
   * onSectionComplete to fetch one, passing i - 1 so section 0 maps to -1. Without an id the
   * section is new and goes out with type 6; with an id only type 5 and the id are sent. If every
   * section is done the last index is passed, which finishes the task.
   */
  private void startNextSection() {
    if (taskInfo.sections == null || taskInfo.sections.size() == 0) {
      return;
    }
    int i;
    for (i = 0; i < taskInfo.sections.size(); i++) {
      if (taskInfo.sections.get(i) == null || taskInfo.sections.get(i).isCompleted()) {
        continue;
      }
      if (TextUtils.isEmpty(taskInfo.sections.get(i).getUrl())) {
        onSectionComplete(i - 1);
        return;
      }
      if (TextUtils.isEmpty(taskInfo.sections.get(i).getId())) {
        // The id is the current time in milliseconds followed by a number from 100 to 998, as
        // (int)(random * 899) + 100 gives; section 0 gets file 1.mp4.
        taskInfo.sections.get(i).setId("" + System.currentTimeMillis()
          + ((int) (Math.random() * (999 - 100)) + 100));
        taskInfo.sections.get(i).setFileName((i + 1) + ".mp4");
        // Saved before the service is asked, so the stored state already holds the id its reports
        // will carry.
        updateTaskInfoFile();
        Intent intent = new Intent(context.getApplicationContext(), HHDownloadService.class);
        intent.putExtra("type", 6);
        intent.putExtra("id", taskInfo.sections.get(i).getId());
        // type 6 carries the folder, file name and URL with the id; the folder's trailing slash
        // lets paths elsewhere be built as path plus file name.
        intent.putExtra("path", taskInfo.path);
        intent.putExtra("file_name",
          taskInfo.sections.get(i).getFileName());
        intent.putExtra("url",
          taskInfo.sections.get(i).getUrl());
        context.startService(intent);
      } else {
        Intent intent = new Intent(context.getApplicationContext(), HHDownloadService.class);
        intent.putExtra("type", 5);
        intent.putExtra("id", taskInfo.sections.get(i).getId());
        context.startService(intent);
      }
      return;
    }
    // 有可能所有已存在的 video_section 都已完成，则转到下一步
    onSectionComplete(taskInfo.sections.size() - 1);
  }

  /**
   * This method is synchronized because it runs both from the manager's thread, which starts the
   * task, and from the main flow. The whole taskInfo is rewritten to video_info.json on each state change.
   */
  private synchronized void updateTaskInfoFile() {
    if (jsonFile == null) {
      return;
    }
    try {
      // Failures are printed only, so the caller carries on while the file may be out of date.
      DeserializerUtils.DEFAULT_OBJECT_MAPPER.writeValue(jsonFile, taskInfo);
    } catch (JsonGenerationException e) {
      e.printStackTrace();
    } catch (JsonMappingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
