/*
 * Checks app start-up under Robolectric: the services started when the application is created, the
 * splash handing over to home, the desktop shortcut being broadcast once, and a series shortcut
 * opening that series over home. The first test reads the started services and install-shortcut
 * broadcasts from the application shadow. It then builds a second SplashActivity to show that a
 * later start adds no second shortcut. The helper filters the recorded broadcasts down to launcher
 * install-shortcut intents.
 */
package tv.renvalio.android.ocher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.renvalio.android.ocher.download.VideoDownloadService;
import tv.renvalio.hhdownloadmanager.service.HHDownloadService;

/** The app's start (services, splash, the desktop shortcut once, the home screen). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Class-level rule, so the AppHost environment is shared across both tests.
     */
    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Test
    public void startShowsSplashThenHomeAddsShortcutOnceAndStartsServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The services that OcherApplication asked for, each declared in the manifest.
        List<String> started = new ArrayList<String>();
        // Each started service must resolve through the package manager, i.e. be declared in the
        // manifest. Its class and "type" extra go into one string; -1 means no type extra was
        // given.
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            assertNotNull("not in the manifest: " + i, app.getPackageManager().resolveService(i, 0));
            started.add(i.getComponent().getClassName() + ":" + i.getIntExtra("type", -1));
        }
        // The order is part of what is checked: two HHDownloadService starts with types 2 and 12,
        // then VideoDownloadService with type 1.
        assertEquals(Arrays.asList(HHDownloadService.class.getName() + ":2",
                HHDownloadService.class.getName() + ":12",
                VideoDownloadService.class.getName() + ":1"), started);

        // The screens draw their own title bars; no system bar stands above them.
        assertNull(AppHost.startHome("Hot Series").getActionBar());

        // get(0) fails if no shortcut was broadcast. The shortcut's intent must open
        // SplashActivity with ACTION_MAIN.
        Intent shortcut = shortcutBroadcasts().get(0);
        assertEquals("Renvalio", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SplashActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, target.getAction());

        // A second start: the splash hands over again, and no second shortcut is added.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Three seconds on the main looper lets the splash hand over and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(again.isFinishing());
        // Still one broadcast after the second start, so the shortcut is only added the first
        // time.
        assertEquals(1, shortcutBroadcasts().size());
    }

    @Test
    public void seriesShortcutOpensTheSeriesOverHome() throws Exception {
        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // A seriesId extra on the splash intent is carried through home into SeriesActivity.
        shortcut.putExtra("seriesId", "s1");
        HomeActivity home = AppHost.splashToHome(shortcut);
        assertEquals("s1", AppHost.follow(home, SeriesActivity.class).getIntent().getStringExtra("seriesId"));
    }

    private static List<Intent> shortcutBroadcasts() {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only launcher install-shortcut broadcasts count; other broadcasts the app sends are
            // ignored.
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }
}
