/*
 * Runs the home screen: one tab container (key 0 holds a ChannelFragment), the Mine, Search and
 * Settings buttons, an update-count badge and launch statistics. onCreate builds the fragment map
 * and wires the buttons. onResume picks the tab to show: the one from an intent saved by
 * onNewIntent, or the series tab on first resume. It then refreshes the badge from the
 * Notification.UpdatedSeriesCount setting, which the Mine button resets to 0. The back key goes
 * through a two-press exit guarded by a static flag.
 */
package tv.renvalio.android.ocher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import in.renvalio.peterson.misc.DeviceUtils;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.Timer;
import java.util.TimerTask;

import tv.renvalio.android.api.UniqueCountApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.misc.VideoPlayerLogUtils;
import tv.renvalio.android.ocher.view.ChannelFragment;

public class HomeActivity extends BaseActivity {
    /**
     * Static, so it outlives this instance: true only during the 2-second window after a first
     * back press.
     */
    private static Boolean isExit = false;

    public static final String HOME_TAB_INDEX = "home_tab_index";

    private static final int TAB_INVALID = -1;
    public static final int TAB_SERIES = 0;

    /**
     * Maps tab keys to the event label sent by showTabs; a key missing here makes get return null.
     */
    private static final SparseArray<String> TAB_GA_EVENT_MAPPING = new SparseArray<String>() {{
        put(0, "series");
    }};

    /**
     * Keyed by tab constant; showTabs walks it to add or show the chosen fragment and hide the
     * others.
     */
    private SparseArray<Fragment> fragments;

    /**
     * Holds the intent from onNewIntent until onResume reads its tab index and clears it, so each
     * intent switches tabs only once.
     */
    private Intent newIntent = null;

    /**
     * Starts as TAB_INVALID so the first onResume always shows a tab; afterwards it lets showTabs
     * skip repeat requests.
     */
    private int currentTab = TAB_INVALID;

    private TextView tabMyNotificationCountTextView;

