package tv.renvalio.android.ocher.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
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
import tv.renvalio.android.app.VideoPlayerActivity;
import tv.renvalio.android.app.WebVideoActivity;
import tv.renvalio.android.data.VideoPlayInfo;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.ocher.AppHost;
import tv.renvalio.android.ocher.DownloadSelectionActivity;
import tv.renvalio.android.ocher.DownloadVarietyActivity;
import tv.renvalio.android.ocher.HomeActivity;
import tv.renvalio.android.ocher.MineActivity;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.ocher.SettingsActivity;

/**
 * Downloads as a user starts them from a series page or the player, as the background
 * engine carries them out and as the Mine screen manages them, against the API
 * stand-in serving the video files; and the rules they rest on: resume after a restart, Wi-Fi
 * only, a refused file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Before
    public void setUp() throws Exception {
        AppHost.mountStorage();
        FileUtils.deleteQuietly(new File(VideoDownloadUtils.getBasePath(app())));
        AppHost.server().clearRequests();
    }

    @After
    public void tearDown() {
        AppHost.stopServices();
        // no tasks left for the next test's start to resume
        FileUtils.deleteQuietly(new File(VideoDownloadUtils.getBasePath(app())));
    }

    /** The series page's download button, two episodes tapped, both downloaded. */
    @Test
    public void downloadTwoEpisodesOfATvSeries() throws Exception {
        AppHost.wifi(true);
        tvSeries("s1", "v1", "v2");
        videoFile("v1", "ep1", "episode one");
        videoFile("v2", "ep2", "episode two");
        HomeActivity home = AppHost.startHome();

        SeriesActivity series = openSeries(home, "s1");
        seriesButton(series, R.id.DownloadButton).performClick();
        ActivityController<DownloadSelectionActivity> screen = AppHost.followController(series,
                DownloadSelectionActivity.class);
        DownloadSelectionActivity selection = screen.get();

        downloadUrl("v1");
        button(selection, "1").performClick();
        pump(() -> !AppHost.requests("/video/v1/download_info").isEmpty(), 10000);
        downloadUrl("v2");
        button(selection, "2").performClick();
        screen.pause().stop().destroy(); // the user leaves; what was tapped is still queued

        File v1 = new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v1/1.mp4");
        File v2 = new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v2/1.mp4");
        pump(() -> v1.isFile() && v2.isFile(), 20000);
        assertEquals("episode one", read(v1));
        assertEquals("episode two", read(v2));
        assertEquals("第2集", taskInfo("v2").getTitle());
        pump(() -> report("downloadSuccess", "v1") && report("downloadSuccess", "v2"), 10000);
        assertTrue(report("downloadStart", "v1") && report("downloadStart", "v2"));
    }

    /** For a variety show: an issue tapped in its list is downloaded, once however often tapped. */
    @Test
    public void downloadAnIssueOfAVarietyShow() throws Exception {
        AppHost.wifi(true);
        series("w1", "综艺", "v51");
        videoFile("v51", "ep51", "issue one");
        downloadUrl("v51");
        HomeActivity home = AppHost.startHome();

        SeriesActivity series = openSeries(home, "w1");
        seriesButton(series, R.id.DownloadButton).performClick();
        ActivityController<DownloadVarietyActivity> screen = AppHost.followController(series,
                DownloadVarietyActivity.class);
        DownloadVarietyActivity variety = screen.get();
        AppHost.tapText(variety, "v51");
        AppHost.tapText(variety, "v51"); // a second tap does not queue it again
        assertEquals("离线任务已存在，请到离线管理中查看:)", ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();

        pump(() -> taskInfo("v51").isCompleted(), 20000);
        assertEquals("issue one", read(new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v51/1.mp4")));
        assertEquals("v51", taskInfo("v51").getTitle());
        runFor(1000);
        assertEquals(1, AppHost.requests("/coral_api/video/downloadable_selection").size());
    }

    /** One tap on a movie's download button; the engine saves each section to its file. */
    @Test
    public void movieDownloadsSectionBySectionIntoItsFolder() throws Exception {
        AppHost.wifi(true);
        series("m1", "电影", "mv");
        videoFile("mv", "part1", "first half", "part2", "second half");
        downloadUrl("mv");
        HomeActivity home = AppHost.startHome();

        SeriesActivity series = openSeries(home, "m1");
        seriesButton(series, R.id.DownloadButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File folder = new File(VideoDownloadUtils.getBasePath(app()), "cache/mv");
        pump(() -> new File(folder, "2.mp4").isFile() && taskInfo("mv").isCompleted(), 20000);
        assertEquals("first half", read(new File(folder, "1.mp4")));
        assertEquals("second half", read(new File(folder, "2.mp4")));
        assertEquals("正片", taskInfo("mv").getTitle());
        pump(() -> report("downloadSuccess", "mv"), 10000);
    }

    /**
     * Under the Wi-Fi-only rule: after the phone moves to mobile data, an episode added waits
     * with nothing fetched, and downloads when Wi-Fi is back.
     */
    @Test
    public void episodeAddedOnMobileDataWaitsForWifi() throws Exception {
        AppHost.wifi(true);
        tvSeries("s2", "v21", "v22");
        videoFile("v21", "ep21", "twenty one");
        videoFile("v22", "ep22", "twenty two");
        DownloadSelectionActivity selection = openSelection(AppHost.startHome(), "s2");
        downloadUrl("v21");
        button(selection, "1").performClick();
        pump(() -> taskInfo("v21").isCompleted(), 20000);

        network(false);
        downloadUrl("v22");
        button(selection, "2").performClick();
        pump(() -> sectionAdded("v22"), 10000);
        runFor(2500);
        assertTrue(AppHost.requests("files/ep22.mp4").isEmpty());

        network(true);
        pump(() -> taskInfo("v22").isCompleted(), 20000);
        assertEquals("twenty two", read(new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v22/1.mp4")));
    }

    /**
     * The Mine screen's download tab (without the download screen's own title bar) lists the
     * tasks with their state and the free space; a paused task is resumed and finishes, a finished
     * one plays from its file, and is deleted.
     */
    @Test
    public void manageDownloadsFromMine() throws Exception {
        AppHost.wifi(true);
        taskOnDisk("v9", "Done", "第9集", false, true, "{\"no\":0,\"fileName\":\"1.mp4\",\"completed\":true}");
        FileUtils.write(new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v9/1.mp4"), "saved", "UTF-8");
        taskOnDisk("v8", "Paused", "第8集", true, false,
                "{\"no\":0,\"id\":\"81\",\"url\":\"http://videoapp.example/files/old.mp4\",\"fileName\":\"1.mp4\"}");
        videoFile("v8", "ep8", "episode eight");
        HomeActivity home = AppHost.startHome();

        MineActivity mine = openMine(home, MineActivity.TAB_DOWNLOAD);
        ListView list = downloadList(mine);
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.TitleBar).getVisibility());
        pump(() -> row(list, "Paused 第8集") > 0 && row(list, "Done 第9集") > 0, 10000);
        assertTrue(rowText(list, "Paused 第8集").startsWith("任务暂停"));
        assertEquals("离线任务完成", rowText(list, "Done 第9集"));
        assertTrue(((TextView) mine.findViewById(R.id.memory_info_text)).getText()
                .toString().contains("剩余空间"));

        clickRow(list, "Paused 第8集");
        pump(() -> "离线任务完成".equals(shownText(list, "Paused 第8集")), 20000);
        assertEquals("episode eight", read(new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v8/1.mp4")));

        clickRow(list, "Done 第9集");
        VideoPlayerActivity player = AppHost.follow(mine, VideoPlayerActivity.class);
        assertTrue(player.getIntent().getBooleanExtra("localFile", false));
        VideoPlayInfo played = (VideoPlayInfo) player.getIntent().getSerializableExtra("videoPlayInfo");
        assertEquals(Uri.fromFile(new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v9/1.mp4")).toString(),
                played.getSections()[0].getVideoUrl());

        mine.findViewById(R.id.DeleteButton).performClick();
        clickRow(list, "Done 第9集");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File v9 = new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v9");
        pump(() -> !v9.exists(), 10000);
        assertEquals(-1, row(list, "Done 第9集"));
    }

    /**
     * After a move to mobile data: three episodes added, the second paused and continued in
     * Mine; when Wi-Fi is back all three finish and each keeps its file.
     */
    @Test
    public void pausedAndContinuedOnMobileDataAllFinishOnWifi() throws Exception {
        AppHost.wifi(true);
        tvSeries("s3", "v31", "v32", "v33");
        for (int i = 1; i <= 3; i++) {
            videoFile("v3" + i, "ep3" + i, thirty(i));
        }
        HomeActivity home = AppHost.startHome();
        network(false);
        DownloadSelectionActivity selection = openSelection(home, "s3");
        for (int i = 1; i <= 3; i++) {
            String videoId = "v3" + i;
            downloadUrl(videoId);
            button(selection, "" + i).performClick();
            pump(() -> videoId.equals(taskInfo(videoId).getVideoId()), 10000);
        }
        ListView list = downloadList(openMine(home, MineActivity.TAB_DOWNLOAD));
        pump(() -> row(list, "Show s3 第2集") > 0 && rowText(list, "Show s3 第2集").startsWith("正在离线"), 10000);
        clickRow(list, "Show s3 第2集");
        pump(() -> taskInfo("v32").isPaused() && rowText(list, "Show s3 第2集").startsWith("任务暂停"), 10000);
        clickRow(list, "Show s3 第2集");
        pump(() -> !rowText(list, "Show s3 第2集").startsWith("任务暂停"), 10000);

        // as on a phone, Wi-Fi's broadcast comes more than once while the downloads run
        for (int i = 0; i < 40; i++) {
            network(true);
            runFor(50);
        }
        for (int i = 1; i <= 3; i++) {
            String title = "Show s3 第" + i + "集";
            pump(() -> "离线任务完成".equals(rowText(list, title)), 20000);
        }
        runFor(2500);
        for (int i = 1; i <= 3; i++) {
            assertEquals(thirty(i), read(new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v3" + i + "/1.mp4")));
        }
    }

    /**
     * Resume after a restart: a finished section is kept, the partial file of the unfinished one
     * is dropped and that section alone is fetched again.
     */
    @Test
    public void restartResumesFromTheUnfinishedSection() throws Exception {
        AppHost.wifi(true);
        File folder = new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v5");
        taskOnDisk("v5", "Show", "第5集", false, false,
                "{\"no\":0,\"id\":\"51\",\"url\":\"http://videoapp.example/files/p1.mp4\",\"fileName\":\"1.mp4\",\"completed\":true},"
                + "{\"no\":1,\"id\":\"52\",\"url\":\"http://videoapp.example/files/gone.mp4\",\"fileName\":\"2.mp4\"}");
        FileUtils.write(new File(folder, "1.mp4"), "kept", "UTF-8");
        FileUtils.write(new File(folder, "2.mp4.download"), "stale", "UTF-8");
        videoFile("v5", "p1", "first", "p2", "second");
        AppHost.startHome();

        pump(() -> taskInfo("v5").isCompleted(), 20000);
        assertEquals("kept", read(new File(folder, "1.mp4")));
        assertEquals("second", read(new File(folder, "2.mp4")));
        assertTrue(AppHost.requests("files/p1.mp4").isEmpty());
        for (ApiStubServer.RecordedRequest r : AppHost.requests("/video/v5/download_info")) {
            assertTrue(r.getUrl(), r.getUrl().contains("sectionNumber=1"));
        }
    }

    /**
     * Wi-Fi only: on mobile data a task the user resumes waits, no longer paused, and nothing is
     * fetched until Settings allow mobile data.
     */
    @Test
    public void mobileDataWaitsUntilSettingsAllowIt() throws Exception {
        AppHost.wifi(false);
        taskOnDisk("v6", "Show", "第6集", true, false,
                "{\"no\":0,\"id\":\"61\",\"url\":\"http://videoapp.example/files/old.mp4\",\"fileName\":\"1.mp4\"}");
        videoFile("v6", "ep6", "episode six");
        HomeActivity home = AppHost.startHome();
        ListView list = downloadList(openMine(home, MineActivity.TAB_DOWNLOAD));
        pump(() -> row(list, "Show 第6集") > 0, 10000);

        clickRow(list, "Show 第6集");
        pump(() -> !AppHost.requests("/video/v6/download_info").isEmpty(), 10000);
        runFor(2500);
        assertFalse(taskInfo("v6").isPaused());
        assertTrue(AppHost.requests("files/ep6.mp4").isEmpty());

        home.findViewById(R.id.SettingButton).performClick();
        SettingsActivity settings = AppHost.follow(home, SettingsActivity.class);
        settings.findViewById(R.id.WifiSetting).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        pump(() -> taskInfo("v6").isCompleted(), 20000);
        assertEquals("episode six", read(new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v6/1.mp4")));
    }

    /** A file the stand-in refuses: retried, then reported and shown as failed in Mine. */
    @Test
    public void refusedFileEndsFailed() throws Exception {
        AppHost.wifi(true);
        taskOnDisk("v7", "Show", "第7集", false, false, null);
        AppHost.answer("x.service.example/app_api/v1/video/v7/download_info.json",
                "{\"videoId\":\"v7\",\"sections\":[{\"number\":0,\"videoUrl\":\"http://videoapp.example/files/none.mp4\"}]}");
        HomeActivity home = AppHost.startHome();

        // after its retries, the task reports the I/O failure
        pump(() -> AppHost.requests("files/none.mp4").size() >= 3
                && report("downloadFail", "errorIoError", "v7"), 20000);
        ListView list = downloadList(openMine(home, MineActivity.TAB_DOWNLOAD));
        pump(() -> "未知错误，请删除任务后重新下载。".equals(rowText(list, "Show 第7集")), 10000);
        assertEquals(VideoDownloadTask.VideoDownloadTaskInfo.STATUS_ERROR_IO_ERROR, taskInfo("v7").getStatus());
        assertFalse(new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v7/1.mp4").exists());
    }

    /**
     * From the player: its download button queues the episode playing (the engine carries it out);
     * the player's log is uploaded when the app starts again.
     */
    @Test
    public void downloadFromThePlayerAndItsLogOnTheNextStart() throws Exception {
        AppHost.wifi(true);
        tvSeries("s4", "v41");
        videoFile("v41", "ep41", "forty one");
        AppHost.answer("x.service.example/app_api/v1/video/v41/play_info.json", "{\"videoId\":\"v41\","
                + "\"videoPageUrl\":\"http://site.example/v41\",\"quality\":{\"type\":3},"
                + "\"availableQualities\":[{\"type\":3}],\"sections\":[{\"number\":0,"
                + "\"videoUrl\":\"http://videoapp.example/files/ep41.mp4\"}]}");
        HomeActivity home = AppHost.startHome();

        SeriesActivity series = openSeries(home, "s4");
        seriesButton(series, R.id.SeriesPlayButton).performClick();
        pump(() -> shadowOf(series).peekNextStartedActivity() != null, 10000);
        WebVideoActivity web = AppHost.follow(series, WebVideoActivity.class);
        web.findViewById(R.id.PlayButton).performClick();
        VideoPlayerActivity player = AppHost.follow(web, VideoPlayerActivity.class);
        player.findViewById(R.id.download).performClick();

        pump(() -> taskInfo("v41").isCompleted(), 20000);
        assertEquals("forty one", read(new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v41/1.mp4")));
        assertEquals("Show s4", taskInfo("v41").getSeriesName());

        // the app starts again: what was logged while playing goes to the stand-in
        app().onCreate();
        pump(() -> !AppHost.requests("/renvalio_api/v1/video_player_log").isEmpty(), 10000);
        assertTrue(AppHost.requests("/renvalio_api/v1/video_player_log").get(0).getBody().contains("v41"));
    }

    /**
     * Sections that the server leaves to a page script: the script hands each section's address
     * to the bridge, from the bridge's own thread. The second parse, started within a minute of
     * the first, is not failed by the first one's time limit.
     */
    @Test
    public void sectionsFoundByThePageScriptDownloadInTurn() throws Exception {
        AppHost.wifi(true);
        tvSeries("s8", "v81");
        AppHost.answer("videoapp.example/files/p81.mp4", "part one");
        AppHost.answer("videoapp.example/files/p82.mp4", "part two");
        AppHost.answer("x.service.example/app_api/v1/video/v81/download_info.json", "{\"videoId\":\"v81\",\"sections\":["
                + "{\"number\":0,\"directParseHost\":\"http://site.example/\",\"directParseScript\":\"<script>find(0)</script>\"},"
                + "{\"number\":1,\"directParseHost\":\"http://site.example/\",\"directParseScript\":\"<script>find(1)</script>\"}]}");
        DownloadSelectionActivity selection = openSelection(AppHost.startHome(), "s8");
        downloadUrl("v81");
        button(selection, "1").performClick();

        pump(() -> scriptPage("v81") != null, 10000);
        long firstParse = System.currentTimeMillis();
        WebView first = scriptPage("v81");
        assertEquals("<script>find(0)</script>", shadowOf(first).getLastLoadDataWithBaseURL().data);
        runFor(3000);
        scriptFinds(first, "http://videoapp.example/files/p81.mp4");
        pump(() -> scriptPage("v81") != first, 20000);
        WebView second = scriptPage("v81");
        assertEquals("<script>find(1)</script>", shadowOf(second).getLastLoadDataWithBaseURL().data);

        // a minute after the first parse began, the second is still running
        runFor(firstParse + 61500 - System.currentTimeMillis());
        assertFalse(report("downloadFail", "errorCantParseUrl", "v81"));
        scriptFinds(second, "http://videoapp.example/files/p82.mp4");
        pump(() -> taskInfo("v81").isCompleted(), 20000);
        File folder = new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v81");
        assertEquals("part one", read(new File(folder, "1.mp4")));
        assertEquals("part two", read(new File(folder, "2.mp4")));
    }

    /** A task deleted while the server's answer for it is on its way fetches nothing after. */
    @Test
    public void taskDeletedBeforeItsSectionsArriveFetchesNothing() throws Exception {
        AppHost.wifi(true);
        tvSeries("s9", "v91");
        videoFile("v91", "ep91", "ninety one");
        DownloadSelectionActivity selection = openSelection(AppHost.startHome(), "s9");
        downloadUrl("v91");
        button(selection, "1").performClick();
        AppHost.idleUntil(() -> shadowOf(app()).peekNextStartedService() != null, 10000);
        AppHost.runStartedServices();
        // the engine asks for the video's sections; the answer waits for the main thread
        for (int i = 0; i < 1000 && AppHost.requests("/video/v91/download_info").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, AppHost.requests("/video/v91/download_info").size());

        // the download screen's delete, as it sends it
        app().startService(new android.content.Intent(app(), VideoDownloadService.class)
                .putExtra("type", 6).putExtra("videoId", "v91"));
        AppHost.runStartedServices();
        runFor(2500);
        assertTrue(AppHost.requests("files/ep91.mp4").isEmpty());
        assertFalse(new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v91").exists());
    }

    // ---- helpers ----

    /** The page that the video's download task runs the server's script in, or null. */
    private static WebView scriptPage(String videoId) throws Exception {
        Object task = ((java.util.Map<?, ?>) field(field(AppHost.service(VideoDownloadService.class),
                "mDownloadManager"), "taskMap")).get(videoId);
        return task == null ? null : (WebView) field(task, "directParseWebView");
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The WebView's part: the page's script hands the address it found to the bridge. */
    private static void scriptFinds(WebView page, String url) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("AndroidUtils");
        Thread bridgeThread = new Thread(() -> {
            try {
                bridge.getClass().getMethod("setResult", String.class).invoke(bridge, "{\"url\":\"" + url + "\"}");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        bridgeThread.start();
        bridgeThread.join();
    }

    private static String read(File f) throws Exception {
        return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
    }

    /** The task's state as the engine saved it in its video_info.json. */
    private static VideoDownloadTask.VideoDownloadTaskInfo taskInfo(String videoId) throws Exception {
        File json = new File(VideoDownloadUtils.getDownloadFolderPath(app()), videoId + "/video_info.json");
        for (int i = 0; i < 50 && json.isFile(); i++) {
            try {
                return DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(
                        json, VideoDownloadTask.VideoDownloadTaskInfo.class);
            } catch (java.io.IOException e) {
                Thread.sleep(10); // being rewritten by the engine just now
            }
        }
        return new VideoDownloadTask.VideoDownloadTaskInfo();
    }

    /** A task as an earlier run of the app left it in the download folder. */
    private static void taskOnDisk(String videoId, String seriesName, String title, boolean paused,
            boolean completed, String sections) throws Exception {
        File folder = new File(VideoDownloadUtils.getDownloadFolderPath(app()), videoId);
        FileUtils.write(new File(folder, "video_info.json"), "{\"videoId\":\"" + videoId
                + "\",\"seriesId\":\"s" + videoId + "\",\"seriesName\":\"" + seriesName
                + "\",\"title\":\"" + title + "\",\"path\":\"" + folder.getPath() + "/\",\"paused\":"
                + paused + ",\"completed\":" + completed
                + (sections == null ? "" : ",\"sections\":[" + sections + "]") + "}", "UTF-8");
    }

    /** A file big enough to take a while: the episode's number, a million times. */
    private static String thirty(int i) {
        return new String(new char[1 << 20]).replace('\0', (char) ('0' + i));
    }

    /** The phone moves to Wi-Fi or to mobile data, and the system says so. */
    private static void network(boolean wifi) {
        AppHost.wifi(wifi);
        app().sendBroadcast(new android.content.Intent("android.net.wifi.STATE_CHANGE"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Whether the video's task has handed its first section to the download engine. */
    private static boolean sectionAdded(String videoId) throws Exception {
        VideoDownloadTask.VideoDownloadTaskInfo info = taskInfo(videoId);
        return info.getSections() != null && !info.getSections().isEmpty()
                && info.getSections().get(0).getId() != null;
    }

    /** Whether the stand-in got a download report of the type for the video. */
    private static boolean report(String type, String videoId) {
        return report(type, null, videoId);
    }

    /** The same, of the given category when not null. */
    private static boolean report(String type, String category, String videoId) {
        for (ApiStubServer.RecordedRequest r : AppHost.requests("download_report")) {
            if (r.getBody().contains("type=" + type) && r.getBody().contains("%22" + videoId + "%22")
                    && (category == null || r.getBody().contains("category=" + category + "&"))) {
                return true;
            }
        }
        return false;
    }

    /** Home's Mine button, then the tab, as a user taps them. */
    private static MineActivity openMine(HomeActivity home, int tab) {
        home.findViewById(R.id.MineButton).performClick();
        MineActivity mine = AppHost.follow(home, MineActivity.class);
        ((ViewGroup) mine.findViewById(R.id.TabButtonContainer)).getChildAt(tab).performClick();
        return mine;
    }

    /** The download tab's list, once its page is up. */
    private static ListView downloadList(MineActivity mine) throws Exception {
        final ListView[] list = new ListView[1];
        pump(() -> {
            list[0] = AppHost.findShownList(mine.findViewById(R.id.Pager), R.id.List);
            return list[0] != null;
        }, 10000);
        return list[0];
    }

    /** The list position of the download row with the title, or -1. */
    private static int row(ListView list, String title) {
        for (int pos = list.getHeaderViewsCount(); pos < list.getAdapter().getCount(); pos++) {
            View v = list.getAdapter().getView(pos, null, list);
            if (title.equals(((TextView) v.findViewById(R.id.list_title)).getText().toString())) {
                return pos;
            }
        }
        return -1;
    }

    private static String rowText(ListView list, String title) {
        int pos = row(list, title);
        return pos < 0 ? null : ((TextView) list.getAdapter().getView(pos, null, list)
                .findViewById(R.id.list_info)).getText().toString();
    }

    /** The info text of the row with the title as the screen shows it. */
    private static String shownText(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.list_title);
            if (t != null && title.equals(t.getText().toString())) {
                return ((TextView) list.getChildAt(i).findViewById(R.id.list_info)).getText().toString();
            }
        }
        return null;
    }

    private static void clickRow(ListView list, String title) {
        int pos = row(list, title);
        View shown = list.getChildAt(pos - list.getFirstVisiblePosition());
        // as on a device, the screen is up to date when the user taps, and the service gets the
        // command next
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.performItemClick(shown != null ? shown : list.getAdapter().getView(pos, null, list), pos, 0);
        AppHost.runStartedServices();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and the started services until the condition holds. */
    private static void pump(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        AppHost.idleUntil(() -> {
            AppHost.runStartedServices();
            if (System.currentTimeMillis() > end) {
                return true;
            }
            return condition.call();
        }, ms + 60000);
        if (!condition.call()) {
            throw new AssertionError("timed out; the stand-in got " + requestPaths());
        }
    }

    /** Runs the main looper and the started services for a while. */
    private static void runFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            AppHost.settle(50);
            AppHost.runStartedServices();
        }
    }

    private static List<String> requestPaths() {
        List<String> paths = new ArrayList<String>();
        for (ApiStubServer.RecordedRequest r : AppHost.server().getRequests()) {
            paths.add(r.getMethod() + " " + r.getUrl().replaceAll("appKey=.*sign=[0-9a-f]*&?", ""));
        }
        return paths;
    }

    private static SeriesActivity openSeries(HomeActivity home, String id) throws Exception {
        OcherUtils.openUrl(home, "renvalio://series/" + id);
        SeriesActivity series = AppHost.follow(home, SeriesActivity.class);
        pump(() -> seriesButton(series, R.id.DownloadButton) != null, 10000);
        return series;
    }

    /** The series page's download button, as a user taps it: the episode selection. */
    private static DownloadSelectionActivity openSelection(HomeActivity home, String seriesId) throws Exception {
        SeriesActivity series = openSeries(home, seriesId);
        seriesButton(series, R.id.DownloadButton).performClick();
        return AppHost.follow(series, DownloadSelectionActivity.class);
    }

    /** A view of the series page's top part, the first header of its list. */
    private static View seriesButton(SeriesActivity series, int id) {
        ListView list = (ListView) series.findViewById(R.id.topicListView);
        if (list.getAdapter() == null || list.getHeaderViewsCount() == 0) {
            return null;
        }
        return list.getAdapter().getView(0, null, list).findViewById(id);
    }

    private static void tvSeries(String id, String... videoIds) throws Exception {
        series(id, "电视剧", videoIds);
    }

    /** A series with one downloadable video per episode, under the category tag given. */
    private static void series(String id, String category, String... videoIds) throws Exception {
        StringBuilder videos = new StringBuilder();
        for (int i = 0; i < videoIds.length; i++) {
            videos.append(i == 0 ? "" : ",").append(video(videoIds[i], i + 1));
        }
        AppHost.answer("api.example/coral_api/series/" + id + ".json", "{\"_id\":\"" + id
                + "\",\"name\":\"Show " + id + "\",\"followed\":false,\"followCount\":0,"
                + "\"topicCount\":0,\"updatingEnded\":false,\"totalEpisodeCount\":" + videoIds.length
                + ",\"score\":8.0,\"releasedTime\":1400000000,\"intro\":\"\",\"alias\":[],"
                + "\"tags\":[{\"_id\":\"tg\",\"name\":\"" + category + "\",\"t\":4}],"
                + "\"videoSourceOrder\":[\"site\"],\"latestVideo\":" + video(videoIds[videoIds.length - 1],
                videoIds.length) + ",\"videos\":[" + videos + "]}");
    }

    private static String video(String id, int number) {
        return "{\"_id\":\"" + id + "\",\"name\":\"" + id + "\",\"number\":" + number
                + ",\"downloadable\":true,\"t\":0,\"hot\":0,\"publishedTime\":1400000000,"
                + "\"source\":\"site\"}";
    }

    /** The download selection the stand-in gives for the next episode asked for. */
    private static void downloadUrl(String videoId) throws Exception {
        AppHost.answer("api.example/coral_api/video/downloadable_selection.json",
                "[{\"videoId\":\"" + videoId + "\",\"url\":\"http://site.example/" + videoId + "\"}]");
    }

    /** One video of one or more sections, each a file the stand-in serves. */
    private static void videoFile(String videoId, String... sectionsAndContents) throws Exception {
        StringBuilder sections = new StringBuilder();
        for (int i = 0; i < sectionsAndContents.length; i += 2) {
            String name = sectionsAndContents[i];
            sections.append(i == 0 ? "" : ",").append("{\"number\":").append(i / 2)
                    .append(",\"videoUrl\":\"http://videoapp.example/files/").append(name).append(".mp4\"}");
            AppHost.answer("videoapp.example/files/" + name + ".mp4", sectionsAndContents[i + 1]);
        }
        AppHost.answer("x.service.example/app_api/v1/video/" + videoId + "/download_info.json",
                "{\"videoId\":\"" + videoId + "\",\"sections\":[" + sections + "]}");
    }

    private static Button button(android.app.Activity activity, String text) {
        List<View> found = new ArrayList<View>();
        find(activity.getWindow().getDecorView(), text, found);
        return (Button) found.get(0);
    }

    private static void find(View v, String text, List<View> found) {
        if (v instanceof Button && text.equals(((TextView) v).getText().toString())) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }
}
