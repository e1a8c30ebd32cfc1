/*
 * Plays a remote or local video that may be split into sections, using LibVLC to render onto a
 * SurfaceView under a touch overlay for play/pause, seeking, volume and quality choice. onCreate
 * reads intent extras and builds the layout and player, and onResume starts playback from the
 * saved progress through initVideo. initVideo first makes sure every section has a duration,
 * either by probing a URL with LibVLC or by running a parse script in a WebView whose JavaScript
 * reports back through JavaScriptHandler. It then maps the start offset to a section and runs
 * initSection, playSection and loadVideo. A static handler drives overlay fading, progress
 * display, progress saving and a stall monitor that measures download speed and may switch quality
 * or show tips. Quality changes and moves to another section re-request play info, which arrives
 * in onApiCallFinished.
 */
package tv.renvalio.android.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkMgr.OnApiCallFinishedListener;
import in.renvalio.peterson.network.NetworkUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.LibVlcUtil;
import org.videolan.libvlc.Media;

import tv.renvalio.android.api.CountApi;
import tv.renvalio.android.api.VideoDownloadReportApi;
import tv.renvalio.android.api.VideoPlayInfoApi;
import tv.renvalio.android.api.VideoWatchApi;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.VideoParseResult;
import tv.renvalio.android.data.VideoPlayInfo;
import tv.renvalio.android.data.VideoPlayRecord;
import tv.renvalio.android.data.VideoPlaySection;
import tv.renvalio.android.data.VideoQuality;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.misc.CounterUtils;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.misc.VideoPlayRecordUtils;
import tv.renvalio.android.misc.VideoPlayerLogUtils;
import tv.renvalio.android.ocher.OcherApplication;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.download.VideoDownloadService;

