/*
 * Lets the user queue offline downloads for episodes of a Series passed in the intent as "series".
 * It builds rows of five numbered buttons, one per episode up to the latest episode number. Each
 * button keeps its episode number, checked flag and downloaded flag as view tags. Episodes that
 * already have a stored download task are painted as downloaded, and episodes with no Video are
 * disabled. A single tap queues that episode at once. Select-all instead enters a confirm mode,
 * where taps only toggle buttons until confirm or cancel. Selections live in tags (episode
 * numbers) and checkedButtons, which downLoadSelectedVideos turns into one VideoData per episode
 * for AddDownloadTaskUtils.
 */
package tv.renvalio.android.ocher;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.DownloadUrl;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.misc.CounterUtils;
import tv.renvalio.android.ocher.download.AddDownloadTaskUtils;
import tv.renvalio.android.ocher.download.VideoData;
import tv.renvalio.android.ocher.download.VideoDownloadTask;
import tv.renvalio.android.ocher.download.VideoDownloadUtils;

/*
 * 外部进入缓存界面 通过传过来的的series来确定哪些剧集可以下载
 */
public class DownloadSelectionActivity extends BaseActivity {
  private final static String GA_PREFIX = "download_selection";
  private View toDownloadListBtn = null;
  private View selectAllBtn = null;
  private View comfirmLayout = null;
  private View comfirmBtn = null;
  private View cancelBtn = null;
  private Series series;
  private LinearLayout btnContainer;
  private List<VideoData> videos;
  private List<DownloadUrl> targetUrls;
  private AddDownloadTaskUtils addDownloadTaskUtils = null;// 加入任务的工具类
  /**
   * Every episode button created by init, in creation order; select-all and cancel walk this list.
   */
  private List<Button> allButtons = new ArrayList<Button>();
  /**
   * Buttons currently selected, kept in step with the episode numbers in tags.
   */
  private List<View> checkedButtons = new ArrayList<View>();
  /**
   * Episode numbers that have a Video in the series; buttons for other numbers are disabled.
   */
  HashSet< Integer> allVideoNumbers;
  /**
   * Selected episode numbers waiting for downLoadSelectedVideos, which clears them.
   */
  private HashSet< Integer> tags;
  /**
   * Episode numbers of this series that already have a download task, filled from resumeTaskInfo.
   */
  private HashSet< Integer> finishedVideo;
  /**
   * Maps each video id to its episode number, so stored tasks, which carry only ids, can be
   * matched to buttons.
   */
  Map< String, Integer> allVideoIds;
  /**
   * True from a successful select-all until confirm or cancel; while true, a tap only marks the
   * button as checked and does not queue it.
   */
  private boolean isNeedConfirm = false;
  private int notCheckColor = R.drawable.btn_white_background;
  private int checkColor = R.color.series_number_checked;
  private int hasDownloadColor = R.color.series_number_download;
  /**
   * Resource ids reused as keys for View.setTag/getTag: checkTag holds the checked Boolean and
   * countTag the episode number.
   */
  private int checkTag = R.id.Button2;
  private int countTag = R.id.Button1;
  /**
   * finishTag is declared further down, but it is read only when a click runs, after all field
   * initializers have finished.
   */
  private View.OnClickListener esposeClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      trackEvent(GA_PREFIX, "series_choose_click");
      // 集数
      int tag = ( Integer) v.getTag(countTag);
      // 选择
      boolean check = ( Boolean) v.getTag(checkTag);
      // 是否已经下载
      boolean finish = ( Boolean) v.getTag(finishTag);
      // A downloaded button only shows a toast; its state and the selection stay unchanged.
      if (finish) {
        // 已下载的视频不能下载
        Toast.makeText(DownloadSelectionActivity.this, "离线任务已存在，请到缓存管理中查看", Toast.LENGTH_SHORT).show();
      } else {
        // Unchecking removes the button from both selection collections, so tags and
        // checkedButtons stay in step.
        if (check) {
          setBtnNotChecked(( Button) v);
          tags.remove(tag);
          checkedButtons.remove(v);
        } else {
          tags.add(tag);
          checkedButtons.add(v);
          if (!isNeedConfirm) {
            // The tag is set directly instead of through setBtnChecked, because
            // downLoadSelectedVideos repaints this button at once, as downloaded or unchecked.
            v.setTag(checkTag, true);
            downLoadSelectedVideos();
          } else {
            setBtnChecked(( Button) v);
          }
        }
      }
    }
  };
  /**
   * Key for the downloaded Boolean; init sets it on every button, so the unboxing casts in the
   * click handlers never see null.
   */
  private int finishTag = R.id.Button3;
  private int linearTag = R.id.Button4;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.download_select);
    // 获取提供的series
    series = ( Series) getIntent().getSerializableExtra("series");
    // finish() does not return early, so page tracking and init() still run; init() does nothing
    // when series is null.
    if (series == null) {
      finish();
    }
    // 统计离线页面浏览次数
    trackPageView(GA_PREFIX);
    CounterUtils.countEvent(GA_PREFIX, "pageView");
    init();
  }

  /**
   * 
   * 动态加载buttons，通过tag来存储数据
   * buttons1用来存储视频集数
   * buttons2用来存储选择状态: 是否正在选中
   * buttons3用来存储是否下载过:是否已经下载
   */
  private void init() {
    if (series != null) {
      initSelectAllBtn();// 初始化全选按钮
      tags = new HashSet< Integer>();
      finishedVideo = new HashSet< Integer>();
      allVideoNumbers = new HashSet< Integer>();
      allVideoIds = new HashMap< String, Integer>();
      targetUrls = new ArrayList< DownloadUrl>();
      videos = new ArrayList< VideoData>();
      btnContainer = ( LinearLayout) findViewById(R.id.btnContainer);
      btnContainer.removeAllViews();
      if ((series != null) && (series.getVideos() != null)) {
        for ( Video video : series.getVideos()) {
          allVideoNumbers.add(video.getNumber());
          allVideoIds.put(video.getId(), video.getNumber());
        }

      }
      // 5个buttons的Id
      int[] buttonIds = { R.id.Button1, R.id.Button2, R.id.Button3, R.id.Button4, R.id.Button5 };
      // 用于inflate的layoutParam
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // 记录某个button的集数,用来加入tags中
      int count = 0;
      // 存储有多少视频
      int videoNumbers;
      // The button count follows the latest episode number when there is one. For example, a
      // latest episode of 12 gives 12 buttons even if only 10 Videos are listed, and the two
      // missing numbers end up disabled.
      if (series.getLatestVideo() != null) {
        videoNumbers = series.getLatestVideo().getNumber();
      } else {
        videoNumbers = (series.getVideos() != null) ? series.getVideos().size() : 0;
      }
      // 一共多少行
      int lines;
      // Rounds up to whole rows of five: 12 episodes give 12/5 + 1 = 3 rows, and 10 episodes give
      // exactly 2.
      if (videoNumbers % 5 == 0) {
        lines = videoNumbers / 5;
      } else {
        lines = (videoNumbers / 5) + 1;
      }
      if (series.getVideos() != null) {
        if (series.getVideos().size() > 0) {
          // Each stored task whose video id belongs to this series marks its episode number as
          // already downloaded.
          List< VideoDownloadTask.VideoDownloadTaskInfo> taskInfos =
              VideoDownloadUtils.resumeTaskInfo(getApplicationContext());
          for ( VideoDownloadTask.VideoDownloadTaskInfo taskInfo : taskInfos) {
            if (allVideoIds.containsKey(taskInfo.getVideoId())) {
              finishedVideo.add(allVideoIds.get(taskInfo.getVideoId()));
            }
          }
        }

      }

      // count runs across rows, so the buttons are numbered 1 to videoNumbers. The inner bound
      // fills the last row partly: with 12 episodes, row 2 gets min(5, 12 - 10) = 2 buttons.
      for (int i = 0; i < lines; i++) {
        Button[] buttons = new Button[5];
        // tag_5button
        View buttonLines = getLayoutInflater().inflate(R.layout.tag_5buttons_line, null);
        buttonLines.setTag(linearTag, "linear");
        buttonLines.setTag(true);
        for (int j = 0; j < Math.min(5, videoNumbers - (i * 5)); j++) {
          count++;
          buttons[j] = ( Button) buttonLines.findViewById(buttonIds[j]);
          allButtons.add(buttons[j]);
          buttons[j].setVisibility(View.VISIBLE);
          buttons[j].setTag(countTag, count);
          buttons[j].setTag(checkTag, false);
          // Every button gets finishTag set here, true through setBtnDownload or false otherwise,
          // before any click can read it.
          if (finishedVideo.contains(count)) {
            setBtnDownload(buttons[j]);
          } else {
            buttons[j].setTag(finishTag, false);
          }
          buttons[j].setOnClickListener(esposeClick);
          // Numbers with no matching Video stay visible but can't be tapped.
          if (!allVideoNumbers.contains(count)) {
            buttons[j].setEnabled(false);
            buttons[j].setClickable(false);
          }
          buttons[j].setText("" + count);

        }
        btnContainer.addView(buttonLines, lp);

      }
      toDownloadListBtn = findViewById(R.id.ToDownloadListBtn);
      // 点击之后打开 待离线的列表
      toDownloadListBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opens MineActivity on its download tab to show queued offline tasks.
          Intent intent = new Intent(DownloadSelectionActivity.this, MineActivity.class);
          intent.putExtra("mineActivityTab", MineActivity.TAB_DOWNLOAD);
          startActivity(intent);
          trackEvent(GA_PREFIX,
              "to_download_list_button" + "_click");
          CounterUtils.countEvent(GA_PREFIX, "enter_download_list");
        }

      });
      // 魅族bar back按钮处理
      if (OcherUtils.hasMeizuSmartBar()) {
        findViewById(R.id.BtnBack).setVisibility(View.GONE);
      } else {
        findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            trackEvent(GA_PREFIX, "back_click");
            finish();
          }

        });
      }
    }

  }

  /*
   * 添加到下载列表
   */
  private void downLoadSelectedVideos() {
    // Selected buttons with a downloadable video are marked downloaded, the others are unchecked,
    // and the selection list is cleared first. tags is read below and cleared afterwards.
    if (series != null) {
      // A button counts as queued when some Video with its number is downloadable and has getT()
      // equal to 0, the same filter used below to build VideoData.
      for ( View v : checkedButtons) {
        Object number = v.getTag(countTag);
        boolean queued = false;
        for ( Video video : series.getVideos()) {
          if ((video.getDownloadable()) && (video.getNumber().equals(number)) && video.getT().equals(0)) {
            queued = true;
          }
        }
        if (queued) {
          setBtnDownload(( Button) v);
        } else {
          setBtnNotChecked(( Button) v);
        }
      }
      checkedButtons.clear();
      // 存储 List<VideoData> videos
      videos.clear();
      // 存储 List< DownloadUrl> selected
      targetUrls.clear();
      trackEvent(GA_PREFIX, "click");

      //初始化 默认是未知源
      String source = "未知源";
      // 从标签集合中获取数值
      for ( Integer tag : tags) {
        // One episode may match several Videos, for example from different sources. All of their
        // ids go into a single VideoData for that episode number.
        List< String> videoIds = new ArrayList< String>();
        List< String> videoSource = new ArrayList< String>();
        // 筛选该集可下载的视频
        for ( Video video : series.getVideos()) {
          if ((video.getDownloadable()) && (video.getNumber().equals(tag)) && video.getT().equals(0)) {
            videoIds.add(video.getId());
            if (!videoSource.contains(video.getSource())) {
              videoSource.add(video.getSource());
            }
          }
        }

        for (int i = 0; i < series.getVideoSourceOrder().size(); i++) {
          for (int j = 0; j < videoSource.size(); j++) {
            if (videoSource.get(j).equals(series.getVideoSourceOrder().get(i))) {
              source = series.getVideoSourceOrder().get(i);
              break;
            }
          }
          if (!source.equals("未知源")) {
            break;
          }
        }
        // Episodes with no matching Video produce no VideoData and are dropped silently.
        if ((videoIds == null) || (videoIds.size() <= 0)) {
        } else {
          String[] ids = new String[videoIds.size()];
          for (int i = 0; i < videoIds.size(); i++) {
            ids[i] = videoIds.get(i);
          }

          VideoData videoData = new VideoData(series.getId(), series.getName(), tag, ids);
          // The title is built from the episode number, so episode 3 gets "第3集".
          videoData.setTitle("第"+tag+"集");
          videos.add(videoData);
        }
      }
      // Clearing here keeps the next tap or confirm from queueing episodes that were already
      // handled.
      tags.clear();

      // 已选集数加载到队列
      if ((videos == null) || (videos.size() <= 0)) {
        Toast.makeText(DownloadSelectionActivity.this, "请选择待离线剧集", Toast.LENGTH_SHORT).show();
      } else {
        if (addDownloadTaskUtils == null) {
          addDownloadTaskUtils = new AddDownloadTaskUtils();
        }
        // 将视频地址加入任务队列
        addDownloadTaskUtils.addDownloadVideos(videos);
        CounterUtils.countEvent(GA_PREFIX, "download_video_" + videos.size());
        Toast.makeText(DownloadSelectionActivity.this, videos.size() + "个离线任务添加到后台", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * 初始化SelectAll按钮
   * 其他控件隐藏
   * 包括selectAll button comfirm button cancel
   */
  private void initSelectAllBtn() {
    selectAllBtn = findViewById(R.id.SelectAllBtn);
    selectAllBtn.setVisibility(View.VISIBLE);
    comfirmLayout = findViewById(R.id.ComfirmLayout);
    comfirmBtn = findViewById(R.id.ComfirmBtn);
    cancelBtn = findViewById(R.id.CancelBtn);
    // selectAll按钮的触发动作
    selectAllBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        trackEvent(GA_PREFIX, "downloadall_button" + "_click");
        // Checks every button that is neither downloaded nor already checked. Disabled buttons for
        // missing episodes are included, and downLoadSelectedVideos later finds no Video for them
        // and repaints them unchecked.
        int count = allButtons.size();
        for (int i = 0; i < count; i++) {
          Button v = allButtons.get(i);
          // 集数
          int tag = ( Integer) v.getTag(countTag);
          boolean finish = ( Boolean) v.getTag(finishTag);
          if (!finish && !( Boolean) v.getTag(checkTag)) {
            setBtnChecked(v);
            tags.add(tag);
            checkedButtons.add(v);
          }
        }
        // Confirm mode starts only if something was selected; otherwise everything is already
        // downloaded and a toast says so.
        if (checkedButtons.size() > 0) {
          isNeedConfirm = true;
          selectAllBtn.setVisibility(View.INVISIBLE);
          // 显示确认按钮层
          comfirmLayout.setVisibility(View.VISIBLE);

        } else {
          Toast.makeText(DownloadSelectionActivity.this, "剧集已全部添加到离线哦～～", Toast.LENGTH_SHORT).show();
        }

      }
    });
    // 确认按钮触发动作，隐藏comfirmlayout显示selectAllBtn
    comfirmBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectAllBtn.setVisibility(View.VISIBLE);
        comfirmLayout.setVisibility(View.INVISIBLE);
        // The download runs while isNeedConfirm is still true; the flag is reset only afterwards,
        // returning taps to immediate queuing.
        downLoadSelectedVideos();
        isNeedConfirm = false;
      }
    });
    // 取消按钮触发动作，隐藏comfirmlayout显示selectAllBtn
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectAllBtn.setVisibility(View.VISIBLE);
        comfirmLayout.setVisibility(View.INVISIBLE);
        isNeedConfirm = false;
        // Unchecks every button that isn't downloaded, including any the user tapped during
        // confirm mode, and then empties both selection collections.
        int count = allButtons.size();
        for (int i = 0; i < count; i++) {
          Button button = allButtons.get(i);
          boolean finish = ( Boolean) button.getTag(finishTag);
          if (!finish) {
            setBtnNotChecked(button);
          }
        }
        tags.clear();
        checkedButtons.clear();

      }
    });
  }

  /**
   * Restores the plain background and resets the label from the stored episode number.
   */
  private void setBtnNotChecked(Button b) {
    b.setBackgroundResource(notCheckColor);
    b.setTextColor(getResources().getColor(R.color.btn_text_white));
    final int tag = ( Integer) b.getTag(countTag);
    b.setText("" + tag);
    b.setTag(checkTag, false);

  }

  private void setBtnChecked(Button b) {
    b.setBackgroundResource(checkColor);
    b.setTextColor(getResources().getColor(R.color.btn_text_white));
    final int tag = ( Integer) b.getTag(countTag);
    b.setText(tag + "");
    b.setTag(checkTag, true);
  }

  /**
   * checkTag is left as it was. Every handler tests finishTag first, so a downloaded button is
   * never selected or unchecked again.
   */
  private void setBtnDownload(Button b) {
    b.setBackgroundResource(hasDownloadColor);
    b.setTextColor(getResources().getColor(R.color.btn_text_white));
    final int tag = ( Integer) b.getTag(countTag);
    b.setText(tag + "");
    b.setTag(finishTag, true);
  }

  // 离开页面时通知下载工具类
  @Override
  public void onStop() {
    super.onStop();
    // Notifies the helper that the screen is being left and drops it, so the next download after
    // returning creates a fresh AddDownloadTaskUtils.
    if (addDownloadTaskUtils != null) {
      // notifyLeave
      addDownloadTaskUtils.notifyLeaveActivity();
      addDownloadTaskUtils = null;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }
  
}
