/*
 * Robolectric tests of SeriesActivity, fed with JSON that series() assembles and openFromHome
 * registers as the series answer before opening the featured series from the home feed. The
 * category tag in that JSON selects the TV, movie or variety layout, and the tests check visible
 * texts, started screens, recorded requests, toasts and broadcasts. Recorded requests are cleared
 * before each test, so request counts start from zero in each.
 */
package tv.renvalio.android.ocher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Setting;

/**
 * The series page in its TV, movie and variety forms, follow and unfollow (in an album:
 * UserPagesTest), share and the series shortcut, and the episode synopses and the
 * encyclopedia, as a user reaches them from the home feed.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesPageTest {
    /**
     * Id of the featured series; the answered url, the follow requests and the seriesId extras are
     * all keyed by it.
     */
    private static final String ID = "5400000000000000000000a1";
    /**
     * Three videos: episodes 1 and 2 of the first source in videoSourceOrder, with names and
     * publish times, and episode 1 of the second source with neither.
     */
    private static final String EPISODES = "{\"_id\":\"v1\",\"number\":1,\"source\":\"youku\",\"t\":0,"
            + "\"name\":\"Episode one\",\"publishedTime\":1400000000},"
            + "{\"_id\":\"v2\",\"number\":2,\"source\":\"youku\",\"t\":0,\"name\":\"Episode two\","
            + "\"publishedTime\":1400600000},{\"_id\":\"v3\",\"number\":1,\"source\":\"qq\",\"t\":0}";

    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Before
    public void forgetRequests() {
        // Without this, a request made by an earlier test would count toward a later test's size
        // checks, such as the follow counts.
        AppHost.server().clearRequests();
    }

    @Test
    public void tvSeriesPageShowsMetaHintsSourcesAndEpisodes() throws Exception {
        // a push has marked the series as updated
        DataMgr.getInstance().updateSetting(new Setting("Notification.UpdatedSeriesList",
                new HashSet<String>(Arrays.asList(ID, "other"))));
        // The hint goes into the series JSON as an extra field before totalEpisodeCount.
        SeriesActivity page = openFromHome(series("电视剧", "\"hint\":\"Fridays 20:00\",", EPISODES));

        List<String> texts = AppHost.visibleTexts(page);
        // The expected texts come from the JSON: the area and year from the tags with t 10 and t
        // 8, the two sources in videoSourceOrder, and the progress line from latestVideo number 2
        // and totalEpisodeCount 24.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Sample Series One",
                "Area · 2014", "来源：youku / qq", "更新至第2集/共24集", "Fridays 20:00", "更新提醒", "播放")));
        // Opening the page removes this series' id from the updated-series setting and keeps the
        // other id.
        assertEquals(Collections.singleton("other"),
                DataMgr.getInstance().getSetting("Notification.UpdatedSeriesList").getValue());

        page.findViewById(R.id.SelectVideoButton).performClick();
        AppHost.settle(200);
        // The container shows the sources, the progress line, an ordering label and then only the
        // first source's episode numbers 1 and 2, not the second source's episode 1.
        assertEquals(Arrays.asList("youku", "qq", "更新至第2集 / 共24集", "倒序", "1", "2"),
                AppHost.visibleTexts(page.findViewById(R.id.EpisodeContainer)));
    }

    @Test
    public void seriesTypeChoosesMovieOrVarietyView() throws Exception {
        // a movie with only a trailer: its play button opens the clip list
        SeriesActivity movie = openFromHome(series("电影", "",
                "{\"_id\":\"c1\",\"source\":\"youku\",\"t\":1,\"name\":\"Trailer\"}"));
        // The movie layout lacks the reminder label that the TV page shows.
        assertFalse(AppHost.visibleTexts(movie).contains("更新提醒"));
        movie.findViewById(R.id.SeriesPlayButton).performClick();
        AppHost.settle(200);
        // With only a clip of t 1 and no numbered episodes, the play button lists that clip by its
        // name.
        assertEquals(Arrays.asList("Trailer"),
                AppHost.visibleTexts(movie.findViewById(R.id.episodeListView)));

        // a variety show lists the issues of the chosen source, newest first, with their dates
        SeriesActivity variety = openFromHome(series("综艺", "", EPISODES));
        variety.findViewById(R.id.SelectVideoButton).performClick();
        AppHost.settle(200);
        List<String> issues = AppHost.visibleTexts(variety.findViewById(R.id.episodeListView));
        // Only the two issues of the first source are listed, newest first, so episode two comes
        // first; each row ends with ': ' and the issue's name.
        assertEquals(2, issues.size());
        assertTrue(issues.toString(), issues.get(0).endsWith(": Episode two"));
    }

    @Test
    public void followAndUnfollowOnTvAndMoviePages() throws Exception {
        SeriesActivity page = openFromHome(series("电视剧", "", EPISODES));
        View follow = page.findViewById(R.id.FollowButton);
        follow.performClick();
        // The button's selected state is checked after each request is recorded: once for follow,
        // then once for unfollow.
        AppHost.idleUntil(() -> AppHost.requests("/series/" + ID + "/follow").size() == 1, 10000);
        assertTrue(follow.isSelected());
        follow.performClick();
        AppHost.idleUntil(() -> AppHost.requests("/series/" + ID + "/unfollow").size() == 1, 10000);
        assertFalse(follow.isSelected());

        // a movie page has its follow button in the play block
        SeriesActivity movie = openFromHome(series("电影", "", EPISODES));
        movie.findViewById(R.id.FollowButton).performClick();
        // The count is 2 because the TV page's follow request earlier in this test is still
        // recorded.
        AppHost.idleUntil(() -> AppHost.requests("/series/" + ID + "/follow").size() == 2, 10000);
        assertTrue(movie.findViewById(R.id.FollowButton).isSelected());
    }

    @Test
    public void synopsesAndEncyclopediaFromTheSeriesPage() throws Exception {
        // Answers the per-episode topics so that the intro screen can show the topic for episode
        // 1.
        AppHost.answer("api.example/renvalio_api/v1/series/" + ID + "/series_episode_topic.json",
                "[{\"epNumber\":1,\"topic\":{\"_id\":\"tp1\",\"title\":\"Episode 1 recap\"}}]");
        SeriesActivity page = openFromHome(series("电视剧", "\"intro\":\"Two friends open a shop.\","
                + "\"baike\":{\"items\":[{\"name\":\"Cast\",\"url\":\"http://baike.example/cast\"}]},",
                EPISODES));

        page.findViewById(R.id.TopContainer).performClick();
        final SeriesTVPlayIntroActivity intro = AppHost.follow(page, SeriesTVPlayIntroActivity.class);
        AppHost.idleUntil(() -> AppHost.visibleTexts(intro)
                .contains("Episode 1 recap"), 10000);
        // The line with the name Li and the count 24 comes from the tag with t 7 and from
        // totalEpisodeCount.
        List<String> texts = AppHost.visibleTexts(intro);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "Two friends open a shop.", "导演: Li\n集数: 24", "排序")));

        // a baike item opens its page in the encyclopedia screen
        View cast = null;
        // Scans the baike item views for the one showing Cast; the last match wins, and if none
        // matches cast stays null and the click throws a NullPointerException.
        ViewGroup baikeItems = (ViewGroup) page.findViewById(R.id.BaikeItemContainer);
        for (int i = 0; i < baikeItems.getChildCount(); i++) {
            if (AppHost.visibleTexts(baikeItems.getChildAt(i)).contains("Cast")) {
                cast = baikeItems.getChildAt(i);
            }
        }
        cast.performClick();
        SeriesBaikeActivity baike = AppHost.follow(page, SeriesBaikeActivity.class);
        assertTrue(AppHost.visibleTexts(baike).contains("Sample Series One 详情"));
        // The encyclopedia's WebView must have loaded the item's url from the series JSON.
        assertEquals("http://baike.example/cast",
                shadowOf((WebView) baike.findViewById(R.id.WebView)).getLastLoadedUrl());
    }

    @Test
    public void shareTheSeriesAddItsShortcutAndShareTheApp() throws Exception {
        // the online share texts and a Weibo account
        File config = File.createTempFile("umeng", ".properties");
        // The series share text is a template with %name and %followCount markers, and the series
        // below is given followCount 3.
        Files.write(config.toPath(), ("WEIBO_SHARING_SERIES_ORIGINAL=%name: %followCount following\n"
                + "WEIBO_SHARING_APP_ORIGINAL=Try Renvalio\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("umeng.config", config.getPath());
        // Both settings reach the app through system properties, cleared together with deleting
        // the temp file in finally.
        System.setProperty("sharesdk.SinaWeibo.userId", "u1");
        try {
            SeriesActivity page = openFromHome(series("电视剧", "\"followCount\":3,", EPISODES));
            page.findViewById(R.id.MoreButton).performClick();
            // The more button opens a popup window, read as the application's latest popup, whose
            // content view holds the share and shortcut buttons.
            View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            popup.findViewById(R.id.ShareToWeibo).performClick();
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

            popup.findViewById(R.id.AddToDesktop).performClick();
            List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The shortcut request is expected as the most recent broadcast.
            Intent shortcut = broadcasts.get(broadcasts.size() - 1);
            assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
            assertEquals("Sample Series One", shortcut.getStringExtra("android.intent.extra.shortcut.NAME"));

            // the shortcut opens the series through the splash and home screens
            Intent launch = shortcut.getParcelableExtra("android.intent.extra.shortcut.INTENT");
            // The shortcut's launch intent is replayed through the splash screen, and home must
            // then open the series with the same id.
            HomeActivity home = AppHost.splashToHome(launch);
            assertEquals(ID, AppHost.follow(home, SeriesActivity.class).getIntent().getStringExtra("seriesId"));

            // Settings shares the app
            ShadowToast.reset();
            home.findViewById(R.id.SettingButton).performClick();
            AppHost.follow(home, SettingsActivity.class).findViewById(R.id.ShareToFriend).performClick();
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("umeng.config");
            System.clearProperty("sharesdk.SinaWeibo.userId");
            config.delete();
        }
    }

    // ---- helpers ----

    /** A series of the given category (type-4 tag), with other fields (a hint, ...) and its videos. */
    private static String series(String category, String extra, String videos) {
        // Builds the series JSON; extra is spliced in raw, so it must be empty or end with a
        // comma. The tags carry the category with t 4, the area with t 10, the year with t 8 and
        // the name Li with t 7, and latestVideo points at episode 2 of 24.
        return "{\"_id\":\"" + ID + "\",\"name\":\"Sample Series One\",\"followed\":false,"
                + "\"updatingEnded\":false," + extra
                + "\"totalEpisodeCount\":24,\"latestVideo\":{\"_id\":\"v2\",\"number\":2},"
                + "\"tags\":[{\"name\":\"" + category + "\",\"t\":4},{\"name\":\"Area\",\"t\":10},"
                + "{\"name\":\"2014\",\"t\":8},{\"name\":\"Li\",\"t\":7}],\"videoSourceOrder\":[\"youku\",\"qq\"],"
                + "\"videos\":[" + videos + "]}";
    }

    /** Starts the app, taps the featured series of the home feed and waits for its page. */
    private static SeriesActivity openFromHome(String seriesJson) throws Exception {
        // The answer is registered before the page opens, so its fetch of the series url receives
        // this JSON; get() on the result gives the opened SeriesActivity.
        AppHost.answer("api.example/coral_api/series/" + ID + ".json", seriesJson);
        return AppHost.openFeaturedSeries().get();
    }
}
