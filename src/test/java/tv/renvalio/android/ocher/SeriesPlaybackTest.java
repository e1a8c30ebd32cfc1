/*
 * Drives the app under Robolectric from the home feed into a series page, then on to the web video
 * screen or the built-in player, and checks each step against the requests the stub server
 * recorded. Each test gives the server JSON for a series or play-info path, taps views, then waits
 * with AppHost.idleUntil for a dialog, request, toast or started activity. The player tests set
 * libvlc.mediaLength and keep the opened player in a field, so the @After method can clear the
 * property and tear the player down. Recorded requests are cleared before each test, so counts and
 * get(0) lookups see only that test's traffic.
 */
package tv.renvalio.android.ocher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStubServer;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.app.VideoPlayerActivity;
import tv.renvalio.android.app.WebVideoActivity;

/**
 * Picking an episode and starting playback, and the built-in player, with the rules they
 * rest on: the quality asked for, and where playing resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesPlaybackTest {
    /**
     * Id of the series whose page every test opens; openFromHome keys the series answer by it, so
     * the series opened from home must carry this id.
     */
    private static final String ID = "5400000000000000000000a1";

    /**
     * Class-level rule, so the AppHost environment it sets up is shared by every test in this
     * class rather than rebuilt per test.
     */
    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Before
    public void forgetRequests() {
        // Without this, requests left over from an earlier test would be counted too. The
        // size()==1 and size()==2 waits, and every get(0), depend on starting from an empty
        // record.
        AppHost.server().clearRequests();
    }

    /** The player a test opened, closed after it so that it hears no later test's engine. */
    private ActivityController<VideoPlayerActivity> player;

    @After
    public void closePlayer() {
        // The media length is a JVM-wide property. Clearing it stops a player test's 60000 ms from
        // reaching a later test that never sets it.
        System.clearProperty("libvlc.mediaLength");
        // Null when the test never reached the player (the web page, promotion and quality-request
        // tests); only playFrom assigns it.
        if (player != null) {
            player.stop().destroy();
        }
    }

    @Test
    public void pickEpisodeWarnsOnMobileDataShowsCopyrightTipsAndOpensVideoPage() throws Exception {
        AppHost.answer("x.service.example/app_api/v1/video/v3/play_info.json", "{\"videoId\":\"v3\","
                + "\"copyrightTips\":\"Only on qq\",\"videoPageUrl\":\"http://qq.example/v3\","
                + "\"sections\":[{\"number\":0,\"videoUrl\":\"http://cdn.example/v3.mp4\"}]}");
        // The empty extra gives the series no followActivity, so nothing resumes and the episode
        // list starts unwatched.
        SeriesActivity page = openFromHome(series("")).get();

        page.findViewById(R.id.SelectVideoButton).performClick();
        // Lets the source picker lay out its items before one is tapped.
        AppHost.settle(200);
        ViewGroup sources = (ViewGroup) page.findViewById(R.id.videoSourceItemContainer);
        // Index 1 follows videoSourceOrder ["youku","qq"] in series(), so this picks qq.
        sources.getChildAt(1).performClick(); // qq
        ListView episodes = (ListView) page.findViewById(R.id.episodeListView);
        // The first qq episode is v3 (number 1), which matches the play_info answer above.
        episodes.getChildAt(0).findViewById(R.id.Button1).performClick();

        // allowMobileData is not called in this test, so the mobile-data warning comes first, and
        // play info is requested only after it is confirmed.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您正在使用2G/3G网络,继续播放会产生流量费用", shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != warning
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Tips) != null, 10000);
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Only on qq", ((TextView) tips.findViewById(R.id.Tips)).getText().toString());
        String playInfo = AppHost.requests("/video/v3/play_info/").get(0).getUrl();
        // quality=1 is the default when the user has never chosen a quality;
        // playInfoAsksForTheLastChosenQualityOrTheDefault covers the saved case.
        assertTrue(playInfo, playInfo.contains("deviceType=1003") && playInfo.contains("quality=1")
                && playInfo.contains("sectionNumber=0"));
        // Starting an episode also reports a watch for v3; the wait checks that exactly one such
        // report went out.
        AppHost.idleUntil(() -> AppHost.requests("/coral_api/video/v3/watch").size() == 1, 10000);

        tips.findViewById(R.id.OK).performClick();
        // The OK on the tips opens videoPageUrl in WebVideoActivity. The test checks both the
        // shown URL and the URL the WebView loaded.
        WebVideoActivity web = AppHost.follow(page, WebVideoActivity.class);
        assertEquals("http://qq.example/v3", ((TextView) web.findViewById(R.id.Url)).getText().toString());
        assertEquals("http://qq.example/v3", shadowOf((WebView) web.findViewById(R.id.Web)).getLastLoadedUrl());
    }

    @Test
    public void promotionTipsOpenTheirLinkInsteadOfPlaying() throws Exception {
        // Allowing mobile data skips the warning dialog, so the first dialog to appear is the tips
        // one.
        allowMobileData();
        AppHost.answer("x.service.example/app_api/v1/video/v1/play_info.json", "{\"videoId\":\"v1\","
                + "\"appPromotionTips\":\"Watch it in our other app\","
                + "\"appPromotionUrl\":\"renvalio://series/5400000000000000000000a2\"}");
        SeriesActivity page = openFromHome(series("")).get();
        page.findViewById(R.id.SeriesPlayButton).performClick();
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Tips) != null, 10000);
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Watch it in our other app", ((TextView) tips.findViewById(R.id.Tips)).getText().toString());
        tips.findViewById(R.id.OK).performClick();
        // The promotion URL is turned into a SeriesActivity start whose seriesId is the URL's last
        // path segment.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5400000000000000000000a2", next.getStringExtra("seriesId"));
    }

    @Test
    public void builtInPlayerResumesSwitchesQualityAndReportsProgress() throws Exception {
        // The test expects every section to measure 60000 ms from this value. The two sections
        // then total 2:00, the length asserted below.
        System.setProperty("libvlc.mediaLength", "60000");
        allowMobileData();
        // the server remembers that episode 1 was watched to 1:10, inside its second section
        SeriesActivity page = openFromHome(series(
                "\"followActivity\":{\"progress\":70,\"watchedLatestVideo\":{\"_id\":\"v1\",\"number\":1}},")).get();
        // Progress 70 s is shown as 1:10. With 60 s sections that lies in section 1, 10 s in.
        assertTrue(AppHost.visibleTexts(page).contains("上次已看至：第1集 1:10"));
        // Quality type 1 (标清), so the player opens in the first of the two available qualities.
        AppHost.answer("x.service.example/app_api/v1/video/v1/play_info.json", playInfo("v1", 1, "标清"));

        // Taps play and follows through the web screen into the player, leaving the opened player
        // in the field for closePlayer.
        playFrom(page);

        // The decor view covers the player's header overlay as well as the video area, so the
        // title text is found there.
        View screen = player.get().getWindow().getDecorView();
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("Sample Series One 第1集"));
        // full screen, with the header's controls on top and no bar over them
        assertNull(player.get().getActionBar());
        assertTrue((player.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Playback resumes 2 s before the stored point: 70 s - 2 s = 68 s, shown as 1:08.
        assertEquals("1:08", AppHost.text(player.get(), R.id.player_overlay_time)); // 2 s before where it stopped
        // Two sections of 60 s each make 120 s, shown as 2:00.
        assertEquals("2:00", AppHost.text(player.get(), R.id.player_overlay_length));
        assertEquals("标清", AppHost.text(player.get(), R.id.QualityText));

        // a higher quality asks the server for the current section in that quality
        AppHost.answer("x.service.example/app_api/v1/video/v1/play_info.json", playInfo("v1", 3, "高清"));
        // Opens the quality list; its children follow availableQualities, so index 1 below is type
        // 3 (高清).
        player.get().findViewById(R.id.SelectedQuality).performClick();
        ViewGroup qualities = (ViewGroup) player.get().findViewById(R.id.QualityContainer);
        qualities.getChildAt(1).performClick();
        // The label changes at once, before the new play info arrives.
        assertEquals("高清", AppHost.text(player.get(), R.id.QualityText));
        AppHost.idleUntil(() -> AppHost.requests("quality=3").size() == 1, 10000);
        String again = AppHost.requests("quality=3").get(0).getUrl();
        // The position at the switch lies past 60 s, so the request asks for section 1 (the
        // second), not the whole episode from the start.
        assertTrue(again, again.contains("/video/v1/play_info/") && again.contains("sectionNumber=1"));
        // Waits until the engine plays the new quality's section before time is advanced.
        awaitPlaying(player);

        // the new quality resumes 2 s before the switch (1:06); two seconds of watching, then
        // leaving: the progress reaches the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Pausing the player makes it report progress. The wait expects a second watch request and
        // reads that later one.
        player.pause();
        AppHost.idleUntil(() -> AppHost.requests("/coral_api/video/v1/watch").size() == 2, 10000);
        List<ApiStubServer.RecordedRequest> watched = AppHost.requests("/coral_api/video/v1/watch");
        // 66 s + 2 s of playing = 68, sent as whole seconds.
        assertTrue(watched.get(1).getUrl(), watched.get(1).getUrl().contains("progress=68"));
    }

    @Test
    public void playInfoAsksForTheLastChosenQualityOrTheDefault() throws Exception {
        // Mobile data allowed, so the play button sends a play-info request directly.
        allowMobileData();
        // episode 2 was begun; the server has no play info for it
        SeriesActivity page = openFromHome(series(
                "\"followActivity\":{\"watchedLatestVideo\":{\"_id\":\"v2\",\"number\":2}},")).get();
        // No play_info answer exists for v2, so loading fails with a toast. The request has still
        // been recorded with its quality.
        page.findViewById(R.id.SeriesPlayButton).performClick();
        AppHost.idleUntil(() -> "片源载入失败...".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // No quality has been saved yet, so the default type 1 is asked for.
        assertTrue(AppHost.requests("/video/v2/play_info/").get(0).getUrl().contains("quality=1"));

        // the quality the user last chose in the player (saved as the player saves it)
        CachedData chosen = new CachedData();
        chosen.setData(3);
        chosen.save(DataMgr.getInstance(), "VideoPlayer.QualitySelection");
        // A second tap on the same page; the new request must read the saved choice rather than
        // any value kept from the first try.
        page.findViewById(R.id.SeriesPlayButton).performClick();
        AppHost.idleUntil(() -> AppHost.requests("/video/v2/play_info/").size() == 2, 10000);
        // Index 1 is the second play-info request for v2, the one sent after the choice was saved.
        assertTrue(AppHost.requests("/video/v2/play_info/").get(1).getUrl().contains("quality=3"));
    }

    @Test
    public void finishedEpisodeMovesOnAndAnotherEpisodeStartsFromTheBeginning() throws Exception {
        allowMobileData();
        // Progress -1 marks episode 1 as watched to the end.
        ActivityController<SeriesActivity> controller = openFromHome(series(
                "\"followActivity\":{\"progress\":-1,\"watchedLatestVideo\":{\"_id\":\"v1\",\"number\":1}},"));
        SeriesActivity page = controller.get();
        // A finished episode gets the "watched to the end" line, with no time.
        assertTrue(AppHost.visibleTexts(page).contains("上次已看完：第1集"));

        page.findViewById(R.id.SeriesPlayButton).performClick();
        // Play on a finished episode moves to the next number, so play info is asked for v2 rather
        // than v1.
        AppHost.idleUntil(() -> AppHost.requests("/video/v2/play_info/").size() == 1, 10000);
        // Pausing and resuming makes the page redraw its last-watched line from the new state.
        controller.pause().resume();
        // Episode 2 is now the last one begun, and it has no time since it never played.
        assertTrue(AppHost.visibleTexts(page).contains("上次已看至：第2集"));
    }

    @Test
    public void sectionsAreMeasuredPlayedInTurnAndTheEndMarksTheEpisodeWatched() throws Exception {
        System.setProperty("libvlc.mediaLength", "60000");
        allowMobileData();
        // the server does not know the sections' lengths
        AppHost.answer("x.service.example/app_api/v1/video/v1/play_info.json",
                playInfo("v1", 1, "标清").replace("\"duration\":60,", ""));
        ActivityController<SeriesActivity> series = openFromHome(series(""));
        playFrom(series.get());
        // With no followActivity the episode starts at its beginning.
        assertEquals("0:00", AppHost.text(player.get(), R.id.player_overlay_time));
        // Both sections are measured at 60000 ms from the property, giving 2:00 before the second
        // section has played.
        assertEquals("2:00", AppHost.text(player.get(), R.id.player_overlay_length)); // both sections measured

        // the end of the first section asks for the second, which plays on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60100));
        AppHost.idleUntil(() -> AppHost.requests("sectionNumber=1").size() == 1, 10000);
        awaitPlaying(player);
        // A touch-up shows the overlay, so its time view is updated before it is read.
        player.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        AppHost.settle(100);
        // At the start of section 1 the overlay counts from the episode start: 60 s, shown as
        // 1:00.
        assertEquals("1:00", AppHost.text(player.get(), R.id.player_overlay_time));

        // the end of the last section closes the player; the episode counts as watched
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60100));
        assertTrue(player.get().isFinishing());
        // Pausing the closing player sends its final watch report.
        player.pause();
        // Matching "watch?" takes only watch requests with a query, and progress=-1 marks the
        // episode as fully watched.
        AppHost.idleUntil(() -> AppHost.requests("/coral_api/video/v1/watch?").stream()
                .anyMatch(r -> r.getUrl().contains("progress=-1")), 10000);
        // Resuming the series page makes it reread the watched state and show the episode as
        // finished.
        series.pause().resume();
        assertTrue(AppHost.visibleTexts(series.get()).contains("上次已看完：第1集"));
    }

    @Test
    public void playInfoWithoutAQualityStillPlaysInThePlayer() throws Exception {
        System.setProperty("libvlc.mediaLength", "60000");
        allowMobileData();
        // the server names no quality for this episode's play info
        AppHost.answer("x.service.example/app_api/v1/video/v1/play_info.json",
                playInfo("v1", 1, "标清").replace("\"quality\":{\"type\":1,\"description\":\"标清\"},", ""));
        ActivityController<SeriesActivity> series = openFromHome(series(""));
        playFrom(series.get());
        // the start of loading and of playing are both counted
        AppHost.idleUntil(() -> AppHost.requests("/coral_api/counter/count").stream()
                .anyMatch(r -> r.getUrl().contains("video_load_success")), 10000);
        assertTrue(AppHost.requests("/coral_api/counter/count").stream()
                .anyMatch(r -> r.getUrl().contains("video_load_start")));
    }

    // ---- helpers ----

    private static String series(String extra) {
        // extra is spliced in before "tags" and must end with a comma when it is not empty. The
        // videos are v1 and v2 (youku, numbers 1 and 2) and v3 (qq, number 1); the tests count on
        // these ids and numbers.
        return "{\"_id\":\"" + ID + "\",\"name\":\"Sample Series One\",\"followed\":false,"
                + "\"updatingEnded\":false," + extra
                + "\"tags\":[{\"name\":\"电视剧\",\"t\":4}],\"videoSourceOrder\":[\"youku\",\"qq\"],"
                + "\"videos\":[{\"_id\":\"v1\",\"number\":1,\"source\":\"youku\",\"t\":0},"
                + "{\"_id\":\"v2\",\"number\":2,\"source\":\"youku\",\"t\":0},"
                + "{\"_id\":\"v3\",\"number\":1,\"source\":\"qq\",\"t\":0}]}";
    }

    /** Play info of two sections of 60 s, to be played in the app's player, in 标清 or 高清. */
    private static String playInfo(String videoId, int quality, String description) {
        // Sections 0 and 1 of 60 s each, with playDirectly true so the web screen hands straight
        // over to the player. Tests remove parts of this text with exact-match replace, so its
        // spacing and field order must stay as they are.
        return "{\"videoId\":\"" + videoId + "\",\"playDirectly\":true,"
                + "\"quality\":{\"type\":" + quality + ",\"description\":\"" + description + "\"},"
                + "\"availableQualities\":[{\"type\":1,\"description\":\"标清\"},"
                + "{\"type\":3,\"description\":\"高清\"}],\"sections\":["
                + "{\"number\":0,\"duration\":60,\"videoUrl\":\"http://cdn.example/" + videoId + "-0.mp4\"},"
                + "{\"number\":1,\"duration\":60,\"videoUrl\":\"http://cdn.example/" + videoId + "-1.mp4\"}]}";
    }

    /** The user's setting that allows playing over mobile data (Settings). */
    private static void allowMobileData() {
        // commit() writes synchronously, so the setting is in place before the next tap reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putBoolean("3G", true).commit();
    }

    /** Taps the series page's play button and follows the episode into the player until it plays. */
    private void playFrom(SeriesActivity page) throws Exception {
        page.findViewById(R.id.SeriesPlayButton).performClick();
        // The play tap starts the next screen only after play info arrives, so the test waits for
        // the started intent before following it.
        AppHost.idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null, 10000);
        ActivityController<WebVideoActivity> web = AppHost.followController(page, WebVideoActivity.class);
        // Gives the web screen time to pass the play info straight on to the player, because the
        // info has playDirectly set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // plays directly
        // Kept in the field so closePlayer stops and destroys it after the test.
        player = AppHost.followController(web.get(), VideoPlayerActivity.class);
        awaitPlaying(player);
    }

    /** Waits until the player's play button shows that the engine plays. */
    private static void awaitPlaying(ActivityController<VideoPlayerActivity> player) throws Exception {
        // The play button is selected only while the engine plays, so this is the signal that a
        // section has started.
        AppHost.idleUntil(() -> player.get().findViewById(R.id.play).isSelected(), 10000);
    }

    /** Starts the app, taps the featured series of the home feed and waits for its page. */
    private static ActivityController<SeriesActivity> openFromHome(String seriesJson) throws Exception {
        // Answering the series path before opening means the page loads this JSON rather than any
        // other answer for it.
        AppHost.answer("api.example/coral_api/series/" + ID + ".json", seriesJson);
        return AppHost.openFeaturedSeries();
    }
}
