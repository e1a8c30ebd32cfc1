/*
 * Simulates Getui push broadcasts and checks how the app reacts through its UI, its posted
 * notifications and the requests it records. push builds the broadcast from an action code,
 * optional UTF-8 payload bytes and an optional client id, sends it, and drains the main looper so
 * the receiver has run before the test goes on. Recorded requests are cleared before each test, so
 * counts and indexes such as get(0) and get(1) start fresh. notifications() reads what was posted
 * from Robolectric's shadow NotificationManager.
 */
package tv.renvalio.android.ocher.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.renvalio.android.ocher.AppHost;
import tv.renvalio.android.ocher.HomeActivity;
import tv.renvalio.android.ocher.MineActivity;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SchemeActivity;
import tv.renvalio.android.ocher.SeriesActivity;

/**
 * Push messages as Getui hands them to the app, in the broadcast its manifest receiver listens
 * for, and the app's own usage reports reaching the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /** The action of GetuiNotificationReceiver's intent filter in the manifest. */
    private static final String PUSH_ACTION = "com.igexin.sdk.action.GETUI_APPID";

    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Before
    public void clearRequests() {
        // The class rule lives for the whole class, so without this a request from an earlier test
        // could satisfy a later test's lookup or shift its indexes.
        AppHost.server().clearRequests();
    }

    /**
     * Silent "series updated": no notification; Home's Mine button shows the count until
     * Mine is opened, and Mine marks the updated series.
     */
    @Test
    public void silentUpdateCountsOnHomeAndMarksTheSeries() throws Exception {
        // Two followed series are answered but only s1 is pushed, so Other Show is the row that
        // must not show the update tip.
        AppHost.answer("api.example/coral_api/device/5400000000000000000000d1/activity.json",
                "[{\"_id\":\"f1\",\"t\":110300,\"relatedObject\":{\"_id\":\"s1\",\"name\":\"Updated Show\","
                        + "\"updatingEnded\":true,\"tags\":[],\"videos\":[]}},"
                        + "{\"_id\":\"f2\",\"t\":110300,\"relatedObject\":{\"_id\":\"s2\",\"name\":\"Other Show\","
                        + "\"updatingEnded\":true,\"tags\":[],\"videos\":[]}}]");
        push(10001, "{\"type\":0,\"message\":\"s1\"}");
        // The same series is pushed twice and the badge below expects "2", so every push is
        // counted, not every distinct series.
        push(10001, "{\"type\":0,\"message\":\"s1\"}");
        HomeActivity home = AppHost.startHome();

        TextView badge = (TextView) home.findViewById(R.id.TabMyNotificationCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        // The type-0 payload posts no notification at all.
        assertTrue(notifications().isEmpty());

        home.findViewById(R.id.MineButton).performClick();
        // The badge is hidden as soon as the Mine button is clicked, before MineActivity is even
        // followed.
        assertEquals(View.GONE, badge.getVisibility());
        MineActivity mine = AppHost.follow(home, MineActivity.class);
        ListView list = (ListView) mine.findViewById(R.id.ListView);
        // Rows fill in after an asynchronous load, so the poll waits until both titles are laid
        // out before their tips are checked.
        AppHost.idleUntil(() -> row(list, "Updated Show") != null && row(list, "Other Show") != null, 10000);
        assertEquals(View.VISIBLE, row(list, "Updated Show").findViewById(R.id.UpdateTip).getVisibility());
        assertEquals(View.GONE, row(list, "Other Show").findViewById(R.id.UpdateTip).getVisibility());
    }

    /**
     * Visible message with a big picture: the picture comes from the stand-in, delivery is
     * tracked, and a tap opens the message's link through SchemeActivity.
     */
    @Test
    public void notificationWithPictureOpensItsLink() throws Exception {
        java.io.File data = AppHost.server().getDataDir();
        java.io.File picture = new java.io.File(data, "img.example/push/picture.png");
        // The picture is copied to the data-directory path that matches the push's imageUrl host
        // and path, so the request for that URL finds a real image.
        org.apache.commons.io.FileUtils.copyFile(new java.io.File(data, "img.example/sample/banner.png"), picture);
        AppHost.startHome();
        push(10001, "{\"type\":1,\"style\":1,\"group\":\"g7\",\"title\":\"New\",\"message\":\"Episode 3\","
                + "\"imageUrl\":\"http://img.example/push/picture.png\",\"url\":\"renvalio://series/s1\"}");

        AppHost.idleUntil(() -> !notifications().isEmpty(), 10000);
        Notification n = notifications().get(0);
        // A payload with style 1 and an imageUrl is expected to produce the big-picture layout.
        assertEquals(R.layout.notification_big_pic, n.contentView.getLayoutId());
        assertTrue(!AppHost.requests("img.example/push/picture.png").isEmpty());
        // The delivery report is sent separately from posting the notification, so it is polled
        // for on its own.
        AppHost.idleUntil(() -> !AppHost.requests("notification/track/").isEmpty(), 10000);
        assertTrue(AppHost.requests("notification/track/").get(0).getUrl().contains("type=delivery"));

        // Robolectric's shadow PendingIntent returns the intent wrapped by contentIntent; starting
        // SchemeActivity with it replays the user's tap.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, tap).setup().get();
        SeriesActivity series = AppHost.follow(scheme, SeriesActivity.class);
        assertEquals("s1", series.getIntent().getStringExtra("seriesId"));
        // Index 0 is the delivery report, so the click report is expected as the second track
        // request; it must also carry the payload's group g7.
        AppHost.idleUntil(() -> AppHost.requests("notification/track/").size() >= 2, 10000);
        String click = AppHost.requests("notification/track/").get(1).getUrl();
        assertTrue(click, click.contains("type=click") && click.contains("group=g7"));
    }

    /** A new Getui client id registers the device with it; the same id again does not. */
    @Test
    public void newClientIdRegistersTheDevice() throws Exception {
        AppHost.startHome();
        // Action 10002 carries a client id and no payload, so no payload extra is set.
        push(10002, null, "cid-1");
        AppHost.idleUntil(() -> !AppHost.requests("clientId=cid-1").isEmpty(), 10000);
        assertTrue(AppHost.requests("clientId=cid-1").get(0).getUrl().contains("/coral_api/device/register"));

        push(10002, null, "cid-1");
        // The pause gives a duplicate registration time to show up, so a count of 1 proves the
        // second identical id was ignored.
        AppHost.settle(1000);
        assertEquals(1, AppHost.requests("clientId=cid-1").size());
    }

    /**
     * Opening Mine reports its load times, and an action on its download tab is counted,
     * both to the stand-in.
     */
    @Test
    public void usageReportsReachTheStandIn() throws Exception {
        HomeActivity home = AppHost.startHome();
        home.findViewById(R.id.MineButton).performClick();
        MineActivity mine = AppHost.follow(home, MineActivity.class);
        // The loadFollowedSeries time is reported after loading, so it is polled for; by then the
        // open report is expected to be present too.
        AppHost.idleUntil(() -> body("page_load_time", "page=mineSeries&t=loadFollowedSeries&time="), 10000);
        assertTrue(body("page_load_time", "page=mineSeries&t=open"));

        ((ViewGroup) mine.findViewById(R.id.TabButtonContainer)).getChildAt(MineActivity.TAB_DOWNLOAD)
                .performClick();
        AppHost.idleUntil(() -> mine.findViewById(R.id.DeleteButton) != null, 10000);
        mine.findViewById(R.id.DeleteButton).performClick();
        // The label is matched as it appears in the request: slashes escaped as \/ and the whole
        // string URL-encoded, so for example # becomes %23.
        AppHost.idleUntil(() -> !AppHost.requests(java.net.URLEncoder.encode(
                "Renvalio\\/2.0\\/mineVideoDownloadManager#edit_download_list", "UTF-8")).isEmpty(), 10000);
    }

    // ---- helpers ----

    /** Delivers a Getui broadcast as Android would, to the receiver the manifest names. */
    private static void push(int action, String payload) {
        // With no client id, the clientid extra is left out.
        push(action, payload, null);
    }

    private static void push(int action, String payload, String clientId) {
        Intent intent = new Intent(PUSH_ACTION);
        intent.putExtra("action", action);
        // The payload travels as a UTF-8 byte array; when it is null the extra is omitted entirely
        // rather than set to null.
        if (payload != null) {
            intent.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
        }
        if (clientId != null) {
            intent.putExtra("clientid", clientId);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Robolectric delivers broadcasts on the main looper, so idling it makes the receiver run
        // before push returns.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification posted so far is returned, in the order the shadow keeps them.
        return shadowOf(nm).getAllNotifications();
    }

    private static boolean body(String urlPart, String text) {
        for (apistub.ApiStubServer.RecordedRequest r : AppHost.requests(urlPart)) {
            // A substring match on the body, so a form-encoded report matches as long as the given
            // fragment appears in it.
            if (r.getBody().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The list row showing the title, or null. */
    private static View row(ListView list, String title) {
        // Only child views that are currently laid out are searched; adapter items scrolled out of
        // view are not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.Title);
            if (t != null && title.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