    /**
     * The first call sets isExit and arms a timer; a second call while it is still set finishes
     * the activity and ends the process.
     */
    private void exitBy2Click() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // After 2000 ms the task clears the flag and cancels its own timer, so a later single
            // press starts the cycle again.
            final Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                    tExit.cancel();
                }
            }, 2000); // 2秒后重置退出标记
        } else {
            // finish() runs first so the overridden finish can upload player logs, then
            // System.exit(0) ends the process.
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);

        // A seriesId extra opens SeriesActivity straight away; home setup still continues below,
        // so this activity stays underneath.
        if (this.getIntent().getStringExtra("seriesId") != null) {
            String seriesId = this.getIntent().getStringExtra("seriesId");
            Intent intent = new Intent(this, SeriesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("seriesId", seriesId);
            startActivity(intent);
        }

        fragments = new SparseArray<>();

        fragments.put(0, new ChannelFragment());

        // When no device id can be read, a unique-count event is sent with whatever getDeviceId
        // returns.
        if (!DeviceUtils.couldGetDeviceId(getApplicationContext())) {
            UniqueCountApi uniqueCountApi = new UniqueCountApi();
            uniqueCountApi.add("DeviceIdNotAchievable", DeviceUtils.getDeviceId(getApplicationContext()));
            NetworkMgr.getInstance().startSync(uniqueCountApi);
        }

        tabMyNotificationCountTextView = (TextView) findViewById(R.id.TabMyNotificationCount);
        findViewById(R.id.MineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MineActivity.class);
                startActivity(intent);

                // Opening Mine counts as seeing the updates, so the stored count goes back to 0
                // and the badge is removed from layout.
                Setting updatedSeriesCountSetting = new Setting("Notification.UpdatedSeriesCount", 0);
                DataMgr.getInstance().updateSetting(updatedSeriesCountSetting);

                tabMyNotificationCountTextView.setVisibility(View.GONE);

                trackEvent("home", "mine.click");
            }
        });
        findViewById(R.id.SearchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                intent.putExtra("searchManually", true);
                startActivity(intent);
                trackEvent("home", "search.click");
            }
        });
        findViewById(R.id.SettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                trackEvent("home", "setting.click");
            }
        });

        // Both checks read the stored first-use time; statNewUser records it on the first launch,
        // so statNextDayLaunch only matches from the next calendar day.
        statNewUser();
        statNextDayLaunch();

        trackPageView("home");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens settings but still falls through to the superclass; the back key is
        // consumed by returning true.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stored here; the tab switch waits for onResume, which follows a new intent.
        newIntent = intent;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An intent without HOME_TAB_INDEX falls back to TAB_SERIES.
        if (newIntent != null) {
            showTabs(newIntent.getIntExtra(HOME_TAB_INDEX, TAB_SERIES));
            newIntent = null;
        } else {
            if (currentTab == TAB_INVALID)
                showTabs(TAB_SERIES);
        }

        // A missing setting or a non-Integer value counts as 0 and hides the badge.
        Setting updatedSeriesCountSetting = DataMgr.getInstance().getSetting("Notification.UpdatedSeriesCount");
        Integer updatedSeriesCount = 0;
        if (updatedSeriesCountSetting != null && updatedSeriesCountSetting.getValue() instanceof Integer)
            updatedSeriesCount = (Integer) updatedSeriesCountSetting.getValue();
        if (updatedSeriesCount > 0) {
            // Counts above 99 are capped in the label: 150 shows "99+", 7 shows "7".
            tabMyNotificationCountTextView.setText(updatedSeriesCount > 99 ? "99+" : "" + updatedSeriesCount);
            tabMyNotificationCountTextView.setVisibility(View.VISIBLE);
        } else
            tabMyNotificationCountTextView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish path, including the double back exit, uploads the player logs after the
        // superclass call.
        VideoPlayerLogUtils.upload();
    }

    public void showTabs(int tab) {
        // Asking for the tab already shown does nothing, not even the tracking event.
        if (tab != currentTab) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // One transaction covers every fragment: the matching key is shown, or added to
            // R.id.Main the first time; any other added fragment is hidden.
            for (int index = 0; index < fragments.size(); index ++)
                if (fragments.keyAt(index) == tab) {
                    if (fragments.get(index).isAdded())
                        fragmentTransaction.show(fragments.get(index));
                    else
                        fragmentTransaction.add(R.id.Main, fragments.get(index));

                    // The visible hint follows the show/hide state so fragments can tell whether
                    // they are on screen.
                    fragments.get(index).setUserVisibleHint(true);
                }
                else if (fragments.get(index).isAdded()) {
                    fragmentTransaction.hide(fragments.get(index));
                    fragments.get(index).setUserVisibleHint(false);
                }
            // currentTab is updated only after the commit is queued; the event label comes from
            // TAB_GA_EVENT_MAPPING.
            fragmentTransaction.commit();

            currentTab = tab;

            trackEvent("home", TAB_GA_EVENT_MAPPING.get(tab));
        }
    }

    private void statNewUser() {
        long firstUseTime = OcherUtils.getFirstUseTime();
        // 0 means no first-use time is stored yet; recording it after the event means the install
        // event fires only once.
        if (firstUseTime == 0) { // use it first time
            trackMarketEvent("user_today.installed");
            OcherUtils.recordFirstUseTime();
        }
    }

    private void statNextDayLaunch() {
        CachedData statedCachedData = CachedData.readFromDatabase("DeviceNextDayStated");
        // Integer division by 86400000 (ms per day) rounds both times down to the start of their
        // UTC day; for example a first use at 90,000,000 ms gives 86,400,000, and now 180,000,000
        // gives 172,800,000 minus 86,400,000, also 86,400,000, so the event fires. The
        // DeviceNextDayStated record makes it fire at most once.
        if (statedCachedData == null && OcherUtils.getFirstUseTime() / 86400000 * 86400000 == System.currentTimeMillis() / 86400000 * 86400000 - 86400000) {
            // 首次使用日期为前一天（按整日比较）
            trackMarketEvent("user_yesterday.installed");
            // Saving this record under DeviceNextDayStated makes the null check above fail on
            // later launches.
            CachedData cachedData = new CachedData();
            cachedData.setData(true);
            cachedData.setUpdatedAt(System.currentTimeMillis());
            cachedData.save(DataMgr.getInstance(), "DeviceNextDayStated");
        }
    }
}
