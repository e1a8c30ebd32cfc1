/*
 * Shows the web page of a video in a WebView and hands off to VideoPlayerActivity when the video
 * can be played in the app. onCreate reads the play info and episode details from the intent,
 * finishing at once if no play info was given; when sections exist it either schedules the player
 * to open after 500 ms or waits for the play button. showVideoPlayer forwards the same extras to
 * the player and finishes this activity, and onDestroy releases the WebView.
 */
package tv.renvalio.android.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import tv.renvalio.android.data.Video;
import tv.renvalio.android.data.VideoPlayInfo;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;

public class WebVideoActivity extends BaseActivity {

    private static final long START_VIDEO_PLAYER_DELAY_TIME = 500;
    private static final int START_VIDEO_PLAYER_ACTIVITY = 0;
    private static final String GA_PREFIX = "webVideo";
    /**
     * Sent with every page load so each request carries this X-REQUESTED-WITH value.
     */
    private static final Map<String, String> HEADER =  new HashMap<String, String>() {{
		put("X-REQUESTED-WITH", "com.android.browser");
	}};
	/**
	 * Static handler; the target activity travels as msg.obj, and the isFinishing check stops a
	 * delayed message from opening the player after the user has left.
	 */
	private static Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
            if (msg.obj instanceof WebVideoActivity) {
            	WebVideoActivity activity = (WebVideoActivity) msg.obj;
                if (activity.isFinishing()) {
                    return;
                }

            	switch (msg.what) {
            	case START_VIDEO_PLAYER_ACTIVITY:
            		activity.showVideoPlayer();
            		break;
            	default:
            		break;
            	}
            }
    	}
    };

	private WebView webView;
	private Video video;
	private VideoPlayInfo videoPlayInfo;
	private String seriesId;
	private int episodeNumber;
	private long videoPublishedTime;
    private String seriesName;
    private String title;
    private String source;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_video);
		
		// Missing numeric extras default to -1 and are forwarded as they are to the player.
		videoPlayInfo = (VideoPlayInfo) getIntent().getSerializableExtra("videoPlayInfo");
		seriesId = getIntent().getStringExtra("seriesId");
		episodeNumber = getIntent().getIntExtra("episodeNumber", -1);
		videoPublishedTime = getIntent().getLongExtra("videoPublishedTime", -1);

        seriesName = getIntent().getStringExtra("seriesName");
        title = getIntent().getStringExtra("title");
        source = getIntent().getStringExtra("source");
        boolean forceShowWeb = getIntent().getBooleanExtra("forceShowWeb", false);
		
		// Without play info nothing is set up, so webView stays null and no page-view event is
		// sent.
		if (videoPlayInfo == null) {
			finish();
		} else {
            webView = (WebView) findViewById(R.id.Web);
            if (OcherUtils.hasMeizuSmartBar()) {
                findViewById(R.id.BtnBack).setVisibility(View.GONE);
            } else {
                findViewById(R.id.BtnBack).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            // No sections means nothing to play in the app, so the play button is hidden and no
            // auto-start is scheduled.
            if (videoPlayInfo.getSections() == null || videoPlayInfo.getSections().length <= 0) {
                findViewById(R.id.PlayButton).setVisibility(View.GONE);
            } else {
                // Auto-start needs isPlayDirectly and no forceShowWeb flag; after 500 ms the
                // message carrying this activity reaches the static handler.
                if (!forceShowWeb && videoPlayInfo.isPlayDirectly()) {
                    handler.sendMessageDelayed(handler.obtainMessage(START_VIDEO_PLAYER_ACTIVITY, this), START_VIDEO_PLAYER_DELAY_TIME);
                }
                findViewById(R.id.PlayButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showVideoPlayer();
                    }
                });
            }

			// The page is shown only for a non-empty page URL; otherwise the WebView stays empty
			// but the play button still works.
			if (!TextUtils.isEmpty(videoPlayInfo.getVideoPageUrl())) {
                ((TextView) findViewById(R.id.Url)).setText(videoPlayInfo.getVideoPageUrl());
				webView.loadUrl(videoPlayInfo.getVideoPageUrl(), HEADER);
	            webView.getSettings().setJavaScriptEnabled(true);
	            // Plugin state exists from API level 8, hence the version check.
	            if (Build.VERSION.SDK_INT >= 8) {
	            	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	            }
	    		// Web databases go in the app-private database directory, alongside the DOM
	    		// storage enabled below.
	    		String databasePath = this.getApplication().getDir("database", Context.MODE_PRIVATE).getPath();
	    		webView.getSettings().setBuiltInZoomControls(true);
	    		webView.getSettings().setSupportZoom(true);
	    		webView.getSettings().setUseWideViewPort(true);
	    		webView.getSettings().setLoadWithOverviewMode(true);
	    		webView.getSettings().setDatabaseEnabled(true);
	    		webView.getSettings().setDatabasePath(databasePath);
	    		webView.getSettings().setDomStorageEnabled(true);
	    		webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
	            webView.setWebViewClient(new WebViewClient() {
	                @Override
	                public boolean shouldOverrideUrlLoading(WebView view, String url)
	                {
	                    // Each link is loaded in this same WebView with HEADER attached; returning
	                    // true tells the WebView not to load the URL itself.
	                    view.loadUrl(url, HEADER);
	                    return true;
	                }
	            });
            }

            // Sends a page-view event named with the AppVersion text plus /webVideo.
            trackPageView(GA_PREFIX);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// webView stays null when the activity finished early without play info
		if (webView != null) {
			((ViewGroup) webView.getParent()).removeAllViews();
	        webView.destroy();
		}
	}

	/**
	 * Passes on every extra read in onCreate and finishes this page, so going back from the player
	 * skips it.
	 */
	private void showVideoPlayer() {
		Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
		intent.putExtra("videoPlayInfo", videoPlayInfo);
		intent.putExtra("seriesId", seriesId);
		intent.putExtra("episodeNumber", episodeNumber);
		intent.putExtra("videoPublishedTime", videoPublishedTime);
        intent.putExtra("seriesName", seriesName);
        intent.putExtra("title", title);
        intent.putExtra("source", source);
		
		startActivity(intent);
		
		finish();
	}
}
