package tv.renvalio.android.ocher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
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
import org.robolectric.shadows.ShadowToast;

import tv.renvalio.android.api.TagSearchApi;
import tv.renvalio.android.app.VideoPlayerActivity;
import tv.renvalio.android.app.WebVideoActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.data.VideoPlayInfo;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.ocher.download.VideoDownloadUtils;

/**
 * The screens that no button reaches and that only a server link (OcherUtils.openUrl with an
 * intent:// URL) opens, or, for those that take Serializable extras, the intent that their callers
 * build.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkOnlyScreensTest {

    /**
     * Prefix of the links handed to OcherUtils.openUrl; the screen's class name and an optional
     * query follow it, e.g. PKG + "UserActivity/?userId=u1".
     */
    private static final String PKG = "intent://tv.renvalio.android.ocher.";
    /** The device id that the sample data's device registration gives. */
    private static final String DEVICE = "5400000000000000000000d1";
    /**
     * Fields spliced after a series' name in several JSON answers; it has no leading comma, so
     * callers put one before it, as activity() does.
     */
    private static final String TV = "\"updatingEnded\":false,\"tags\":[{\"_id\":\"tg\",\"name\":\"电视剧\",\"t\":4}]";

    /**
     * One host and one served data directory for the whole class; tests that delete or register
     * answers change them for the tests that follow.
     */
    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Before
    public void setUp() {
        // Requests are recorded across the class; clearing them before each test makes get(0) and
        // size() refer to this test's requests alone.
        AppHost.server().clearRequests();
        AppHost.touchMode();
    }

    /** UserActivity: another user's page, with the series they follow and their topics. */
    @Test
    public void userActivityShowsAnotherUsersPage() throws Exception {
        // Each answer is keyed by host and path: this screen reads the user and their topics from
        // api.service.example but their activity from api.example, so each answer has to sit under
        // the host that the screen asks.
        AppHost.answer("api.service.example/coral_api/user/u1.json", "{\"_id\":\"u1\",\"nick\":\"Ann\",\"score\":12}");
        AppHost.answer("api.example/coral_api/user/u1/activity.json",
                "[" + activity("a1", 110100, "s1", "Show One") + "]");
        AppHost.answer("api.service.example/coral_api/user/u1/topic.json",
                "[{\"_id\":\"t1\",\"title\":\"Ann's topic\",\"owner\":{\"_id\":\"u1\",\"nick\":\"Ann\"}}]");

        // openFromHome starts from the home screen, opens the link and returns the screen it
        // started, of the given class.
        UserActivity page = AppHost.openFromHome(PKG + "UserActivity/?userId=u1", UserActivity.class);
        ListView topics = (ListView) page.findViewById(R.id.TopicListView);
        // Three answers come in any order: the user, the followed series and the topics.
        AppHost.idleUntil(() -> AppHost.wrapped(topics).getCount() == 1
                && shows(topics.getAdapter().getView(0, null, topics), "Show One", "12 积分"), 10000);

        // wrapped() is the adapter inside the list's header wrapper, so its count of 1 is the
        // single topic, while getAdapter() position 0 is the header that holds the followed series
        // and the score.
        List<String> texts = AppHost.visibleTexts(topics.getAdapter().getView(0, null, topics));
        assertTrue(texts.toString(), texts.contains("TA 追的剧") && texts.contains("Show One")
                && texts.contains("12 积分"));
        assertEquals("Ann", ((TextView) page.findViewById(R.id.UserNameTextView)).getText().toString());
        assertTrue(AppHost.visibleTexts(topics.getAdapter().getView(1, null, topics)).toString().contains("Ann's topic"));
        // The activity request filters by type t=110100, the same type given to the sample record,
        // so the record is one the screen asks for.
        assertEquals("110100", AppHost.param(AppHost.requests("/user/u1/activity").get(0).getUrl(), "t"));

        ((ViewGroup) page.findViewById(R.id.FollowedSeriesItemContainer)).getChildAt(0).performClick();
        // getNextStartedActivity removes the recorded start, so a second call would see the next
        // start or null.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("seriesId"));
    }

    /** EditUserInfoActivity: the own page of a device without login, from the device's records. */
    @Test
    public void editUserInfoActivityShowsTheOwnPageSignedOut() throws Exception {
        // Played Show is given type 110600 and Kept Show type 110300; the page has to place the
        // first on its recent-play line and the second among the followed series.
        deviceActivities(activity("a1", 110600, "s1", "Played Show") + "," + activity("a2", 110300, "s2", "Kept Show"));

        EditUserInfoActivity page = AppHost.openFromHome(PKG + "EditUserInfoActivity/", EditUserInfoActivity.class);
        // Two answers come in any order: the play record and the followed series.
        AppHost.idleUntil(() -> shows(page.getWindow().getDecorView(), "最近播放: Played Show", "Kept Show"), 10000);

        List<String> texts = AppHost.visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("最近播放: Played Show") && texts.contains("Kept Show")
                && texts.contains("我追的剧"));
        // With no signed-in user the login block is shown, and its button leads to the login
        // screen.
        assertEquals(View.VISIBLE, page.findViewById(R.id.LoginContainer).getVisibility());

        page.findViewById(R.id.LoginButton).performClick();
        // follow is given the class expected for the screen that the page just started.
        AppHost.follow(page, LoginActivity.class);
    }

    /** FollowedSeriesActivity: the device's followed series; in edit mode a tap unfollows. */
    @Test
    public void followedSeriesActivityUnfollowsInEditMode() throws Exception {
        // Both records have type 110300, so both appear as followed series and the list reaches
        // two rows.
        deviceActivities(activity("a1", 110300, "s1", "Show One") + "," + activity("a2", 110300, "s2", "Show Two"));
        // Registered before opening, since the tap in edit mode sends this unfollow request for
        // s1.
        AppHost.answer("api.example/coral_api/series/s1/unfollow.json", "{}");

        FollowedSeriesActivity page = AppHost.openFromHome(PKG + "FollowedSeriesActivity/",
                FollowedSeriesActivity.class);
        ListView list = (ListView) page.findViewById(R.id.List);
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 2, 10000);
        assertEquals("我追的剧", ((TextView) page.findViewById(R.id.Title)).getText().toString());
        assertTrue(AppHost.visibleTexts(list.getAdapter().getView(1, null, list)).contains("Show Two"));
        // findViewById on the list returns the first matching view among its laid-out rows;
        // outside edit mode the delete picture is gone.
        assertEquals(View.GONE, list.findViewById(R.id.DeleteImage).getVisibility());

        page.findViewById(R.id.play_record_edit).performClick();
        // edit mode shows the shown rows' delete picture
        AppHost.idleUntil(() -> list.findViewById(R.id.DeleteImage).getVisibility() == View.VISIBLE, 10000);
        // Row 0 is Show One (s1); in edit mode the tap unfollows it instead of opening the series,
        // which the null next start at the end confirms.
        list.getAdapter().getView(0, null, list).performClick();
        AppHost.idleUntil(() -> !AppHost.requests("/series/s1/unfollow").isEmpty(), 10000);
        // After the unfollow the row is removed from the list, leaving only Show Two at position
        // 0.
        assertEquals(1, AppHost.wrapped(list).getCount());
        assertTrue(AppHost.visibleTexts(list.getAdapter().getView(0, null, list)).contains("Show Two"));
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }

    /** AutoFollowedSeriesActivity: the series a user played (auto-followed), opened one by one. */
    @Test
    public void autoFollowedSeriesActivityListsAUsersPlayedSeries() throws Exception {
        // Only the user's own activity is answered; the title and the hidden edit button show this
        // is the read-only list of another user's series.
        AppHost.answer("api.example/coral_api/user/u1/activity.json",
                "[" + activity("a1", 110500, "s1", "Played One") + "]");

        AutoFollowedSeriesActivity page = AppHost.openFromHome(PKG + "AutoFollowedSeriesActivity/?userId=u1",
                AutoFollowedSeriesActivity.class);
        ListView list = (ListView) page.findViewById(R.id.List);
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 1, 10000);
        // The request filters by type t=110500, the type given to the one sample record.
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
        // appUrl is the link that the tap has to turn into a SeriesActivity start for s1.
        AppHost.answer("api.example/coral_api/notification.json",
                "[{\"_id\":\"n1\",\"content\":\"New episode\",\"appUrl\":\"renvalio://series/s1\",\"insertedTime\":1400000000}]");

        NotificationListActivity page = AppHost.openFromHome(PKG + "NotificationListActivity/",
                NotificationListActivity.class);
        ListView list = (ListView) page.findViewById(R.id.NotificationListView);
        // The loading footer counts in list.getAdapter() until the last page removes it.
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 1, 10000);
        // Opening the list sends no mark_as_read request, so the messages stay unread.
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
        // Storage is mounted before the download paths are asked for; the base folder is then
        // removed so that only the one download written below, v1, can be found.
        AppHost.mountStorage();
        File dir = new File(VideoDownloadUtils.getDownloadFolderPath(app()), "v1");
        FileUtils.deleteQuietly(new File(VideoDownloadUtils.getBasePath(app())));
        // One download with a single section: its info file names 1.mp4 as a completed section
        // whose totalSize equals its downloadSize, 5 bytes, the length of "video".
        FileUtils.writeStringToFile(new File(dir, "1.mp4"), "video", "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "video_info.json"), "{\"title\":\"Episode 1\",\"videoId\":\"v1\","
                + "\"seriesId\":\"s1\",\"seriesName\":\"Show\",\"completed\":true,"
                + "\"sections\":[{\"no\":0,\"fileName\":\"1.mp4\",\"completed\":true,\"totalSize\":5,\"downloadSize\":5}]}",
                "UTF-8");

        VideoDownloadManagerActivity page = AppHost.openFromHome(PKG + "VideoDownloadManagerActivity/",
                VideoDownloadManagerActivity.class);
        ListView list = (ListView) page.findViewById(R.id.List);
        AppHost.idleUntil(() -> {
            // The list is filled from what the download service reports, so each poll runs the
            // services started so far until the single row appears.
            AppHost.runStartedServices();
            return list.getAdapter().getCount() == 1;
        }, 10000);

        View row = list.getAdapter().getView(0, null, list);
        // The row shows the series name and the episode title joined by one space, then the
        // finished status.
        assertEquals("[Show Episode 1, 离线任务完成]", AppHost.visibleTexts(row).toString());
        // The row is clicked through the list's item click at position 0, which leads to the
        // player.
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        // localFile true tells the player to play the downloaded file.
        assertTrue(next.getBooleanExtra("localFile", false));
        // Stops the services started above so they do not run on into later tests.
        AppHost.stopServices();
    }

    /** CelebrityActivity: a celebrity, their roles, and the like (follow) button. */
    @Test
    public void celebrityActivityShowsRolesAndFollows() throws Exception {
        // Registers the celebrity c1 and their one role, Hero in Show One.
        celebrity();
        AppHost.answer("api.example/coral_api/celebrity/c1/follow.json", "{}");

        CelebrityActivity page = AppHost.openFromHome(PKG + "CelebrityActivity/?celebrityId=c1",
                CelebrityActivity.class);
        ListView list = (ListView) page.findViewById(R.id.List);
        // The wrapped count of 1 is the single role; getAdapter() position 0 is the celebrity
        // header.
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 1, 10000);
        View header = list.getAdapter().getView(0, null, list);
        assertTrue(AppHost.visibleTexts(header).toString(), AppHost.visibleTexts(header).contains("Star Actor"));
        List<String> role = AppHost.visibleTexts(list.getAdapter().getView(1, null, list));
        assertTrue(role.toString(), role.contains("Show One") && role.contains("饰 Hero"));

        TextView like = (TextView) header.findViewById(R.id.LikeButton);
        // The like count comes from followCount 3 in the celebrity answer; once the follow request
        // has gone out it reads 4 and the button is selected.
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

        // The intro block of the header opens the encyclopedia page for this celebrity.
        list.getAdapter().getView(0, null, list).findViewById(R.id.CelebrityIntroContainer).performClick();
        CelebrityBaikeActivity baike = AppHost.follow(page, CelebrityBaikeActivity.class);
        assertEquals("Star Actor", ((TextView) baike.findViewById(R.id.Title)).getText().toString());
        // The web view loads celebrityBaike.url from the celebrity answer.
        assertEquals("http://site.example/baike/c1",
                shadowOf((WebView) baike.findViewById(R.id.WebView)).getLastLoadedUrl());
    }

    /** CharacterActivity: a series' character with its actor, the actor's other roles and topics. */
    @Test
    public void characterActivityShowsTheCharacterItsActorAndTopics() throws Exception {
        celebrity();
        AppHost.answer("api.example/renvalio_api/v1/topic.json",
                "[{\"_id\":\"t1\",\"title\":\"About Hero\",\"owner\":{\"_id\":\"u2\",\"nick\":\"Bob\"}}]");
        // A home screen is started first; the character screen is then built directly with the
        // extras that its callers put in.
        HomeActivity home = AppHost.startHome();
        Intent intent = new Intent(home, CharacterActivity.class);
        // The character and series are parsed with the app's own mapper, so the extras have the
        // same form as the objects the callers pass.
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
        // The topics are requested by the character's id through characterIds.
        assertEquals("ch1", AppHost.param(AppHost.requests("/renvalio_api/v1/topic").get(0).getUrl(), "characterIds"));

        // The actor block opens the celebrity page for the character's celebrityId, c1.
        page.findViewById(R.id.CelebritySeriesContainer).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(CelebrityActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("c1", next.getStringExtra("celebrityId"));
    }

    /** SeriesExpertActivity: a series' experts, and the signed-in user's own score below them. */
    @Test
    public void seriesExpertActivityListsExpertsAndTheOwnScore() throws Exception {
        // The experts list gives Ann 50 points; the mine answer below gives the signed-in user 7.
        AppHost.answer("api.example/renvalio_api/v1/series/s1/expert.json",
                "[{\"score\":50,\"user\":{\"_id\":\"u1\",\"nick\":\"Ann\"}}]");
        AppHost.answer("api.example/renvalio_api/v1/series/s1/expert/mine.json",
                "{\"score\":7,\"user\":{\"_id\":\"u9\",\"nick\":\"Me\"}}");
        HomeActivity home = AppHost.startHome();
        // The own-score block is for the signed-in user, so u9 is signed in before the screen
        // opens.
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

        // Tapping the own score opens the page of the signed-in user, u9.
        self.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u9", next.getStringExtra("userId"));
    }

    /** TopicVoteActivity: a vote topic and its opinions; a like on one shows who liked it. */
    @Test
    public void topicVoteActivityListsOpinionsAndLikesOne() throws Exception {
        // commentCount 1 and participationCount 2 are shown in the header as the comment count and
        // the number of people taking part.
        AppHost.answer("api.example/coral_api/topic/t1.json", "{\"_id\":\"t1\",\"title\":\"Best ending?\","
                + "\"owner\":{\"_id\":\"u1\",\"nick\":\"Ann\",\"score\":5},\"commentCount\":1,\"participationCount\":2}");
        AppHost.answer("api.example/app_api/v2/topic/t1/comment.json", "[{\"_id\":\"c1\",\"topicId\":\"t1\","
                + "\"content\":\"The first\",\"owner\":{\"_id\":\"u2\",\"nick\":\"Bob\"},\"voteCount\":2}]");
        // The .PUT suffix pairs with the PUT method checked below; the like is sent to
        // api.service.example while the likers are read from api.example.
        AppHost.answer("api.service.example/app_api/v2/topic/t1/comment/c1/vote.PUT.json",
                "{\"topicId\":\"t1\",\"commentId\":\"c1\"}");
        AppHost.answer("api.example/app_api/v2/topic/t1/comment/c1/vote.json",
                "[{\"topicId\":\"t1\",\"commentId\":\"c1\",\"owner\":{\"_id\":\"u3\",\"nick\":\"Cid\"}}]");
        AppHost.answer("api.example/app_api/v2/topic/t1/comment/c1/reply.json",
                "[{\"topicId\":\"t1\",\"commentId\":\"c1\",\"content\":\"Agreed\",\"owner\":{\"_id\":\"u4\",\"nick\":\"Dee\"}}]");
        HomeActivity home = AppHost.startHome();
        login();

        OcherUtils.openUrl(home, PKG + "TopicVoteActivity/?topicID=t1");
        TopicVoteActivity page = AppHost.follow(home, TopicVoteActivity.class);
        ListView list = (ListView) page.findViewById(R.id.CommentList);
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 1, 10000);
        List<String> header = AppHost.visibleTexts(list.getAdapter().getView(0, null, list));
        assertTrue(header.toString(), header.contains("Ann") && header.contains("Best ending?")
                && header.contains("(1)") && header.contains("2人参与"));

        View row = list.getAdapter().getView(1, null, list);
        assertTrue(AppHost.visibleTexts(row).toString(), AppHost.visibleTexts(row).contains("The first"));
        // The like raises the comment's voteCount from 2 to 3 and then loads its replies and
        // likers.
        row.findViewById(R.id.ButtonVote).performClick();
        // Two answers come in any order: the replies and the likers.
        AppHost.idleUntil(() -> AppHost.visibleTexts(list.getAdapter().getView(1, null, list)).containsAll(
                java.util.Arrays.asList("Dee：Agreed", "Cid赞过")), 10000);
        List<String> liked = AppHost.visibleTexts(list.getAdapter().getView(1, null, list));
        assertTrue(liked.toString(), liked.contains("3") && liked.contains("Cid赞过"));
        assertEquals("PUT", AppHost.requests("service.example/app_api/v2/topic/t1/comment/c1/vote").get(0).getMethod());

        // Registered just before posting, so the earlier loads of this screen cannot reach it.
        AppHost.answer("api.example/renvalio_api/v2/topic/t1/comment.PUT.json", "{\"_id\":\"c2\",\"topicId\":\"t1\","
                + "\"content\":\"The second\",\"owner\":{\"_id\":\"u9\",\"nick\":\"Me\"}}");
        AppHost.type(page, R.id.Topic_Reply_Input_Text, "The second");
        page.findViewById(R.id.Topic_ReplyConfirm_Btn).performClick();
        // The posted comment joins the list as its second item.
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 2, 10000);
        // The comment text is sent as the content query parameter.
        assertEquals("The second",
                AppHost.param(AppHost.requests("/renvalio_api/v2/topic/t1/comment").get(0).getUrl(), "content"));
        assertTrue(AppHost.visibleTexts(list.getAdapter().getView(2, null, list)).contains("The second"));
        // The header counts rise with the new comment: comments from 1 to 2 and people taking part
        // from 2 to 3.
        assertTrue(AppHost.visibleTexts(list.getAdapter().getView(0, null, list)).containsAll(
                java.util.Arrays.asList("(2)", "3人参与")));
        // After posting, the input field is cleared.
        assertEquals("", AppHost.text(page, R.id.Topic_Reply_Input_Text));
    }

    /** SeriesTagActivity: a tag group's series and its sub-tags, each opening its page. */
    @Test
    public void seriesTagActivityListsSeriesAndSubTags() throws Exception {
        AppHost.answer("api.example/coral_api/tag/g1/series_tag.json", "[{\"_id\":\"st1\",\"voteCount\":3,"
                + "\"series\":{\"_id\":\"s1\",\"name\":\"Show One\",\"followCount\":9," + TV + "}}]");
        AppHost.answer("api.example/coral_api/tag/search.json",
                "[{\"_id\":\"g2\",\"name\":\"Sweet\",\"seriesNames\":[\"Show One\"],\"voteCount\":4}]");
        // The screen gets group g1, Romance, with one series and no sub-tags.
        SeriesTagActivity page = launch(SeriesTagActivity.class, "tag", group());

        ListView series = (ListView) page.findViewById(R.id.tagList);
        ListView tags = (ListView) page.findViewById(R.id.featureList);
        AppHost.idleUntil(() -> AppHost.wrapped(series).getCount() == 1 && AppHost.wrapped(tags).getCount() == 1, 10000);
        assertEquals("Romance", ((TextView) page.findViewById(R.id.Title)).getText().toString());
        // The series tab label carries the series count, 1 here.
        assertEquals("节目(1)", ((TextView) page.findViewById(R.id.tagText)).getText().toString());
        // The series request filters by the group's name, and the sub-tag search by its id as
        // ancestorTagIds.
        assertEquals("Romance",
                AppHost.param(AppHost.requests("/tag/g1/series_tag").get(0).getUrl(), "seriesCategories"));
        assertEquals("g1", AppHost.param(AppHost.requests("/tag/search").get(0).getUrl(), "ancestorTagIds"));

        View row = series.getAdapter().getView(0, null, series);
        assertTrue(AppHost.visibleTexts(row).toString(), AppHost.visibleTexts(row).contains("Show One"));
        row.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());

        // The feature button switches to the sub-tag list before its row is tapped.
        page.findViewById(R.id.featureBtn).performClick();
        View tag = tags.getAdapter().getView(0, null, tags);
        assertTrue(AppHost.visibleTexts(tag).contains("Sweet"));
        tag.performClick();
        next = shadowOf(page).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("g2", next.getStringExtra("tagId"));
    }

    /** TagCreateActivity: from a tag group's add button, the form that creates a sub-tag. */
    @Test
    public void tagCreateActivityCreatesASubTag() throws Exception {
        // The create request answers with the new tag g3, which the form then opens.
        AppHost.answer("api.example/coral_api/tag.PUT.json", "{\"_id\":\"g3\",\"name\":\"Slow burn\"}");
        SeriesTagActivity group = launch(SeriesTagActivity.class, "tag", group());
        // The add button opens the create form for the group g1.
        group.findViewById(R.id.BtnAddSeriesToTag).performClick();
        TagCreateActivity form = AppHost.follow(group, TagCreateActivity.class);

        ((EditText) form.findViewById(R.id.TxtName)).setText(" Slow burn ");
        ((EditText) form.findViewById(R.id.TxtDesc)).setText("Takes its time");
        // The name is typed with spaces around it; the request carries it trimmed, as "Slow burn".
        form.findViewById(R.id.FinishBtn).performClick();
        // The form finishes once the create answer has come.
        AppHost.idleUntil(form::isFinishing, 10000);
        // The trailing "tag?" matches only the create request's query and no longer paths such as
        // /tag/search.
        String url = AppHost.requests("api.example/coral_api/tag?").get(0).getUrl();
        assertEquals("Slow burn", AppHost.param(url, "name"));
        assertEquals("g1", AppHost.param(url, "parentTagIds"));
        assertEquals("Takes its time", AppHost.param(url, "intro"));
        Intent next = shadowOf(form).getNextStartedActivity();
        // The new tag opens in TagActivity, passed as a Serializable extra.
        assertEquals(TagActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("g3", ((Tag) next.getSerializableExtra("tag")).getId());
    }

    /** A vote topic that fails to load closes its page, with the network message. */
    @Test
    public void topicVoteActivityClosesWhenItsTopicFails() throws Exception {
        // No answer is registered for topic "gone", so its load fails.
        TopicVoteActivity page = AppHost.openFromHome(PKG + "TopicVoteActivity/?topicID=gone", TopicVoteActivity.class);
        AppHost.idleUntil(page::isFinishing, 10000);
        assertEquals("您的网络好像不给力哦～", ShadowToast.getTextOfLatestToast());
        // After the failure no comment request is sent and no result is set.
        assertTrue(AppHost.requests("/topic/gone/comment").isEmpty());
        assertEquals(null, shadowOf(page).getResultIntent());
    }

    /** The create form wants a name, files a series group's sub-tag under its fixed id, and reports a failure. */
    @Test
    public void tagCreateActivityChecksTheNameAndReportsAFailure() throws Exception {
        // The tag has a name but no id.
        TagCreateActivity form = launch(TagCreateActivity.class, "tag", DeserializerUtils.DEFAULT_OBJECT_MAPPER
                .readValue("{\"name\":\"电视剧\"}", Tag.class));
        ((EditText) form.findViewById(R.id.TxtName)).setText("  ");
        // A name of blanks counts as empty: the form shows its message and stays open, and the
        // later count of one request shows it sent nothing.
        form.findViewById(R.id.FinishBtn).performClick();
        assertEquals("请填写分类名", ShadowToast.getTextOfLatestToast());
        assertTrue(!form.isFinishing());

        // Deleting the served create answer makes the next create request fail.
        new java.io.File(AppHost.server().getDataDir(), "api.example/coral_api/tag.PUT.json").delete();
        ((EditText) form.findViewById(R.id.TxtName)).setText("Palace");
        form.findViewById(R.id.FinishBtn).performClick();
        AppHost.idleUntil(form::isFinishing, 10000);
        assertEquals("分类创建失败，请稍候重试", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppHost.requests("api.example/coral_api/tag?").size());
        // The given tag has no id, yet the request carries TagSearchApi.MONGOID_SERIES as
        // parentTagIds.
        assertEquals(TagSearchApi.MONGOID_SERIES,
                AppHost.param(AppHost.requests("api.example/coral_api/tag?").get(0).getUrl(), "parentTagIds"));
        assertEquals(null, shadowOf(form).getNextStartedActivity());
    }

    /** TagAddActivity: a series' tags and the user's own; a tap adds one to the series. */
    @Test
    public void tagAddActivityAddsATagToTheSeries() throws Exception {
        // The series already has the tag Sweet, added twice.
        AppHost.answer("api.example/coral_api/series/s1/series_tag.json",
                "[{\"_id\":\"st1\",\"voteCount\":2,\"tag\":{\"_id\":\"g2\",\"name\":\"Sweet\",\"t\":9}}]");
        AppHost.answer("api.example/coral_api/user/u9/tag/participated.json",
                "[{\"_id\":\"g4\",\"name\":\"Mine\",\"voteCount\":1}]");
        AppHost.answer("api.example/coral_api/series/s1/tag/vote.json", "{}");
        HomeActivity home = AppHost.startHome();
        // The user's own tags are read under the signed-in user's id, u9.
        login();
        TagAddActivity page = launch(TagAddActivity.class, "series", series("{\"_id\":\"s1\",\"name\":\"Show One\"," + TV + "}"));

        ListView series = (ListView) page.findViewById(R.id.tagPromptList);
        ListView mine = (ListView) page.findViewById(R.id.tagMineList);
        AppHost.idleUntil(() -> AppHost.wrapped(series).getCount() == 1 && AppHost.wrapped(mine).getCount() == 1, 10000);
        // The series tag request asks for status "0,1".
        assertEquals("0,1", AppHost.param(AppHost.requests("/series/s1/series_tag").get(0).getUrl(), "status"));
        View row = series.getAdapter().getView(0, null, series);
        // The row reports the tag's voteCount, 2, as the number of times it was added.
        assertTrue(AppHost.visibleTexts(row).toString(), AppHost.visibleTexts(row).contains("已被添加了 2 次"));

        // The own-tags button brings up the user's list.
        page.findViewById(R.id.tagMineBtn).performClick();
        assertEquals(View.VISIBLE, mine.getVisibility());
        View own = mine.getAdapter().getView(0, null, mine);
        assertTrue(AppHost.visibleTexts(own).contains("Mine"));
        own.findViewById(R.id.BtnAdd).performClick();
        // The tap finishes the page at once, before the vote request is seen; the wait that
        // follows picks the request up.
        assertTrue(page.isFinishing());
        AppHost.idleUntil(() -> !AppHost.requests("/series/s1/tag/vote").isEmpty(), 10000);
        String url = AppHost.requests("/series/s1/tag/vote").get(0).getUrl();
        assertEquals("Mine", AppHost.param(url, "name"));
        assertEquals("9", AppHost.param(url, "type"));
    }

    /** TopicImageActivity: a series' picture topics; a tap opens the topic. */
    @Test
    public void topicImageActivityListsPictureTopics() throws Exception {
        // One topic with two images; the row shows their count first.
        AppHost.answer("api.example/renvalio_api/v1/topic.json", "[{\"_id\":\"t1\",\"title\":\"Stills\","
                + "\"images\":[{\"url\":\"http://img.example/sample/poster.png\",\"width\":2,\"height\":3},"
                + "{\"url\":\"http://img.example/sample/banner.png\"}],"
                + "\"owner\":{\"_id\":\"u1\",\"nick\":\"Ann\",\"avatar\":{\"url\":\"\"}}}]");

        TopicImageActivity page = AppHost.openFromHome(PKG + "TopicImageActivity/?seriesId=s1&seriesName=Show%20One",
                TopicImageActivity.class);
        ListView list = (ListView) page.findViewById(R.id.list);
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 1, 10000);
        String url = AppHost.requests("/renvalio_api/v1/topic").get(0).getUrl();
        assertEquals("s1", AppHost.param(url, "relatedObjectId"));
        // The request asks only for topics with images, related to the series s1.
        assertEquals("true", AppHost.param(url, "imageOnly"));
        assertEquals("全部图片", ((TextView) page.findViewById(R.id.Title)).getText().toString());

        View row = list.getAdapter().getView(0, null, list);
        // The row shows the image count, the title and the owner's nick, in that order.
        assertEquals("[2, Stills, Ann]", AppHost.visibleTexts(row).toString());
        row.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("t1", next.getStringExtra("topicID"));
    }

    /** SeriesVarietyVideoListActivity: a variety show's episodes by source and month; a tap plays one. */
    @Test
    public void seriesVarietyVideoListActivityPlaysAnEpisode() throws Exception {
        // The play info gives the web page that the player is started with.
        AppHost.answer("x.service.example/app_api/v1/video/v2/play_info.json",
                "{\"videoId\":\"v2\",\"videoPageUrl\":\"http://video.example/v2\"}");
        AppHost.answer("api.service.example/coral_api/video/v2/watch.json", "{}");
        long may = 1400068800L; // 2014-05-14 noon UTC: the same day in most time zones
        // v1 is published at may, v2 one day later and v3 forty days later (86400 seconds a day),
        // so v3 falls in a later month than v1 and v2 and the episodes form two month groups.
        Series show = series("{\"_id\":\"s1\",\"name\":\"Talk Show\",\"videoSourceOrder\":[\"Site B\",\"Site A\"],"
                + "\"tags\":[{\"_id\":\"tg\",\"name\":\"综艺\",\"t\":4}],\"videos\":["
                + "{\"_id\":\"v1\",\"name\":\"Pilot\",\"source\":\"Site A\",\"publishedTime\":" + may + "},"
                + "{\"_id\":\"v2\",\"name\":\"Guests\",\"source\":\"Site B\",\"publishedTime\":" + (may + 86400) + "},"
                + "{\"_id\":\"v3\",\"name\":\"Finale\",\"source\":\"Site B\",\"publishedTime\":" + (may + 40 * 86400) + "}]}");
        SeriesVarietyVideoListActivity page = launch(SeriesVarietyVideoListActivity.class, "series", show);

        assertEquals("Talk Show", ((TextView) page.findViewById(R.id.Title)).getText().toString());
        ViewGroup sources = (ViewGroup) page.findViewById(R.id.videoSourceItemContainer);
        // The sources follow videoSourceOrder, Site B before Site A.
        assertEquals("[Site B, Site A]", AppHost.visibleTexts(sources).toString());
        // The episode list is the first child of the first child under ListContainer, so this
        // lookup follows the screen's layout.
        ExpandableListView episodes = (ExpandableListView) ((ViewGroup) ((ViewGroup) page
                .findViewById(R.id.ListContainer)).getChildAt(0)).getChildAt(0);
        ExpandableListAdapter months = episodes.getExpandableListAdapter();
        assertEquals(2, months.getGroupCount());
        // Laid out at phone size, the later month comes first and is the only group whose episode,
        // Finale, is shown; the earlier month shows its header alone.
        assertEquals("[2014-06, 06-23: Finale, 2014-05]", texts(episodes).toString());

        // getChildView builds the first episode of the second month whether or not that group is
        // expanded.
        View guests = months.getChildView(1, 0, true, null, episodes);
        assertEquals("05-15: Guests", ((TextView) guests.findViewById(R.id.Title)).getText().toString());
        guests.performClick();
        // A warning dialog may come up before playing; if it is showing, its positive button is
        // pressed so the play goes on.
        android.app.AlertDialog warning = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (warning != null && warning.isShowing()) {
            warning.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The start follows the play info answer, so the test waits for it; peek leaves the start
        // in place for the get that follows.
        AppHost.idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(WebVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("seriesId"));
        assertEquals("http://video.example/v2", ((VideoPlayInfo) next.getSerializableExtra("videoPlayInfo")).getVideoPageUrl());
        // Playing also sends one watch request for v2.
        assertEquals(1, AppHost.requests("/video/v2/watch").size());
    }

    /** SeriesDetailActivity: a series' intro, directors, actors and episode count. */
    @Test
    public void seriesDetailActivityShowsIntroAndCredits() throws Exception {
        // The series has a two-line intro, 40 episodes, one tag of type 7 and two of type 3.
        SeriesDetailActivity page = launch(SeriesDetailActivity.class, "series", series("{\"_id\":\"s1\",\"name\":\"Show One\","
                + "\"intro\":\"Two cities.\\r\\nOne war.\",\"totalEpisodeCount\":40,\"tags\":[{\"_id\":\"d1\",\"name\":\"Dee\",\"t\":7},"
                + "{\"_id\":\"a1\",\"name\":\"Ann\",\"t\":3},{\"_id\":\"a2\",\"name\":\"Bob\",\"t\":3}]}"));
        // The intro's \r\n line break comes out as \n, under a heading line.
        assertEquals("剧情简介\nTwo cities.\nOne war.", ((TextView) page.findViewById(R.id.Description)).getText().toString());
        // The type 7 tag fills the director line and the type 3 tags the actor line, joined by a
        // comma and a space, e.g. Ann and Bob give "Ann, Bob".
        assertEquals("导演: Dee\n演员: Ann, Bob\n集数: 40", ((TextView) page.findViewById(R.id.MetaInfo)).getText().toString());
    }

    /** HomeBottomAdActivity: the promoted apps from the server's config; a tap opens the app's link. */
    @Test
    public void homeBottomAdActivityListsAdsAndOpensTheirLinks() throws Exception {
        AppHost.answer("api.example/coral_api/config/home_bottom_ads.json", "[{\"title\":\"Reader\","
                + "\"description\":\"Read books\",\"url\":\"http://apps.example/reader.apk\"}]");

        HomeBottomAdActivity page = AppHost.openFromHome(PKG + "HomeBottomAdActivity/", HomeBottomAdActivity.class);
        ListView list = (ListView) page.findViewById(R.id.List);
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 1, 10000);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(AppHost.visibleTexts(row).toString(), AppHost.visibleTexts(row).containsAll(
                java.util.Arrays.asList("Reader", "Read books")));

        // The download button opens the ad's url with ACTION_VIEW.
        row.findViewById(R.id.DownloadButton).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://apps.example/reader.apk", next.getDataString());
    }

    /** SearchTagActivity: the tags that a keyword finds; a tap opens the tag's list page. */
    @Test
    public void searchTagActivityListsFoundTags() throws Exception {
        AppHost.answer("api.example/coral_api/tag/search.json",
                "[{\"_id\":\"g2\",\"name\":\"Sweet love\",\"seriesNames\":[\"Show One\",\"Show Two\"],\"voteCount\":4}]");

        SearchTagActivity page = AppHost.openFromHome(PKG + "SearchTagActivity/?keyword=love&ancestorTagIds=g1",
                SearchTagActivity.class);
        ListView list = (ListView) page.findViewById(R.id.List);
        AppHost.idleUntil(() -> AppHost.wrapped(list).getCount() == 1, 10000);
        String url = AppHost.requests("/coral_api/tag/search").get(0).getUrl();
        // The keyword from the link is sent as q, and ancestorTagIds is passed on as it came.
        assertEquals("love", AppHost.param(url, "q"));
        assertEquals("g1", AppHost.param(url, "ancestorTagIds"));
        assertEquals("love", ((TextView) page.findViewById(R.id.Title)).getText().toString());

        View row = list.getAdapter().getView(0, null, list);
        // The tag's series names are joined by " / ".
        assertTrue(AppHost.visibleTexts(row).toString(), AppHost.visibleTexts(row).contains("Show One / Show Two"));
        row.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("g2", next.getStringExtra("tagId"));
        // The tag page gets the keyword as a one-item seriesCategories array.
        assertEquals("[love]", java.util.Arrays.toString((String[]) next.getSerializableExtra("seriesCategories")));
    }

    /** TopicFragment (in SeriesTopicListActivity): a series' sticky topics above its list; a like. */
    @Test
    public void topicFragmentShowsStickyTopicsAndLikesOne() throws Exception {
        // The same answer serves both the sticky request and the list request for the series.
        AppHost.answer("api.example/renvalio_api/v1/topic.json", "[{\"_id\":\"t1\",\"title\":\"Rules\",\"voteCount\":2,"
                + "\"commentCount\":5,\"owner\":{\"_id\":\"u1\",\"nick\":\"Ann\",\"avatar\":{\"url\":\"\"}}}]");
        // The vote answer's id tv1 names the vote to delete later.
        AppHost.answer("api.example/api/v1/topic/t1/vote.PUT.json", "{\"_id\":\"tv1\",\"topicId\":\"t1\"}");
        HomeActivity home = AppHost.startHome();
        login();

        OcherUtils.openUrl(home, PKG + "SeriesTopicListActivity/?topic_relatedObject_Id=s1&topic_relatedObject_name=Show%20One");
        SeriesTopicListActivity page = AppHost.follow(home, SeriesTopicListActivity.class);
        ListView list = (ListView) page.findViewById(android.R.id.list);
        // Adapter position 0 is the container that holds the sticky topics.
        ViewGroup sticky = (ViewGroup) list.getAdapter().getView(0, null, list);
        // The wait needs the sticky row and exactly one request with relatedObjectId=s1, the
        // list's own request.
        AppHost.idleUntil(() -> sticky.getChildCount() == 1
                && AppHost.requests("relatedObjectId=s1").size() == 1, 10000);
        assertEquals("Show One", ((TextView) page.findViewById(R.id.topic_title)).getText().toString());
        // The first topic request is the sticky one, with stickOn=s1.
        assertEquals("s1", AppHost.param(AppHost.requests("/renvalio_api/v1/topic").get(0).getUrl(), "stickOn"));
        // The list got the same topic; it stands only once, among the sticky ones.
        AppHost.idleUntil(() -> list.getFooterViewsCount() == 1
                && page.findViewById(R.id.Btn).getVisibility() == View.GONE, 10000);
        // The list's copy of the topic is left out, so it holds no items.
        assertEquals(0, AppHost.wrapped(list).getCount());
        View row = sticky.getChildAt(0);
        assertTrue(AppHost.visibleTexts(row).toString(), AppHost.visibleTexts(row).containsAll(
                java.util.Arrays.asList("Ann", "Rules", "2", "5")));

        row.findViewById(R.id.BtnDig).performClick();
        // The count goes up to 3 on the tap, before the answer; the wait then holds until the vote
        // from the answer is stored on the row's Topic.
        assertEquals("3", ((TextView) row.findViewById(R.id.BtnDigText)).getText().toString());
        AppHost.idleUntil(() -> ((Topic) row.getTag()).getTopicVote() != null, 10000);
        // Registered once the vote id is known, since the second tap deletes the vote by that id.
        AppHost.answer("api.example/api/v1/topic/t1/vote/tv1.DELETE.json", "{}");
        row.findViewById(R.id.BtnDig).performClick();
        AppHost.idleUntil(() -> !AppHost.requests("/topic/t1/vote/tv1").isEmpty(), 10000);
        assertEquals("2", ((TextView) row.findViewById(R.id.BtnDigText)).getText().toString());
        assertEquals("DELETE", AppHost.requests("/topic/t1/vote/tv1").get(0).getMethod());

        row.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("t1", next.getStringExtra("topicID"));
    }

    // ---- helpers ----

    private static Application app() {
        // The application that the download paths are resolved against.
        return RuntimeEnvironment.getApplication();
    }

    /** Whether the view shows all the texts (the answers that fill them have come). */
    private static boolean shows(View view, String... texts) {
        // Used in waits, so it returns true only once every text is on screen.
        return AppHost.visibleTexts(view).containsAll(java.util.Arrays.asList(texts));
    }

    /**
     * Builds one activity record: its id, type t and a related series with its id, name and the TV
     * fields; the name is spliced in as it is, so it must hold no quote.
     */
    private static String activity(String id, int t, String seriesId, String name) {
        return "{\"_id\":\"" + id + "\",\"t\":" + t + ",\"relatedObject\":{\"_id\":\"" + seriesId
                + "\",\"name\":\"" + name + "\"," + TV + "}}";
    }

    /** The activity records of this device (the stand-in answers every type filter alike). */
    private static void deviceActivities(String records) throws Exception {
        // The path carries the device id, so these records are the ones the screens read for this
        // device.
        AppHost.answer("api.example/coral_api/device/" + DEVICE + "/activity.json",
                "[" + records + "]");
    }

    private static void celebrity() throws Exception {
        // followCount 3 is the like count the celebrity screen starts from, and the baike url is
        // the page the encyclopedia screen loads.
        AppHost.answer("api.example/app_api/v1/celebrity/c1.json", "{\"name\":\"Star Actor\",\"followCount\":3,"
                + "\"intro\":\"Famous.\",\"celebrityBaike\":{\"url\":\"http://site.example/baike/c1\",\"items\":[\"Born 1980\"]}}");
        // One role, Hero in Show One, with a sample poster image.
        AppHost.answer("api.example/app_api/v1/celebrity/c1/character.json", "[{\"_id\":\"ch1\",\"name\":\"Hero\",\"image\":{\"url\":\"http://img.example/sample/poster.png\"},"
                + "\"seriesId\":\"s1\",\"series\":{\"_id\":\"s1\",\"name\":\"Show One\"," + TV + "}}]");
    }

    private static void login() throws Exception {
        AppHost.signIn("{\"_id\":\"u9\",\"nick\":\"Me\"}");
    }

    /** Starts a screen with the Serializable extra that its callers put in. */
    private static <T extends Activity> T launch(Class<T> screen, String name, java.io.Serializable value) {
        // Built against the application, so no home screen is needed; setup() runs the screen
        // through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra(name, value);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Tag group() throws Exception {
        // The group g1, named Romance, with one series and no sub-tags.
        return DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(
                "{\"_id\":\"g1\",\"name\":\"Romance\",\"seriesCount\":1,\"posterityTagCount\":0}", Tag.class);
    }

    private static Series series(String json) throws Exception {
        return DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(json, Series.class);
    }

    /** The texts of the rows that a list shows, laid out at a phone's size. */
    private static List<String> texts(ViewGroup list) {
        // Without a measure and a layout the list creates no row views, so there would be no texts
        // to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return AppHost.visibleTexts(list);
    }
}
