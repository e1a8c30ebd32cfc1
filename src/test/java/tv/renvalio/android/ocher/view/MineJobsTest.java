/*
 * Exercises the Mine screen reached from Home, using canned activity and notification answers and
 * Robolectric's started-activity tracking. openMine clicks Home's Mine button and follows to the
 * new activity, and list polls the window until the wanted list is shown. clickText taps a row
 * either through its own listener or through the list's item click. Recorded requests are cleared
 * before each test, so checks that no request was made are not spoiled by earlier tests. The JSON
 * helpers compose series, activity and notification entries.
 */
package tv.renvalio.android.ocher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.data.User;
import tv.renvalio.android.ocher.AppHost;
import tv.renvalio.android.ocher.HomeActivity;
import tv.renvalio.android.ocher.MineActivity;
import tv.renvalio.android.ocher.PlayRecordActivity;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;

/**
 * The Mine screen as a user reaches it from Home: followed series and recent plays, the
 * play history with its edit mode and the in-app notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

    /**
     * The device-scoped activity answer that the device tests share; the signed-in test uses a
     * user-scoped URL instead.
     */
    private static final String DEVICE_ACTIVITY = "api.example/coral_api/device/5400000000000000000000d1/activity.json";

    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Before
    public void clearRequests() {
        // The class rule spans every test, so requests are cleared here to keep the isEmpty checks
        // meaningful per test.
        AppHost.server().clearRequests();
    }

    /** By device, the followed series are listed and the recent plays shown above them. */
    @Test
    public void followedSeriesAndRecentPlaysOfTheDevice() throws Exception {
        // A followed entry with t 110300 and a played entry with t 110600; both t values are
        // expected in later activity requests.
        AppHost.answer(DEVICE_ACTIVITY, "[" + activity("f1", 110300, "s1", "Followed Show") + ","
                + activity("p1", 110600, "s2", "Played Show") + "]");
        HomeActivity home = AppHost.startHome();
        MineActivity mine = openMine(home);
        ListView list = list(mine, R.id.ListView);

        // The recent-play row's text ends in a space, so "Played Show " with the space is the
        // exact string matched.
        AppHost.idleUntil(() -> AppHost.visibleTexts(list).contains("Followed Show")
                && AppHost.visibleTexts(list).contains("Played Show "), 10000);
        assertTrue(AppHost.requests("/device/5400000000000000000000d1/activity/?").toString().contains("t=110600"));
        assertTrue(AppHost.requests("/device/5400000000000000000000d1/activity/?").toString().contains("t=110300"));

        clickText(list, "Followed Show");
        SeriesActivity series = AppHost.follow(mine, SeriesActivity.class);
        // Opened from this list, SeriesActivity gets a serialized Series extra, not the plain
        // seriesId string that link-opened screens receive.
        assertEquals("s1", ((tv.renvalio.android.data.Series) series.getIntent()
                .getSerializableExtra("series")).getId());
    }

    /** Signed in, the lists are the user's rather than the device's. */
    @Test
    public void signedInListsAreTheUsers() throws Exception {
        User user = new User();
        user.setId("u1");
        // Login happens before Home starts, so Mine loads the user-scoped activity, and no device
        // request may appear.
        AccountManager.getInstance().login(user);
        AppHost.answer("api.example/coral_api/user/u1/activity.json",
                "[" + activity("f2", 110100, "s3", "User Show") + "]");
        HomeActivity home = AppHost.startHome();
        ListView list = list(openMine(home), R.id.ListView);

        AppHost.idleUntil(() -> AppHost.visibleTexts(list).contains("User Show"), 10000);
        assertTrue(AppHost.requests("/device/5400000000000000000000d1/activity").isEmpty());
    }

    /** The play history opened from Mine; in edit mode a tap removes a series from it. */
    @Test
    public void playHistoryEditModeRemovesASeries() throws Exception {
        StringBuilder plays = new StringBuilder();
        // The first entry gets no leading comma, so the array reads p1,p2,…,p5 for series s1 to
        // s5.
        for (int i = 1; i <= 5; i++) {
            plays.append(i == 1 ? "" : ",").append(activity("p" + i, 110600, "s" + i, "Played " + i));
        }
        AppHost.answer(DEVICE_ACTIVITY, "[" + plays + "]");
        HomeActivity home = AppHost.startHome();
        MineActivity mine = openMine(home);
        ListView follow = list(mine, R.id.ListView);
        AppHost.idleUntil(() -> AppHost.visibleTexts(follow).contains("Played 1 "), 10000);

        // More is searched inside the PlayRecordTitle section so that any other view with the More
        // id elsewhere is not picked up.
        View more = follow.getRootView().findViewById(R.id.PlayRecordTitle).findViewById(R.id.More);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        PlayRecordActivity history = AppHost.follow(mine, PlayRecordActivity.class);
        ListView list = (ListView) history.findViewById(R.id.List);
        AppHost.idleUntil(() -> AppHost.visibleTexts(list).contains("Played 2"), 10000);

        history.findViewById(R.id.play_record_edit).performClick();
        // The short settle lets edit mode take effect before the row is tapped; otherwise the tap
        // would open the series instead of removing it.
        AppHost.settle(100);
        clickText(list, "Played 2");
        // Removing Played 2 is expected to call remove_auto_follow for series s2.
        AppHost.idleUntil(() -> !AppHost.requests("/coral_api/series/s2/remove_auto_follow").isEmpty(), 10000);
        AppHost.settle(100);
        // After removal, the row for Played 2 is gone while its neighbour Played 3 is still shown.
        assertTrue(!AppHost.visibleTexts(list).contains("Played 2"));
        assertTrue(AppHost.visibleTexts(list).contains("Played 3"));
    }

    /**
     * The notifications tab lists them, without the notification screen's own title bar; a
     * tap opens the notification's link.
     */
    @Test
    public void notificationOpensItsLink() throws Exception {
        AppHost.answer("api.example/coral_api/notification.json", "[" + notification("n1",
                "Episode 5 is out", "renvalio://series/s9") + "]");
        HomeActivity home = AppHost.startHome();
        MineActivity mine = openMine(home);
        ((ViewGroup) mine.findViewById(R.id.TabButtonContainer)).getChildAt(MineActivity.TAB_NOTIFICATION)
                .performClick();
        ListView list = list(mine, R.id.NotificationListView);
        AppHost.idleUntil(() -> AppHost.visibleTexts(list).contains("Episode 5 is out"), 10000);
        // The embedded notification list's parent has its TitleBar hidden.
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.TitleBar).getVisibility());

        clickText(list, "Episode 5 is out");
        SeriesActivity series = AppHost.follow(mine, SeriesActivity.class);
        assertEquals("s9", series.getIntent().getStringExtra("seriesId"));
        // Opening a notification here must not trigger the unread-list-and-mark call.
        assertTrue(AppHost.requests("get_unread_list_and_mark_as_read").isEmpty());
    }

    /** A notification shows unread the first time, and read from the next visit on. */
    @Test
    public void shownNotificationsAreReadOnTheNextVisit() throws Exception {
        AppHost.answer("api.example/coral_api/notification.json", "[" + notification("n2",
                "Hello", "renvalio://series/s9") + "]");
        HomeActivity home = AppHost.startHome();
        // Each of the two visits builds a fresh MineActivity from the intent Home last started.
        for (int visit = 0; visit < 2; visit++) {
            home.findViewById(R.id.MineButton).performClick();
            ActivityController<MineActivity> controller = Robolectric.buildActivity(MineActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup();
            MineActivity mine = controller.get();
            ((ViewGroup) mine.findViewById(R.id.TabButtonContainer)).getChildAt(MineActivity.TAB_NOTIFICATION)
                    .performClick();
            ListView list = list(mine, R.id.NotificationListView);
            AppHost.idleUntil(() -> AppHost.visibleTexts(list).contains("Hello"), 10000);
            // unread on the first visit, read on the next
            assertEquals(visit == 1, AppHost.findText(list, "Hello").isSelected());
            // back to Home
            controller.pause().stop().destroy();
        }
    }

    // ---- helpers ----

    private static String series(String id, String name) {
        // Every series is marked followed and not ended, with one tag and no videos.
        return "{\"_id\":\"" + id + "\",\"name\":\"" + name + "\",\"followed\":true,\"updatingEnded\":false,"
                + "\"tags\":[{\"_id\":\"tg\",\"name\":\"电视剧\",\"t\":4}],\"videos\":[]}";
    }

    private static String activity(String id, int t, String seriesId, String name) {
        // The t value is embedded without quotes, as a JSON number.
        return "{\"_id\":\"" + id + "\",\"t\":" + t + ",\"relatedObject\":" + series(seriesId, name) + "}";
    }

    private static String notification(String id, String content, String url) {
        // Every notification gets the same insertedTime; content and url are inserted unescaped,
        // so they must not contain quotes.
        return "{\"_id\":\"" + id + "\",\"content\":\"" + content + "\",\"appUrl\":\"" + url
                + "\",\"insertedTime\":1400000000}";
    }

    private static MineActivity openMine(HomeActivity home) {
        home.findViewById(R.id.MineButton).performClick();
        return AppHost.follow(home, MineActivity.class);
    }

    /** The shown list of the given id on the Mine pages, once its page is up. */
    private static ListView list(Activity activity, int id) throws Exception {
        // A one-element array holds the result because the lambda cannot assign a local variable.
        final ListView[] found = new ListView[1];
        AppHost.idleUntil(() -> {
            // The search starts at the decor view, so a list on any page of the window can be
            // found once it is shown.
            found[0] = AppHost.findShownList(activity.getWindow().getDecorView(), id);
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** Taps the list row that shows the text, as a user would. */
    private static void clickText(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppHost.findText(row, text) != null) {
                // Rows with their own listeners are clicked directly. Otherwise the adapter
                // position is the first visible position plus the child index (first visible 4,
                // child 2 gives position 6).
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    int pos = list.getFirstVisiblePosition() + i;
                    list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                }
                return;
            }
        }
        // The failure message lists the texts that are visible, to show what the list held
        // instead.
        throw new AssertionError("no row shows " + text + ": " + AppHost.visibleTexts(list));
    }
}
