/*
 * Shows one series page: it fetches the series by id, picks a layout strategy from the series'
 * tags, then builds a header, a topic list, an episode panel and a share sheet, and starts
 * playback requests for chosen episodes. One NetworkMgr listener, registered in initData, receives
 * API responses and matches each one by identity against the series, play-info and survey API
 * fields, then forwards it to the series view and its head items. The series view and its items
 * call back through seriesViewItemListener to play videos, toggle panels and report events.
 * onCreate must run initView before initData, because the loading overlay and showSeries use the
 * views that initView looks up.
 */
package tv.renvalio.android.ocher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DeviceUtils;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.api.ConfigShowApi;
import tv.renvalio.android.api.CountApi;
import tv.renvalio.android.api.SeriesShowApi;
import tv.renvalio.android.api.TopicListApi;
import tv.renvalio.android.api.VideoPlayInfoApi;
import tv.renvalio.android.api.VideoWatchApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.app.WebVideoActivity;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.data.VideoPlayInfo;
import tv.renvalio.android.data.VideoPlayRecord;
import tv.renvalio.android.data.VideoPlayerSurvey;
import tv.renvalio.android.misc.CounterUtils;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.misc.ImageUtil;
import tv.renvalio.android.misc.PageLoadTimeReportUtil;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.misc.StringUtils;
import tv.renvalio.android.misc.UmengUtils;
import tv.renvalio.android.misc.VideoPlayRecordUtils;
import tv.renvalio.android.ocher.view.seriesview.SeriesMovieView;
import tv.renvalio.android.ocher.view.seriesview.SeriesStickTopicView;
import tv.renvalio.android.ocher.view.seriesview.SeriesTVPlayView;
import tv.renvalio.android.ocher.view.seriesview.SeriesVarietyView;
import tv.renvalio.android.ocher.view.seriesview.SeriesView;
import tv.renvalio.android.ocher.view.seriesview.SeriesViewItem;
import tv.renvalio.android.ocher.view.seriesview.SeriesViewItemEvent;
import tv.renvalio.android.ocher.view.seriesview.SeriesViewListener;
import tv.renvalio.android.ocher.widget.SeriesTopicListAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.android.widget.HHListView;
import tv.renvalio.android.widget.SeriesEpisodeAdapter;

/**
 * Fields are filled in two phases: view references in initView, and everything derived from the
 * series (seriesView, adapters, items, popupWindow, topicListApi) in showSeries. Until the series
 * response arrives, those series-derived fields stay null.
 */
public class SeriesActivity extends BaseActivity {
    private LayoutInflater inflater;
    private TextView title;
    private View header;
    private View headerShadow;
    private View popupShadow;
    private View episodeContainer;
    private HHListView episodeListView;
    private FrameLayout switchOrderView;
    private View baseInfoView;
    private View copyrightTipsView;
    private HHListView topicListView;

    private List<SeriesViewItem> headItems;
    private List<View> headerViews;
    private SeriesEpisodeAdapter seriesEpisodeAdapter;
    private SeriesTopicListAdapter topicListAdapter;
    private SeriesViewItem metaItem;
    private SeriesViewItem switchOrderViewItem;
    private SeriesView seriesView;

    private ImageView userAvaterImageView;

    private Series series;

    private ProgressDialog progressDialog;
    private ProgressDialog shareProgress;
    private PopupWindow popupWindow;

    private long selectedVideoPublishedTime;
    private String selectedVideoTitle;
    private String source;

    private ConfigShowApi<VideoPlayerSurvey> suveryMaxCountApi;
    private VideoPlayInfoApi videoPlayInfoApi;
    private VideoPlayerSurvey videoPlayerSurvey;

    private HHApiListLoader<Topic> topicListLoader;
    private TopicListApi topicListApi;
    private SeriesShowApi seriesShowApi;

    private boolean isRunning = false;

