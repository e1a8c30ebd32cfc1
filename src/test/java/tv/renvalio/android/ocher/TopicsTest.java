/*
 * Runs the community features end to end under Robolectric: series topic lists, posting topics and
 * replies with pictures, likes, viewing and saving pictures, and the series forum screens. Every
 * test starts a fresh stub server. It answers topic, comment, vote and upload paths, taps views,
 * waits with AppHost.idleUntil, then checks the recorded requests and what the screens show. A
 * listener set up before each test records every API call the app has been answered for, and
 * awaitAnswer waits on that record so a later step can rely on a vote id or config text having
 * arrived. The helpers build topic JSON, scroll lists the way a finger does and stand in for the
 * gallery.
 */
package tv.renvalio.android.ocher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.peterson.network.NetworkMgr;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.renvalio.android.api.ConfigShowApi;
import tv.renvalio.android.api.VoteTopicApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.data.Topic;

/**
 * The community jobs, each from the app's start against the API stand-in, then the rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

    /**
     * Id of the featured series; openSeries answers its path with series.json, and replies in the
     * forum carry it as relatedObjectId.
     */
    private static final String SERIES = "5400000000000000000000a1";

    /**
     * Id of the feed topic that openFeedTopic opens by default.
     */
    private static final String TOPIC = "5400000000000000000000c1";

    /** The api calls whose answers the app has been handed, in order. */
    private static final java.util.List<Object> answered = new java.util.concurrent.CopyOnWriteArrayList<Object>();

    /** Each test on a fresh copy of the sample data. */
    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh server with its own copy of the sample data, so answers and saved
        // files from one test do not reach the next.
        AppHost.startServer();
        answered.clear();
        // Records the API object of each finished call. awaitAnswer matches on its type and
        // fields.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(response -> answered.add(response.getApi()));
    }

    @After
    public void stopServer() {
        // Stops the per-test server started in startServer.
        AppHost.stopServer();
    }

    /** Sticky topics above the series' topic list, which leaves them out; like and unlike. */
    @Test
    public void seriesDiscussion() throws Exception {
        login();
        // The like answers with vote id v9, and the unlike path names v9. The app must keep that
        // id from the like's answer to send the unlike.
        AppHost.answer("api.example/api/v1/topic/t2/vote.PUT.json", "{\"_id\":\"v9\",\"topicId\":\"t2\"}");
        AppHost.answer("api.example/api/v1/topic/t2/vote/v9.DELETE.json", "{\"_id\":\"v9\",\"topicId\":\"t2\"}");
        StringBuilder more = new StringBuilder();
        // Adds t3 to t9, seven topics, so the list is tall enough to scroll t2 out of view later.
        for (int i = 3; i < 10; i++) {
            more.append(",").append(topic("t" + i, "Topic " + i));
        }
        // s1 is both sticky and in the list: 1 + 1 (t2) + 7 = 9 list topics. Without headers and
        // footers the adapter holds 8, so s1 appears only as sticky.
        answerStickyThenList("[" + topic("s1", "House rules") + "]",
                "[" + topic("s1", "House rules") + "," + topic("t2", "Who did it?") + more + "]");
        SeriesActivity series = openSeries(AppHost.startHome());
        final ListView list = (ListView) series.findViewById(R.id.topicListView);
        // Waits for the list to load and scrolls t2 into view.
        AppHost.idleUntil(() -> rowOf(list, "t2") != null, 10000);

        View sticky = AppHost.findText(list, "House rules");
        // The stick mark sits in the sticky row, the parent of the title text.
        assertEquals(View.VISIBLE, ((View) sticky.getParent()).findViewById(R.id.StickMark).getVisibility());
        assertEquals(8, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        View row = rowOf(list, "t2");
        row.findViewById(R.id.BtnDig).performClick();
        awaitRequest("PUT", "/api/v1/topic/t2/vote?");
        // The like shows at once: the button is selected and the count goes from 3 (from topic())
        // to 4.
        assertTrue(row.findViewById(R.id.BtnDig).isSelected());
        assertEquals("4", ((TextView) row.findViewById(R.id.BtnDigText)).getText().toString());
        // Waits for the vote answer, so that v9 is known before the unlike below needs it.
        awaitAnswer(call -> call instanceof VoteTopicApi);

        rowOf(list, "t2").findViewById(R.id.BtnDig).performClick();
        // The unlike goes to the vote id from the like's answer, v9.
        awaitRequest("DELETE", "/api/v1/topic/t2/vote/v9?");
        // scrolled away and back, the row is drawn afresh from the kept voted state
        rowOf(list, "t9");
        // Scrolls back to the top in half-screen steps, at most 20, idling after each so rows are
        // laid out.
        for (int i = 0; i < 20 && list.getFirstVisiblePosition() > 0; i++) {
            list.scrollListBy(-list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        row = rowOf(list, "t2");
        assertFalse(row.findViewById(R.id.BtnDig).isSelected());
        // The rebuilt row shows the unliked state, and the count back at 3.
        assertEquals("3", ((TextView) row.findViewById(R.id.BtnDigText)).getText().toString());
    }

    /** A signed-in user posts a topic with a picture from the series page. */
    @Test
    public void postNewTopic() throws Exception {
        login();
        // An empty topic list, so only the new topic appears after posting.
        AppHost.answer("api.example/renvalio_api/v1/topic.json", "[]");
        // The upload answers with key k1, which the topic's image URL is built from.
        AppHost.answer("uploads.example/index.POST.json", "{\"key\":\"k1\",\"hash\":\"h1\"}");
        AppHost.answer("api.example/coral_api/config/score_archive_wording.json",
                "{\"createTopic\":\"Posted, +5 points\"}");
        // Posting answers with topic n1, which is added to the series list below.
        AppHost.answer("api.example/renvalio_api/v1/topic.PUT.json", topic("n1", "My new topic"));
        SeriesActivity series = openSeries(AppHost.startHome());

        series.findViewById(R.id.createTopicLinearLayout).performClick();
        final NewTopicActivity newTopic = AppHost.follow(series, NewTopicActivity.class);
        newTopic.findViewById(R.id.AddImageButton).performClick();
        pickPicture(newTopic);
        final ViewGroup images = (ViewGroup) newTopic.findViewById(R.id.ImageContainer);
        // A thumbnail with a tag marks a finished upload; until then the tag is null.
        AppHost.idleUntil(() -> images.getChildCount() == 1 && images.getChildAt(0).getTag() != null, 10000);
        // The upload's multipart body must carry an x:from field.
        assertTrue(AppHost.requests("http://uploads.example/").get(0).getBody().contains("x:from"));

        // the user takes longer to type than the score wording takes to arrive
        awaitAnswer(call -> call instanceof ConfigShowApi
                && "score_archive_wording".equals(((ConfigShowApi<?>) call).getConfigId()));
        AppHost.type(newTopic, R.id.Topic_Content, "My new topic");
        newTopic.findViewById(R.id.Confirm).performClick();
        AppHost.idleUntil(newTopic::isFinishing, 10000);
        String put = request("PUT", "/renvalio_api/v1/topic/?").getUrl();
        assertTrue(put, put.contains("content=My+new+topic")
                && put.contains("imageUrls=" + java.net.URLEncoder.encode("http://topic-upload.example/@/k1", "UTF-8"))
                && put.contains("relatedObjectId=" + SERIES));
        // The toast uses the createTopic wording from the config answer.
        assertEquals("Posted, +5 points", ShadowToast.getTextOfLatestToast());

        // Robolectric delivers no activity result by itself, so the new-topic screen's result is
        // handed back to the series page by hand.
        shadowOf(series).receiveResult(shadowOf(series).getNextStartedActivityForResult().intent,
                shadowOf(newTopic).getResultCode(), shadowOf(newTopic).getResultIntent());
        ListView list = (ListView) series.findViewById(R.id.topicListView);
        assertTrue(rowOf(list, "n1") != null);
    }

    /**
     * A topic from the home feed: its comments, the owner-only switch, a reply with a
     * picture, like and unlike and who liked it.
     */
    @Test
    public void readTopic() throws Exception {
        login();
        String api = "api.example/";
        // The like answers with vote id v2 and owner u1; the unlike path names v2.
        AppHost.answer(api + "api/v1/topic/" + TOPIC + "/vote.PUT.json",
                "{\"_id\":\"v2\",\"ownerId\":\"u1\",\"topicId\":\"" + TOPIC + "\"}");
        AppHost.answer(api + "api/v1/topic/" + TOPIC + "/vote/v2.DELETE.json", "{\"_id\":\"v2\"}");
        AppHost.answer("uploads.example/index.POST.json", "{\"key\":\"k2\"}");
        // The reply's answer is comment m3 by u1, which becomes the fourth list entry below.
        AppHost.answer(api + "renvalio_api/v2/topic/" + TOPIC + "/comment.PUT.json", "{\"_id\":\"m3\","
                + "\"content\":\"Agreed\",\"insertedTime\":1400000300,\"ownerId\":\"u1\",\"owner\":{\"_id\":\"u1\",\"nick\":\"Me\"}}");

        final TopicActivity topic = openFeedTopic();
        final ListView comments = (ListView) topic.findViewById(R.id.topic_detail_list);
        // Both comments from comments.json must be reachable by scrolling.
        assertTrue(scrollTo(comments, "Tell me yours") != null && scrollTo(comments, "No, Bob") != null);

        topic.findViewById(R.id.BtnOwnerOnly).performClick();
        // Owner-only asks for the comments of u9, the topic's owner.
        awaitRequest("GET", "&ownerId=u9&");
        assertTrue(request("GET", "&ownerId=u9&").getUrl().contains("/app_api/v2/topic/" + TOPIC + "/comment?"));
        topic.findViewById(R.id.BtnShowAll).performClick();
        // Show-all loads the full set again: the three entries also awaited by openFeedTopic.
        AppHost.idleUntil(() -> comments.getAdapter().getCount() == 3, 5000);

        // Scrolls to the likers line; openFeedTopic answered one voter, Ann.
        scrollTo(comments, "1人赞");
        comments.findViewById(R.id.DigTopicButton).performClick();
        awaitRequest("PUT", "/api/v1/topic/" + TOPIC + "/vote?");
        // The like raises the count from one to two.
        assertTrue(AppHost.findText(comments, "2人赞") != null);
        ViewGroup likers = (ViewGroup) comments.findViewById(R.id.VotedUserAvatarContainer);
        // The first avatar is the new voter u1, from the like's answer. Tapping it opens that
        // user's page.
        likers.getChildAt(0).findViewById(R.id.ImageView).performClick();
        assertEquals("u1", shadowOf(topic).getNextStartedActivity().getStringExtra("userId"));
        // Waits for the vote answer, which carries the id v2 the unlike needs.
        awaitAnswer(call -> call instanceof VoteTopicApi);
        comments.findViewById(R.id.CancelDigTopicButton).performClick();
        awaitRequest("DELETE", "/api/v1/topic/" + TOPIC + "/vote/v2?");
        // After the unlike the count is back to one.
        assertTrue(AppHost.findText(comments, "1人赞") != null);

        topic.findViewById(R.id.BtnComment).performClick();
        topic.findViewById(R.id.Topic_ReplyConfirm_Btn).performClick();
        // An empty reply is refused with a toast, and no comment PUT is recorded.
        assertEquals("您还没有输入任何内容", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.requests("/comment?").stream().noneMatch(r -> r.getMethod().equals("PUT")));
        topic.findViewById(R.id.BtnAddImage).performClick();
        pickPicture(topic);
        // The toast marks a finished upload; the upload answer's key k2 becomes the image URL.
        AppHost.idleUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        AppHost.type(topic, R.id.Topic_Reply_Input_Text, "Agreed");
        topic.findViewById(R.id.Topic_ReplyConfirm_Btn).performClick();
        // The answered reply m3 is added to the list: 3 entries become 4.
        AppHost.idleUntil(() -> comments.getAdapter().getCount() == 4, 10000);
        String put = request("PUT", "/renvalio_api/v2/topic/" + TOPIC + "/comment?").getUrl();
        assertTrue(put, put.contains("content=Agreed")
                && put.contains("imageUrls=" + java.net.URLEncoder.encode("http://uploads.example/@/k2", "UTF-8")));
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
    }

    /** A picture whose upload failed is taken off the reply again. */
    @Test
    public void pictureWhoseUploadFailedCanBeDeleted() throws Exception {
        // No upload answer is set in this test, so the upload fails.
        login(); // the stand-in has no answer for the upload: it fails
        final TopicActivity topic = openFeedTopic();
        topic.findViewById(R.id.BtnComment).performClick();
        topic.findViewById(R.id.BtnAddImage).performClick();
        pickPicture(topic);
        AppHost.idleUntil(() -> "Upload failed".equals(ShadowToast.getTextOfLatestToast()), 10000);
        ViewGroup thumbnails = (ViewGroup) topic.findViewById(R.id.UploadImageViewGroup);
        // The count is read before deleting, so the check does not depend on how many thumbnails
        // the reply group holds.
        int shown = thumbnails.getChildCount();
        // A tap on the failed thumbnail asks for confirmation before removing it.
        AppHost.tap(thumbnails.getChildAt(0));
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除？", shadowOf(ask).getMessage().toString());
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the removal run on the main looper before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown - 1, thumbnails.getChildCount());
    }

    /** A topic's picture opened full size, switched to the original and saved. */
    @Test
    public void viewAndSaveImage() throws Exception {
        // Puts the sample icon in the server's data directory under uploads.example/@/pic1. The
        // saved file is compared with this file's size at the end.
        Files.createDirectories(Paths.get(AppHost.server().getDataDir().getPath(), "uploads.example", "@"));
        Files.copy(Paths.get("stubs/sample-data/img.example/sample/icon.png"),
                Paths.get(AppHost.server().getDataDir().getPath(), "uploads.example", "@", "pic1"));
        TopicActivity topic = openFeedTopic();

        android.webkit.WebView images = (android.webkit.WebView) topic.findViewById(R.id.ImageWebView);
        String html = shadowOf(images).getLastLoadDataWithBaseURL().data;
        // Acts as the page's onclick script: hands the first picture's URLs to the bridge, which
        // opens the detail screen.
        tapImage(images, html);
        ImageDetailActivity detail = AppHost.follow(topic, ImageDetailActivity.class);
        android.webkit.WebView page = (android.webkit.WebView) detail.findViewById(R.id.WebView);
        // The detail page holds the URL HTML-escaped, so the expected text is escaped the same
        // way.
        String thumb = android.text.TextUtils.htmlEncode("http://uploads.example/@/pic1?imageView2/2/w/");
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(thumb));

        detail.findViewById(R.id.showRawImage).performClick();
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("src=\"http://uploads.example/@/pic1\""));
        // Once the original is shown, the switch to it is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.showRawImage).getVisibility());
        // no SD card: told so, nothing fetched
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        detail.findViewById(R.id.saveImage).performClick();
        assertEquals("你的存储空间不够了，删掉一些不用的文件吧~", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.requests("uploads.example/@/pic1").isEmpty());
        // the device's part: the card mounted, with room on it
        AppHost.mountStorage();
        // Registers 100000 blocks with 50000 free and 50000 available, so the save finds room.
        org.robolectric.shadows.ShadowStatFs.registerStats(
                android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        detail.findViewById(R.id.saveImage).performClick();
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("成功下载到 renvalio"), 10000);
        // The picture is saved under Pictures/renvalio, named after the URL's last segment.
        java.io.File saved = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "renvalio/pic1");
        // Same size as the sample icon, so the bytes saved are the ones fetched.
        assertEquals(Files.size(Paths.get("stubs/sample-data/img.example/sample/icon.png")), saved.length());
        java.util.List<android.content.Intent> sent = shadowOf(detail).getBroadcastIntents();
        // The last broadcast asks the media scanner to pick up the saved file.
        assertEquals(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
    }

    /**
     * The series' forum page, one of its threads, a reply (an empty one is refused first),
     * like and unlike; pages, comments and the reply all go through the stand-in.
     */
    @Test
    public void seriesForum() throws Exception {
        login();
        // Must run before the forum screens send anything, since it changes the HTTP client they
        // send with.
        routeForumClientsThroughProxy();
        String api = "api.example/";
        AppHost.answer(api + "renvalio_api/v1/topic.json", "[]");
        // The forum page carries an adLoader script, which the loaded page must not contain.
        AppHost.answer("tieba.example/f/one", "<div><script>adLoader()</script></div><a href='/p/1'>Thread one</a>");
        AppHost.answer("tieba.example/p/1", "<p>Thread one, first post</p><script>adLoader()</script>");
        // The thread's comments answer with an addComment script, which the page runs after the
        // wait below.
        AppHost.answer(api + "app_api/v1/topic/-/tieba/comment.json",
                "[{\"_id\":\"tc1\",\"tiebaScript\":{\"addComment\":\"add('theirs')\"}}]");
        AppHost.answer(api + "app_api/v1/topic/-/tieba/comment.PUT.json",
                "{\"_id\":\"tc2\",\"tiebaScript\":{\"addComment\":\"add('mine')\"}}");
        AppHost.answer(api + "api/v1/topic/-/tieba/vote.PUT.json", "{\"_id\":\"tv1\"}");
        AppHost.answer(api + "api/v1/topic/-/tieba/vote/u1.DELETE.json", "{\"_id\":\"tv1\"}");
        SeriesActivity series = openSeries(AppHost.startHome());

        series.findViewById(R.id.Tieba).performClick();
        final SeriesTiebaActivity forum = AppHost.follow(series, SeriesTiebaActivity.class);
        final android.webkit.WebView forumPage = (android.webkit.WebView) forum.findViewById(R.id.WebView);
        AppHost.idleUntil(() -> shadowOf(forumPage).getLastLoadDataWithBaseURL() != null, 10000);
        // The page is loaded as data, with the script element replaced by "clean".
        assertEquals("<div>clean</div><a href='/p/1'>Thread one</a>",
                shadowOf(forumPage).getLastLoadDataWithBaseURL().data);
        // a link within the forum opens in its page; a link to another site opens outside, away
        // from the bridge
        android.webkit.WebViewClient links = shadowOf(forumPage).getWebViewClient();
        // A link on the forum's host loads in the same WebView.
        links.shouldOverrideUrlLoading(forumPage, "http://tieba.example/f/two");
        // A link to another host is not loaded in the WebView; it is sent out as ACTION_VIEW.
        links.shouldOverrideUrlLoading(forumPage, "http://elsewhere.example/x");
        assertEquals("http://tieba.example/f/two", shadowOf(forumPage).getLastLoadedUrl());
        android.content.Intent outside = shadowOf(forum).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://elsewhere.example/x", outside.getDataString());
        // the page's script hands the tapped thread to the bridge
        Object bridge = shadowOf(forumPage).getJavascriptInterface("AndroidUtils");
        // Plays the page's script: the bridge's setResult with the thread URL opens the thread
        // screen.
        bridge.getClass().getMethod("setResult", String.class)
                .invoke(bridge, "{\"url\":\"http://tieba.example/p/1\"}");

        final TiebaTopicActivity thread = AppHost.follow(forum, TiebaTopicActivity.class);
        final android.webkit.WebView threadPage = (android.webkit.WebView) thread.findViewById(R.id.WebView);
        AppHost.idleUntil(() -> shadowOf(threadPage).getLastLoadDataWithBaseURL() != null, 10000);
        assertEquals("<p>Thread one, first post</p>clean", shadowOf(threadPage).getLastLoadDataWithBaseURL().data);
        // When the page has finished, the screen runs its tidy script in it.
        shadowOf(threadPage).getWebViewClient().onPageFinished(threadPage, "http://tieba.example/p/1");
        assertEquals("javascript:tidy()", shadowOf(threadPage).getLastLoadedUrl());
        // Three seconds of idling let the screen fetch the thread's comments. It then runs their
        // addComment script.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        AppHost.idleUntil(() -> "javascript:add('theirs')".equals(shadowOf(threadPage).getLastLoadedUrl()), 5000);
        // The comment list is asked for by the thread's URL, percent-encoded.
        assertTrue(request("GET", "/app_api/v1/topic/-/tieba/comment?").getUrl()
                .contains("tiebaUrl=" + java.net.URLEncoder.encode("http://tieba.example/p/1", "UTF-8")));

        thread.findViewById(R.id.BtnComment).performClick();
        thread.findViewById(R.id.Topic_ReplyConfirm_Btn).performClick();
        assertEquals("您还没有输入任何内容", ShadowToast.getTextOfLatestToast());
        AppHost.type(thread, R.id.Topic_Reply_Input_Text, "Me too");
        thread.findViewById(R.id.Topic_ReplyConfirm_Btn).performClick();
        AppHost.idleUntil(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        String put = request("PUT", "/app_api/v1/topic/-/tieba/comment?").getUrl();
        // The reply names the series the forum belongs to as relatedObjectId.
        assertTrue(put, put.contains("content=Me+too") && put.contains("relatedObjectId=" + SERIES));
        // The comment button counts the reply: from none to 1.
        assertEquals("1", ((TextView) thread.findViewById(R.id.BtnCommentText)).getText().toString());
        // The reply's answer carries its own addComment script, which is run in the page.
        assertEquals("javascript:add('mine')", shadowOf(threadPage).getLastLoadedUrl());

        thread.findViewById(R.id.BtnDig).performClick();
        // The button text changes at once, before the vote request goes out.
        assertEquals("已赞", ((TextView) thread.findViewById(R.id.BtnDigText)).getText().toString());
        awaitRequest("PUT", "/api/v1/topic/-/tieba/vote?");
        thread.findViewById(R.id.BtnDig).performClick();
        assertEquals("赞", ((TextView) thread.findViewById(R.id.BtnDigText)).getText().toString());
        // The unlike uses the vote path answered above, vote/u1.
        awaitRequest("DELETE", "/api/v1/topic/-/tieba/vote/u1?");
    }

    // ---- the rules the jobs rest on ----

    /**
     * The user's vote is kept per topic and user (TopicUtils, CachedData): a like given in the
     * series list shows in the topic on both of its like buttons, and an unlike there shows in
     * the list on return, though the list's topic still carries the earlier vote.
     */
    @Test
    public void votedStateFollowsTheUserAcrossScreens() throws Exception {
        login();
        AppHost.answer("api.example/api/v1/topic/t2/vote.PUT.json", "{\"_id\":\"v9\",\"topicId\":\"t2\"}");
        // the server has counted the like (3 -> 4) but its voter list does not show it yet
        AppHost.answer("api.example/coral_api/topic/t2.json", topic("t2", "Who did it?").replace("3", "4"));
        AppHost.answer("api.example/app_api/v2/topic/t2/comment.json", "[]");
        // An empty voter list: the liked state in the topic screen can come only from the kept
        // vote.
        AppHost.answer("api.example/renvalio_api/v1/topic/t2/vote.json", "[]");
        answerStickyThenList("[]", "[" + topic("t2", "Who did it?") + "]");
        SeriesActivity series = openSeries(AppHost.startHome());
        final ListView list = (ListView) series.findViewById(R.id.topicListView);
        AppHost.idleUntil(() -> rowOf(list, "t2") != null, 10000);
        rowOf(list, "t2").findViewById(R.id.BtnDig).performClick();
        // Waits for the vote answer, so the kept vote is in place before the topic opens.
        awaitAnswer(call -> call instanceof VoteTopicApi);

        rowOf(list, "t2").performClick();
        final TopicActivity topic = AppHost.follow(series, TopicActivity.class);
        AppHost.idleUntil(() -> topic.findViewById(R.id.VotedUserAvatarContainer) != null
                && ((ViewGroup) topic.findViewById(R.id.VotedUserAvatarContainer)).getChildCount() > 0, 10000);
        assertEquals(View.VISIBLE, topic.findViewById(R.id.CancelDigTopicButton).getVisibility());
        // The header button and the list's like controls both show the kept like.
        assertTrue(topic.findViewById(R.id.BtnDigIcon).isSelected());
        topic.findViewById(R.id.BtnDig).performClick();
        assertEquals(View.VISIBLE, topic.findViewById(R.id.DigTopicButton).getVisibility());
        assertFalse(topic.findViewById(R.id.BtnDigIcon).isSelected());
        // Still one vote PUT. The unlike sends a DELETE, so it adds none.
        assertEquals(1, AppHost.requests("/api/v1/topic/t2/vote?").size());

        // Keeps focus in step with the topic screen before its back button is tapped.
        AppHost.syncFocus(topic);
        topic.findViewById(R.id.BtnBack).performClick();
        // Hands the topic screen's result back to the series page by hand, as Robolectric does
        // not.
        shadowOf(series).receiveResult(shadowOf(series).getNextStartedActivityForResult().intent,
                shadowOf(topic).getResultCode(), shadowOf(topic).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        View row = rowOf(list, "t2");
        assertFalse(row.findViewById(R.id.BtnDig).isSelected());
        // The list's topic still holds the vote from before, yet the row shows the unlike and a
        // count of 3.
        assertEquals("3", ((TextView) row.findViewById(R.id.BtnDigText)).getText().toString());
    }

    /**
     * The comments a user has seen are counted per topic: opening a topic records its count, and
     * each reply the user sends adds one, in the topic screen and in a forum thread alike; the
     * thread's comment button counts the reply too. (A thread opened from the series list then
     * leads back there.)
     */
    @Test
    public void commentCountsFollowReplies() throws Exception {
        login();
        routeForumClientsThroughProxy();
        // The reply answer for the feed topic; this test only needs its reply to succeed.
        AppHost.answer("api.example/renvalio_api/v2/topic/" + TOPIC + "/comment.PUT.json", "{\"_id\":\"m3\","
                + "\"content\":\"Agreed\",\"insertedTime\":1400000300,\"owner\":{\"_id\":\"u1\"}}");
        AppHost.answer("api.example/coral_api/series/" + SERIES + ".json", read("series.json"));
        // tb1 is a forum thread (type 2) with a tiebaUrl and 4 comments. The series list opens it
        // in the thread screen.
        answerStickyThenList("[]", "[{\"_id\":\"tb1\",\"type\":2,\"title\":\"Forum thread\","
                + "\"tiebaUrl\":\"http://tieba.example/p/7\",\"commentCount\":4,\"owner\":{\"nick\":\"Cy\"}}]");
        AppHost.answer("tieba.example/p/7", "<p>thread</p>");
        AppHost.answer("api.example/app_api/v1/topic/tb1/tieba/comment.PUT.json", "{\"_id\":\"tc9\"}");
        TopicActivity topic = openFeedTopic();
        // Opening the topic records its count: 2.
        assertEquals(2, viewedCommentCount(TOPIC));
        topic.findViewById(R.id.BtnComment).performClick();
        AppHost.type(topic, R.id.Topic_Reply_Input_Text, "Agreed");
        topic.findViewById(R.id.Topic_ReplyConfirm_Btn).performClick();
        // The reply adds one at once, before the server answers: 2 + 1 = 3.
        assertEquals(3, viewedCommentCount(TOPIC));

        // on to the topic's series, and a forum thread in its list
        AppHost.idleUntil(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        scrollTo((ListView) topic.findViewById(R.id.topic_detail_list), "Sample Series One");
        topic.findViewById(R.id.RelativeObjectNameContainer).performClick();
        SeriesActivity series = AppHost.follow(topic, SeriesActivity.class);
        final ListView list = (ListView) series.findViewById(R.id.topicListView);
        AppHost.idleUntil(() -> rowOf(list, "tb1") != null, 10000);
        // A forum thread in the list is marked with the forum source line.
        assertEquals("来自贴吧", ((TextView) rowOf(list, "tb1").findViewById(R.id.SourceTips)).getText().toString());
        rowOf(list, "tb1").performClick();
        final TiebaTopicActivity thread = AppHost.follow(series, TiebaTopicActivity.class);
        // The thread's comment button starts at the list's commentCount, 4.
        assertEquals("4", ((TextView) thread.findViewById(R.id.BtnCommentText)).getText().toString());
        thread.findViewById(R.id.BtnComment).performClick();
        AppHost.type(thread, R.id.Topic_Reply_Input_Text, "Me too");
        thread.findViewById(R.id.Topic_ReplyConfirm_Btn).performClick();
        // This thread had no record, so the count starts at 0 and the reply makes it 1.
        assertEquals(1, viewedCommentCount("tb1"));
        // The comment button goes from 4 to 5 once the reply is answered.
        AppHost.idleUntil(() -> "5".equals(((TextView) thread.findViewById(R.id.BtnCommentText)).getText().toString()), 5000);

        // the thread's series name leads back to the series page it was opened from
        AppHost.syncFocus(thread);
        thread.findViewById(R.id.SeriesName).performClick();
        // The series name finishes the thread, going back to the series page it came from; no new
        // screen is started.
        assertTrue(thread.isFinishing());
        assertEquals(null, shadowOf(thread).getNextStartedActivity());
    }

    /**
     * Which form of a picture's URL each place asks for: the topic's pictures fit the screen width
     * (or keep their own size, or 240 when the size is unknown), a comment's pictures are cropped
     * to that box, list thumbnails are 60dp squares, and forum pictures are taken as they are.
     */
    @Test
    public void pictureUrlForms() throws Exception {
        AppHost.answer("api.example/coral_api/series/" + SERIES + ".json", read("series.json"));
        // t2 gets a picture on uploads.example and tb1, a forum thread, one on another host. Only
        // the first kind is given a sized form in the list.
        answerStickyThenList("[]", "[" + topic("t2", "Pictured").replace("\"voteCount\"",
                "\"images\":[{\"url\":\"http://uploads.example/@/t2pic\"}],\"voteCount\"") + ","
                + "{\"_id\":\"tb1\",\"type\":2,\"title\":\"Forum\",\"images\":[{\"url\":\"http://tieba.example/img/f1\"}]}]");
        TopicActivity topic = openFeedTopic();
        // a screen 320dp wide at density 1: pictures get at most 320 - 30 = 290
        assertEquals(320, topic.getResources().getDisplayMetrics().widthPixels);
        assertEquals(1f, topic.getResources().getDisplayMetrics().density, 0f);
        String header = shadowOf((android.webkit.WebView) topic.findViewById(R.id.ImageWebView))
                .getLastLoadDataWithBaseURL().data;
        // pic1 is fitted to the 290 width at 290x145, keeping rawSrc as the unsized URL.
        assertTrue(header, header.contains("width: 290px; height: 145px\" rawSrc=\"http://uploads.example/@/pic1\" "
                + "src=\"http://uploads.example/@/pic1?imageView2/2/w/290/h/145\""));
        // A picture smaller than the box keeps its own 100x80 size.
        assertTrue(header, header.contains("src=\"http://uploads.example/@/small?imageView2/2/w/100/h/80\""));
        // A picture with no known size is asked for at 240x240.
        assertTrue(header, header.contains("src=\"http://uploads.example/@/unsized?imageView2/2/w/240/h/240\""));
        ListView comments = (ListView) topic.findViewById(R.id.topic_detail_list);
        // A comment's picture uses the crop form (imageView2/1) at 290x217, not the fit form.
        assertTrue(shadowOf((android.webkit.WebView) around(scrollTo(comments, "No, Bob"), R.id.ImageWebView)).getLastLoadDataWithBaseURL()
                .data.contains("src=\"http://uploads.example/@/bob?imageView2/1/w/290/h/217\""));

        scrollTo(comments, "Sample Series One");
        topic.findViewById(R.id.RelativeObjectNameContainer).performClick();
        SeriesActivity series = AppHost.follow(topic, SeriesActivity.class);
        final ListView list = (ListView) series.findViewById(R.id.topicListView);
        AppHost.idleUntil(() -> rowOf(list, "tb1") != null && rowOf(list, "t2") != null, 10000);
        // Waits until both list pictures have been requested, so the URLs below are the ones the
        // app asked for.
        AppHost.idleUntil(() -> !AppHost.requests("/@/t2pic").isEmpty() && !AppHost.requests("/img/f1").isEmpty(), 10000);
        // List thumbnails are 60dp squares, which is 60 px at density 1, in the crop form.
        assertEquals("http://uploads.example/@/t2pic?imageView2/1/w/60/h/60", AppHost.requests("/@/t2pic").get(0).getUrl());
        // Forum pictures are asked for exactly as given.
        assertEquals("http://tieba.example/img/f1", AppHost.requests("/img/f1").get(0).getUrl());
    }

    /** Where a topic leads: its video, its links, its writer's and commenters' pages, its tag. */
    @Test
    public void topicLeadsOn() throws Exception {
        // Play info with only a video id. The video tap below checks only that the id is passed
        // on.
        AppHost.answer("x.service.example/app_api/v1/video/vid1/play_info.json", "{\"videoId\":\"vid1\"}");
        HomeActivity home = AppHost.startHome();
        TopicActivity topic = openFeedTopic(home, "Who was the best character this week?", TOPIC, read("topic.json"));
        ListView comments = (ListView) topic.findViewById(R.id.topic_detail_list);

        scrollTo(comments, "Recap").performClick();
        android.content.Intent page = shadowOf(topic).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        // pageJumpInside "1" opens the link inside the app's page screen.
        assertEquals("http://site.example/recap", page.getStringExtra("pageUrl"));
        assertEquals("1", page.getStringExtra("pageJumpInside"));

        ((ViewGroup) comments.findViewById(R.id.VideoViewGroup)).getChildAt(0).performClick();
        AppHost.idleUntil(() -> shadowOf(topic).peekNextStartedActivity() != null, 5000);
        android.content.Intent video = shadowOf(topic).getNextStartedActivity();
        assertEquals(tv.renvalio.android.app.WebVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("vid1", ((tv.renvalio.android.data.VideoPlayInfo) video.getSerializableExtra("videoPlayInfo")).getVideoId());

        scrollTo(comments, "Ann");
        comments.findViewById(R.id.UserImage).performClick();
        // The writer's avatar opens the page of u9; Bob's comment leads to u5.
        assertEquals("u9", shadowOf(topic).getNextStartedActivity().getStringExtra("userId"));
        around(scrollTo(comments, "Bob"), R.id.UserImage).performClick();
        assertEquals("u5", shadowOf(topic).getNextStartedActivity().getStringExtra("userId"));

        // a topic about a tag leads to the tag's page
        String aboutTag = read("topic.json").replace(TOPIC, "5400000000000000000000c2")
                .replace("\"relatedObjectType\": 1", "\"relatedObjectType\": 2")
                .replace("\"relatedObjectId\": \"" + SERIES + "\"", "\"relatedObjectId\": \"tag7\"");
        TopicActivity tagTopic = openFeedTopic(home, "Theories about the finale", "5400000000000000000000c2", aboutTag);
        scrollTo((ListView) tagTopic.findViewById(R.id.topic_detail_list), "Sample Series One");
        tagTopic.findViewById(R.id.RelativeObjectNameContainer).performClick();
        android.content.Intent tag = shadowOf(tagTopic).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), tag.getComponent().getClassName());
        // Type 2 is treated as a tag: the name opens the tag page with relatedObjectId as tagId.
        assertEquals("tag7", tag.getStringExtra("tagId"));
    }

    /**
     * What goes wrong is told and nothing is lost: an empty topic is refused before anything is
     * sent (an empty reply: see the topic and forum replies), and a post or reply the server fails
     * keeps the text for another try.
     */
    @Test
    public void emptyOrFailedPosts() throws Exception {
        login();
        // The topic, its comments and voters are answered, but not a comment PUT, so a reply
        // fails.
        AppHost.answer("api.example/coral_api/topic/t2.json", topic("t2", "Who did it?"));
        AppHost.answer("api.example/app_api/v2/topic/t2/comment.json", "[]");
        AppHost.answer("api.example/renvalio_api/v1/topic/t2/vote.json", "[]");
        answerStickyThenList("[]", "[" + topic("t2", "Who did it?") + "]");
        SeriesActivity series = openSeries(AppHost.startHome());

        series.findViewById(R.id.createTopicLinearLayout).performClick();
        NewTopicActivity newTopic = AppHost.follow(series, NewTopicActivity.class);
        newTopic.findViewById(R.id.Confirm).performClick();
        // An empty topic is refused with a toast before any request.
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        AppHost.type(newTopic, R.id.Topic_Content, "A topic");
        newTopic.findViewById(R.id.Confirm).performClick();
        // No answer for the topic PUT, so posting fails with a toast.
        AppHost.idleUntil(() -> "非常抱歉，发布失败，请再尝试一次".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // One PUT: the empty try sent nothing.
        assertEquals(1, AppHost.requests("/renvalio_api/v1/topic/?").stream().filter(r -> r.getMethod().equals("PUT")).count());
        assertTrue(newTopic.findViewById(R.id.Confirm).isEnabled());
        assertFalse(newTopic.isFinishing());
        // After the failure the screen stays open, enabled and with the text kept for another try.
        assertEquals("A topic", ((TextView) newTopic.findViewById(R.id.Topic_Content)).getText().toString());
        newTopic.findViewById(R.id.BtnBack).performClick();
        assertTrue(newTopic.isFinishing());

        final ListView list = (ListView) series.findViewById(R.id.topicListView);
        AppHost.idleUntil(() -> rowOf(list, "t2") != null, 10000);
        rowOf(list, "t2").findViewById(R.id.BtnComment).performClick();
        final TopicActivity topic = AppHost.follow(series, TopicActivity.class);
        // Waits until the reply box shows and the voter list has been asked for, so the topic has
        // loaded before replying.
        AppHost.idleUntil(() -> topic.findViewById(R.id.ReplyContainer).getVisibility() == View.VISIBLE
                && AppHost.requests("/renvalio_api/v1/topic/t2/vote").size() == 1, 10000);
        AppHost.type(topic, R.id.Topic_Reply_Input_Text, "Hi");
        topic.findViewById(R.id.Topic_ReplyConfirm_Btn).performClick();
        AppHost.idleUntil(() -> "回复失败，再试一次吧~".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The failed reply keeps its text and the send button stays usable.
        assertEquals("Hi", ((TextView) topic.findViewById(R.id.Topic_Reply_Input_Text)).getText().toString());
        assertTrue(topic.findViewById(R.id.Topic_ReplyConfirm_Btn).isClickable());
    }

    /** A user who is not signed in is asked to sign in, and nothing is sent for them. */
    @Test
    public void signedOutUserIsAskedToSignIn() throws Exception {
        // No login in this test, so the vote and the post below meet the sign-in prompt.
        answerStickyThenList("[]", "[" + topic("t2", "Who did it?") + "]");
        SeriesActivity series = openSeries(AppHost.startHome());
        final ListView list = (ListView) series.findViewById(R.id.topicListView);
        AppHost.idleUntil(() -> rowOf(list, "t2") != null, 10000);

        rowOf(list, "t2").findViewById(R.id.BtnDig).performClick();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有登录，登录后即可点赞啦！快去登录吧！", shadowOf(ask).getMessage().toString());
        // The negative button of this prompt is the one that leads to the login screen.
        ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(series).getNextStartedActivity().getComponent().getClassName());
        // The refused like leaves the row unselected.
        assertFalse(rowOf(list, "t2").findViewById(R.id.BtnDig).isSelected());

        series.findViewById(R.id.createTopicLinearLayout).performClick();
        NewTopicActivity newTopic = AppHost.follow(series, NewTopicActivity.class);
        AppHost.type(newTopic, R.id.Topic_Content, "A topic");
        newTopic.findViewById(R.id.Confirm).performClick();
        ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有登录，登录后即可发帖和回帖啦！快去登录吧！", shadowOf(ask).getMessage().toString());
        // Gives any stray request time to go out before checking that none did.
        AppHost.settle(300);
        assertTrue(AppHost.requests("/vote").isEmpty());
        assertTrue(AppHost.requests("/renvalio_api/v1/topic/?").stream().noneMatch(r -> r.getMethod().equals("PUT")));
    }

    // ---- helpers ----

    private static int viewedCommentCount(String topicId) {
        // The count is kept under the viewed-comment-count prefix, a colon and the topic id.
        tv.renvalio.android.data.CachedData seen = tv.renvalio.android.data.CachedData.readFromDatabase(
                tv.renvalio.android.data.Setting.NAME_TOPIC_ACTIVITY_VIEWED_COMMENT_COUNT + ":" + topicId);
        // 0 when nothing is kept. String.valueOf lets the kept data parse whether it is held as a
        // number or as text.
        return seen == null ? 0 : Integer.parseInt(String.valueOf(seen.getData()));
    }

    /** Runs the app until it has been handed the answer to a call of the given kind. */
    private static void awaitAnswer(java.util.function.Predicate<Object> call) throws Exception {
        // Matches against every call answered so far this test, so an answer that came before the
        // wait still counts.
        AppHost.idleUntil(() -> answered.stream().anyMatch(call), 10000);
    }

    /** The view with the id in the nearest ancestor of v (v's row) that holds one. */
    private static View around(View v, int id) {
        // Walks up from v until an ancestor holds the id. Some ancestor must hold it, or the walk
        // runs past the root.
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    /**
     * The host's part for the forum screens' HTTP client (loopj over Apache HttpClient): Android's
     * own HttpClient routes through the system proxy, the plain HttpClient jar on this class path
     * does not, so its route planner is set to the system's ProxySelector as Android's is.
     */
    private static void routeForumClientsThroughProxy() throws Exception {
        // Both screens hold their client in a static field (read with get(null)), so one change
        // covers every instance of the screen.
        for (Class<?> screen : new Class<?>[] { SeriesTiebaActivity.class, TiebaTopicActivity.class }) {
            java.lang.reflect.Field field = screen.getDeclaredField("client");
            field.setAccessible(true);
            org.apache.http.impl.client.DefaultHttpClient http = (org.apache.http.impl.client.DefaultHttpClient)
                    ((com.loopj.android.http.AsyncHttpClient) field.get(null)).getHttpClient();
            http.setRoutePlanner(new org.apache.http.impl.conn.ProxySelectorRoutePlanner(
                    http.getConnectionManager().getSchemeRegistry(), java.net.ProxySelector.getDefault()));
        }
    }

    /**
     * The WebView's part: a tap on the first picture of the page runs its onclick script, which
     * hands the picture's src and rawSrc to the AndroidUtils bridge.
     */
    private static void tapImage(android.webkit.WebView webView, String html) throws Exception {
        // The regex needs rawSrc directly before src, as the page writes them; group 1 is the raw
        // URL and group 2 the shown one.
        java.util.regex.Matcher img = java.util.regex.Pattern
                .compile("rawSrc=\"([^\"]*)\" src=\"([^\"]*)\"").matcher(html);
        assertTrue(html, img.find());
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidUtils");
        // fromHtml undoes the page's HTML escaping, so the bridge gets plain URLs.
        String json = "{\"action\":\"enlarge\",\"imageUrl\":\"" + android.text.Html.fromHtml(img.group(2))
                + "\",\"rawImageUrl\":\"" + android.text.Html.fromHtml(img.group(1)) + "\"}";
        bridge.getClass().getMethod("setResult", String.class).invoke(bridge, json);
    }

    /** Home -> a topic of the feed's topic list -> the topic screen with its comments loaded. */
    private static TopicActivity openFeedTopic() throws Exception {
        return openFeedTopic(AppHost.startHome(), "Who was the best character this week?", TOPIC,
                read("topic.json"));
    }

    private static TopicActivity openFeedTopic(HomeActivity home, String title, String id, String topicJson)
            throws Exception {
        String api = "api.example/";
        AppHost.answer(api + "coral_api/topic/" + id + ".json", topicJson);
        AppHost.answer(api + "app_api/v2/topic/" + id + "/comment.json", read("comments.json"));
        // One voter, Ann (u9), which is what makes the "1人赞" line the wait looks for.
        AppHost.answer(api + "renvalio_api/v1/topic/" + id + "/vote.json", "[{\"_id\":\"v1\","
                + "\"ownerId\":\"u9\",\"owner\":{\"_id\":\"u9\",\"nick\":\"Ann\",\"avatar\":{\"url\":\"\"}}}]");
        clickText((ListView) home.findViewById(R.id.ListView), title);
        final TopicActivity topic = AppHost.follow(home, TopicActivity.class);
        final ListView comments = (ListView) topic.findViewById(R.id.topic_detail_list);
        // The wait is for three list entries and the likers line, so the comments and votes have
        // both arrived.
        AppHost.idleUntil(() -> comments.getAdapter().getCount() == 3
                && AppHost.findText(comments, "1人赞") != null, 10000);
        return topic;
    }

    /** Scrolls the list from its top, the way a finger does, until the text shows; null if never. */
    private static View scrollTo(ListView list, String text) {
        // Flushes pending layout before the list's positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        // First scrolls back to the top, so the search below always starts there.
        for (int i = 0; i < 20 && list.getFirstVisiblePosition() > 0; i++) {
            list.scrollListBy(-list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View found = AppHost.findText(list, text);
        // Then down in half-screen steps until the text shows, the list can scroll no further, or
        // 20 steps pass.
        for (int i = 0; i < 20 && found == null && list.canScrollList(1); i++) {
            list.scrollListBy(list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
            found = AppHost.findText(list, text);
        }
        return found;
    }

    /** Waits for the text in the list, then taps the nearest clickable view around it. */
    private static void clickText(final ListView list, final String text) throws Exception {
        // The wait polls until the text can be reached; it is then scrolled to again to get a
        // current view.
        AppHost.idleUntil(() -> scrollTo(list, text) != null, 10000);
        View v = scrollTo(list, text);
        // Walks up from the text to the first view with a click listener, such as its row. Some
        // ancestor must have one.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Runs the app until the stand-in got a request of the method whose URL holds urlPart. */
    private static void awaitRequest(final String method, final String urlPart) throws Exception {
        // Matches both method and URL, since GET, PUT and DELETE share paths.
        AppHost.idleUntil(() -> AppHost.requests(urlPart).stream().anyMatch(r -> r.getMethod().equals(method)), 10000);
    }

    /** The first request of the method whose URL holds urlPart; fails when there is none. */
    private static apistub.ApiStubServer.RecordedRequest request(String method, String urlPart) {
        for (apistub.ApiStubServer.RecordedRequest r : AppHost.requests(urlPart)) {
            if (r.getMethod().equals(method)) {
                return r;
            }
        }
        // Thrown as an AssertionError, so a missing request fails the test like an assert.
        throw new AssertionError("no " + method + " " + urlPart);
    }

    /** The gallery's part: answers the picker with a picture file. */
    private static void pickPicture(android.app.Activity activity) throws Exception {
        // The picture is copied to a temp file so the app gets a real file Uri.
        java.io.File picture = java.io.File.createTempFile("picked", ".png");
        Files.copy(Paths.get("stubs/sample-data/img.example/sample/icon.png"), picture.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick =
                shadowOf(activity).getNextStartedActivityForResult();
        // The activity must have just asked for a pick; its result carries the file.
        assertEquals(android.content.Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picture)));
    }

    private static String read(String name) throws Exception {
        // Read from the working directory, so tests must run from the module root.
        return new String(Files.readAllBytes(Paths.get("src/test/resources/topics/" + name)),
                StandardCharsets.UTF_8);
    }

    /** Signs in through AccountManager.login, as the login screen does with the LoginApi answer. */
    private static void login() throws Exception {
        // Signs in the user from user.json before anything is sent.
        AppHost.signIn(read("user.json"));
    }

    private static String topic(String id, String title) {
        // Every topic has voteCount 3, commentCount 1 and owner u9 (Ann). The like counts asserted
        // in the tests and the replace("3","4") rely on this.
        return "{\"_id\":\"" + id + "\",\"title\":\"" + title + "\",\"voteCount\":3,\"commentCount\":1,"
                + "\"ownerId\":\"u9\",\"owner\":{\"_id\":\"u9\",\"nick\":\"Ann\",\"avatar\":{\"url\":\"\"}}}";
    }

    /** The sticky topics and the topic list share one URL path; the stand-in tells them by "stickOn". */
    private static void answerStickyThenList(String sticky, String list) throws Exception {
        // The stickOn answer serves the sticky request; the plain path serves the list.
        AppHost.answer("api.example/renvalio_api/v1/topic[stickOn].json", sticky);
        AppHost.answer("api.example/renvalio_api/v1/topic.json", list);
    }

    /** Home -> the featured series -> its page, loaded. */
    private static SeriesActivity openSeries(HomeActivity home) throws Exception {
        // Answered before the tap, so the page loads series.json for SERIES.
        AppHost.answer("api.example/coral_api/series/" + SERIES + ".json", read("series.json"));
        final ListView feed = (ListView) home.findViewById(R.id.ListView);
        // Waits for the feed's featured image; tapping it opens the series.
        AppHost.idleUntil(() -> AppHost.featuredImage(feed) != null, 5000);
        AppHost.featuredImage(feed).performClick();
        final SeriesActivity series = AppHost.follow(home, SeriesActivity.class);
        // Returns once the topic list has an adapter; its rows may still be loading.
        AppHost.idleUntil(() -> ((ListView) series.findViewById(R.id.topicListView)).getAdapter() != null, 10000);
        return series;
    }

    /** The row of the list that shows the topic with the given id (scrolled into view), or null. */
    private static View rowOf(ListView list, String topicId) {
        if (list.getAdapter() == null) {
            return null;
        }
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            Object item = list.getAdapter().getItem(pos);
            // Past the headers, the adapter's items are Integer indexes into the wrapped adapter's
            // topic data.
            if (pos >= list.getHeaderViewsCount() && item instanceof Integer) {
                Topic t = ((tv.renvalio.android.widget.IHHListAdapter<Topic>) AppHost.wrapped(list))
                        .getListData().get((Integer) item);
                if (topicId.equals(t.get_id())) {
                    // scrolled the way a finger does (setSelection would also select the row)
                    for (int i = 0; i < 20 && pos > list.getLastVisiblePosition(); i++) {
                        list.scrollListBy(list.getHeight() / 2);
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    // Children are indexed from the first visible position: with pos 5 and first
                    // visible 2 the row is child 3.
                    return list.getChildAt(pos - list.getFirstVisiblePosition());
                }
            }
        }
        return null;
    }
}