public class VideoPlayerActivity extends BaseActivity implements OnApiCallFinishedListener,
        IVideoPlayer {

    /**
     * Bridge exposed to the parse WebView under the name AndroidUtils; the page script calls
     * setResult with a JSON VideoParseResult for the section at currentParseSectionIndex.
     * JavascriptInterface methods are invoked off the UI thread, so the follow-up work is posted
     * with runOnUiThread. The result is dropped if there is no play info or the index is past the
     * last section. It fills in only what the script supplied: an empty URL or a non-positive
     * duration leaves the section's current value in place. It then cancels the parse timeout and
     * either starts the section or resumes initVideo's duration scan. Any JSON or IO error is only
     * printed, so the pending timeout later finishes the activity.
     */
    @SuppressWarnings("unused")
    public class JavaScriptHandler {
        @JavascriptInterface
        public void setResult(String parseResult) {
            if (!(videoPlayInfo != null
                    && videoPlayInfo.getSections() != null
                    && currentParseSectionIndex < videoPlayInfo.getSections().length)) {
                return;
            }

            try {
                VideoParseResult videoParseResult =
                        DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(parseResult, VideoParseResult.class);

                if (!TextUtils.isEmpty(videoParseResult.getUrl())) {
                    videoPlayInfo.getSections()[currentParseSectionIndex].setVideoUrl(videoParseResult.getUrl());
                }
                if (videoParseResult.getDuration() > 0) {
                    videoPlayInfo.getSections()[currentParseSectionIndex].setDuration(videoParseResult.getDuration());
                }
                handler.removeMessages(MSG_CHECK_VIDEO_PARSE);

                if (videoPlayInfo != null && !TextUtils.isEmpty(videoPlayInfo.getVideoId()) && !TextUtils.isEmpty(videoPlayInfo.getSections()[currentParseSectionIndex].getVideoUrl())) {
                    CounterUtils.countEventByApiKey("field:video_play_stat;video_id:" + videoPlayInfo.getVideoId() + ";key:parse_success;duration:" + (System.currentTimeMillis() - parseStartTime) / 1000.0);
                }

                VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (videoInited) {
                            initSection();
                        } else {
                            initVideo();
                        }
                    }
                });
            } catch (JsonParseException e1) {
                e1.printStackTrace();
            } catch (JsonMappingException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }


    public static final String TAG = "HH_VLC/VideoPlayerActivity";

    private static final String GA_PREFIX = "play";

    /**
     * Set in initPlayer and used by nearly every playback method; stays null if LibVLC.getInstance
     * throws.
     */
    private LibVLC mLibVLC;

    // size of the video
    private int mVideoHeight;
    /**
     * Video buffer size reported by LibVLC through setSurfaceSize; changeSurfaceSize scales the
     * surface layout from these values.
     */
    private int mVideoWidth;
    /**
     * Sample aspect ratio parts; they are only stored so that later calls to setSurfaceSize can
     * pass them on again.
     */
    private int mSarNum;
    private int mSarDen;

    // Volume
    private AudioManager mAudioManager;
    /**
     * Maximum STREAM_MUSIC index, used to turn currentVolumePercent (0..1) into an AudioManager
     * volume step.
     */
    private int mAudioMax;

    /**
     * Overlay auto-hide delay in ms; OVERLAY_INFINITE (one hour) keeps the overlay up while the
     * seek bar is dragged.
     */
    private static final int OVERLAY_TIMEOUT = 4000;
    private static final int OVERLAY_INFINITE = 3600000;
    /**
     * Message codes for the static handler. Every message carries the activity in msg.obj, and
     * removeMessages clears a code whichever instance posted it.
     */
    private static final int MSG_CHECK_VIDEO_PARSE = 0;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int FADE_OUT_INFO = 3;
    private static final int HIDE_NAV = 4;
    private static final int SURFACE_SIZE = 5;
    private static final int MSG_CHECK_VIDEO_LOAD = 6;
    private static final int MSG_SHOW_SYSTEM_INFO = 7;
    private static final int MSG_RECORD_PROGRESS = 8;
    public static final int SHOW_ALERT = 9;

    /**
     * Both timeouts are 10 s: no Playing event by then only reports a load timeout, while no parse
     * result by then finishes the activity.
     */
    private static final long VIDEO_LOAD_TIME_OUT = 10000;
    private static final long SCRIPT_PARSE_TIME_OUT = 10000;

    /**
     * While playing, the handler saves progress every 2 s through MSG_RECORD_PROGRESS.
     */
    private static final long RECORD_PROGRESS_INTERVAL = 2000;

    private static final int MSG_CHECK_VIDEO_PLAY_CACHING_ERROR = 9;

    /**
     * Stalls are checked every 2000 ms; the first check after a load waits 2000 * 3 / 2 = 3000 ms
     * so the stream has time to buffer.
     */
    private static final long VIDEO_PLAY_CACHE_ERROR_CHECKPOINT = 2000L;
    private static final long VIDEO_PLAY_CACHE_ERROR_CHECKPOINT_FIRST = VIDEO_PLAY_CACHE_ERROR_CHECKPOINT
            * 3 / 2;

    private View mOverlay;
    private View mOverlayHeader;
    private View progressContainer;
    private ImageView progressImage;
    private TextView progressText;
    private ImageView volumeImage;
    private LinearLayout volumeIndicator;
    private View volumeContainer;
    private View selectedQuality;
    private TextView qualityText;
    private ViewGroup qualityContainer;
    /**
     * Hosts pinged in order by checkNetworkConnected; the first one that answers ends the check.
     */
    private static final  List<String> TEST_NETWORK_AVAILABLITY_SITES = new ArrayList<String>() {

        private static final long serialVersionUID = 1L;

        {
            add("www.baidu.com");
            add("www.sina.com.cn");
        };
    };

    private SurfaceView mSurface;
    private SurfaceHolder mSurfaceHolder;

    /**
     * Last system UI visibility seen by the listener in initPlayer; -1 matches no flag value, so
     * the first callback is always handled.
     */
    private int mUiVisibility = -1;
    private TextView mInfo;
    private LinearLayout mInfoContainer;
    private TextView mLength;

    private SeekBar mSeekbar;

    /**
     * Play info from the intent, replaced by each non-section response in onApiCallFinished; its
     * sections array is shared with the WebView callback and the LibVLC probe.
     */
    private VideoPlayInfo videoPlayInfo;
    private String seriesId;
    private int episodeNumber = -1;
    private long videoPublishedTime = -1;
    private String seriesName;
    private String source;
    private String title;
    /**
     * Current quality type; 4 only until onCreate or a quality switch sets it from the play info.
     * Callers update it before changeVideoQuality, which colours the menu from it.
     */
    private int qualityType = 4;
    private boolean localFile;

    private WebView parseWebView;
    /**
     * Index of the section whose URL or duration is being resolved by a WebView parse or a LibVLC
     * probe; -1 before any.
     */
    private int currentParseSectionIndex = -1;

    private long parseStartTime;
    /**
     * Start offset in ms. onResume and onApiCallFinished set it as an offset into the whole video,
     * initVideo turns it into an offset inside the chosen section, and loadVideo consumes it and
     * resets it to -1.
     */
    private long videoStartTime = -1;
    /**
     * True until the first load-success or load-timeout statistic is sent, so each is reported at
     * most once per activity.
     */
    private boolean firstLoad;

    private long videoLoadStartTime;
    private String logId;
    private int currentSectionIndex = 0;
    private TextView timeIndicator;
    private ImageView batteryStatusIcon;
    private ImageView networkStatus;
    /**
     * Set when the last section ends; it makes recordPlayProgress save -1 from then on.
     */
    private boolean endReached = false;
    /**
     * Tells onApiCallFinished to merge only the current section's URL and parse fields instead of
     * replacing the whole play info.
     */
    private boolean nextSection = false;
    private VideoPlayInfoApi playInfoApi;
    /**
     * Limits download() to one enqueued task per activity.
     */
    private boolean downloaded = false;
    private TextView cacheErrorTips;

    /**
     * LibVLC time at the previous stall check; if the time has not moved since, playback is
     * treated as stalled.
     */
    private long videoPlayCacheErrorCheckPointTime = 0;

    /**
     * cacheNoErrorCount counts consecutive checks where playback advanced; cacheErrorCount counts
     * stalls handled while the network was reachable.
     */
    private int cacheNoErrorCount = 0;
    private int cacheErrorCount = 0;
    /**
     * These two flags are kept mutually exclusive so showOverlay can bring back whichever caching
     * tip is active.
     */
    private boolean isShowSwitchLowerQualityTips = false;

    private boolean isShowDownloadTips = false;
    /**
     * The first stall-check tick of the activity runs the speed-based quality check instead; it is
     * cleared there and never set again.
     */
    private boolean isCheckingNetworkSpeed = true;

    /**
     * updateNetworkSpeed measures app receive bytes between calls; networkSpeed is in KB/s and -1
     * means not measured yet.
     */
    private long networkSpeedCheckedTime;
    private long appReceivedBytes;
    private long networkSpeed = -1;

    private View refreshIcon;
    private View buttonContinue;
    private View buttonDownload;
    private View fullScreenTips;
    private TextView fullScreenTipsText;
    private TextView downloadTips;
    /**
     * When set, the next MediaPlayerPlaying event pauses again, so a pause requested during
     * loading sticks; play() clears it.
     */
    private boolean forcePaused = false;
    private ImageView operateTips;

    /**
     * False while a section plays; endReached sets it and ignores repeated end events until
     * playSection clears it.
     */
    private boolean sectionEnded = true;

    private boolean videoInited;
    /**
     * Set once the speed-based quality switch has run, which stops handleCachingError from running
     * it again.
     */
    private boolean autoSwitched = false;
    private GestureDetector gestureDetector;

    /**
     * Volume as a fraction 0..1, read from AudioManager in initLayout and changed in steps of 0.1
     * by the vertical gesture.
     */
    private float currentVolumePercent;
    private static final float STEP_PROGRESS = 5f;
    private static final float STEP_VOLUME = 4f;
    private static final int GESTURE_MODIFY_PROGRESS = 1;
    private static final int GESTURE_MODIFY_VOLUME = 2;

    /**
     * Shared static handler. Messages whose obj is not this activity, or whose activity is
     * finishing, are ignored. Several cases re-post themselves, forming repeating timers that
     * other methods stop with removeMessages.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!(msg.obj instanceof VideoPlayerActivity)) {
                return;
            }
            final VideoPlayerActivity videoPlayer = (VideoPlayerActivity) msg.obj;

            if (videoPlayer.isFinishing()) {
                return;
            }
            switch (msg.what) {
            // The overlay is hidden only when the quality menu is closed, video is playing and no
            // gesture is in progress; otherwise the check is re-armed for another OVERLAY_TIMEOUT.
            case FADE_OUT:
                if (videoPlayer.qualityContainer.getVisibility() != View.VISIBLE
                        && videoPlayer.mLibVLC.isPlaying() && !videoPlayer.gestureScrolling) {
                    videoPlayer.hideOverlay(false);
                } else {
                    sendMessageDelayed(obtainMessage(FADE_OUT, videoPlayer),
                            OVERLAY_TIMEOUT);
                }
                break;
            case FADE_OUT_INFO:
                videoPlayer.fadeOutInfo();
                break;
            // Re-posts at the next whole second of the playback position: at 12345 ms the next
            // update comes 1000 - 345 = 655 ms later. The chain stops while dragging, hidden or
            // not playing.
            case SHOW_PROGRESS:
                int pos = videoPlayer.setOverlayProgress();
                if (videoPlayer.canShowProgress()) {
                    handler.removeMessages(SHOW_PROGRESS);
                    sendMessageDelayed(obtainMessage(SHOW_PROGRESS, videoPlayer),
                            1000 - (pos % 1000));
                }
                break;
            case HIDE_NAV:
                Log.i("Handler", "HIDE_NAV ");
                break;
            case SURFACE_SIZE:
                videoPlayer.changeSurfaceSize();
                break;
            // Fires when no Playing event cancelled it within VIDEO_LOAD_TIME_OUT; it only sends a
            // timeout statistic, once per activity.
            case MSG_CHECK_VIDEO_LOAD:
                if (videoPlayer.firstLoad && videoPlayer.videoPlayInfo != null && !TextUtils.isEmpty(videoPlayer.videoPlayInfo.getVideoId())) {
                    CounterUtils.countEventByApiKey("field:video_play_stat;video_id:" + videoPlayer.videoPlayInfo.getVideoId() + ";key:video_load_failed;reason:timeout;duration:" + (System.currentTimeMillis() - videoPlayer.videoLoadStartTime) / 1000.0);
                    videoPlayer.firstLoad = false;
                }
                break;
            // Parse timeout: setResult did not cancel it in time, so the activity logs the parse
            // error and closes.
            case MSG_CHECK_VIDEO_PARSE:
                Toast.makeText(videoPlayer.getApplicationContext(), "获取视频信息失败", Toast.LENGTH_SHORT).show();
                VideoPlayerLogUtils.log(videoPlayer.logId, "parseError", videoPlayer.networkSpeed, videoPlayer.qualityType, videoPlayer.mLibVLC.getTime(), videoPlayer.currentSectionIndex, "正在解析第" + videoPlayer.currentParseSectionIndex + "段");
                videoPlayer.finish();
                break;
            // The next check is scheduled first so the timer keeps running whatever branch
            // follows; for local files the chain ends here.
            case MSG_CHECK_VIDEO_PLAY_CACHING_ERROR:
                if (videoPlayer.localFile) {
                    break;
                }
                handler.removeMessages(MSG_CHECK_VIDEO_PLAY_CACHING_ERROR);
                handler.sendMessageDelayed(
                        handler.obtainMessage(MSG_CHECK_VIDEO_PLAY_CACHING_ERROR,
                                videoPlayer), VIDEO_PLAY_CACHE_ERROR_CHECKPOINT);
                videoPlayer.updateNetworkSpeed();
                if (videoPlayer.isCheckingNetworkSpeed) {
                    videoPlayer.isCheckingNetworkSpeed = false;
                    videoPlayer.checkNetworkSpeed();
                } else {
                    // The position has not moved in 2 s, so this is treated as a stall. Once the
                    // position has moved on more than three checks in a row (four), the caching
                    // tip is hidden.
                    if (videoPlayer.mLibVLC.getTime() == videoPlayer.videoPlayCacheErrorCheckPointTime) {
                        videoPlayer.cacheNoErrorCount = 0;
                        videoPlayer.handleCachingError();
                    } else {
                        videoPlayer.cacheNoErrorCount++;
                        if (videoPlayer.cacheNoErrorCount > 3) {
                            videoPlayer.hideCachingError();
                        }
                    }
                    VideoPlayerLogUtils.log(videoPlayer.logId, "stuck", videoPlayer.networkSpeed, videoPlayer.qualityType, videoPlayer.mLibVLC.getTime(), videoPlayer.currentSectionIndex, null);
                }
                // Stores the current time as the reference for the next tick.
                videoPlayer.videoPlayCacheErrorCheckPointTime = videoPlayer.mLibVLC.getTime();
                break;
            case MSG_SHOW_SYSTEM_INFO:
                videoPlayer.updateSystemInfo();
                if (videoPlayer.mShowing) {
                    // Fires again at the next wall-clock minute: at 45.000 s past the minute the
                    // delay is 60000 - 45000 = 15000 ms. It stops once the overlay is hidden.
                    sendMessageDelayed(obtainMessage(MSG_SHOW_SYSTEM_INFO, videoPlayer), 60000 - System.currentTimeMillis() % 60000);
                }
                break;
            case MSG_RECORD_PROGRESS:
                handler.removeMessages(MSG_RECORD_PROGRESS);
                handler.sendMessageDelayed(handler.obtainMessage(MSG_RECORD_PROGRESS, videoPlayer), RECORD_PROGRESS_INTERVAL);
                videoPlayer.recordPlayProgress();
                break;
            }
        }
    };

    /**
     * Needs a measured speed and full quality info. A speed of exactly 0 may mean no connection,
     * so a ping test decides between the quality switch and the no-network panel.
     */
    private void checkNetworkSpeed() {
        if (networkSpeed == -1 || videoPlayInfo == null || videoPlayInfo.getQuality() == null || videoPlayInfo.getRequirements() == null || videoPlayInfo.getAvailableQualities() == null) {
            return;
        }
        boolean networkConnected = true;

        if (networkSpeed == 0) {
            networkConnected = checkNetworkConnected();
        }

        if (networkConnected) {
            autoSwitched = true;
            autoSwitchQuality();
        } else {
            showNoNetwork();
        }
    }

    /**
     * Picks the best quality the measured speed supports. Each quality's required speed is divided
     * by 1.5 to get a lowest acceptable rate; if the speed is below all of them, the download
     * suggestion is shown. Otherwise qualities are tried from highest type down, and the first
     * whose full required speed is met is chosen. Example with type 1 needing 150 and type 2
     * needing 300: at 120 the minimum is 100, so no tip is shown, but neither quality qualifies
     * and nothing changes; at 200 type 1 is chosen.
     */
    private void autoSwitchQuality() {
        if (networkSpeed == -1 || videoPlayInfo == null || videoPlayInfo.getQuality() == null || videoPlayInfo.getRequirements() == null || videoPlayInfo.getAvailableQualities() == null) {
            return;
        }
        int minRequireSpeed = -1;
        List<VideoQuality> qualities = new ArrayList<VideoQuality>();

        for (VideoQuality videoQuality : videoPlayInfo.getAvailableQualities()) {
            int requiredSpeed = (int) Math.round((float) videoPlayInfo.getRequiredSpeed(videoQuality.getType()) / 1.5);
            if (minRequireSpeed == -1) {
                minRequireSpeed = requiredSpeed;
            } else {
                minRequireSpeed = Math.min(minRequireSpeed, requiredSpeed);
            }
            qualities.add(videoQuality);
        }

        // Sorts by type in descending order, so the loop below tries higher types first.
        Collections.sort(qualities, new Comparator<VideoQuality>() {
            @Override
            public int compare(VideoQuality lhs, VideoQuality rhs) {
                return lhs.getType() == rhs.getType() ? 0 : (lhs.getType() < rhs.getType()) ? 1 : -1;
            }
        });

        if (networkSpeed >= minRequireSpeed) {
            VideoQuality newQuality = null;
            for (VideoQuality currentVideoQuality : qualities) {
                int currentRequiredSpeed = videoPlayInfo.getRequiredSpeed(currentVideoQuality.getType());
                // A required speed of -1 is skipped, so that quality is never chosen here.
                if (currentRequiredSpeed != -1) {
                    if (networkSpeed >= currentRequiredSpeed) {
                        newQuality = currentVideoQuality;
                        break;
                    }
                }
            }

            // Switches only to a different type; the toast wording depends on whether the new type
            // is above or below the current one.
            if (newQuality != null && newQuality.getType() != qualityType) {
                String tips = "网速较" + (newQuality.getType() > qualityType ? "快" : "慢") + "，已自动帮你切换为" + newQuality.getDescription();
                VideoPlayerLogUtils.log(logId, "changeQuality", networkSpeed, qualityType, mLibVLC.getTime(), currentSectionIndex, tips);
                qualityType = newQuality.getType();
                changeVideoQuality(newQuality);
                Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_LONG).show();
            }
        } else {
            showFullScreenDownloadTips();
        }
    }

    /**
     * Full-screen panel offering a download or going on with playback. Playback is paused with
     * forcePause so a Playing event that arrives later pauses it again.
     */
    private void showFullScreenDownloadTips() {
        hideCachingError();
        hideLoadingTips();
        showOverlay();
        pause(true);
        refreshIcon.setVisibility(View.GONE);
        buttonDownload.setVisibility(View.VISIBLE);
        buttonContinue.setVisibility(View.VISIBLE);
        downloadTips.setVisibility(View.INVISIBLE);

        fullScreenTipsText.setText("网络不佳，可能会很卡，建议缓存后观看");

        buttonContinue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fullScreenTips.setVisibility(View.GONE);
                // Continue picks the lowest available type below the current one: at type 4 with
                // types 1, 2 and 4 available it switches to 1. If none is lower, it just resumes
                // at the current quality.
                VideoQuality qualityToSwitch = null;
                if (videoPlayInfo != null && videoPlayInfo.getAvailableQualities() != null) {
                    for (VideoQuality videoQuality : videoPlayInfo.getAvailableQualities()) {
                        if (qualityType > videoQuality.getType()) {
                            if (qualityToSwitch == null || qualityToSwitch.getType() > videoQuality.getType()) {
                                qualityToSwitch = videoQuality;
                            }
                        }
                    }
                }

                if (qualityToSwitch == null) {
                    showLoadingTips();
                    play();
                } else {
                    qualityType = qualityToSwitch.getType();
                    changeVideoQuality(qualityToSwitch);
                }
            }
        });

        // The panel stays open after a download attempt and shows the message download() returns.
        buttonDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = download(false);
                if (TextUtils.isEmpty(result)) {
                    downloadTips.setVisibility(View.INVISIBLE);
                } else {
                    downloadTips.setVisibility(View.VISIBLE);
                    downloadTips.setText(result);
                }
            }
        });

        // Clears any retry listener left by showNoNetwork, so only the buttons react in this
        // panel.
        fullScreenTips.setOnClickListener(null);
        fullScreenTips.setVisibility(View.VISIBLE);
    }

    /**
     * Speed in KB/s since the last measurement: 512000 bytes over 2000 ms gives 500 KB / 2000 *
     * 1000 = 250. It returns without change when per-UID stats are unsupported; the byte and time
     * baselines are reset for the next call.
     */
    private void updateNetworkSpeed() {
        if (TrafficStats.getUidRxBytes(OcherApplication.getInstance().getApplicationInfo().uid) == TrafficStats.UNSUPPORTED) {
            return;
        }
        long appReceivedBytesDiff = (TrafficStats.getUidRxBytes(OcherApplication.getInstance().getApplicationInfo().uid) - appReceivedBytes);
        long timeDiff = System.currentTimeMillis() - networkSpeedCheckedTime;
        appReceivedBytes =  TrafficStats.getUidRxBytes(OcherApplication.getInstance().getApplicationInfo().uid);
        networkSpeedCheckedTime = System.currentTimeMillis();
        networkSpeed = Math.round((1.0 * appReceivedBytesDiff / 1024) / timeDiff * 1000);
    }

    private void hideCachingError() {
        isShowSwitchLowerQualityTips = false;
        isShowDownloadTips = false;
        cacheErrorTips.setVisibility(View.GONE);
    }

    /**
     * Stall response in order of preference: no-network panel if a ping test fails, one automatic
     * quality switch on the third stall with a reachable network, a lower-quality tip if a lower
     * quality fits the speed, and otherwise a download tip.
     */
    private void handleCachingError() {
        boolean networkConnected = true;

        if (networkSpeed == 0) {
            networkConnected = checkNetworkConnected();
        }

        if (!networkConnected) {
            showNoNetwork();
            return;
        }

        // The counter goes up on every reachable-network stall; the comparison happens before the
        // increment, so only the third such stall can trigger the switch.
        if (cacheErrorCount++ == 2 && !autoSwitched) {
            autoSwitchQuality();
            return;
        }

        if (hasLowerQuality()) {
            showSwitchLowerQualityTips();
            return;
        }

        showDownloadTips();
    }

    private void showSwitchLowerQualityTips() {
        isShowSwitchLowerQualityTips = true;
        isShowDownloadTips = false;
        showQualityTips("网速过慢或服务器繁忙，\n建议切换至更低清晰度。");
    }

    /**
     * A right margin of 80dp keeps the tip clear of the quality selector.
     */
    private void showQualityTips(String tips) {
        cacheErrorTips.setText(tips);
        LayoutParams layoutParams = (LayoutParams) cacheErrorTips.getLayoutParams();
        layoutParams.setMargins(0, 0, DensityUtil.dip2px(getApplicationContext(), 80), 0);
        cacheErrorTips.setLayoutParams(layoutParams);
        cacheErrorTips.setVisibility(View.VISIBLE);
        showOverlay();
    }

    /**
     * The tip is not made visible here; showOverlay shows it because isShowDownloadTips is now
     * set. Its right margin is 20dp.
     */
    private void showDownloadTips() {
        isShowDownloadTips = true;
        isShowSwitchLowerQualityTips = false;
        cacheErrorTips.setText("网速过慢或服务器繁忙，\n建议下载后观看。");
        LayoutParams layoutParams = (LayoutParams) cacheErrorTips.getLayoutParams();
        layoutParams.setMargins(0, 0, DensityUtil.dip2px(getApplicationContext(), 20), 0);
        cacheErrorTips.setLayoutParams(layoutParams);
        showOverlay();
    }

    /**
     * Stops playback and shows a retry panel. A tap saves progress and the current quality,
     * reloads play info, then removes its own listener so each tap retries once.
     */
    private void showNoNetwork() {
        hideCachingError();
        hideLoadingTips();
        showOverlay();
        mLibVLC.stop();
        refreshIcon.setVisibility(View.VISIBLE);
        buttonDownload.setVisibility(View.GONE);
        buttonContinue.setVisibility(View.GONE);
        downloadTips.setVisibility(View.INVISIBLE);

        fullScreenTipsText.setText("网络已断开，请检查后点击重试");

        fullScreenTips.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fullScreenTips.setVisibility(View.GONE);
                recordPlayProgress();
                if (mLibVLC.isPlaying()) {
                    mLibVLC.stop();
                }
                recordQualitySelection();
                loadVideoInfo();
                fullScreenTips.setOnClickListener(null);
            }
        });
        fullScreenTips.setVisibility(View.VISIBLE);
    }

    /**
     * True if some lower type needs less than the measured speed after the same 1.5 allowance: a
     * lower type needing 150 gives round(150 / 1.5) = 100, which a speed of 120 passes.
     */
    private boolean hasLowerQuality() {
        if (videoPlayInfo == null || videoPlayInfo.getAvailableQualities() == null) {
            return false;
        }

        for (VideoQuality videoQuality : videoPlayInfo.getAvailableQualities()) {
            if (qualityType > videoQuality.getType()) {
                int requiredSpeed = (int) Math.round((float) videoPlayInfo.getRequiredSpeed(videoQuality.getType()) / 1.5);
                if (networkSpeed > requiredSpeed) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns false at once when the system reports no network. Otherwise each host gets one ping
     * with a 1 s timeout, and exit code 0 means reachable. If every host fails the result is
     * false; an exception falls through to the final return.
     */
    private boolean checkNetworkConnected() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Runtime run = Runtime.getRuntime();
            Process proc = null;
            try {
                for (String testSite : TEST_NETWORK_AVAILABLITY_SITES) {
                    String cmdline = "ping -c 1 -i 0.2 -W 1 " + testSite;
                    proc = run.exec(cmdline);
                    int exitValue = proc.waitFor();
                    if (exitValue == 0) {
                        return true;
                    }
                }
                return false;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                if (proc != null) {
                    proc.destroy();
                }
            }
        } else {
            return false;
        }
        // the ping could not be run, so assume the network is reachable
        return true;
    }

    /**
     * Takes new baselines for speed and stall detection before the first check, which runs 3000 ms
     * after loading starts.
     */
    private void startMonitorCaching() {
        networkSpeedCheckedTime = System.currentTimeMillis();
        appReceivedBytes = TrafficStats.getUidRxBytes(OcherApplication.getInstance().getApplicationInfo().uid);
        videoPlayCacheErrorCheckPointTime = mLibVLC.getTime();
        handler.removeMessages(MSG_CHECK_VIDEO_PLAY_CACHING_ERROR);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_VIDEO_PLAY_CACHING_ERROR, VideoPlayerActivity.this), VIDEO_PLAY_CACHE_ERROR_CHECKPOINT_FIRST);
    }

    private void stopMonitorCaching() {
        handler.removeMessages(MSG_CHECK_VIDEO_PLAY_CACHING_ERROR);
    }

    private final OnClickListener menuClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the VideoQuality stored on the item by initPopView. Picking the current
            // quality only closes the menu.
            VideoQuality videoQuality = (VideoQuality) v.getTag();
            if (videoQuality.getType() != qualityType) {
                VideoPlayerLogUtils.log(logId, "changeQuality", networkSpeed,
                        qualityType, mLibVLC.getTime(), currentSectionIndex,
                        "手动切换清晰度为" + videoQuality.getDescription());
                qualityType = videoQuality.getType();
                changeVideoQuality(videoQuality);
            }
            hideQualityContainer();
        }
    };


    /**
     * qualityType must already hold the new type, since the menu colours come from it. Progress is
     * saved before stopping, so the reload resumes from the saved record through
     * onApiCallFinished.
     */
    private void changeVideoQuality(VideoQuality videoQuality) {
        for (int i = 0; i < qualityContainer.getChildCount(); i++) {
            TextView item = (TextView) qualityContainer.getChildAt(i);
            item.setTextColor(getResources().getColor(qualityType == ((VideoQuality)item.getTag()).getType() ? R.color.text_player_selected : R.color.text_player));
        }
        qualityText.setText(videoQuality.getDescription());
        recordPlayProgress();
        if (mLibVLC.isPlaying()) {
            mLibVLC.stop();
        }
        // nextSection is not set here, so the response replaces the whole play info and the start
        // time comes from the saved progress.
        recordQualitySelection();
        loadVideoInfo();
    }

    private static boolean checkCompatibility(Context context) {
        boolean compatible = true;
        if (!LibVlcUtil.hasCompatibleCPU(context)) {
            Log.e(TAG, LibVlcUtil.getErrorMsg());
            compatible = false;
        }
        return compatible;
    }

    /**
     * Progress ticks run only while the overlay is visible, the seek bar is not being dragged and
     * video is playing.
     */
    private boolean canShowProgress() {
        return !mDragging && mShowing && mLibVLC.isPlaying();
    }

    /**
     * Sizes the surface layout to the window under the current fit mode, while the buffer keeps
     * the video's own size. Example: 1920x1080 landscape with 640x480 video gives ar 1.333 and dar
     * 1.778; in best fit the width becomes 1080 * 1.333 = 1440, so the surface is 1440x1080.
     */
    private void changeSurfaceSize() {
        // get screen size
        int dw = getWindow().getDecorView().getWidth();
        int dh = getWindow().getDecorView().getHeight();

        // the decor view may not be rotated yet, so match width/height to the orientation
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (dw > dh && isPortrait || dw < dh && !isPortrait) {
            int d = dw;
            dw = dh;
            dh = d;
        }

        // The decor view has no size before the first layout pass, so nothing is changed until
        // then.
        if (dw * dh == 0)
            return;

        // calculate aspect ratio
        double ar = (double) mVideoWidth / (double) mVideoHeight;
        // calculate display aspect ratio
        double dar = (double) dw / (double) dh;

        switch (mCurrentSize) {
        // Best fit touches the window on the tighter side: narrower-than-video screens keep full
        // width, others keep full height.
        case SURFACE_BEST_FIT:
            if (dar < ar)
                dh = (int) (dw / ar);
            else
                dw = (int) (dh * ar);
            break;
        case SURFACE_FIT_HORIZONTAL:
            dh = (int) (dw / ar);
            break;
        case SURFACE_FIT_VERTICAL:
            dw = (int) (dh * ar);
            break;
        case SURFACE_FILL:
            break;
        case SURFACE_16_9:
            ar = 16.0 / 9.0;
            if (dar < ar)
                dh = (int) (dw / ar);
            else
                dw = (int) (dh * ar);
            break;
        case SURFACE_4_3:
            ar = 4.0 / 3.0;
            if (dar < ar)
                dh = (int) (dw / ar);
            else
                dw = (int) (dh * ar);
            break;
        case SURFACE_ORIGINAL:
            dh = mVideoHeight;
            dw = mVideoWidth;
            break;
        }
        // The buffer stays at the video's pixel size; only the view size above sets the on-screen
        // scale.
        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = dw;
        lp.height = dh;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();
    }

    private final static int SURFACE_BEST_FIT = 2;
    private final static int SURFACE_FIT_HORIZONTAL = 4;
    private final static int SURFACE_FIT_VERTICAL = 5;
    private final static int SURFACE_FILL = 3;
    private final static int SURFACE_16_9 = 0;
    private final static int SURFACE_4_3 = 1;
    private final static int SURFACE_ORIGINAL = 6;
    /**
     * Only best fit is ever selected here; the other modes are handled by changeSurfaceSize but
     * not chosen in this class.
     */
    private int mCurrentSize = SURFACE_BEST_FIT;

    /**
     * Runs on MediaPlayerEndReached. The sectionEnded check makes repeated end events a no-op
     * until playSection starts another section.
     */
    private void endReached() {
        if (!sectionEnded) {
            sectionEnded = true;
        } else {
            return;
        }
        currentSectionIndex++;

        // With a next section, fresh play info is requested for it with nextSection set.
        // videoStartTime 0 is not greater than 0, so loadVideo starts that section at its
        // beginning.
        if (videoPlayInfo != null && videoPlayInfo.getSections() != null && videoPlayInfo.getSections().length > currentSectionIndex) {
            mLibVLC.stop();
            videoStartTime = 0;
            nextSection = true;
            loadVideoInfo();
        } else {
            // Last section finished: progress is saved as -1 and the activity closes.
            endReached = true;
            recordPlayProgress(-1);
            VideoPlayerLogUtils.log(logId, "quit", networkSpeed, qualityType,
                    mLibVLC.getTime(), currentSectionIndex, null);
            finish();
        }
    }

    /**
     * Registered with LibVLC's EventHandler in initPlayer and removed in onDestroy.
     */
    private final Handler eventHandler = new VideoPlayerEventHandler(this);


    /**
     * Turns LibVLC event messages into player actions; the event code is in the message bundle
     * under "event". It holds the activity through its owner, and messages are dropped once
     * getOwner returns null.
     */
    private static class VideoPlayerEventHandler extends WeakHandler<VideoPlayerActivity> {

        public VideoPlayerEventHandler(VideoPlayerActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerActivity player = getOwner();
            if(player == null) return;

            Bundle data = msg.getData();
            switch (data.getInt("event")) {
                case EventHandler.MediaParsedChanged:
                    Log.i(TAG, "MediaParsedChanged");
                    // Part of initVideo's duration scan: a section URL was played only to learn
                    // its length. The length is stored in seconds, playback stops, and initVideo
                    // looks for the next section without a duration.
                    if (!player.videoInited && player.mLibVLC != null && player.videoPlayInfo != null && player.videoPlayInfo.getSections() != null && player.currentParseSectionIndex >= 0 && player.currentParseSectionIndex < player.videoPlayInfo.getSections().length) {
                        player.videoPlayInfo.getSections()[player.currentParseSectionIndex].setDuration(player.mLibVLC.getLength() / 1000.0);
                        player.mLibVLC.stop();
                        player.initVideo();
                    }
                    break;
                case EventHandler.MediaPlayerPlaying:
                    Log.i(TAG, "MediaPlayerPlaying");
                    // A forced pause requested while loading takes effect here, once.
                    if (player.forcePaused) {
                        player.forcePaused = false;
                        player.pause();
                    } else {
                        // Sends the load-success statistics once per activity, with the time since
                        // loadVideo started.
                        if (!player.localFile && player.videoInited && player.firstLoad && player.videoPlayInfo != null && !TextUtils.isEmpty(player.videoPlayInfo.getVideoId())) {
                            player.firstLoad = false;
                            Context context = player.getApplicationContext();
                            CountApi countApi = new CountApi();
                            countApi.addCount(context.getString(R.string.AppName) + "/" + context.getString(R.string.AppVersion) + "/" + GA_PREFIX + "#" + (TextUtils.isEmpty(player.source) ? "N/A" : player.source) + "_startWatch");
                            countApi.addCount(context.getString(R.string.AppKey) + "/" + context.getString(R.string.AppVersion) + "#field:video_play_stat;video_id:" + player.videoPlayInfo.getVideoId() + ";quality:" + (player.videoPlayInfo.getQuality() == null ? player.qualityType : player.videoPlayInfo.getQuality().getType()) + ";key:video_load_success;duration:" + (System.currentTimeMillis() - player.videoLoadStartTime) / 1000.0);
                            NetworkMgr.getInstance().startSync(countApi);
                        }
                        handler.removeMessages(MSG_CHECK_VIDEO_LOAD);

                        if (player.canShowProgress()) {
                            handler.sendMessage(handler.obtainMessage(SHOW_PROGRESS, player));
                        }

                        // Starts the stall monitor only if none is pending, so a resume does not
                        // double the timer.
                        if (!handler.hasMessages(MSG_CHECK_VIDEO_PLAY_CACHING_ERROR)) {
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_VIDEO_PLAY_CACHING_ERROR, player), VIDEO_PLAY_CACHE_ERROR_CHECKPOINT);
                        }

                        handler.sendMessageDelayed(handler.obtainMessage(
                                MSG_RECORD_PROGRESS, player), RECORD_PROGRESS_INTERVAL);
                    }
                    break;
                // Pausing saves progress and stops both the stall monitor and periodic saving; the
                // Playing event starts them again.
                case EventHandler.MediaPlayerPaused:
                    Log.i(TAG, "MediaPlayerPaused");
                    player.recordPlayProgress();
                    player.stopMonitorCaching();
                    handler.removeMessages(MSG_RECORD_PROGRESS);
                    break;
                case EventHandler.MediaPlayerStopped:
                    Log.i(TAG, "MediaPlayerStopped");
                    player.stopMonitorCaching();
                    handler.removeMessages(MSG_RECORD_PROGRESS);
                    break;
                case EventHandler.MediaPlayerEndReached:
                    Log.i(TAG, "MediaPlayerEndReached");
                    handler.removeMessages(MSG_RECORD_PROGRESS);
                    player.endReached();
                    break;
                case EventHandler.MediaPlayerVout:
                    Log.i(TAG, "MediaPlayerVout");
                    break;
                // The loading indicator goes away once the position moves during playback.
                case EventHandler.MediaPlayerPositionChanged:
                    if (player.mLibVLC.isPlaying()) {
                        player.hideLoadingTips();
                    }
                    break;
                case EventHandler.MediaPlayerEncounteredError:
                    Log.i(TAG, "MediaPlayerEncounteredError");
                    VideoPlayerLogUtils.log(player.logId, "loadError",
                            player.networkSpeed, player.qualityType,
                            player.mLibVLC.getTime(), player.currentSectionIndex, null);
                    break;
                default:
                    Log.e(TAG, String.format("Event not handled (0x%x)", data.getInt("event")));
                    break;
            }
            // Every event resyncs the play button with the actual player state.
            player.updateOverlayPausePlay();
        }

    }

    private boolean mDragging;

    /**
     * The fade-out animation runs only when the info box is visible; either way it ends up
     * invisible.
     */
    private void fadeOutInfo() {
        if (mInfoContainer.getVisibility() == View.VISIBLE)
        {
            mInfoContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        }
        mInfoContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Log upload is triggered on every finish call, including the error paths.
     */
    @Override
    public void finish() {
        super.finish();
        VideoPlayerLogUtils.upload();
    }

    /**
     * Saved progress in seconds for this series, used only when the saved record belongs to the
     * current video; otherwise 0. A finished video stored as -1 gives -1000 ms, which callers
     * clamp up to 0.
     */
    private int getPlayProgress() {
        if (videoPlayInfo != null && seriesId != null && videoPlayInfo.getVideoId() != null) {
            VideoPlayRecord videoPlayRecord = VideoPlayRecordUtils.getLocalPlayRecord(seriesId);
            if (videoPlayRecord != null && videoPlayRecord.getVideoId().equals(videoPlayInfo.getVideoId()))
            {
                return videoPlayRecord.getProgress();
            }
        }

        return 0;
    }

    private void hideInfo() {
        hideInfo(0);
    }

    /**
     * Hides the info box through the handler; showInfo cancels a pending fade so a new message
     * stays up.
     */
    private void hideInfo(int delay) {
        handler.sendMessageDelayed(handler.obtainMessage(FADE_OUT_INFO, this), delay);
    }

    private boolean mShowing;
    private TextView mTime;
    private ProgressBar mLoadingIndicator;

    /**
     * Acts only while the indicator is showing, so repeated position events do not repost the
     * fade.
     */
    private void hideLoadingTips() {
        if (mLoadingIndicator.getVisibility() == View.VISIBLE) {
            hideInfo();
            mLoadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * User-triggered hides skip the fade animation. The quality menu and gesture overlays are
     * closed in every case, even when the overlay was already hidden.
     */
    private void hideOverlay(boolean fromUser) {
        if (mShowing) {
            handler.removeMessages(SHOW_PROGRESS);
            if (!fromUser) {
                mOverlayHeader.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                mOverlay.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            }
            mOverlayHeader.setVisibility(View.INVISIBLE);
            mOverlay.setVisibility(View.INVISIBLE);
            mShowing = false;
            dimStatusBar(true);
            cacheErrorTips.setVisibility(View.INVISIBLE);
        }
        hideQualityContainer();
        hideGestureContainer();
    }

    /**
     * Has no effect before Honeycomb or without a navigation bar. On Jelly Bean or later without a
     * combined bar the layout stays stable so the surface does not resize. Dimming hides the
     * navigation bar, or with a combined bar uses low-profile mode.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void dimStatusBar(boolean dim) {
        if (!LibVlcUtil.isHoneycombOrLater() || !LibVlcUtil.hasNavBar())
            return;
        int layout = 0;
        if (!LibVlcUtil.hasCombBar() && LibVlcUtil.isJellyBeanOrLater()) {
            layout |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        int visibility = layout;
        if (dim) {
            if (LibVlcUtil.hasCombBar())
                visibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            else
                visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        mSurface.setSystemUiVisibility(visibility);
    }

    private void hideQualityContainer() {
        qualityContainer.setVisibility(View.GONE);
    }

    @Override
    protected boolean hasMeizuSmartBar() {
        return false;
    }

    /**
     * Expects the intent fields from onCreate to be set; initPopView dereferences videoPlayInfo,
     * so it must not be null here.
     */
    private void initLayout() {
        setContentView(R.layout.player);

        mOverlayHeader = findViewById(R.id.player_overlay_header);
        mOverlay = findViewById(R.id.player_overlay);
        mTime = (TextView) findViewById(R.id.player_overlay_time);
        mLength = (TextView) findViewById(R.id.player_overlay_length);
        mInfo = (TextView) findViewById(R.id.player_overlay_info);
        mInfoContainer = (LinearLayout) findViewById(R.id.player_overlay_info_container);
        mLoadingIndicator = (ProgressBar) findViewById(R.id.loading_progress_bar);
        qualityText = (TextView) findViewById(R.id.QualityText);
        qualityContainer = (ViewGroup) findViewById(R.id.QualityContainer);
        progressContainer = findViewById(R.id.progressOverlay);
        progressImage = (ImageView) findViewById(R.id.progressImage);
        progressText = (TextView) findViewById(R.id.progressText);
        volumeContainer = findViewById(R.id.volumeOverlay);
        volumeImage = (ImageView) findViewById(R.id.volumeImage);
        volumeIndicator = (LinearLayout) findViewById(R.id.volumeIndicator);
        operateTips = (ImageView) findViewById(R.id.operation_tips);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The starting volume fraction is taken from the system, so gestures continue from the
        // current level.
        currentVolumePercent = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / mAudioMax;
        gestureDetector = new GestureDetector(this, new GestureControlListener());
        networkStatus = (ImageView) findViewById(R.id.NetworkStatus);
        batteryStatusIcon = (ImageView) findViewById(R.id.BatteryStatusIcon);
        timeIndicator = (TextView) findViewById(R.id.TimeIndicator);
        cacheErrorTips = (TextView) findViewById(R.id.CacheErrorTips);
        fullScreenTips = findViewById(R.id.FullscreenTips);
        fullScreenTipsText = (TextView) findViewById(R.id.Tips);
        downloadTips = (TextView) findViewById(R.id.DownloadTips);
        refreshIcon = findViewById(R.id.RefreshIcon);
        buttonContinue = findViewById(R.id.ButtonContinue);
        buttonDownload = findViewById(R.id.ButtonDownload);

        TextView originalUrlTextView = (TextView) findViewById(R.id.original_url);
        if (videoPlayInfo != null && !TextUtils.isEmpty(videoPlayInfo.getVideoPageUrl())) {
            originalUrlTextView.setText(videoPlayInfo.getVideoPageUrl());
        } else {
            originalUrlTextView.setVisibility(View.GONE);
        }
        // Title is seriesName and title joined with a space; when both are empty the view is
        // hidden.
        TextView videoTitle = (TextView) findViewById(R.id.videoTitle);
        StringBuilder videoTitleBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(seriesName)) {
            videoTitleBuilder.append(seriesName).append(" ");
        }
        if (!TextUtils.isEmpty(title)) {
            videoTitleBuilder.append(title);
        }
        if (videoTitleBuilder.length() > 0) {
            videoTitle.setText(videoTitleBuilder.toString());
        } else {
            videoTitle.setVisibility(View.GONE);
        }

        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLibVLC.isPlaying()) {
                    VideoPlayerLogUtils.log(logId, "pause", networkSpeed,
                            qualityType, mLibVLC.getTime(),
                            currentSectionIndex, null);
                    pause();
                } else {
                    VideoPlayerLogUtils.log(logId, "continue", networkSpeed,
                            qualityType, mLibVLC.getTime(),
                            currentSectionIndex, null);
                    play();
                }
            }
        });

        mSurface = (SurfaceView) findViewById(R.id.player_surface);
        mSurfaceHolder = mSurface.getHolder();
        // The surface callback attaches LibVLC's output once the surface exists (see
        // mSurfaceCallback).
        mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
        mSurfaceHolder.addCallback(mSurfaceCallback);

        mSeekbar = (SeekBar) findViewById(R.id.player_overlay_seekbar);
        mSeekbar.setOnSeekBarChangeListener(mSeekListener);

        findViewById(R.id.backText).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoPlayerLogUtils.log(logId, "quit", networkSpeed,
                                qualityType, mLibVLC.getTime(),
                                currentSectionIndex, "用户退出");
                        finish();
                    }
                });

        // Local files and entries without a series name get no download button; the quality menu
        // margin that made room for it is removed.
        if (localFile || TextUtils.isEmpty(seriesName)) {
            findViewById(R.id.download).setVisibility(View.GONE);
            findViewById(R.id.DownloadDivider).setVisibility(View.GONE);

            LayoutParams layoutParams = (LayoutParams) qualityContainer.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            findViewById(R.id.download).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    download(true);
                }
            });
        }

        initPopView();

        initGestureTips();

        // Opens the same content in WebVideoActivity with forceShowWeb and the same extras, then
        // closes the player.
        findViewById(R.id.ShowWebButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebVideoActivity.class);
                intent.putExtra("videoPlayInfo", videoPlayInfo);
                intent.putExtra("seriesId", seriesId);
                intent.putExtra("episodeNumber", episodeNumber);
                intent.putExtra("videoPublishedTime", videoPublishedTime);
                intent.putExtra("seriesName", seriesName);
                intent.putExtra("title", title);
                intent.putExtra("source", source);
                intent.putExtra("forceShowWeb", true);
                startActivity(intent);
                VideoPlayerLogUtils.log(logId, "quit", networkSpeed,
                        qualityType, mLibVLC.getTime(),
                        currentSectionIndex, "显示网页");
                finish();
            }
        });

    }

    /**
     * Returns the text to show. Only the first call with a video id starts VideoDownloadService,
     * reports the start and counts the event; later calls return the already-added message.
     * showToast decides whether a toast appears as well.
     */
    private String download(boolean showToast) {
        if (videoPlayInfo != null && !TextUtils.isEmpty(videoPlayInfo.getVideoId()))
        {
            if (downloaded) {
                if (showToast) {
                    Toast.makeText(VideoPlayerActivity.this, "下载任务已添加", Toast.LENGTH_SHORT).show();
                }
                return "下载任务已添加";
            } else {
                downloaded = true;
            }

            Intent intent = new Intent(getApplicationContext(), VideoDownloadService.class);
            intent.putExtra("type", 2);
            intent.putExtra("seriesId", seriesId);
            intent.putExtra("videoId", videoPlayInfo.getVideoId());
            intent.putExtra("seriesName", seriesName);
            intent.putExtra("title", TextUtils.isEmpty(title) ? seriesName : title);
            intent.putExtra("videoPageUrl", videoPlayInfo.getVideoPageUrl());
            startService(intent);

            trackEvent(GA_PREFIX, "download");

            VideoDownloadReportApi downloadReportApi = new VideoDownloadReportApi("downloadStart");
            downloadReportApi.setVideoIds(new String[]{videoPlayInfo.getVideoId()});
            NetworkMgr.getInstance().startSync(downloadReportApi);

            CounterUtils.countEvent(GA_PREFIX, new String[]{"download_video", "start_video_download#" + videoPlayInfo.getVideoId()});

            if (showToast) {
                Toast.makeText(VideoPlayerActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
            }
            return "添加成功";
        } else {
            return "下载失败";
        }
    }

    /**
     * Shows the gesture help image until it has been displayed once. The flag is saved only after
     * the image loads, so a failed load keeps it pending for the next session.
     */
    private void initGestureTips() {
        CachedData gestureTipsData = CachedData.readFromDatabase("VideoPlayer.Gesture.Tips");
        if (gestureTipsData == null || !(Boolean) gestureTipsData.getData()){
            String imageUri = "drawable://" + R.drawable.bg_gesture_tips;
            ImageLoader.getInstance().displayImage(imageUri, operateTips, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    operateTips.setVisibility(View.VISIBLE);
                    operateTips.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            operateTips.setVisibility(View.GONE);
                        }
                    });

                    CachedData cachedData = new CachedData();
                    cachedData.setData(true);
                    cachedData.setUpdatedAt(System.currentTimeMillis());
                    cachedData.save(DataMgr.getInstance(), "VideoPlayer.Gesture.Tips");
                }
                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * Closes the activity on an incompatible CPU. The visibility listener reapplies the surface
     * size when system bars change and shows the overlay when they reappear. Registering
     * eventHandler here lets LibVLC events reach the player.
     */
    @SuppressLint("NewApi")
    private void initPlayer() {
        if (!checkCompatibility(getApplicationContext())) {
            Toast.makeText(this, "抱歉，播放器与您的设备不兼容...", Toast.LENGTH_LONG).show();
            VideoPlayerLogUtils.log(logId, "quit", networkSpeed, qualityType, 0, currentSectionIndex, "设备不兼容");
            finish();
        } else if (LibVlcUtil.isICSOrLater()) {
            getWindow().getDecorView().findViewById(android.R.id.content)
                    .setOnSystemUiVisibilityChangeListener(
                            new View.OnSystemUiVisibilityChangeListener() {
                                @Override
                                public void onSystemUiVisibilityChange(int visibility) {
                                    // Only real visibility changes are handled, which stops
                                    // repeated resizing for the same state.
                                    if (visibility == mUiVisibility)
                                        return;
                                    setSurfaceSize(mVideoWidth, mVideoHeight, mVideoWidth, mVideoHeight, mSarNum, mSarDen);
                                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE
                                            && !mShowing) {
                                        showOverlay();
                                        handler.sendMessageDelayed(
                                                handler.obtainMessage(HIDE_NAV, VideoPlayerActivity.this), OVERLAY_TIMEOUT);
                                    }
                                    mUiVisibility = visibility;
                                }
                            });
        }

        try {
            mLibVLC = LibVLC.getInstance(this);
        } catch (LibVlcException e) {
            e.printStackTrace();
        }

        EventHandler em = EventHandler.getInstance();
        em.addHandler(eventHandler);
    }

    private void initPopView() {
        // With fewer than two qualities or no current quality there is no menu: the chooser icon
        // is hidden and a fixed label or the current quality's description is shown.
        if (videoPlayInfo.getAvailableQualities() == null || videoPlayInfo.getQuality() == null || videoPlayInfo.getAvailableQualities().length <= 1) {
            findViewById(R.id.QualityChooseIcon).setVisibility(View.INVISIBLE);
            if (videoPlayInfo.getQuality() == null) {
                qualityText.setText("标清");
            } else {
                qualityText.setText(videoPlayInfo.getQuality().getDescription());
            }

        } else {
            // One inflated item per quality; the tag ties it to menuClick, and the current type is
            // highlighted.
            for (VideoQuality videoQuality : videoPlayInfo.getAvailableQualities()) {
                TextView menuItem = (TextView) getLayoutInflater().inflate(
                        R.layout.video_quality_item, null);
                menuItem.setText(videoQuality.getDescription());
                menuItem.setTag(videoQuality);
                menuItem.setOnClickListener(menuClick);
                menuItem.setTextColor(getResources().getColor(videoQuality.getType() == videoPlayInfo.getQuality().getType() ? R.color.text_player_selected : R.color.text_player));
                qualityContainer.addView(menuItem);
            }
            selectedQuality = findViewById(R.id.SelectedQuality);
            selectedQuality.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (qualityContainer.getVisibility() == View.VISIBLE) {
                        hideQualityContainer();
                    } else {
                        showQualityContainer();
                    }
                }
            });
            qualityText.setText(videoPlayInfo.getQuality().getDescription());
        }
    }

    /**
     * Two phases. For multi-section videos it first finds the first section with no duration and
     * resolves it, then returns; setResult or MediaParsedChanged calls back in here to continue
     * the scan. Once every duration is known, the overall start offset is split into a section and
     * an offset inside it, and initSection starts playback.
     */
    private void initVideo() {
        videoInited = false;
        if (videoPlayInfo != null && videoPlayInfo.getSections() != null && videoPlayInfo.getSections().length > 1) {
            for (int i = 0; i < videoPlayInfo.getSections().length; i++) {
                VideoPlaySection videoPlaySection = videoPlayInfo.getSections()[i];
                if (videoPlaySection.getDuration() <= 0){
                    if (TextUtils.isEmpty(videoPlaySection.getVideoUrl())) {
                        // No URL: the section is parsed in the WebView if it has both host and
                        // script; otherwise nothing can be played and the activity closes.
                        if (!TextUtils.isEmpty(videoPlayInfo.getSections()[i].getDirectParseHost()) && !TextUtils.isEmpty(videoPlayInfo.getSections()[i].getDirectParseScript())) {
                            currentParseSectionIndex = i;
                            parseVideo(videoPlayInfo.getSections()[i].getDirectParseHost(), videoPlayInfo.getSections()[i].getDirectParseScript());
                            return;
                        } else {
                            Toast.makeText(getApplicationContext(), "获取视频信息失败", Toast.LENGTH_SHORT).show();
                            VideoPlayerLogUtils.log(logId, "quit", networkSpeed, qualityType, mLibVLC.getTime(), currentSectionIndex, "分段" + i + "没有视频地址和解析脚本 @initVideo");
                            finish();
                            return;
                        }
                    } else {
                        // Has a URL but no duration: it is played from a one-item media list so
                        // LibVLC reports MediaParsedChanged with its length.
                        currentParseSectionIndex = i;
                        mLibVLC.stop();
                        mLibVLC.setMediaList();
                        mLibVLC.getPrimaryMediaList().clear();
                        mLibVLC.getMediaList().add(new Media(mLibVLC, videoPlaySection.getVideoUrl()));
                        mLibVLC.playIndex(0);
                    }
                    return;
                }
            }
        }

        if (videoPlayInfo != null && videoPlayInfo.getSections() != null && videoPlayInfo.getSections().length > 0) {
            int section = 0;
            for (int i = 0; i < videoPlayInfo.getSections().length; i++) {
                // Example with sections of 300 s and 200 s and a start of 350000 ms: 350000
                // exceeds 300000, leaving 50000, which fits section 1. The cast applies to the
                // duration alone, so whole seconds are subtracted. If the offset is beyond all
                // sections, section stays 0 with the remaining offset.
                if (videoStartTime > videoPlayInfo.getSections()[i].getDuration() * 1000) {
                    videoStartTime -= (int) videoPlayInfo.getSections()[i].getDuration() * 1000;
                } else {
                    section = i;
                    break;
                }
            }
            currentSectionIndex = section;
        }
        // Marking the video initialised enables progress saving, surface sizing and the setResult
        // path that goes straight to initSection.
        videoInited = true;
        initSection();
    }

    /**
     * Starts the current section: shows loading, sends the first-load statistic, arms the load
     * timeout, then plays the URL at the pending start offset and starts stall monitoring.
     */
    private void loadVideo() {
        showLoadingTips();

        if (!localFile && firstLoad && videoPlayInfo != null && !TextUtils.isEmpty(videoPlayInfo.getVideoId())) {
            videoLoadStartTime = System.currentTimeMillis();
            Context context = getApplicationContext();
            if (context != null) {
                CountApi countApi = new CountApi();
                countApi.addCount(context.getString(R.string.AppName) + "/" + context.getString(R.string.AppVersion) + "/" + GA_PREFIX + "#" + (TextUtils.isEmpty(source) ? "N/A" : source) + "_pageView");
                countApi.addCount(context.getString(R.string.AppKey) + "/" + context.getString(R.string.AppVersion) + "#field:video_play_stat;video_id:" + videoPlayInfo.getVideoId() + ";quality:" + (videoPlayInfo.getQuality() == null ? qualityType : videoPlayInfo.getQuality().getType()) + ";key:video_load_start");
                NetworkMgr.getInstance().startSync(countApi);
            }
        }

        handler.removeMessages(MSG_CHECK_VIDEO_LOAD);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_VIDEO_LOAD, VideoPlayerActivity.this), VIDEO_LOAD_TIME_OUT);

        mLibVLC.stop();

        long startTime = 0;

        // The start offset is used once and reset to -1, so later reloads start at 0 unless
        // someone sets it again.
        if (videoStartTime > 0) {
            startTime = videoStartTime;
            videoStartTime = -1;
        }

        mLibVLC.playMRL(videoPlayInfo.getSections()[currentSectionIndex].getVideoUrl());
        mLibVLC.setTime(startTime);
        mSurface.setKeepScreenOn(true);
        startMonitorCaching();
    }

    /**
     * Local files skip the server and go straight to initSection. Remote playback requests play
     * info for the current section and quality; the answer comes back in onApiCallFinished.
     */
    private void loadVideoInfo() {
        if (localFile) {
            nextSection = false;
            initSection();
        } else {
            if (videoPlayInfo == null || TextUtils.isEmpty(videoPlayInfo.getVideoId())) {
                Toast.makeText(getApplicationContext(), "获取视频信息失败", Toast.LENGTH_SHORT).show();
                VideoPlayerLogUtils.log(logId, "quit", networkSpeed, qualityType, mLibVLC.getTime(), currentSectionIndex, "播放信息为空或播放信息没有视频ID @loadVideoInfo");
                finish();
                return;
            }

            showLoadingTips();
            playInfoApi = new VideoPlayInfoApi(videoPlayInfo.getVideoId());
            playInfoApi.setSectionNumber(currentSectionIndex);
            playInfoApi.setQuality(qualityType);
            NetworkMgr.getInstance().startSync(playInfoApi);
        }
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> apiCallResponse) {
        // Only the response to the latest own request is handled, matched by identity; failed or
        // empty responses are ignored.
        if (apiCallResponse.getApi() == playInfoApi) {
            if (apiCallResponse.isSucceeded() && apiCallResponse.getData() != null) {
                VideoPlayInfo newVideoPlayInfo = (VideoPlayInfo) apiCallResponse.getData();
                // For a section change only the current section's URL and parse fields are copied,
                // so durations already learned are kept.
                if (nextSection) {
                    if (videoPlayInfo.getSections() != null && newVideoPlayInfo.getSections() != null && currentSectionIndex < videoPlayInfo.getSections().length && currentSectionIndex < newVideoPlayInfo.getSections().length) {
                        videoPlayInfo.getSections()[currentSectionIndex].setVideoUrl(newVideoPlayInfo.getSections()[currentSectionIndex].getVideoUrl());
                        videoPlayInfo.getSections()[currentSectionIndex].setDirectParseHost(newVideoPlayInfo.getSections()[currentSectionIndex].getDirectParseHost());
                        videoPlayInfo.getSections()[currentSectionIndex].setDirectParseScript(newVideoPlayInfo.getSections()[currentSectionIndex].getDirectParseScript());
                    }
                    nextSection = false;
                    initSection();
                } else {
                    // A full reload resumes 2 s before the saved progress: 95 s saved gives 95000
                    // - 2000 = 93000 ms, and nothing saved gives 0.
                    videoPlayInfo = newVideoPlayInfo;
                    videoStartTime = getPlayProgress() * 1000;
                    videoStartTime = Math.max(0, videoStartTime - VIDEO_PLAY_CACHE_ERROR_CHECKPOINT);
                    initVideo();
                }
            }
        }
    }

    /**
     * Recomputes the surface size with the stored video size after rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setSurfaceSize(mVideoWidth, mVideoHeight, mVideoWidth, mVideoHeight,
                mSarNum, mSarDen);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: extras first, then the API listener, logging, layout and player.
        // Playback itself is started by onResume.
        super.onCreate(savedInstanceState);

        videoPlayInfo = (VideoPlayInfo) getIntent().getSerializableExtra("videoPlayInfo");
        seriesId = getIntent().getStringExtra("seriesId");
        episodeNumber = getIntent().getIntExtra("episodeNumber", -1);
        videoPublishedTime = getIntent().getLongExtra("videoPublishedTime", -1);
        seriesName = getIntent().getStringExtra("seriesName");
        title = getIntent().getStringExtra("title");
        source = getIntent().getStringExtra("source");
        localFile = getIntent().getBooleanExtra("localFile", false);
        if (videoPlayInfo != null && videoPlayInfo.getQuality() != null) {
            qualityType = videoPlayInfo.getQuality().getType();
        }
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);

        // Network type is 1 on Wi-Fi and 0 otherwise; it is only passed to the play log.
        int networkType = 1;

        if (!NetworkUtils.isWifiConnected(OcherApplication.getInstance().getApplicationContext())) {
            networkType = 0;
        }

        // Only remote playback gets a log id; the log calls below also receive it when it is null.
        if (!localFile) {
            logId = VideoPlayerLogUtils.createLog(networkType, videoPlayInfo);
        }

        VideoPlayerLogUtils.log(logId, "play", networkSpeed, qualityType, 0, 0, null);

        firstLoad = true;

        initLayout();
        initPlayer();

    }

    /**
     * Unregisters from both callbacks and frees the parse WebView; posted handler messages are
     * dropped once the activity is finishing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        EventHandler.getInstance().removeHandler(eventHandler);
        if (parseWebView != null) {
            parseWebView.destroy();
            parseWebView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // On the lock screen playback is not stopped; otherwise it stops and the screen may sleep.
        // Progress is saved in both cases.
        KeyguardManager kgMgr = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLock = kgMgr.inKeyguardRestrictedInputMode();
        recordPlayProgress();
        if (!isLock){
            Log.i(TAG, "onStop");
            mLibVLC.stop();
            mSurface.setKeepScreenOn(false);
        }

        // Once initialised, the saved progress is also sent to the server; this dereferences
        // videoPlayInfo.
        if (videoInited) {
            VideoWatchApi videoWatchApi = new VideoWatchApi(videoPlayInfo.getVideoId());
            videoWatchApi.setProgress(getPlayProgress());
            NetworkMgr.getInstance().startSync(videoWatchApi);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        KeyguardManager kgMgr = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLock = kgMgr.inKeyguardRestrictedInputMode();
        // Every unlocked resume restarts from saved progress minus 2 s through the full initVideo
        // flow, matching the stop in onPause.
        if (!isLock) {
            showLoadingTips();
            showOverlay();
            videoStartTime = getPlayProgress() * 1000;
            videoStartTime = Math.max(0, videoStartTime - VIDEO_PLAY_CACHE_ERROR_CHECKPOINT);
            initVideo();
        }
    }

    private View playButton;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        // A finger lift toggles the overlay and ends any gesture. A progress gesture commits its
        // seek through the seek listener, exactly as if the seek bar had been released.
        case MotionEvent.ACTION_UP:
            if (!mShowing) {
                showOverlay();
            } else {
                hideOverlay(true);
                if (LibVlcUtil.isICSOrLater())
                    handler.sendMessageDelayed(
                            handler.obtainMessage(HIDE_NAV, this), OVERLAY_TIMEOUT);
            }
            if (gestureScrolling) {
                if (gestureMode == GESTURE_MODIFY_PROGRESS) {
                    mSeekListener.onStopTrackingTouch(mSeekbar);
                }
                gestureScrolling = false;
            }
            gestureMode = 0;
            break;
        }
        // Every event still reaches the gesture detector so scrolls can be recognised.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            VideoPlayerLogUtils.log(logId, "quit", networkSpeed, qualityType, mLibVLC.getTime(), currentSectionIndex, "用户退出");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs a section's parse script in a new off-screen WebView, replacing any earlier one. The
     * script's HTML is loaded with the section host as base URL and reports through
     * JavaScriptHandler. A timeout of SCRIPT_PARSE_TIME_OUT finishes the activity unless setResult
     * cancels it first.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void parseVideo(String url, String html) {
        if (parseWebView != null) {
            parseWebView.destroy();
        }
        parseWebView = new WebView(getApplicationContext());
        parseWebView.addJavascriptInterface(new JavaScriptHandler(), "AndroidUtils");
        parseWebView.getSettings().setJavaScriptEnabled(true);
        parseWebView.loadDataWithBaseURL(url, html, "text/html", "utf-8", html);

        if (videoPlayInfo != null && !TextUtils.isEmpty(videoPlayInfo.getVideoId())) {
            CounterUtils.countEventByApiKey("field:video_play_stat;video_id:" + videoPlayInfo.getVideoId() + ";key:parse_start");
        }

        parseStartTime = System.currentTimeMillis();
        handler.removeMessages(MSG_CHECK_VIDEO_PARSE);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_VIDEO_PARSE, VideoPlayerActivity.this), SCRIPT_PARSE_TIME_OUT);
    }

    /**
     * Remembers whether this pause must survive a later Playing event.
     */
    private void pause(boolean forcePause) {
        forcePaused = forcePause;
        pause();
    }

    private void pause() {
        mLibVLC.pause();
        mSurface.setKeepScreenOn(false);
    }

    /**
     * Clears any forced pause so the next Playing event is not undone.
     */
    private void play() {
        forcePaused = false;
        mLibVLC.play();
        mSurface.setKeepScreenOn(true);
    }

    /**
     * LibVLC output is attached on surfaceChanged, which follows creation and each size change,
     * and detached when the surface goes away.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            mLibVLC.attachSurface(holder.getSurface(), VideoPlayerActivity.this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mLibVLC.detachSurface();
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                mTime.setText(LibVlcUtil.millisToString(progress));
            }
        }

        // Dragging keeps the overlay up and pauses playback so the position does not move
        // underneath the thumb.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            showOverlay(OVERLAY_INFINITE);
            pause();
        }

        // Release saves the new position in seconds, then splits the overall ms position into a
        // section and offset, the same way initVideo does. Within the current section it seeks and
        // resumes; otherwise it reloads that section, and loadVideo later uses the offset.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            showOverlay();
            hideInfo();
            int progress = seekBar.getProgress();
            recordPlayProgress(progress / 1000);
            if (videoPlayInfo == null || videoPlayInfo.getSections() == null || videoPlayInfo.getSections().length == 0) {
                return;
            }

            // map the overall position to a section and the offset inside it
            int section = 0;
            for (int i = 0; i < videoPlayInfo.getSections().length; i++) {
                if (progress > videoPlayInfo.getSections()[i].getDuration() * 1000) {
                    progress -= (int) videoPlayInfo.getSections()[i].getDuration() * 1000;
                } else {
                    section = i;
                    break;
                }
            }

            // Same section: seeking in place needs no reload.
            if (section == currentSectionIndex) {
                showLoadingTips();
                mLibVLC.setTime(progress);
                play();
                return;
            }

            currentSectionIndex = section;
            videoStartTime = progress;
            nextSection = true;
            mLibVLC.stop();
            loadVideoInfo();
        }
    };

    /**
     * Checks the section index, then plays a section with a URL or parses it with its host and
     * script. It fails only when both host and script are empty.
     */
    private void initSection() {
        if (videoPlayInfo == null || videoPlayInfo.getSections() == null || videoPlayInfo.getSections().length == 0) {
            Toast.makeText(getApplicationContext(), "获取视频信息失败", Toast.LENGTH_LONG).show();
            VideoPlayerLogUtils.log(logId, "quit", networkSpeed, qualityType, mLibVLC.getTime(), currentSectionIndex, "获取信息失败 @initSection");
            finish();
            return;
        } else if (videoPlayInfo.getSections().length <= currentSectionIndex) {
            VideoPlayerLogUtils.log(logId, "quit", networkSpeed, qualityType, mLibVLC.getTime(), currentSectionIndex, "当前分段数(" + currentSectionIndex + ")大于总分段数(" + videoPlayInfo.getSections().length + ") @initSection");
            finish();
            return;
        }

        VideoPlaySection videoPlaySection = videoPlayInfo.getSections()[currentSectionIndex];
        if (TextUtils.isEmpty(videoPlaySection.getVideoUrl())) {
            if (TextUtils.isEmpty(videoPlaySection.getDirectParseHost()) && TextUtils.isEmpty(videoPlaySection.getDirectParseScript())) {
                Toast.makeText(getApplicationContext(), "获取视频信息失败", Toast.LENGTH_SHORT).show();
                VideoPlayerLogUtils.log(logId, "quit", networkSpeed, qualityType, mLibVLC.getTime(), currentSectionIndex, "分段没有视频地址和解析代码 @initSection");
                finish();
                return;
            } else {
                currentParseSectionIndex = currentSectionIndex;
                parseVideo(videoPlaySection.getDirectParseHost(), videoPlaySection.getDirectParseScript());
            }
        } else {
            playSection();
        }
    }

    /**
     * Repeats the bounds checks and requires a URL. Clearing sectionEnded lets the next end event
     * advance.
     */
    private void playSection() {
        if (videoPlayInfo == null || videoPlayInfo.getSections() == null || videoPlayInfo.getSections().length == 0) {
            Toast.makeText(getApplicationContext(), "获取视频信息失败", Toast.LENGTH_LONG).show();
            VideoPlayerLogUtils.log(logId, "quit", networkSpeed, qualityType, mLibVLC.getTime(), currentSectionIndex, "获取分段信息失败 @playSection");
            finish();
            return;
        } else if (videoPlayInfo.getSections().length <= currentSectionIndex) {
            VideoPlayerLogUtils.log(logId, "quit", networkSpeed, qualityType, mLibVLC.getTime(), currentSectionIndex, "当前分段数(" + currentSectionIndex + ")大于总分段数(" + videoPlayInfo.getSections().length + ") @playSection");
            finish();
            return;
        }

        VideoPlaySection videoPlaySection = videoPlayInfo.getSections()[currentSectionIndex];
        if (videoPlaySection == null || TextUtils.isEmpty(videoPlaySection.getVideoUrl())) {
            Toast.makeText(getApplicationContext(), "获取视频信息失败", Toast.LENGTH_LONG).show();
            VideoPlayerLogUtils.log(logId, "quit", networkSpeed, qualityType, mLibVLC.getTime(), currentSectionIndex, "分段没有视频地址 @initSection");
            finish();
            return;
        }
        sectionEnded = false;
        loadVideo();
    }

    private void recordPlayProgress() {
        recordPlayProgress(null);
    }

    /**
     * Saves progress in seconds for this series and video. A forced value wins, then -1 after the
     * last section ended, otherwise the current position plus earlier section durations. A
     * position of 0 or less saves nothing. Within the ending time of the total the video counts as
     * finished: with duration 1500 s, ending time 90 s and progress 1420 s, 80 < 90 stores -1.
     */
    private void recordPlayProgress(Integer forceProgress) {
        if (!videoInited || mLibVLC == null || videoPlayInfo == null || videoPlayInfo.getSections() == null || videoPlayInfo.getSections().length == 0 || seriesId == null || videoPlayInfo.getVideoId() == null) {
            return;
        }

        int progress;
        if (forceProgress != null) {
            progress = forceProgress;
        } else if (endReached) {
            progress = -1;
        } else {
            progress = (int) (mLibVLC.getTime() / 1000);
            if (progress <= 0) {
                return;
            }
            for (int i = 0; i < videoPlayInfo.getSections().length && i < currentSectionIndex; i++) {
                progress += videoPlayInfo.getSections()[i].getDuration();
            }
            if (videoPlayInfo.getEndingTime() > 0) {
                // Without a total from the server, the section durations are summed.
                int duration = videoPlayInfo.getDuration();
                if (duration == 0) {
                    for (int i = 0; i < videoPlayInfo.getSections().length; i++) {
                        duration += videoPlayInfo.getSections()[i].getDuration();
                    }
                }
                if (duration > 0 && duration - progress < videoPlayInfo.getEndingTime()) {
                    progress = -1;
                }
            }
        }

        VideoPlayRecordUtils.savePlayRecord(seriesId, videoPlayInfo.getVideoId(), progress);
    }

    /**
     * Stores the chosen quality type under a fixed key so it outlasts this activity.
     */
    private void recordQualitySelection() {
        CachedData cachedData = new CachedData();
        cachedData.setData(qualityType);
        cachedData.setUpdatedAt(System.currentTimeMillis());
        cachedData.save(DataMgr.getInstance(), "VideoPlayer.QualitySelection");
    }

    /**
     * Total length in ms from setOverlayProgress; the progress gesture clamps against it.
     */
    private int totalLength;

    /**
     * Updates the seek bar and time labels with the position across all sections and returns it in
     * ms. As a side effect the current section's duration becomes LibVLC's length in whole
     * seconds. Example: sections of 300 s and 200 s, section 1 at 50000 ms, gives 350000.
     */
    private int setOverlayProgress() {
        if (mLibVLC == null || videoPlayInfo == null || videoPlayInfo.getSections() == null || currentSectionIndex >= videoPlayInfo.getSections().length) {
            return 0;
        }

        int time = (int) mLibVLC.getTime();
        if (time <= 0) {
            return 0;
        }
        int length = (int) mLibVLC.getLength();
        int finalTime = time;

        totalLength = videoPlayInfo.getDuration() * 1000;

        if (length > 0) {
            videoPlayInfo.getSections()[currentSectionIndex].setDuration(length / 1000);
        }

        // Summing durations is the fallback when the play info has no total.
        if (totalLength == 0) {
            for (int i = 0; i < videoPlayInfo.getSections().length; i++) {
                totalLength += videoPlayInfo.getSections()[i].getDuration() * 1000;
            }
        }

        for (int i = 0; i < videoPlayInfo.getSections().length && i < currentSectionIndex; i++) {
            finalTime += videoPlayInfo.getSections()[i].getDuration() * 1000;
        }

        if (finalTime >= 0 && totalLength >= 0) {
            mSeekbar.setMax(totalLength);
            mSeekbar.setProgress(finalTime);
            mTime.setText(LibVlcUtil.millisToString(finalTime));
            mLength.setText(LibVlcUtil.millisToString(totalLength));
        }
        return finalTime;
    }

    /**
     * Callback from LibVLC with the video size. It is ignored until the video is initialised, and
     * resizing is posted to the handler instead of done directly.
     */
    @Override
    public void setSurfaceSize(int width, int height, int visible_width,
            int visible_height, int sar_num, int sar_den) {
        if (width * height == 0 || !videoInited)
            return;
        // store video size
        mVideoHeight = height;
        mVideoWidth = width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        Message msg = handler.obtainMessage(SURFACE_SIZE, this);
        handler.sendMessage(msg);
    }

    /**
     * Cancels a pending fade so the new text stays until hideInfo is called again.
     */
    private void showInfo(String text) {
        mInfoContainer.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        handler.removeMessages(FADE_OUT_INFO);
    }

    private void showLoadingTips() {
        showInfo("视频加载中...");
        mLoadingIndicator.setVisibility(View.VISIBLE);
    }


    private void showOverlay() {
        showOverlay(OVERLAY_TIMEOUT);
    }

    /**
     * Each call refreshes progress and system info at once and, unless timeout is 0, restarts the
     * fade-out timer. An active caching tip is shown again with the overlay.
     */
    private void showOverlay(int timeout) {
        handler.removeMessages(HIDE_NAV);
        handler.sendMessage(handler.obtainMessage(SHOW_PROGRESS, this));
        handler.sendMessage(handler.obtainMessage(MSG_SHOW_SYSTEM_INFO, this));
        if (!mShowing) {
            mShowing = true;
            mOverlayHeader.setVisibility(View.VISIBLE);
            mOverlay.setVisibility(View.VISIBLE);
            dimStatusBar(false);
        }
        if (isShowDownloadTips || isShowSwitchLowerQualityTips) {
            cacheErrorTips.setVisibility(View.VISIBLE);
        }
        if (timeout != 0) {
            Message msg = handler.obtainMessage(FADE_OUT, this);
            handler.removeMessages(FADE_OUT);
            handler.sendMessageDelayed(msg, timeout);
        }
        updateOverlayPausePlay();
    }

    /**
     * The caching tip shares the area with the quality menu, so it is hidden while the menu is
     * open.
     */
    private void showQualityContainer() {
        cacheErrorTips.setVisibility(View.INVISIBLE);
        qualityContainer.setVisibility(View.VISIBLE);
    }

    /**
     * update the overlay play button
     */
    private void updateOverlayPausePlay() {
        // Called from handler events that may run before initPlayer has set mLibVLC.
        if (mLibVLC==null)
            return;

        playButton.setSelected(mLibVLC.isPlaying());
    }

    private boolean firstScroll = false;
    private int gestureMode = 0;// 0-stop; 1-progress; 2-volume;

    /**
     * Turns the first scroll of each touch into either a seek gesture (mostly horizontal) or a
     * volume gesture (mostly vertical), then applies later scroll deltas to that mode until the
     * finger lifts.
     */
    @SuppressWarnings("deprecation")
    private class GestureControlListener implements OnGestureListener {

        /**
         * Vertical scroll distance in pixels collected since the last volume step.
         */
        private float volumeGestureStock = 0;
        /**
         * Seek target in ms, starting from the seek bar position when the gesture begins.
         */
        private int playerCurrentPosition;

        @Override
        public boolean onDown(MotionEvent e) {
            firstScroll = true;
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2,
                float distanceX, float distanceY) {
            // firstScroll is set in onDown, so the mode is chosen only on the first scroll of each
            // touch. A tie goes to seeking.
            if (firstScroll) {
                if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                    volumeContainer.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.VISIBLE);
                    gestureMode = GESTURE_MODIFY_PROGRESS;
                    mSeekListener.onStartTrackingTouch(mSeekbar);
                    playerCurrentPosition = mSeekbar.getProgress();
                    gestureScrolling = true;
                } else if (Math.abs(distanceY) >= Math.abs(distanceX)) {
                    volumeContainer.setVisibility(View.VISIBLE);
                    progressContainer.setVisibility(View.GONE);
                    gestureMode = GESTURE_MODIFY_VOLUME;
                    gestureScrolling = true;
                }
            }

            if (gestureMode == GESTURE_MODIFY_PROGRESS) {
                // Positive distanceX means the finger moved left, which rewinds. Each 8 px is one
                // second: distanceX 16 moves back 2000 ms, never below 0.
                if (distanceX >= 0) {
                    progressImage.setImageResource(R.drawable.player_icon_rewind);
                    playerCurrentPosition = Math.max(0, playerCurrentPosition - (int)(Math.abs(distanceX / 8f) * 1000));
                }
                else if (distanceX < 0) {
                    progressImage.setImageResource(R.drawable.player_icon_advance);
                    // Forward seeking stops 10 ms before the total length.
                    playerCurrentPosition = Math.min(playerCurrentPosition + (int)(Math.abs(distanceX / 8f) * 1000), totalLength - 10);
                }

                progressText.setText(LibVlcUtil.millisToString(playerCurrentPosition) + "/" + LibVlcUtil.millisToString(totalLength));
                mTime.setText(LibVlcUtil.millisToString(playerCurrentPosition));
                mSeekbar.setProgress(playerCurrentPosition);
            } else if (gestureMode == GESTURE_MODIFY_VOLUME) {
                // Positive distanceY means the finger moved up. Each 20dp of movement changes the
                // volume by 0.1, clamped to 0..1, and the collected distance is then reset.
                volumeGestureStock += distanceY;
                if (volumeGestureStock >= DensityUtil.dip2px(VideoPlayerActivity.this, 20)) {
                    currentVolumePercent  = Math.min(1, currentVolumePercent + (float)(1 / 10.0));
                    volumeGestureStock = 0;
                } else if (volumeGestureStock <= -DensityUtil.dip2px(VideoPlayerActivity.this, 20)) {
                    currentVolumePercent = Math.max(0, currentVolumePercent - (float)(1 / 10.0));
                    volumeGestureStock = 0;
                }

                volumeImage.setImageResource(currentVolumePercent == 0 ? R.drawable.player_icon_mute : R.drawable.player_icon_volume);

                // The indicator children act as bars: at 0.5 the first five are selected.
                for (int i = 0; i < volumeIndicator.getChildCount(); i++) {
                    volumeIndicator.getChildAt(i).setSelected(i < currentVolumePercent * 10);
                }

                // The fraction is rounded to the stream's steps: 0.5 with a maximum of 15 gives 8.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(currentVolumePercent * mAudioMax), 0);
            }

            firstScroll = false;
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return true;
        }

    }

    /**
     * While true, FADE_OUT keeps the overlay visible; onTouchEvent clears it when the finger
     * lifts.
     */
    private boolean gestureScrolling = false;

    private void hideGestureContainer() {
        if (volumeContainer.getVisibility() == View.VISIBLE) {
            volumeContainer.setVisibility(View.GONE);
        }
        if (progressContainer.getVisibility() != View.GONE) {
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the battery, network and clock indicators in the overlay. Calling registerReceiver
     * with a null receiver returns the last battery broadcast without registering anything.
     */
    private void updateSystemInfo() {
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryLevel = -1;
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Level is scaled to percent: level 45 with scale 100 gives 45, which falls in the
            // band above 40 and uses the 60 icon.
            batteryLevel = level * 100 / scale;
        }
        if (batteryLevel == -1) {
            batteryStatusIcon.setVisibility(View.GONE);
        } else {
            batteryStatusIcon.setVisibility(View.VISIBLE);

            // The 10 icon is the default for 10 percent or less; each band above picks the next
            // icon up.
            int batteryIconDrawableId = R.drawable.player_icon_batery_10;
            if (batteryLevel > 80) {
                batteryIconDrawableId = R.drawable.player_icon_batery_100;
            } else if (batteryLevel > 60) {
                batteryIconDrawableId = R.drawable.player_icon_batery_80;
            } else if (batteryLevel > 40) {
                batteryIconDrawableId = R.drawable.player_icon_batery_60;
            } else if (batteryLevel > 20) {
                batteryIconDrawableId = R.drawable.player_icon_batery_40;
            } else if (batteryLevel > 10) {
                batteryIconDrawableId = R.drawable.player_icon_batery_20;
            }

            batteryStatusIcon.setImageResource(batteryIconDrawableId);
        }

        // Wi-Fi takes priority over mobile data; with no network at all the icon is hidden.
        networkStatus.setVisibility(View.VISIBLE);
        if (NetworkUtils.isWifiConnected(getApplicationContext())) {
            networkStatus.setImageResource(R.drawable.player_icon_wifi);
        } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            networkStatus.setImageResource(R.drawable.player_icon_cellphone);
        } else {
            networkStatus.setVisibility(View.GONE);
        }

        timeIndicator.setText(new SimpleDateFormat("HH:mm").format(new Date()));
    }
}
