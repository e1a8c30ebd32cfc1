package tv.renvalio.android.ocher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.renvalio.android.app.WebVideoActivity;

/** Links, from a tapped feed item, the router's routes, intent:// and http links, SchemeActivity. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * A class rule is applied once around all tests of the class rather than per test, so the
     * AppHost environment it sets up is shared by every test below.
     */
    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Test
    public void tappedFeedItemsOpenTheirScreens() throws Exception {
        HomeActivity home = AppHost.startHome("Hot Series");

        // Each tap is followed at once by assertStarted, which takes the next started intent, so
        // each launch is checked right after the tap that made it.
        AppHost.tapText(home, "Drama");
        assertStarted(home, ChannelActivity.class, "channelId", "drama", "title", "Drama");
        // getChildAt takes an index among the rows currently laid out, so adapter position 2 is
        // turned into a child index by subtracting the first visible position; with the list
        // scrolled to the top that is child 2. Its Image view is clicked, not the row itself.
        ListView list = (ListView) home.findViewById(R.id.ListView);
        list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.Image).performClick();
        assertStarted(home, SeriesActivity.class, "seriesId", "5400000000000000000000a1");
        AppHost.tapText(home, "Sample Series Five ");
        assertStarted(home, SeriesActivity.class, "seriesId", "5400000000000000000000a5");
        AppHost.tapText(home, "Theories about the finale");
        assertStarted(home, TopicActivity.class, "topicID", "5400000000000000000000c2");
        AppHost.tapText(home, "Topics");
        assertStarted(home, SeriesTopicListActivity.class, "title", "Topics", "board_id", "5400000000000000000000b0");
    }

    @Test
    public void eachRouteGivesItsScreenWithTheMatchedExtras() {
        Object[][] routes = {
            {"topic/t1", TopicActivity.class, "topicID", "t1"},
            {"series/s1", SeriesActivity.class, "seriesId", "s1"},
            {"tag/g1", TagActivity.class, "tagId", "g1"},
            {"user/u1", UserProfileActivity.class, "userId", "u1"},
            {"channel/c1/Drama%20Hits", ChannelActivity.class, "channelId", "c1", "title", "Drama Hits"},
            {"series_search/Hot/k/tn/etn/e1/ftn", SearchActivity.class, "title", "Hot", "keyword", "k",
                "tagName", "tn", "excludedTagName", "etn", "excludedId", "e1", "filter[tagName]", "ftn"},
            {"web_page/About/http%3A%2F%2Fsite.example%2Fa/1/", PageActivity.class, "title", "About",
                "pageUrl", "http://site.example/a", "pageJumpInside", "1"},
            {"web_page/About/http%3A%2F%2Fsite.example%2Fa", PageActivity.class, "title", "About",
                "pageUrl", "http://site.example/a"},
            {"user_series_album/a1", UserSeriesAlbumActivity.class, "userSeriesAlbumId", "a1"},
            {"user_series_album_comment/a1", UserSeriesAlbumCommentActivity.class, "userSeriesAlbumId", "a1"},
            {"channel_navigation/", ChannelNavigationActivity.class},
            {"topic_list/Board/b1", SeriesTopicListActivity.class, "title", "Board", "board_id", "b1"},
            {"web_show_movie/", WebShowMovieActivity.class},
        };
        Context app = RuntimeEnvironment.getApplication();
        for (Object[] route : routes) {
            // The scheme is prefixed here, so the table holds only host and path.
            Intent intent = OcherUtils.getIntentFromUrl(app, "renvalio://" + route[0]);
            assertNotNull((String) route[0], intent);
            // The target is checked through the component's class name, so every route must give
            // an explicit intent; an implicit one has a null component and fails here.
            assertEquals((String) route[0], ((Class<?>) route[1]).getName(), intent.getComponent().getClassName());
            // i steps by two from index 2, reading route[i] as the extra's name and route[i + 1]
            // as its value; the series_search row has six pairs, so extras ends at 6.
            int extras = 0;
            for (int i = 2; i < route.length; i += 2) {
                assertEquals((String) route[0], route[i + 1], intent.getStringExtra((String) route[i]));
                extras++;
            }
            // Counting makes the check exact: a route that adds any extra beyond the listed ones
            // fails, and a null Bundle counts as zero, as expected for channel_navigation/ and
            // web_show_movie/.
            assertEquals((String) route[0], extras, intent.getExtras() == null ? 0 : intent.getExtras().size());
        }
        // An unknown host and a known route with one path segment too many both give null, so a
        // route must match the whole path, not just its start.
        assertNull(OcherUtils.getIntentFromUrl(app, "renvalio://nowhere/1"));
        assertNull(OcherUtils.getIntentFromUrl(app, "renvalio://series/s1/more"));
    }

    @Test
    public void intentAndHttpLinksOpenTheirTargets() throws Exception {
        HomeActivity home = AppHost.startHome("Hot Series");

        // The app's own screen, with the query's values as string extras.
        OcherUtils.openUrl(home, "intent://" + PageActivity.class.getName()
                + "/?title=Back&pageUrl=http%3A%2F%2Fsite.example%2Fp&pageJumpInside=1");
        // The pageUrl sent percent-encoded in the query is expected decoded in the started page's
        // extra.
        PageActivity page = AppHost.follow(home, PageActivity.class);
        assertEquals("http://site.example/p", page.getIntent().getStringExtra("pageUrl"));
        assertEquals("Back", page.getIntent().getStringExtra("title"));
        assertEquals("1", page.getIntent().getStringExtra("pageJumpInside"));

        // An app screen outside the app's own package prefix, and a class that is no screen: nothing.
        Context app = RuntimeEnvironment.getApplication();
        // Both refusals are checked through getIntentFromUrl directly, so they show as a null
        // intent and nothing is started.
        assertNull(OcherUtils.getIntentFromUrl(app, "intent://" + WebVideoActivity.class.getName() + "/?a=1"));
        assertNull(OcherUtils.getIntentFromUrl(app, "intent://" + OcherUtils.class.getName() + "/?a=1"));

        // Another installed app, opened on the link's uri.
        PackageInfo player = new PackageInfo();
        player.packageName = "com.example.player";
        // Registering the package with the shadow package manager is what makes the link's target
        // count as installed; the next test links to the same package without it and gets an
        // install prompt instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(player);
        // Uri.encode keeps the player uri's :// and / inside the single uri query value, and the
        // started intent must carry it decoded as its data.
        OcherUtils.openUrl(home, "intent://com.example.player/?uri=" + Uri.encode("player://video/1"));
        Intent other = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.player", other.getPackage());
        assertEquals(Uri.parse("player://video/1"), other.getData());

        // http and https go to the browser.
        OcherUtils.openUrl(home, "https://site.example/news?id=3");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://site.example/news?id=3"), browser.getData());
        // A null component shows the browser intent is implicit, left for the system to resolve
        // from ACTION_VIEW and the https data.
        assertNull(browser.getComponent());
    }

    @Test
    public void linkToAnAppNotInstalledOffersItsInstallPage() throws Exception {
        HomeActivity home = AppHost.startHome("Hot Series");
        // The temp file is a properties file whose APP_INSTALL_CONFIG value is a JSON array; its
        // one entry ties the urlPrefix to the dialog message and installUrl, and the link opened
        // below starts with that prefix.
        File config = File.createTempFile("umeng", ".properties");
        Files.write(config.toPath(), ("APP_INSTALL_CONFIG=[{\"urlPrefix\":\"intent://com.example.player\","
                + "\"name\":\"Player\",\"message\":\"Install Player?\",\"installUrl\":\"http://site.example/player.apk\"}]")
                .getBytes(StandardCharsets.UTF_8));
        // The file's path is passed through a system property that is cleared in finally, so later
        // tests do not read this config even when openUrl throws.
        System.setProperty("umeng.config", config.getPath());
        try {
            OcherUtils.openUrl(home, "intent://com.example.player/?uri=x");
        } finally {
            System.clearProperty("umeng.config");
        }
        // Nothing is started from the application: with the package absent, openUrl shows a dialog
        // instead of launching.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Install Player?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled after the click so that work queued by the click runs before
        // home's started intents are read; the intent started from home must carry the entry's
        // installUrl as data.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Uri.parse("http://site.example/player.apk"), install.getData());
    }

    @Test
    public void schemeActivityOpensTheLinkItCarries() throws Exception {
        // A push's link, as GetuiNotificationReceiver builds it: renvalio://?url=<link>, tracked as a click.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SchemeActivity.class);
        // The push's extras mark the launch as a notification click, and its group value g1 is
        // expected back in the tracking request.
        push.setData(Uri.parse("renvalio://?url=" + Uri.encode("renvalio://series/s9")));
        push.putExtra("fromNotification", true);
        push.putExtra("notificationGroup", "g1");
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, push).setup().get();
        // SchemeActivity finishes during setup after handing its link on, and the series screen is
        // then read from its own launches with the seriesId taken from the inner link.
        assertTrue(scheme.isFinishing());
        assertEquals("s9", AppHost.follow(scheme, SeriesActivity.class).getIntent().getStringExtra("seriesId"));
        // The tracking request is polled for, with a limit of 10000, because it need not have been
        // recorded by the time setup returns.
        AppHost.idleUntil(() -> !AppHost.requests("notification/track").isEmpty(), 10000);
        String track = AppHost.requests("notification/track").get(0).getUrl();
        assertTrue(track, track.contains("type=click") && track.contains("group=g1"));

        // A link in a text is opened by the system, which finds SchemeActivity by the renvalio scheme.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("renvalio://topic/t9"));
        // MATCH_DEFAULT_ONLY requires the matching intent filter to carry the default category,
        // which the system needs to open an implicit ACTION_VIEW link.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(SchemeActivity.class.getName(), found.activityInfo.name);
        // With no url parameter the whole link is opened; no click is tracked.
        SchemeActivity again = Robolectric.buildActivity(SchemeActivity.class, link).setup().get();
        assertEquals("t9", AppHost.follow(again, TopicActivity.class).getIntent().getStringExtra("topicID"));
        // The count stays at one, the request made for the push earlier in this test.
        assertEquals(1, AppHost.requests("notification/track").size());
    }

    /**
     * Takes the next intent started from the given activity, falling back to the application's
     * queue when that activity started none, then checks its component class and the extras given
     * as name and value pairs; an odd number of extras throws on the last name.
     */
    private static void assertStarted(Activity from, Class<?> expected, String... extras) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i + 1], next.getStringExtra(extras[i]));
        }
    }
}
