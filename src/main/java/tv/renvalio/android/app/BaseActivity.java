/*
 * Provides the common base for the app's activities: shared image-loader setup, action-bar menu
 * routing and analytics reporting. The first onCreate in the process configures the ImageLoader
 * singleton, guarded by a static flag so later activities skip it. Framework menu callbacks are
 * handed to the ActionBarSherlock wrapper, which calls back the overloads taking its own Menu and
 * MenuItem types for subclasses to override. Lifecycle hooks report to MobclickAgent and
 * EasyTracker, and the track methods build event names prefixed with the AppVersion string
 * resource.
 */
package tv.renvalio.android.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.ActionBarSherlock.OnCreateOptionsMenuListener;
import com.actionbarsherlock.ActionBarSherlock.OnOptionsItemSelectedListener;
import com.actionbarsherlock.ActionBarSherlock.OnPrepareOptionsMenuListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Map;

import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;

public abstract class BaseActivity extends FragmentActivity implements OnCreateOptionsMenuListener, 
	OnOptionsItemSelectedListener, OnPrepareOptionsMenuListener {

	/**
	 * Static, so it stays true across activities for the whole process and only the first activity
	 * created configures the loader.
	 */
	private static boolean managersInitialized = false;
	private static String TAG = BaseActivity.class.getName();

	/**
	 * Created in the field initializer, before onCreate, so the smart-bar setup in onCreate can
	 * already use it.
	 */
	protected ActionBarSherlock mSherlock = ActionBarSherlock.wrap(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!managersInitialized) {
            managersInitialized = true;

            // Cached image files go in the image/ directory returned by StorageUtils.
            File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "image/");
            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
            // Decoded images in memory are capped at 480x800 and disc copies saved as PNG at
            // quality 75; two low-priority threads download in FIFO order, the memory cache holds
            // 2*1024*1024 = 2,097,152 bytes, the disc cache at most 2048 files, and downloads use
            // a 10000 ms connect and 30000 ms read timeout.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .memoryCacheExtraOptions(480, 800)
                    .discCacheExtraOptions(480, 800, Bitmap.CompressFormat.PNG, 75, null)
                    .threadPoolSize(2)
                    .threadPriority(Thread.MIN_PRIORITY)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                    .discCache(new FileCountLimitedDiscCache(cacheDir, 2048))
                    .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .imageDownloader(new BaseImageDownloader(getApplicationContext(), 10000, 30000))
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .defaultDisplayImageOptions(defaultDisplayImageOptions)
                    .build();
            imageLoader.init(config);
        }

        // Registers this activity with MobclickAgent's error reporting.
        MobclickAgent.onError(this);

		// requestFeature must run before any content view is set, so a subclass has to call
		// setContentView only after super.onCreate, as WebVideoActivity does; when the check holds
		// the action bar is split and hidden at start.
		if (hasMeizuSmartBar()) {
		    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		    mSherlock.setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
			mSherlock.getActionBar().hide();
		}
    }

	/**
	 * Protected so a subclass can change when the smart-bar layout applies; by default it defers
	 * to OcherUtils.
	 */
	protected boolean hasMeizuSmartBar() {
		return OcherUtils.hasMeizuSmartBar();
	}

	/**
	 * Framework menu callbacks go to mSherlock, which calls the overloads taking its own menu
	 * types through the listener interfaces this class implements.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mSherlock.dispatchCreateOptionsMenu(menu);
	}

	/**
	 * Default returns true so the menu is shown; subclasses override this overload to fill it.
	 */
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mSherlock.dispatchOptionsItemSelected(item);
	}

	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		return true;
	}

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

	/**
	 * Final so subclasses cannot bypass the dispatch to mSherlock; they override the overload
	 * below instead.
	 */
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		return mSherlock.dispatchPrepareOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return true;
	}

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onStart() {
    	super.onStart();
    	EasyTracker.getInstance(getApplicationContext()).activityStart(this);
    }

    @Override
    public void onStop() {
    	super.onStop();
    	EasyTracker.getInstance(getApplicationContext()).activityStop(this);
    }

	/**
	 * For errorType "net" the event category is the AppVersion text followed by /error/net, with
	 * an empty action and label.
	 */
	public void trackError(String errorType) {
		EasyTracker.getInstance(getApplicationContext()).send(
				MapBuilder.createEvent(
						new StringBuilder(getString(R.string.AppVersion))
								.append("/error/")
								.append(errorType)
								.toString(),
						"",
						"",
						null)
						.build());
    }

	/**
	 * Example: view "home" and action "play" give the category AppVersion plus /click and the
	 * action home_play.
	 */
	public void trackEvent(String view, String action) {
		String category = getString(R.string.AppVersion) + "/click";
    	String onPageAction = new StringBuilder(view)
				.append("_")
				.append(action)
				.toString();
    	Log.d(TAG, "Tracking event: " + category + " / " + onPageAction);
    	EasyTracker.getInstance(getApplicationContext()).send(
			MapBuilder.createEvent(
					category,
					onPageAction,
					null,
					null)
					.build());
	}

    /**
     * The three overloads pass through to LewaAnalytics.onEvent with the application context,
     * adding a parameter map or a label when given.
     */
    public void trackLewaEvent(String eventId) {
        LewaAnalytics.onEvent(getApplicationContext(), eventId);
    }

    public void trackLewaEvent(String eventId, Map<String, String> params) {
        LewaAnalytics.onEvent(getApplicationContext(), eventId, params);
    }

    public void trackLewaEvent(String eventId, String label) {
        LewaAnalytics.onEvent(getApplicationContext(), eventId, label);
    }

	/**
	 * The channel comes from the UMENG_CHANNEL entry of the application's manifest meta-data,
	 * converted with String.valueOf so a non-string value still yields text.
	 */
	public void trackMarketEvent(String action) {
		String umengChannel = null;
		try {
			ApplicationInfo appi = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			Object channel = appi.metaData == null ? null : appi.metaData.get("UMENG_CHANNEL");
			umengChannel = channel == null ? null : String.valueOf(channel);
		} catch (NameNotFoundException e) {}
		// This is null when the lookup failed or there is no meta-data or UMENG_CHANNEL key, so
		// those cases and an empty value all become "n/a".
		if (TextUtils.isEmpty(umengChannel)) {
			umengChannel = "n/a";
		}
		// For channel "store" the category is promotion/, the AppVersion text, then /store; the
		// action is passed through unchanged.
		String category = "promotion/" + getString(R.string.AppVersion) + "/" + umengChannel;
    	Log.d(TAG, "Tracking market event: " + category + " / " + action);
		EasyTracker.getInstance(getApplicationContext()).send(
				MapBuilder.createEvent(
						category,
						action,
                        null,
                        null)
                        .build());
	}
	
	/**
	 * For viewName "webVideo" the category is the AppVersion text plus /webVideo and the action is
	 * always "pageView", so page views are sent as events.
	 */
	public void trackPageView(String viewName) {
        String action = new StringBuilder(getString(R.string.AppVersion))
                .append("/")
                .append(viewName)
                .toString();
		Log.d(TAG, "Tracking page view: " + action);
		EasyTracker.getInstance(getApplicationContext()).send(MapBuilder
				.createEvent(
						action,
						"pageView",
						null,
						null)
						.build());
	}
}
