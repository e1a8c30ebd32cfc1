package tv.renvalio.android.ocher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.renvalio.android.app.VideoPlayerActivity;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.ocher.download.VideoDownloadUtils;

/**
 * The screens that no button reaches and that only a server link (OcherUtils.openUrl with an
 * intent:// URL) opens, or, for those that take Serializable extras, the intent that their callers
 * build (jobs.md section 2).
 */
@RunWith(RobolectricTestRunner.class)
public class LinkOnlyScreensTest {

    private static final String PKG = "intent://tv.renvalio.android.ocher.";
    /** The device id that the sample data's device registration gives. */
    private static final String DEVICE = "5400000000000000000000d1";
    private static final String TV = "\"updatingEnded\":false,\"tags\":[{\"_id\":\"tg\",\"name\":\"电视剧\",\"t\":4}]";

    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Before
    public void setUp() {
        AppHost.server().clearRequests();
        AppHost.touchMode();
    }

    /** UserActivity: another user's page, with the series they follow and their topics. */
    @Test
    public void userActivityShowsAnotherUsersPage() throws Exception {
        AppHost.answer("api.service.example/coral_api/user/u1.json", "{\"_id\":\"u1\",\"nick\":\"Ann\",\"score\":12}");
        AppHost.answer("api.example/coral_api/user/u1/activity.json",
                "[" + activity("a1", 110100, "s1", "Show One") + "]");
        AppHost.answer("api.service.example/coral_api/user/u1/topic.json",
                "[{\"_id\":\"t1\",\"title\":\"Ann's topic\",\"owner\":{\"_id\":\"u1\",\"nick\":\"Ann\"}}]");

        UserActivity page = AppHost.openFromHome(PKG + "UserActivity/?userId=u1", UserActivity.class);
        ListView topics = (ListView) page.findViewById(R.id.TopicListView);
        // Three answers come in any order: the user, the followed series and the topics.
        AppHost.idleUntil(() -> AppHost.wrapped(topics).getCount() == 1
                && shows(topics.getAdapter().getView(0, null, topics), "Show One", "12 积分"), 10000);

        List<String> texts = AppHost.visibleTexts(topics.getAdapter().getView(0, null, topics));
        assertTrue(texts.toString(), texts.contains("TA 追的剧") && texts.contains("Show One")
                && texts.contains("12 积分"));
        assertEquals("Ann", ((TextView) page.findViewById(R.id.UserNameTextView)).getText().toString());
        assertTrue(AppHost.visibleTexts(topics.getAdapter().getView(1, null, topics)).toString().contains("Ann's topic"));
        assertEquals("110100", AppHost.param(AppHost.requests("/user/u1/activity").get(0).getUrl(), "t"));

        ((ViewGroup) page.findViewById(R.id.FollowedSeriesItemContainer)).getChildAt(0).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("seriesId"));
    }

    /** EditUserInfoActivity: the own page of a device without login, from the device's records. */
    @Test
    public void editUserInfoActivityShowsTheOwnPageSignedOut() throws Exception {
        deviceActivities(activity("a1", 110600, "s1", "Played Show") + "," + activity("a2", 110300, "s2", "Kept Show"));

        EditUserInfoActivity page = AppHost.openFromHome(PKG + "EditUserInfoActivity/", EditUserInfoActivity.class);
        // Two answers come in any order: the play record and the followed series.
        AppHost.idleUntil(() -> shows(page.getWindow().getDecorView(), "最近播放: Played Show", "Kept Show"), 10000);

        List<String> texts = AppHost.visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("最近播放: Played Show") && texts.contains("Kept Show")
                && texts.contains("我追的剧"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.LoginContainer).getVisibility());

        page.findViewById(R.id.LoginButton).performClick();
        AppHost.follow(page, LoginActivity.class);
    }

    /** FollowedSeriesActivity: the device's followed series; in edit mode a tap unfollows. */
    @Test
    public void followedSeriesActivityUnfollowsInEditMode() throws Exception {
        deviceActivities(activity("a1", 110300, "s1", "Show One") + "," + activity("a2", 110300, "s2", "Show Two"));
        AppHost.answer("api.example/coral_api/series/s1/unfollow.json", "{}");

        FollowedSeriesActivity page = AppHost.openFromHome(PKG + "FollowedSeriesActivity/",
                FollowedSeriesActivity.class);
        ListView list = (ListView) page.findViewById(R.id.List);
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 2, 10000);
        assertEquals("我追的剧", ((TextView) page.findViewById(R.id.Title)).getText().toString());
        assertTrue(AppHost.visibleTexts(list.getAdapter().getView(1, null, list)).contains("Show Two"));
        assertEquals(View.GONE, list.findViewById(R.id.DeleteImage).getVisibility());

        page.findViewById(R.id.play_record_edit).performClick();
        // edit mode shows the shown rows' delete picture
        AppHost.idleUntil(() -> list.findViewById(R.id.DeleteImage).getVisibility() == View.VISIBLE, 10000);
        list.getAdapter().getView(0, null, list).performClick();
        AppHost.idleUntil(() -> !AppHost.requests("/series/s1/unfollow").isEmpty(), 10000);
        assertEquals(1, AppHost.wrapped(list).getCount());
        assertTrue(AppHost.visibleTexts(list.getAdapter().getView(0, null, list)).contains("Show Two"));
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }

    /** AutoFollowedSeriesActivity: the series a user played (auto-followed), opened one by one. */
    @Test
    public void autoFollowedSeriesActivityListsAUsersPlayedSeries() throws Exception {
        AppHost.answer("api.example/coral_api/user/u1/activity.json",
                "[" + activity("a1", 110500, "s1", "Played One") + "]");

        AutoFollowedSeriesActivity page = AppHost.openFromHome(PKG + "AutoFollowedSeriesActivity/?userId=u1",
                AutoFollowedSeriesActivity.class);
        ListView list = (ListView) page.findViewById(R.id.List);
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 1, 10000);
        assertEquals("110500", AppHost.param(AppHost.requests("/user/u1/activity").get(0).getUrl(), "t"));
        assertEquals("TA 追的剧", ((TextView) page.findViewById(R.id.Title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.play_record_edit).getVisibility());

        View row = list.getAdapter().getView(0, null, list);
        assertTrue(AppHost.visibleTexts(row).contains("Played One"));
        row.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
    }

    /** NotificationListActivity: the messages, without marking them read; a tap opens its link. */
    @Test
    public void notificationListActivityListsMessagesAndOpensTheirLinks() throws Exception {
        AppHost.answer("api.example/coral_api/notification.json",
                "[{\"_id\":\"n1\",\"content\":\"New episode\",\"appUrl\":\"renvalio://series/s1\",\"insertedTime\":1400000000}]");

        NotificationListActivity page = AppHost.openFromHome(PKG + "NotificationListActivity/",
                NotificationListActivity.class);
        ListView list = (ListView) page.findViewById(R.id.NotificationListView);
        // The loading footer counts in list.getAdapter() until the last page removes it.
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 1, 10000);
        assertTrue(AppHost.requests("mark_as_read").isEmpty());

        View row = list.getAdapter().getView(0, null, list);
        assertTrue(AppHost.visibleTexts(row).contains("New episode"));
        row.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("seriesId"));
    }

    /** VideoDownloadManagerActivity: the saved downloads, reported by the service; a tap plays one. */
    @Test
    public void videoDownloadManagerActivityListsAndPlaysADownload() throws Exception {
        AppHost.mountStorage();
        File dir = new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v1");
        FileUtils.deleteQuietly(new File(VideoDownloadUtils.getBasePath(app())));
        FileUtils.writeStringToFile(new File(dir, "1.mp4"), "video", "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "video_info.json"), "{\"title\":\"Episode 1\",\"videoId\":\"v1\","
                + "\"seriesId\":\"s1\",\"seriesName\":\"Show\",\"completed\":true,"
                + "\"sections\":[{\"no\":0,\"fileName\":\"1.mp4\",\"completed\":true,\"totalSize\":5,\"downloadSize\":5}]}",
                "UTF-8");

        VideoDownloadManagerActivity page = AppHost.openFromHome(PKG + "VideoDownloadManagerActivity/",
                VideoDownloadManagerActivity.class);
        ListView list = (ListView) page.findViewById(R.id.List);
        AppHost.idleUntil(() -> {
            AppHost.runStartedServices();
            return list.getAdapter().getCount() == 1;
        }, 10000);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("[Show Episode 1, 离线任务完成]", AppHost.visibleTexts(row).toString());
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("localFile", false));
        AppHost.stopServices();
    }

    /** CelebrityActivity: a celebrity, their roles, and the like (follow) button. */
    @Test
    public void celebrityActivityShowsRolesAndFollows() throws Exception {
        celebrity();
        AppHost.answer("api.example/coral_api/celebrity/c1/follow.json", "{}");

        CelebrityActivity page = AppHost.openFromHome(PKG + "CelebrityActivity/?celebrityId=c1",
                CelebrityActivity.class);
        ListView list = (ListView) page.findViewById(R.id.List);
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 1, 10000);
        View header = list.getAdapter().getView(0, null, list);
        assertTrue(AppHost.visibleTexts(header).toString(), AppHost.visibleTexts(header).contains("Star Actor"));
        List<String> role = AppHost.visibleTexts(list.getAdapter().getView(1, null, list));
        assertTrue(role.toString(), role.contains("Show One") && role.contains("饰 Hero"));

        TextView like = (TextView) header.findViewById(R.id.LikeButton);
        assertEquals("喜欢 (3)", like.getText().toString());
        like.performClick();
        AppHost.idleUntil(() -> !AppHost.requests("/celebrity/c1/follow").isEmpty(), 10000);
        assertEquals("喜欢 (4)", like.getText().toString());
        assertTrue(like.isSelected());
    }

    /** CelebrityBaikeActivity: from the celebrity's intro, the encyclopedia page in a web view. */
    @Test
    public void celebrityBaikeActivityLoadsTheEncyclopediaPage() throws Exception {
        celebrity();
        CelebrityActivity page = AppHost.openFromHome(PKG + "CelebrityActivity/?celebrityId=c1",
                CelebrityActivity.class);
        ListView list = (ListView) page.findViewById(R.id.List);
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 1, 10000);

        list.getAdapter().getView(0, null, list).findViewById(R.id.CelebrityIntroContainer).performClick();
        CelebrityBaikeActivity baike = AppHost.follow(page, CelebrityBaikeActivity.class);
        assertEquals("Star Actor", ((TextView) baike.findViewById(R.id.Title)).getText().toString());
        assertEquals("http://site.example/baike/c1",
                shadowOf((WebView) baike.findViewById(R.id.WebView)).getLastLoadedUrl());
    }

    /** CharacterActivity: a series' character with its actor, the actor's other roles and topics. */
    @Test
    public void characterActivityShowsTheCharacterItsActorAndTopics() throws Exception {
        celebrity();
        AppHost.answer("api.example/renvalio_api/v1/topic.json",
                "[{\"_id\":\"t1\",\"title\":\"About Hero\",\"owner\":{\"_id\":\"u2\",\"nick\":\"Bob\"}}]");
        HomeActivity home = AppHost.startHome();
        Intent intent = new Intent(home, CharacterActivity.class);
        intent.putExtra("character", DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(
                "{\"_id\":\"ch1\",\"name\":\"Hero\",\"seriesId\":\"s1\",\"celebrityId\":\"c1\","
                        + "\"description\":\"A brave man.\",\"celebrity\":{\"name\":\"Star Actor\",\"intro\":\"Famous.\"}}",
                tv.renvalio.android.data.Character.class));
        intent.putExtra("series", DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(
                "{\"_id\":\"s1\",\"name\":\"Show One\"," + TV + "}", tv.renvalio.android.data.Series.class));
        CharacterActivity page = Robolectric.buildActivity(CharacterActivity.class, intent).setup().get();

        ListView list = (ListView) page.findViewById(R.id.List);
        // Two answers come in any order: the topics and the actor's roles.
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 1
                && shows(list.getAdapter().getView(0, null, list), "饰演 Hero"), 10000);
        List<String> header = AppHost.visibleTexts(list.getAdapter().getView(0, null, list));
        assertTrue(header.toString(), header.contains("Hero") && header.contains("演员：Star Actor")
                && header.contains("饰演 Hero") && header.contains("A brave man."));
        assertTrue(AppHost.visibleTexts(list.getAdapter().getView(1, null, list)).toString().contains("About Hero"));
        assertEquals("ch1", AppHost.param(AppHost.requests("/renvalio_api/v1/topic").get(0).getUrl(), "characterIds"));

        page.findViewById(R.id.CelebritySeriesContainer).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(CelebrityActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("c1", next.getStringExtra("celebrityId"));
    }

    /** SeriesExpertActivity: a series' experts, and the signed-in user's own score below them. */
    @Test
    public void seriesExpertActivityListsExpertsAndTheOwnScore() throws Exception {
        AppHost.answer("api.example/renvalio_api/v1/series/s1/expert.json",
                "[{\"score\":50,\"user\":{\"_id\":\"u1\",\"nick\":\"Ann\"}}]");
        AppHost.answer("api.example/renvalio_api/v1/series/s1/expert/mine.json",
                "{\"score\":7,\"user\":{\"_id\":\"u9\",\"nick\":\"Me\"}}");
        HomeActivity home = AppHost.startHome();
        AppHost.signIn("{\"_id\":\"u9\",\"nick\":\"Me\"}");

        OcherUtils.openUrl(home, PKG + "SeriesExpertActivity/?seriesId=s1&seriesName=Show%20One");
        SeriesExpertActivity page = AppHost.follow(home, SeriesExpertActivity.class);
        ListView list = (ListView) page.findViewById(R.id.List);
        View self = page.findViewById(R.id.SelfScoreContainer);
        // The own score is asked for once the list has come.
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 1 && shows(self, "在本剧获得 7 积分"), 10000);
        assertEquals("Show One", ((TextView) page.findViewById(R.id.Title)).getText().toString());
        List<String> row = AppHost.visibleTexts(list.getAdapter().getView(0, null, list));
        assertTrue(row.toString(), row.contains("Ann") && row.contains("在本剧获得 50 积分"));
        assertTrue(AppHost.visibleTexts(self).contains("在本剧获得 7 积分"));

        self.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u9", next.getStringExtra("userId"));
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Whether the view shows all the texts (the answers that fill them have come). */
    private static boolean shows(View view, String... texts) {
        return AppHost.visibleTexts(view).containsAll(java.util.Arrays.asList(texts));
    }

    private static String activity(String id, int t, String seriesId, String name) {
        return "{\"_id\":\"" + id + "\",\"t\":" + t + ",\"relatedObject\":{\"_id\":\"" + seriesId
                + "\",\"name\":\"" + name + "\"," + TV + "}}";
    }

    /** The activity records of this device (the stand-in answers every type filter alike). */
    private static void deviceActivities(String records) throws Exception {
        AppHost.answer("api.example/coral_api/device/" + DEVICE + "/activity.json",
                "[" + records + "]");
    }

    private static void celebrity() throws Exception {
        AppHost.answer("api.example/app_api/v1/celebrity/c1.json", "{\"name\":\"Star Actor\",\"followCount\":3,"
                + "\"intro\":\"Famous.\",\"celebrityBaike\":{\"url\":\"http://site.example/baike/c1\",\"items\":[\"Born 1980\"]}}");
        AppHost.answer("api.example/app_api/v1/celebrity/c1/character.json", "[{\"_id\":\"ch1\",\"name\":\"Hero\",\"image\":{\"url\":\"http://img.example/sample/poster.png\"},"
                + "\"seriesId\":\"s1\",\"series\":{\"_id\":\"s1\",\"name\":\"Show One\"," + TV + "}}]");
    }
}