    /**
     * Registered with NetworkMgr in initData and removed in onDestroy. Every response it receives
     * is first checked against this activity's own API objects and then passed on to seriesView
     * and each head item, whichever API produced it.
     */
    private final NetworkMgr.OnApiCallFinishedListener apiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> response) {
            // Responses are matched by reference, not by type. Each play request replaces
            // videoPlayInfoApi, so only the response to the most recent request takes the play
            // branch; a response to an older request no longer matches.
            if (response.getApi() == seriesShowApi) {
                PageLoadTimeReportUtil.finishTrack("series", "loadData");
                // A failed or empty series response closes the page after the toast, because
                // nothing on it can be built without a Series.
                if (response.isSucceeded() && response.getData() != null) {
                    series = (Series)response.getData();
                    showSeries();
                } else {
                    Toast.makeText(getApplicationContext(), "您的网络好像不给力哦～", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else if (response.getApi() == videoPlayInfoApi) {
                PageLoadTimeReportUtil.finishTrack("series", "loadVideoPlayInfo");
                // progressDialog is created and shown in responsePlay before videoPlayInfoApi is
                // started, so it exists whenever this branch runs.
                progressDialog.dismiss();
                if (response.isSucceeded() && response.getData() != null) {
                    final VideoPlayInfo videoPlayInfo = (VideoPlayInfo)response.getData();
                    if (!TextUtils.isEmpty(videoPlayInfo.getAppPromotionTips()) && !TextUtils.isEmpty(videoPlayInfo.getAppPromotionUrl())) {
                        View view = getLayoutInflater().inflate(R.layout.video_copyrighted, null);
                        ((TextView)view.findViewById(R.id.Tips)).setText(videoPlayInfo.getAppPromotionTips());
                        AlertDialog.Builder builder = new AlertDialog.Builder(SeriesActivity.this);
                        builder.setView(view);
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        view.findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        view.findViewById(R.id.OK).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                OcherUtils.openUrl(SeriesActivity.this, videoPlayInfo.getAppPromotionUrl());
                                dialog.dismiss();
                            }
                        });
                    } else if (!TextUtils.isEmpty(videoPlayInfo.getCopyrightTips())) {
                        View view = getLayoutInflater().inflate(R.layout.video_copyrighted, null);
                        ((TextView)view.findViewById(R.id.Tips)).setText(videoPlayInfo.getCopyrightTips());
                        AlertDialog.Builder builder = new AlertDialog.Builder(SeriesActivity.this);
                        builder.setView(view);
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        view.findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        view.findViewById(R.id.OK).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startPlayer(videoPlayInfo);
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // With no tips to show, playback starts at once and the survey dialog is
                        // then considered; showSuveyDialog decides on its own whether it actually
                        // appears.
                        startPlayer(videoPlayInfo);
                        showSuveyDialog();
                    }
                } else {
                    // The failure toast depends on connectivity: no network gives the network
                    // message, while a reachable network gives the longer load-failure message.
                    if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        Toast.makeText(getApplicationContext(), "您的网络好像不给力哦～", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "片源载入失败...", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (response.getApi() == suveryMaxCountApi) {
                // The survey config is only stored here; it is read later by showSuveyDialog after
                // a play starts. If this response fails, videoPlayerSurvey stays null and no
                // survey is ever shown.
                if (response.isSucceeded() && response.getData() != null) {
                    videoPlayerSurvey = (VideoPlayerSurvey)response.getData();
                }
            }
            // Items get every response, including ones this activity already handled, so they can
            // react to their own API calls through the same listener.
            if (seriesView != null) {
                seriesView.onApiCallFinished(response);
            }
            if (headItems != null && headItems.size() > 0) {
                for (SeriesViewItem headItem : headItems) {
                    headItem.onApiCallFinished(response);
                }
            }
        }
    };

    /**
     * Read once in initData from the "Setting" preferences; when false, requestForVideoPlay asks
     * for confirmation before playing on a connection that is not Wi-Fi.
     */
    private boolean is3GAllowed;
    /**
     * selectedNum, selectedVideoPublishedTime and selectedVideoTitle are set by responsePlay and
     * read back by startPlayer when the play info arrives.
     */
    private int selectedNum = 0;
    /**
     * Starts at -1 so the first setHeaderAlpha(0) from initView differs from the cached value and
     * actually applies alpha 0.
     */
    private int headerAlpha = -1;
    /**
     * prefix begins as "series" and is replaced by the series view's GA prefix in showSeries;
     * category stays null until showSeries sets it.
     */
    private String prefix = "series", category;

    /**
     * Passes the current play info plus the episode fields recorded by responsePlay to
     * WebVideoActivity. It needs series to be loaded, which holds because play requests come only
     * from views built in showSeries.
     */
    private void startPlayer(VideoPlayInfo videoPlayInfo) {
        Intent intent = new Intent(getApplicationContext(), WebVideoActivity.class);
        intent.putExtra("videoPlayInfo", videoPlayInfo);
        intent.putExtra("seriesId", series.getId());
        intent.putExtra("episodeNumber", selectedNum);
        intent.putExtra("videoPublishedTime", selectedVideoPublishedTime);
        intent.putExtra("seriesName", series.getName());
        intent.putExtra("title", selectedVideoTitle);
        intent.putExtra("source", source);
        startActivity(intent);
    }

    /**
     * Callback surface handed to every SeriesView and item; through it items reach activity
     * methods such as playback, panel toggling, tracking and progress overlays.
     */
    private SeriesViewListener seriesViewItemListener = new SeriesViewListener() {
        @Override
        public void itemInitied(SeriesViewItem seriesViewItem) {
            // Topics load only once a SeriesStickTopicView reports itself initialized, which gives
            // the sticky topics a chance to be collected first so showAllTopic can exclude them.
            if (seriesViewItem instanceof SeriesStickTopicView) {
                showAllTopic();
            }
        }

        @Override
        public void onEvent(SeriesViewItemEvent event) {
            // While headItems is null or empty, including before showSeries runs, no event reaches
            // any item, the meta item or the switch-order item, and none of the switch cases below
            // run.
            if (headItems == null || headItems.size() == 0) return;
            for (SeriesViewItem headItem : headItems) {
                headItem.onEvent(event);
            }
            if (metaItem != null) {
                metaItem.onEvent(event);
            }
            if (switchOrderViewItem != null) {
                switchOrderViewItem.onEvent(event);
            }
            // The panel cases run after every item has seen the event, so items update their own
            // state before the activity changes visibility or the episode list.
            switch (event.getCode()) {
                case 5:
                    showEpisodes();
                    break;
                case 6:
                    hideEpisodes();
                    break;
                // An episode chosen elsewhere first switches the source silently, so the adapter
                // shows that source's list, and then plays the video on the episode adapter.
                case 7: {
                    Video video = (Video) event.getObject();
                    if (video != null && seriesEpisodeAdapter != null) {
                        setSelectedSource(video.getSource(), false);
                        seriesEpisodeAdapter.playVideo(video, false);
                    }
                    break;
                }
                // The download case calls seriesView.onDownload and then opens the episode panel
                // so the user can see the episode list.
                case 8:
                    seriesView.onDownload();
                    showEpisodes();
                    break;
                // After the order flips, the list scrolls to one row above the watched episode;
                // for example, a watching position of 6 selects row 5, and any position of 1 or
                // less selects row 0.
                case 11:
                    seriesEpisodeAdapter.switchOrder();
                    int position = seriesEpisodeAdapter.getWatchingVideoPosition();
                    position = Math.max(0, position - 1);
                    episodeListView.setSelection(position);
                    break;
                // String.valueOf turns a null object into the text "null", which is then handled
                // like any other source name.
                case 10:
                    String source = String.valueOf(event.getObject());
                    setSelectedSource(source, false);
                    break;
                case 12:
                    showClips();
                    break;
            }
        }

        @Override
        public void setVideoSource(String source) {
            // Sets the field directly, without the recoloring or adapter update that
            // setSelectedSource performs; a later setSelectedSource call with the same name then
            // returns early.
            SeriesActivity.this.source = source;
        }

        @Override
        public void trackEvent(String prefix, String action) {
            SeriesActivity.this.trackEvent(prefix, action);
        }

        @Override
        public void trackPageView(String page) {
            SeriesActivity.this.trackPageView(page);

            // Besides the regular page view, this counts a unique event per device ID under a key
            // carrying today's date in yyyyMMdd form, so repeated views on one day by one device
            // count once.
            CounterUtils.countUniqueEvent("series_ImageTopic", "pageView:"+(new SimpleDateFormat("yyyyMMdd"))
                .format(System.currentTimeMillis()), DeviceUtils.getDeviceId(getApplicationContext()));
        }

        @Override
        public void countEvent(String prefix, String action) {
            CounterUtils.countEvent(prefix, action);
        }

        @Override
        public void startActivity(Intent intent) {
            SeriesActivity.this.startActivity(intent);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            SeriesActivity.this.startActivityForResult(intent, requestCode);
        }

        @Override
        public void playVideo(List<String> videoIds, int selectedNum, long publishedTime, String title) {
            // The list becomes an array for requestForVideoPlay; only the first ID is ever
            // requested for play info.
            requestForVideoPlay(videoIds.toArray(new String[videoIds.size()]), selectedNum, publishedTime, title);
        }

        @Override
        public void showProgressNotification(String message) {
            SeriesActivity.this.showProgressNotification(message);
        }

        @Override
        public void hideProgressNotification() {
            SeriesActivity.this.hideProgressNotification();
        }

        @Override
        public void showToast(String message, int duration) {
            Toast.makeText(getApplicationContext(), message, duration).show();
        }

        @Override
        public void stickTopicAdded(Topic topic) {
            // The IDs collected here are handed to the topic adapter in showAllTopic; since it is
            // a set, adding the same topic twice has no effect.
            stickyTopicIds.add(topic.get_id());
        }
    };

    /**
     * Filled through stickTopicAdded and passed to the topic adapter through setDisplayedTopicIds
     * each time showAllTopic runs.
     */
    private Set<String> stickyTopicIds = new HashSet<String>();

    /**
     * Opens the episode panel over the topic list. It places the panel directly below the base
     * info block, freezes topic scrolling, swaps the create-topic bar for the source selector, and
     * hides the footer texts.
     */
    private void showEpisodes() {
        baseInfoView.findViewById(R.id.EpisodeSelectionIndicator).setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)episodeContainer.getLayoutParams();
        // The top margin uses baseInfoView.getBottom() at the moment of the call, so the panel
        // lines up with the header block's current laid-out position.
        params.setMargins(0, baseInfoView.getBottom(), 0, 0);
        episodeContainer.setLayoutParams(params);
        episodeContainer.setVisibility(View.VISIBLE);
        // Topic scrolling is disabled so the list under the panel stays still; hideEpisodes turns
        // it back on.
        topicListView.setScrollable(false);
        findViewById(R.id.createTopicLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.SourceSelectionContainer).setVisibility(View.VISIBLE);
        copyrightTipsView.findViewById(R.id.LoadingIndicatorText).setVisibility(View.GONE);
        copyrightTipsView.findViewById(R.id.CopyRightText).setVisibility(View.GONE);

        // Same positioning as the order switch: one row above the watched episode, clamped at row
        // 0.
        int position = seriesEpisodeAdapter.getWatchingVideoPosition();
        position = Math.max(0, position - 1);
        episodeListView.setSelection(position);
    }

    /**
     * Like showEpisodes, but it moves the arrow indicator to the clip button's left margin, leaves
     * the source selector hidden and does not scroll the list.
     */
    private void showClips() {
        View indicator = baseInfoView.findViewById(R.id.EpisodeSelectionIndicator);
        RelativeLayout.LayoutParams indicatorLayoutParams = (RelativeLayout.LayoutParams)indicator.getLayoutParams();
        indicatorLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.hs_series_up_arror_left_button_margin_left), 0, 0, 0);
        indicator.setLayoutParams(indicatorLayoutParams);
        indicator.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)episodeContainer.getLayoutParams();
        params.setMargins(0, baseInfoView.getBottom(), 0, 0);
        episodeContainer.setLayoutParams(params);
        episodeContainer.setVisibility(View.VISIBLE);
        topicListView.setScrollable(false);
        findViewById(R.id.createTopicLinearLayout).setVisibility(View.GONE);
        copyrightTipsView.findViewById(R.id.LoadingIndicatorText).setVisibility(View.GONE);
        copyrightTipsView.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
    }

    /**
     * Undoes both showEpisodes and showClips. The indicator's left margin set by showClips is not
     * reset here.
     */
    private void hideEpisodes() {
        baseInfoView.findViewById(R.id.EpisodeSelectionIndicator).setVisibility(View.GONE);
        episodeContainer.setVisibility(View.GONE);
        topicListView.setScrollable(true);
        findViewById(R.id.createTopicLinearLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.SourceSelectionContainer).setVisibility(View.GONE);
        copyrightTipsView.findViewById(R.id.LoadingIndicatorText).setVisibility(View.VISIBLE);
        copyrightTipsView.findViewById(R.id.CopyRightText).setVisibility(View.VISIBLE);
    }

    /**
     * Runs from showSeries because the desktop icon URL and the share actions need the loaded
     * series; popupWindow stays null until then, which onOptionsItemSelected checks.
     */
    private void bindMoreButton() {
        popupWindow = new PopupWindow(getApplicationContext());
        View popupView = inflater.inflate(R.layout.series_share_popup, null);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.AnimBottom);
        // The popup gets a transparent background drawable and is focusable. It is not
        // outside-touchable, and its dismiss listener hides the dim layer the open buttons show.
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        // popupShadow is shown by whichever button opens the popup and hidden only here, so every
        // way of closing the popup also removes the dim layer.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShadow.setVisibility(View.GONE);
            }
        });
        popupView.findViewById(R.id.ShareToWeibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeibo();
                trackEvent(prefix, category + "_share_to_weibo");
            }
        });
        popupView.findViewById(R.id.ShareToWeixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeixin();
                trackEvent(prefix, category + "_share_to_weixin");
            }
        });
        popupView.findViewById(R.id.ShareToQQ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	shareToQQ();
                trackEvent(prefix, category + "_share_to_qq");
            }
        });
        popupView.findViewById(R.id.ShareToQQZone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	shareToQQZone();
                trackEvent(prefix, category + "_share_to_qqzone");
            }
        });
        popupView.findViewById(R.id.shareToWeixinCircle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	shareToWeixinCircle();
                trackEvent(prefix, category + "_share_to_weixin_circle");
            }
        });
        popupView.findViewById(R.id.AddToDesktop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddToDesButtonClicked(series);
                trackEvent(prefix, category + "_add_to_desktop");
            }
        });
        ImageView addToDesktopIcon = (ImageView)popupView.findViewById(R.id.AddToDesktopIcon);
        // The same dimension is used for width and height, so a square image is requested; if the
        // series returns no URL, the icon keeps its layout default.
        String addToDesktopIconUrl = series.getImageUrl(
            (int)getResources().getDimension(R.dimen.hs_share_to_desktop_icon_size),
            (int)getResources().getDimension(R.dimen.hs_share_to_desktop_icon_size));
        if (!TextUtils.isEmpty(addToDesktopIconUrl)) {
            ImageLoader.getInstance().displayImage(addToDesktopIconUrl, addToDesktopIcon);
        }
        popupView.findViewById(R.id.Report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_up);
                popupWindow.dismiss();

                trackEvent(prefix, category + "_report");
            }
        });
        // The MoreButton is hidden by initView on smart-bar devices; there the Share menu item
        // opens this popup instead.
        findViewById(R.id.MoreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupShadow.setVisibility(View.VISIBLE);
                popupWindow.showAtLocation((View) findViewById(R.id.MainContainer), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                trackEvent(prefix, category + "_more");
            }
        });
    }

    /**
     * ProgressDialog.show with indeterminate false and cancelable true, so the user can back out
     * while the share SDK works.
     */
    private void showShareProgress() {
        shareProgress = ProgressDialog.show(this, "请稍候", "正在分享", false, true);
    }

    /**
     * The check covers callbacks that arrive when no dialog was ever created.
     */
    private void hideShareProgress() {
        if (shareProgress != null) {
            shareProgress.dismiss();
        }
    }
    
    /**
     * Does nothing when no template is configured for the key. Otherwise it fills placeholders
     * into the template and shares text plus a 240×320 cover image to Weibo.
     */
    private void shareToWeibo() {
        String content = UmengUtils.getStringValue(getApplicationContext(), "WEIBO_SHARING_SERIES_ORIGINAL", null);
        if (!TextUtils.isEmpty(content)) {
            // A follow count of 0 is shown as 1 because of Math.max; for example, template "%name
            // has %followCount fans" with count 0 becomes "<name> has 1 fans".
            content = content.replace("%followCount", String.valueOf(Math.max(1, series.getFollowCount())));
            content = content.replace("%name", series.getName());
            content = content.replace("%id", series.getId());
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setText(content);
            sp.setImageUrl(series.getImageUrl(240, 320));
            Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
            weibo.setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					// Each callback posts its work with runOnUiThread, so the toast and the dialog
					// dismissal run on the UI thread whichever thread the SDK calls back on.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_SHORT).show();
							hideShareProgress();
						}
					});
				}
				
				@Override
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
							hideShareProgress();
						}
					});
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							hideShareProgress();
						}
					});
				}
			});
            // The progress dialog is shown before share starts, so a callback that arrives quickly
            // still finds a dialog to dismiss.
            showShareProgress();
            weibo.share(sp);
        }
    }
    /**
     * Shares a web page card to a WeChat chat. The text comes from the configured template and the
     * link from the configured URL with %seriesId replaced.
     */
    private void shareToWeixin(){
        String content = UmengUtils.getStringValue(getApplicationContext(), "WX_SHARE_SERIES_CONTENT", null);
        if (!TextUtils.isEmpty(content)) {
            content = content.replace("%followCount", String.valueOf(Math.max(1, series.getFollowCount())));
            content = content.replace("%name", series.getName());
            String url = UmengUtils.getStringValue(getApplicationContext(), "WX_SHARE_SERIES_URL", null);
            // Without a configured URL, the fixed site address is used and no series ID is
            // inserted.
            if (TextUtils.isEmpty(url)) {
                url = "http://videoapp.example";
            } else {
                url = url.replace("%seriesId", series.getId());
            }
            Platform.ShareParams wp = new Platform.ShareParams();
            // SHARE_WEBPAGE sends a link card, so the 120×120 image serves as a thumbnail for the
            // URL.
            wp.setShareType(Platform.SHARE_WEBPAGE);
            wp.setText(content);
            wp.setUrl(url);
            wp.setImageUrl(series.getImageUrl(120, 120));
            Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
            wechat.setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_SHORT).show();
							hideShareProgress();
						}
					});
				}
				
				@Override
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
							hideShareProgress();
						}
					});
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							hideShareProgress();
						}
					});
				}
			});
            showShareProgress();
            wechat.share(wp);
        }
    }
    /**
     * Same template and URL as the chat share, but the filled content is set as the title rather
     * than the text for the moments post.
     */
    private void shareToWeixinCircle(){
        String content = UmengUtils.getStringValue(getApplicationContext(), "WX_SHARE_SERIES_CONTENT", null);
        if (!TextUtils.isEmpty(content)) {
            content = content.replace("%followCount", String.valueOf(Math.max(1, series.getFollowCount())));
            content = content.replace("%name", series.getName());
            String url = UmengUtils.getStringValue(getApplicationContext(), "WX_SHARE_SERIES_URL", null);
            if (TextUtils.isEmpty(url)) {
                url = "http://videoapp.example";
            } else {
                url = url.replace("%seriesId", series.getId());
            }
            Platform.ShareParams wp = new Platform.ShareParams();
            wp.setShareType(Platform.SHARE_WEBPAGE);
            wp.setTitle(content);
            wp.setUrl(url);
            wp.setImageUrl(series.getImageUrl(120, 120));
            Platform wechatMoment = ShareSDK.getPlatform(WechatMoments.NAME);
            wechatMoment.setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_SHORT).show();
							hideShareProgress();
						}
					});
					
				}
				
				@Override
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
							hideShareProgress();
						}
					});
					
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							hideShareProgress();
						}
					});
					
				}
			});
            wechatMoment.share(wp);
        }
    }
    /**
     * QQ share uses SHARE_TEXT with a title URL, a fixed title, site name and site URL, and the
     * same 240×320 cover size as Weibo.
     */
    private void shareToQQ(){
        String content = UmengUtils.getStringValue(getApplicationContext(), "QQ_SHARE_SERIES_CONTENT", null);
        if (!TextUtils.isEmpty(content)) {
            content = content.replace("%followCount", String.valueOf(Math.max(1, series.getFollowCount())));
            content = content.replace("%name", series.getName());
            String url = UmengUtils.getStringValue(getApplicationContext(), "QQ_SHARE_SERIES_URL", null);
            if (TextUtils.isEmpty(url)) {
                url = "http://videoapp.example";
            } else {
                url = url.replace("%seriesId", series.getId());
            }
            Platform.ShareParams qp = new Platform.ShareParams();
            qp.setShareType(Platform.SHARE_TEXT);
            qp.setText(content);
            qp.setTitleUrl(url);
            qp.setImageUrl(series.getImageUrl(240, 320));
            qp.setTitle("#火花影视大全#");
            qp.setSite("火花影视大全");
            qp.setSiteUrl("http://videoapp.example");
            Platform qq = ShareSDK.getPlatform(QQ.NAME);
            qq.setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_SHORT).show();
							hideShareProgress();
						}
					});
				}
				
				@Override
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
							hideShareProgress();
						}
					});
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							hideShareProgress();
						}
					});
				}
			});
            showShareProgress();
            qq.share(qp);
        }
    }
    /**
     * Builds the same parameters as shareToQQ and sends them to the QZone platform instead.
     */
    private void shareToQQZone(){
        String content = UmengUtils.getStringValue(getApplicationContext(), "QQ_SHARE_SERIES_CONTENT", null);
        if (!TextUtils.isEmpty(content)) {
            content = content.replace("%followCount", String.valueOf(Math.max(1, series.getFollowCount())));
            content = content.replace("%name", series.getName());
            String url = UmengUtils.getStringValue(getApplicationContext(), "QQ_SHARE_SERIES_URL", null);
            if (TextUtils.isEmpty(url)) {
                url = "http://videoapp.example";
            } else {
                url = url.replace("%seriesId", series.getId());
            }
            Platform.ShareParams qZonePara = new Platform.ShareParams();
            qZonePara.setShareType(Platform.SHARE_TEXT);
            qZonePara.setText(content);
            qZonePara.setTitleUrl(url);
            qZonePara.setImageUrl(series.getImageUrl(240, 320));
            qZonePara.setTitle("#火花影视大全#");
            qZonePara.setSite("火花影视大全");
            qZonePara.setSiteUrl("http://videoapp.example");
            Platform qZone = ShareSDK.getPlatform(QZone.NAME);
            qZone.setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_SHORT).show();
							hideShareProgress();
						}
					});
				}
				
				@Override
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
							hideShareProgress();
						}
					});
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							hideShareProgress();
						}
					});
				}
			});
            showShareProgress();
            qZone.share(qZonePara);
        }
    }

    /**
     * Picks the page strategy from the type-4 tags in order. The first tag whose name equals one
     * of the two literals decides between the movie and variety views; with no match, or no tag
     * list, the TV play view is used.
     */
    private SeriesView getSeriesView() {
        List<Tag> tags = series.getTagsOfType(4);
        if (tags != null) {
            for (Tag tag : tags) {
                if ("电影".equals(tag.getName())) {
                    return new SeriesMovieView(this, series, seriesViewItemListener);
                } else if ("综艺".equals(tag.getName())) {
                    return new SeriesVarietyView(this, series, seriesViewItemListener);
                }
            }
        }
        return new SeriesTVPlayView(this, series, seriesViewItemListener);
    }

    /**
     * Ends the full-page loading state from showLoadingNotification by fading its overlay and
     * making the main area, header and header shadow visible again.
     */
    private void hideLoadingNotification() {
        Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        fadeOut.setFillBefore(true);
        fadeOut.setFillAfter(true);
        findViewById(R.id.PopupLoadingNotification).setAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.LoadingIndicator).setAnimation(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.Main).setVisibility(View.VISIBLE);
        findViewById(R.id.Header).setVisibility(View.VISIBLE);
        findViewById(R.id.HeaderShadow).setVisibility(View.VISIBLE);
    }

    /**
     * Ends the operation overlay from showProgressNotification. Clearing isRunning lets the back
     * button close the page without the confirmation dialog.
     */
    private void hideProgressNotification(){
        isRunning = false;
        Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        fadeOut.setFillBefore(true);
        fadeOut.setFillAfter(true);
        findViewById(R.id.DownPopupLoadingNotification).startAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The overlay is hidden and Main shown only when the fade finishes, so the fade-out
            // stays visible.
            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.DownLoadingIndicator).setAnimation(null);
                findViewById(R.id.DownPopupLoadingNotification).setVisibility(View.GONE);
                findViewById(R.id.Main).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Must run after initView: loadSeries shows the loading overlay through views that initView
     * found.
     */
    private void initData() {
       
        SharedPreferences settings = getSharedPreferences("Setting", MODE_PRIVATE);
        is3GAllowed = settings.getBoolean("3G", false);

        // This local variable shadows the field; the intent's Series only supplies an ID, and the
        // field is filled from the API response instead.
        Series series = (Series)getIntent().getSerializableExtra("series");

        String seriesId = null;
        if (series != null && !TextUtils.isEmpty(series.getId())) {
            seriesId = series.getId();
        } else {
            seriesId = (String)getIntent().getSerializableExtra("seriesId");
        }

        // The listener is registered before any call starts, so responses to seriesShowApi and
        // suveryMaxCountApi reach it.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(apiCallFinishedListener);

        loadSeries(seriesId);

        // Viewing a series removes its ID from the stored updated-series set. A new Setting is
        // saved only when the ID was actually present, so an ID that is absent causes no write.
        Setting setting = DataMgr.getInstance().getSetting("Notification.UpdatedSeriesList");
        if (setting != null && setting.getValue() instanceof Set) {
            Set<String> updatedSeriesIds = (Set<String>)setting.getValue();
            if (updatedSeriesIds.contains(seriesId)) {
                updatedSeriesIds.remove(seriesId);
                setting = new Setting("Notification.UpdatedSeriesList", updatedSeriesIds);
                DataMgr.getInstance().updateSetting(setting);
            }

        }

        // The survey config is fetched on every page open; its result is stored by the listener
        // and used only after a play.
        suveryMaxCountApi = new ConfigShowApi<VideoPlayerSurvey>(VideoPlayerSurvey.class, "video_player_nps_survey_with_version");
        NetworkMgr.getInstance().startSync(suveryMaxCountApi);
    }

    /**
     * Called from showSeries once headItems and headerViews exist. It attaches the base info
     * block, each head item's view and the footer to topicListView.
     */
    private void initTopic() {
        topicListAdapter = new SeriesTopicListAdapter(this, prefix);
        topicListAdapter.setSeries(series);
        topicListAdapter.setShowRelatedObjectPrefix(false);
        topicListApi = new TopicListApi(0, 20);
        topicListApi.setRelatedObjectId(series.getId());
        topicListApi.setTypes(new int[]{ Topic.TYPE_NORMAL, Topic.TYPE_TIEBA });

        topicListView.addHeaderView(baseInfoView);
        if (headItems != null && headItems.size() > 0) {
            for (SeriesViewItem headItem : headItems) {
                View view = headItem.getView();
                headerViews.add(view);
                topicListView.addHeaderView(view);
            }
        }
        topicListView.addFooterView(copyrightTipsView);
        // The adapter is set after all headers and the footer are added; on older Android versions
        // ListView accepts headers only before setAdapter.
        topicListView.setAdapter(topicListAdapter);
    }

    /**
     * Looks up views, wires static click handlers and inflates the base info and footer blocks,
     * which later become list headers and footer in initTopic.
     */
    private void initView() {
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        header = findViewById(R.id.Header);
        headerShadow = findViewById(R.id.HeaderShadow);
        title = (TextView)findViewById(R.id.Title);
        // When OcherUtils.hasMeizuSmartBar() is true, the back and more buttons are hidden;
        // onCreateOptionsMenu then inflates a menu whose Share item opens the same popup.
        if (OcherUtils.hasMeizuSmartBar()) {
            findViewById(R.id.BtnBack).setVisibility(View.GONE);
            findViewById(R.id.MoreButton).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While a progress overlay is active (isRunning), leaving asks for
                    // confirmation; otherwise it finishes directly. The back event is tracked
                    // either way, even if the user then declines.
                    if (isRunning) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(SeriesActivity.this);
                        dialog.setTitle("警告").setMessage("强制退出将导致离线任务无法正常添加，确定退出？").setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                        });
                        dialog.setNegativeButton("不，谢谢", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialog.create().show();
                    } else finish();
                    trackEvent(prefix, category + "_back");
                }
            });
        }

        topicListView = (HHListView)findViewById(R.id.topicListView);

        episodeContainer = findViewById(R.id.EpisodeContainer);

        episodeListView = (HHListView)findViewById(R.id.episodeListView);

        switchOrderView = (FrameLayout)findViewById(R.id.SwitchOrderView);

        // Inflated without a parent because it is added to topicListView as a header in initTopic.
        baseInfoView = inflater.inflate(R.layout.series_basic_info, null);

        copyrightTipsView = inflater.inflate(R.layout.series_copy_right_tips, null);
        // The footer's status text is kept in a field so the topic loader's callbacks can update
        // it.
        loadingIndicator = (TextView)copyrightTipsView.findViewById(R.id.LoadingIndicatorText);

        TextView copyRightTextView = (TextView)copyrightTipsView.findViewById(R.id.CopyRightText);
        copyRightTextView.setText(Html.fromHtml("本节目视频服务由第三方网站提供，如有侵犯你的权益，请点击查看<font color='#ff5252'>版权通知</font>"));
        copyrightTipsView.findViewById(R.id.CopyRightText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PageActivity.class);
                intent.putExtra("title", "版权通知");
                intent.putExtra("pageUrl", "http://videoapp.example/page/video_copyright_issue/");
                startActivity(intent);
            }
        });

        //初始化评论前头像
        userAvaterImageView = (ImageView)findViewById(R.id.userAvaterImageView);

        findViewById(R.id.createTopicLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateTopicActivity();
            }
        });

        findViewById(R.id.createTopicEditText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateTopicActivity();
            }
        });

        // The container is filled by showVideoSourceSelection and recolored by setSelectedSource.
        videoSourceItemContainer = (LinearLayout)findViewById(R.id.videoSourceItemContainer);

        popupShadow = findViewById(R.id.PopupShadow);

        // Starts the header fully transparent; scrolling the topic list raises it through
        // setHeaderAlpha.
        setHeaderAlpha(0);
    }

    /**
     * Public, so it can also be called from outside; it shows the loading overlay and requests the
     * series with tag types 9 and 3 (at most 7 tags) plus preview and clip videos, and the
     * listener handles the response.
     */
    public void loadSeries(String seriesId) {
        showLoadingNotification();

        seriesShowApi = new SeriesShowApi(seriesId);
        seriesShowApi.setSeriesTagsT(new int[] { 9, 3 });
        seriesShowApi.setSeriesTagsLimit(7);
        seriesShowApi.setIncludePreviewVideo(true);
        seriesShowApi.setIncludeClipVideo(true);

        NetworkMgr.getInstance().startSync(seriesShowApi);
    }

    /**
     * Asks the launcher to add a home-screen shortcut that opens SplashActivity with this series'
     * ID. A series without a name only gets the failure toast.
     */
    private void onAddToDesButtonClicked(Series series){
        if (series != null && series.getName() != null) {
            Intent launchIntent = new Intent(getApplicationContext(), SplashActivity.class);
            launchIntent.putExtra("seriesId", series.getId());

            Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            addShortcutIntent.putExtra("android.intent.extra.shortcut.NAME", series.getName());
            int iconSize = (int) getResources().getDimension(android.R.dimen.app_icon_size);

            // Without a cover image view or a loaded drawable, the shortcut uses the app's
            // launcher icon resource.
            if(findViewById(R.id.Image)==null||((ImageView)findViewById(R.id.Image)).getDrawable()==null) {
                addShortcutIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                    Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher));
            }else{
                Drawable d = ((ImageView)findViewById(R.id.Image)).getDrawable();
                Bitmap bmp = ((BitmapDrawable)d).getBitmap();
                int w = bmp.getWidth();
                int h = bmp.getHeight();
                // An empty bitmap returns early, so neither the broadcast nor any toast happens.
                if(w <= 0 || h <= 0) {
                    return;
                }
                int inner_x = 0;
                int inner_y = 0;
                int inner_w = w;
                int inner_h = h;
                // Crops the centered square; a 300×400 cover gives inner_y = (400−300)/2 = 50 and
                // a 300×300 crop at (0, 50), while a 400×300 one gives inner_x = 50.
                if(w < h) {
                    inner_y = (h - w) / 2;
                    inner_h = w;
                } else {
                    inner_x = (w - h) / 2;
                    inner_w = h;
                }
                Bitmap newbmp = Bitmap.createBitmap(bmp, inner_x, inner_y, inner_w, inner_h);
                if(newbmp != null && !newbmp.isRecycled()) {
                    // The crop is scaled to the platform launcher icon size without filtering. The
                    // crop is recycled after scaling unless it is the cover itself or the scaled
                    // result, so only scaledBitmap goes into the intent.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(newbmp, iconSize, iconSize, false);
                    addShortcutIntent.putExtra("android.intent.extra.shortcut.ICON", scaledBitmap);
                    if (newbmp != bmp && newbmp != scaledBitmap) {
                        newbmp.recycle();
                    }
                    newbmp = null;
                } else {
                    addShortcutIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                        Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher));
                }
            }
            // The "duplicate" extra is false, and the launch intent is attached as the shortcut
            // target.
            addShortcutIntent.putExtra("duplicate", false);
            addShortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", launchIntent);
            sendBroadcast(addShortcutIntent);
            Toast.makeText(getApplicationContext(), R.string.series_add_dask_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.series_add_dask_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Order matters: the share SDK and page timing start first, the layout is set before initView
     * looks up views, and initData last starts the network calls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareSDK.initSDK(this);

        // The "open" timer is closed and "loadData" and "openComplete" started here; the listener
        // closes loadData and showSeries closes openComplete.
        PageLoadTimeReportUtil.init("series");
        PageLoadTimeReportUtil.finishTrack("series", "open");
        PageLoadTimeReportUtil.startTrack("series", "loadData");
        PageLoadTimeReportUtil.startTrack("series", "openComplete");

        setContentView(R.layout.series);

        // Only the exact extra value "push" counts as a push click.
        String pushIntent = getIntent().getStringExtra("pushIntent");
        if (pushIntent != null && pushIntent.equals("push")) {
            trackEvent("push", "click");
        }

        initView();
        initData();
    }

    /**
     * Sends event 9 to the items on each resume once the series is loaded; on the first resume the
     * series is usually still null, so nothing is sent.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (series!=null) {
            seriesViewItemListener.onEvent(new SeriesViewItemEvent(9));
        }
    }

    /**
     * Unregisters both NetworkMgr listeners, which are otherwise held by the NetworkMgr singleton,
     * and lets the meta item, head items and topic adapter release their own listeners.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        NetworkMgr.getInstance().removeOnApiCallFinishedListener(apiCallFinishedListener);

        if (topicListLoader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(topicListLoader);
        }

        if (metaItem != null) {
            metaItem.onDestroy();
        }

        if (headItems != null) {
            for (int i = 0; i < headItems.size(); ++i) {
                headItems.get(i).onDestroy();
            }
        }

        if (topicListAdapter != null) {
            topicListAdapter.removeOnApiCallFinishedListener();
        }
    }

    /**
     * Shows a cost warning only when 3G is not allowed, a network is available and it is not
     * Wi-Fi; with no network at all it goes straight to responsePlay, whose request then fails and
     * toasts.
     */
    private void requestForVideoPlay(String videoIds[], int selectedNum, long publishedTime, String title) {
        if (!is3GAllowed && NetworkUtils.isNetworkAvailable(getApplicationContext()) && !NetworkUtils.isWifiConnected(getApplicationContext())) {
            new AlertDialog.Builder(this)
                    .setTitle("警告")
                    .setMessage("您正在使用2G/3G网络,继续播放会产生流量费用")
                    .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            responsePlay(videoIds, selectedNum, publishedTime, title);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create().show();
        } else {
            responsePlay(videoIds, selectedNum, publishedTime, title);
        }

        // statNewUser runs on every play request, even if the user then cancels the cost warning.
        statNewUser();
    }

    /**
     * Records at most one market event per device, the first time the user plays on the same day
     * as first use; after that the cached marker makes this return at once.
     */
    private void statNewUser() {
        CachedData cachedData = CachedData.readFromDatabase("DeviceFirstDayPlayStated");
        if (cachedData != null) return;
        // Integer division and multiplication floor both times to the start of their epoch day,
        // which is midnight UTC; for example, 90000000 and 100000000 both floor to 86400000, so
        // they count as the same day.
        if (OcherUtils.getFirstUseTime()/86400000L*86400000L == System.currentTimeMillis()/86400000L*86400000L) {
            trackMarketEvent("user_today.installed_played.video");
            cachedData = new CachedData();
            cachedData.setData(true);
            cachedData.setUpdatedAt(System.currentTimeMillis());
            cachedData.save(DataMgr.getInstance(), "DeviceFirstDayPlayStated");
        }
    }

    /**
     * Requests play info for the first video ID and records local and server-side play statistics.
     * The listener then opens the player or a tips dialog.
     */
    @SuppressLint("InlinedApi")
	private void responsePlay(String[] videoIds, int selectedNum, long publishedTime, String title) {
        // An empty ID list does nothing: no dialog, no request and no statistics.
        if (videoIds.length == 0) return;
        this.selectedNum = selectedNum;
        selectedVideoPublishedTime = publishedTime;
        selectedVideoTitle = title;

        // Created once, lazily, with the device default dialog theme, and reused for later plays;
        // the listener dismisses it when play info returns.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog)); 
            progressDialog.setMessage("正在获取资源，请稍候...");
        }
        progressDialog.show();

        videoPlayInfoApi = new VideoPlayInfoApi(videoIds[0]);

        // The quality stored under this cache key is applied to the request; without a stored
        // value, the API's default is used.
        CachedData cachedData = CachedData.readFromDatabase("VideoPlayer.QualitySelection");
        if (cachedData != null) {
            videoPlayInfoApi.setQuality((Integer) cachedData.getData());
        }

        PageLoadTimeReportUtil.startTrack("series", "loadVideoPlayInfo");

        NetworkMgr.getInstance().startSync(videoPlayInfoApi);

        // Writes a local record at position 0 only when no record exists or it points at another
        // video, so replaying the same video keeps its saved position.
        VideoPlayRecord videoPlayRecord = VideoPlayRecordUtils.getLocalPlayRecord(series.getId());
        if (videoPlayRecord == null || videoPlayRecord.getVideoId() == null || !videoPlayRecord.getVideoId().equals(videoIds[0])) {
            VideoPlayRecordUtils.savePlayRecord(series.getId(), videoIds[0], 0);
        }

        NetworkMgr.getInstance().startSync(new VideoWatchApi(videoIds[0]));
        Context context = getApplicationContext();
        CountApi countApi = new CountApi();
        // Builds a count key like "AppName/AppVersion/prefix#category_source_play", with "N/A"
        // when no source has been chosen.
        countApi.addCount(context.getString(R.string.AppName)
            + "/" + context.getString(R.string.AppVersion)
            + "/" + prefix
            + "#" + category
            + "_" + (TextUtils.isEmpty(source) ? "N/A" : source)
            + "_play");
        countApi.addCount(context.getString(R.string.AppKey)
            + "/" + context.getString(R.string.AppVersion)
            + "#field:video_play_stat;video_id:" + videoIds[0] + ";key:play;from:series"
        );
        NetworkMgr.getInstance().startSync(countApi);
    }

    /**
     * Rebuilds the topic loader for the "all" group from page 0, excluding sticky topic IDs and
     * showing text display; it runs when a SeriesStickTopicView item reports it has initialized.
     */
    private void showAllTopic() {
        PageLoadTimeReportUtil.startTrack("series", "loadTopic");
        topicListApi.setImageOnly(false);
        topicListApi.setVideoOnly(false);
        // Before the loader is replaced, the previous one is unregistered, so at most one loader
        // receives topic responses.
        if (topicListLoader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(topicListLoader);
        }
        topicListAdapter.setDisplayType(SeriesTopicListAdapter.DISPLAY_TYPE_TEXT);
        topicListAdapter.setDisplayedTopicIds(stickyTopicIds);
        topicListAdapter.setTopicGroup("all");
        topicListAdapter.setCurrentPage(0);
        topicListLoader = new HHApiListLoader<Topic>(topicListAdapter, topicListView, topicListApi);
        topicListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                loadingIndicator.setText("正在加载...");
            }

            @Override
            public void onLoadingSucceeded() {
                // The "show all" event and the load timer fire only for the first page, not for
                // later pages loaded by scrolling.
                if (topicListAdapter.getListData().size() > 0 && topicListAdapter.getCurrentPage() == 0) {
                    trackEvent(prefix, "topic_show_all");
                }
                if (topicListAdapter.getCurrentPage() == 0) {
                    PageLoadTimeReportUtil.finishTrack("series", "loadTopic");
                }
            }

            @Override
            public void onLoadingFailed() {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            // The footer text depends on whether any topics were loaded at all.
            @Override
            public void onLoadingFinished() {
                if (topicListAdapter.getCount() > 0) {
                    loadingIndicator.setText("没有更多帖子了");
                } else {
                    loadingIndicator.setText("暂时还没有相关帖子啦~");
                }
            }
        });
        topicListLoader.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // The header fades in with the list's scroll offset, so the loader's scroll listener
            // drives setHeaderAlpha.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                setHeaderAlpha(topicListView.computeVerticalScrollOffset());
            }
        });
        // init is called before the loader is registered with NetworkMgr.
        topicListLoader.init();
        NetworkMgr.getInstance().addOnApiCallFinishedListener(topicListLoader);
    }

    /**
     * Maps the scroll offset onto header opacity over the first 80 px: offset 40 gives
     * round(40/80×255) = 128, and offset 100 gives 319, clamped to 255. Work is skipped when the
     * value matches the cached headerAlpha.
     */
    private void setHeaderAlpha(int verticalScrollOffset) {
        int alpha = Math.round(verticalScrollOffset/80f*255);
        alpha = Math.min(Math.max(0, alpha), 255);
        if (alpha != headerAlpha) {
            headerAlpha = alpha;
            // mutate keeps the alpha change on this header's drawable instead of a drawable state
            // that may be shared with other views using the same resource.
            header.getBackground().mutate().setAlpha(alpha);
            headerShadow.getBackground().setAlpha(alpha);
            title.setTextColor(title.getTextColors().withAlpha(alpha));
            // The header only captures clicks when fully opaque; below 255 it is set not
            // clickable.
            header.setClickable(alpha >= 255);
        }
    }

    /**
     * Request code 102 is the one onActivityResult handles by adding the returned topic to the
     * list.
     */
    private void showCreateTopicActivity() {
        Intent intent = new Intent(getApplicationContext(), NewTopicActivity.class);

        intent.putExtra("related_object_name", series.getName());
        intent.putExtra("related_object_id", series.getId());
        intent.putExtra("related_object_type", "series");
        startActivityForResult(intent, 102);

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_up);

        trackEvent(prefix, "topic.create.click" + (AccountManager.getInstance().isLogin() ? ".login" : ".unlogin"));
    }

    /**
     * Puts the meta item's view into the MetaView frame of the base info block; without a meta
     * item the frame stays empty.
     */
    private void showHeadMeta() {
        if (metaItem != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((FrameLayout)baseInfoView.findViewById(R.id.MetaView)).addView(metaItem.getView(), params);
        }
    }

    /**
     * The cover loads into baseInfoView's R.id.Image, which onAddToDesButtonClicked later reads
     * from to build the shortcut icon.
     */
    private void showImage() {
        String url = series.getImageUrl(DensityUtil.dip2px(getApplicationContext(), getResources().getDimension(R.dimen.hs_series_image_width)),
                                        DensityUtil.dip2px(getApplicationContext(), getResources().getDimension(R.dimen.hs_series_image_height)));
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().displayImage(url, (ImageView)baseInfoView.findViewById(R.id.Image));
        }
    }

    /**
     * Hides the main area, header and shadow with INVISIBLE, so the layout keeps its size while
     * the spinner rotates.
     */
    private void showLoadingNotification() {
        findViewById(R.id.PopupLoadingNotification).setAnimation(null);
        findViewById(R.id.LoadingIndicator).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
        findViewById(R.id.Main).setVisibility(View.INVISIBLE);
        findViewById(R.id.Header).setVisibility(View.INVISIBLE);
        findViewById(R.id.HeaderShadow).setVisibility(View.INVISIBLE);
    }

    /**
     * Sets isRunning, which makes the back button ask before leaving, and hides Main behind the
     * operation overlay with the given message.
     */
    private void showProgressNotification(String progressMessage){
        isRunning = true;
        findViewById(R.id.DownPopupLoadingNotification).setVisibility(View.VISIBLE);
        findViewById(R.id.DownPopupLoadingNotification).setAnimation(null);
        findViewById(R.id.DownLoadingIndicator).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
        findViewById(R.id.Main).setVisibility(View.INVISIBLE);
        ((TextView)findViewById(R.id.DownPopText)).setText(progressMessage);
    }
    /**
     * Builds the page from the loaded series. The strategy view must come first because prefix,
     * the adapters and the items all come from it; initTopic needs headItems and headerViews, and
     * bindMoreButton needs series.
     */
    private void showSeries() {
        PageLoadTimeReportUtil.startTrack("series", "render");
        VideoPlayRecordUtils.updateLocalPlayRecord(series);
        category = SeriesUtils.getCategory(series);
        seriesView = getSeriesView();
        prefix = seriesView.getGAPrefix();
        seriesEpisodeAdapter = seriesView.getEpisodeAdapter();
        if (seriesEpisodeAdapter != null) {
            episodeListView.setAdapter(seriesEpisodeAdapter);
        }
        switchOrderViewItem = seriesView.getSwitchOrderView();
        if (switchOrderViewItem != null) {
            switchOrderView.addView(switchOrderViewItem.getView());
        }
        metaItem = seriesView.getMetaItem();
        headItems = seriesView.getHeadItems();
        // A fresh list is created here so initTopic can add each head item's view to it.
        headerViews = new ArrayList<View>();

        title.setText(series.getName());
        ((TextView)baseInfoView.findViewById(R.id.SeriesTitle)).setText(series.getName());
        baseInfoView.findViewById(R.id.DownloadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seriesView != null) {
                    seriesView.onDownload();
                }
                
                trackEvent(prefix, category + "_download");
            }
        });

        showMetaInfo();
        showVideoSources();
        showVideoSourceSelection();
        showImage();
        showHeadMeta();
        showUserAvater();
        initTopic();
        bindMoreButton();

        // The loading overlay is removed only after everything is built, so a partially filled
        // page is never shown.
        hideLoadingNotification();

        PageLoadTimeReportUtil.finishTrack("series", "render");
        PageLoadTimeReportUtil.finishTrack("series", "openComplete");
    }

    /**
     * Joins up to four labels with " · ": the first region tag, the first year tag and the first
     * two type-11 tags; for example, one region, one year and three tags give four labels. The
     * text is hidden when there are none.
     */
    private void showMetaInfo() {
        List<Tag> regionTags = series.getTagsOfType(10);
        List<Tag> yearTags = series.getTagsOfType(8);
        List<Tag> tags = series.getTagsOfType(11);
        List<String> metas = new ArrayList<String>();
        if (regionTags.size() > 0) {
            metas.add(regionTags.get(0).getDisplayedName());
        }
        if (yearTags.size() > 0) {
            metas.add(yearTags.get(0).getDisplayedName());
        }
        for (int i = 0; i < 2 && i < tags.size(); ++i) {
            metas.add(tags.get(i).getDisplayedName());
        }
        
        if (metas.size() == 0) {
            baseInfoView.findViewById(R.id.MetaText).setVisibility(View.GONE);
        } else {
            ((TextView)baseInfoView.findViewById(R.id.MetaText)).setText(StringUtils.implode(metas, " · "));
        }
    }

    /**
     * Shows at most the first three source names; for example, five sources show "来源：" followed by
     * the first three joined with " / ".
     */
    private void showVideoSources() {
        if (series.getVideoSourceOrder() == null || series.getVideoSourceOrder().size() == 0) {
            baseInfoView.findViewById(R.id.SourceText).setVisibility(View.GONE);
            return;
        }
        List<String> videoSourceOrder = series.getVideoSourceOrder();
        videoSourceOrder = videoSourceOrder.subList(0, Math.min(3, videoSourceOrder.size()));
        ((TextView)baseInfoView.findViewById(R.id.SourceText)).setText("来源：" + StringUtils.implode(videoSourceOrder, " / "));
    }

    /**
     * Shows the survey only if the config has a URL, title and message and lists the current app
     * version, if it was neither viewed nor canceled for this version, and if the global display
     * count is below the maximum.
     */
    @SuppressLint("InlinedApi")
	private void showSuveyDialog() {
        if (videoPlayerSurvey == null
            || TextUtils.isEmpty(videoPlayerSurvey.getUrl())
            || TextUtils.isEmpty(videoPlayerSurvey.getTitle())
            || TextUtils.isEmpty(videoPlayerSurvey.getMessage())
            || !videoPlayerSurvey.getVersions().contains(getString(R.string.AppVersion))) {
            return;
        }

        // The viewed and canceled markers include the app version in their keys, so a new version
        // can ask again.
        CachedData cachedData = CachedData.readFromDatabase("Series.Video.Nps.Survey.Viewed" + getString(R.string.AppVersion));
        if (cachedData != null) {
            return;
        }

        cachedData = CachedData.readFromDatabase("Series.Video.Nps.Survey.Canceled" + getString(R.string.AppVersion));
        if (cachedData != null) {
            return;
        }

        // The display count key has no version suffix, so the maximum applies across all versions.
        cachedData = CachedData.readFromDatabase("Series.Video.Nps.Survey.Display.Count");
        int count = 0;
        if (cachedData != null) {
            count = (Integer)cachedData.getData();
        }
        // The count is incremented afterwards. With a max of 3, the dialog can show at stored
        // counts 0, 1 and 2, so three times in all.
        if (count >= videoPlayerSurvey.getMaxDisplayCount()) {
            return;
        }

        // The count is saved before the dialog is shown, so closing it with back or a touch
        // outside still uses one display.
        cachedData = new CachedData();
        cachedData.setData(++count);
        cachedData.setUpdatedAt(System.currentTimeMillis());
        cachedData.save(DataMgr.getInstance(), "Series.Video.Nps.Survey.Display.Count");

        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        alert.setTitle(videoPlayerSurvey.getTitle());
        alert.setMessage(videoPlayerSurvey.getMessage());
        // Confirming stores the viewed marker for this version and opens the survey URL in
        // PageActivity.
        alert.setPositiveButton("确认", new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int which) { 
                Intent intent = new Intent(getApplicationContext(), PageActivity.class);
                intent.putExtra("pageUrl", videoPlayerSurvey.getUrl());
                intent.putExtra("pageJumpInside", "true");

                CachedData cachedData = new CachedData();
                cachedData.setData("true");
                cachedData.setUpdatedAt(System.currentTimeMillis());
                cachedData.save(DataMgr.getInstance(), "Series.Video.Nps.Survey.Viewed" + getString(R.string.AppVersion));
                startActivity(intent);
            } 
        }); 
        // Only Cancel stores the canceled marker; other ways of closing the dialog store nothing
        // beyond the count.
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CachedData cachedData = new CachedData();
                cachedData.setData("true");
                cachedData.setUpdatedAt(System.currentTimeMillis());
                cachedData.save(DataMgr.getInstance(), "Series.Video.Nps.Survey.Canceled" + getString(R.string.AppVersion));
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Loads the logged-in account's avatar into the comment bar, with the default user image used
     * for an empty URL and while loading.
     */
    private void showUserAvater() {
        DisplayImageOptions options = ImageUtil.ROOT_OPTIONS.showImageForEmptyUri(R.drawable.user_default_image).
            showStubImage(R.drawable.user_default_image).displayer(new FadeInBitmapDisplayer(500)).
            displayer(new RoundedBitmapDisplayer(5)).build();
        ImageUtil.loadRoundBitmap(AccountManager.getInstance().getAvatarUrl(), userAvaterImageView, options);
    }

    /**
     * A menu is inflated only on smart-bar devices; elsewhere the same actions live in the
     * on-screen buttons.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (OcherUtils.hasMeizuSmartBar()) {
            mSherlock.getMenuInflater().inflate(R.layout.series_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.Share:
                // Before the series loads, popupWindow is null and the Share item does nothing.
                if (popupWindow == null) break;
                popupShadow.setVisibility(View.VISIBLE);
                popupWindow.showAtLocation((View) findViewById(R.id.MainContainer), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                trackEvent(prefix, category + "_more");
                break;
        }
        // Every selection, handled or not, invalidates the menu.
        mSherlock.dispatchInvalidateOptionsMenu();
        return true;
    }

    /**
     * Handles results from screens started by this activity or by items through the listener. Each
     * branch needs a non-null data intent and RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 101, the returned topic updates its comment count in the list and is also
        // sent to the items as event 3.
        if (data != null && requestCode == 101 && resultCode == RESULT_OK) {
            final Topic topic = (Topic)data.getSerializableExtra("topic");
            if (topic != null) {
                topicListAdapter.updateTopicCommentCount(topic);

                SeriesViewItemEvent seriesViewItemEvent = new SeriesViewItemEvent(3);
                seriesViewItemEvent.setObject(topic);
                seriesViewItemListener.onEvent(seriesViewItemEvent);
            }
        } else if (data != null && requestCode == 104 && resultCode == RESULT_OK) {
            // For request 104, the returned character is sent to the items as event 4; nothing in
            // the activity itself changes.
            final tv.renvalio.android.data.Character character = (tv.renvalio.android.data.Character)data.getSerializableExtra("character");
            if (character != null) {
                SeriesViewItemEvent seriesViewItemEvent = new SeriesViewItemEvent(4);
                seriesViewItemEvent.setObject(character);
                seriesViewItemListener.onEvent(seriesViewItemEvent);
            }
        } else if (data != null && requestCode == 102 && resultCode == RESULT_OK) {
            // For request 102, from showCreateTopicActivity, the new topic is added to the
            // adapter.
            final Topic topic = (Topic)data.getSerializableExtra("topic");
            if (topic != null) {
                topicListAdapter.addData(topic);
            }
            // Scrolls to the row just after the headers, even when no topic came back.
            topicListView.smoothScrollToPosition(topicListView.getHeaderViewsCount() + 1);
        }
    }

    /**
     * Holds one TextView per source name, in source order; setSelectedSource finds the selected
     * one by comparing text.
     */
    private LinearLayout videoSourceItemContainer;

    /**
     * Rebuilds the selector from the series' source order, each item selecting its source on
     * click, then selects the first source without tracking. A null order leaves the container
     * untouched.
     */
    private void showVideoSourceSelection() {
        List<String> videoSourceOrder = series.getVideoSourceOrder();

        if (videoSourceOrder == null) return;
        videoSourceItemContainer.removeAllViews();

        for(int i = 0; i < videoSourceOrder.size(); i++) {
            final String videoSource = videoSourceOrder.get(i);

            TextView videoSourceItem = new TextView(getApplicationContext());
            videoSourceItem.setText(videoSource);
            videoSourceItem.setTextColor(getResources().getColor(R.color.hs_grey));
            videoSourceItem.setPadding((int) getResources().getDimension(R.dimen.hs_series_source_text_padding), 0, (int) getResources().getDimension(R.dimen.hs_series_source_text_padding), 0);
            videoSourceItem.setTextSize(DensityUtil.px2dip(getApplicationContext(), getResources().getDimension(R.dimen.hs_series_source_text_size)));
            videoSourceItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedSource(videoSource, true);
                }
            });
            videoSourceItemContainer.addView(videoSourceItem);
        }

        if (videoSourceOrder.size() > 0) {
            setSelectedSource(videoSourceOrder.get(0), false);
        }
    }

    /**
     * Returns early when the source is unchanged, so clicking the current source neither tracks
     * nor recolors; a null current source always lets the change through.
     */
    private void setSelectedSource(String source, boolean isUserClick) {
        if (this.source != null && this.source.equals(source)) return;

        if (isUserClick) {
            // Only user clicks are tracked, with both the old and the new source names in the
            // event text.
            trackEvent(prefix, "switch videosource from " + this.source + " to " + source);
        }

        this.source = source;

        // Recolors every item by text: with sources "a" and "b", selecting "b" makes the "b" item
        // black and the "a" item grey.
        for (int i = 0; i < videoSourceItemContainer.getChildCount(); i++) {
            TextView videoSourceItem = (TextView) (videoSourceItemContainer.getChildAt(i));
            int color = getResources().getColor(R.color.hs_grey);
            if (videoSourceItem.getText().toString().equals(source))
                color = getResources().getColor(R.color.hs_black);
            videoSourceItem.setTextColor(color);
        }

        // The episode adapter gets the new source only once showSeries has created it.
        if (seriesEpisodeAdapter != null) {
            seriesEpisodeAdapter.setSource(source);
        }
    }

    private TextView loadingIndicator;
}
