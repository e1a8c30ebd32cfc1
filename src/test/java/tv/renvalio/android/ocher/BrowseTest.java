/*
 * Drives the app's browsing screens under Robolectric against the stub API server, whose answers
 * are JSON files that AppHost.answer writes into its data folder. Each test writes the answers it
 * needs, starts the home screen, taps a feed item or button, follows the activity that was started
 * and waits with idleUntil until expected texts or adapter counts appear. The class rule and
 * homeFeed run once for the whole class, so the server and the home feed are shared by all tests.
 * touchScreen clears the recorded requests before each test, so the request counts and indexes a
 * test asserts cover only its own run. Small builders make numbered JSON lists, so a test can
 * predict titles, ids and row counts.
 */
package tv.renvalio.android.ocher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import in.renvalio.peterson.view.HorizontalPager;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The channel page, channel directory, online movies, search, tag list, topic list and web page:
 * each from the home feed's items (routes) or the home search button; then the
 * rules they rest on (search history, URL patterns and signing, the channel lists' cache).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    /**
     * Runs once for the class, so every test's home screen shows these eight nav items; a test
     * that needs other data overwrites or deletes single answer files instead.
     */
    @BeforeClass
    public static void homeFeed() throws Exception {
        AppHost.answer("api.example/app_api/v1/channel/home/channel_block.json",
                "[{\"displayType\":\"channelNav\",\"title\":\"Nav\",\"items\":["
                + nav("Drama", "renvalio://channel/drama/Drama") + ","
                + nav("All Channels", "renvalio://channel_navigation/") + ","
                + nav("Movies Online", "renvalio://web_show_movie/") + ","
                + nav("Hot List", "renvalio://tag/t1") + ","
                + nav("Board", "renvalio://topic_list/Board/b1") + ","
                + nav("About", "renvalio://web_page/About/http%3A%2F%2Fsite.example%2Fabout%3Fa%3D1") + ","
                + nav("Comedies", "renvalio://series_search/Comedies/-/comedy/-/-/Korean,Japanese") + ","
                + nav("Help", "renvalio://web_page/Help/http%3A%2F%2Fsite.example%2Fhelp/1/")
                + "]}]");
    }

    @Before
    public void touchScreen() {
        // The server is shared by all tests, so without this a test's requests(...).get(0) or
        // size() would also count requests made by earlier tests.
        AppHost.server().clearRequests();
        AppHost.touchMode();
    }

    /**
     * Title and url are pasted into the JSON unescaped, so they must hold no quote or backslash;
     * every item gets the same icon URL.
     */
    private static String nav(String title, String url) {
        return "{\"title\":\"" + title + "\",\"imageUrl\":\"http://img.example/sample/icon.png\",\"url\":\"" + url + "\"}";
    }

    private static String blocks(String prefix, int count) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 1; i <= count; i++) {
            // The comma goes only before the second and later items, so the array stays valid
            // JSON; a count of 0 gives "[]".
            sb.append(i > 1 ? "," : "").append("{\"displayType\":\"oneColumnTopicList\",\"title\":\"")
                    .append(prefix).append(i).append("\",\"url\":\"renvalio://topic_list/").append(prefix).append(i)
                    .append("/b").append(i).append("\",\"items\":[{\"title\":\"Topic ").append(prefix).append(i)
                    .append("\",\"url\":\"renvalio://topic/c").append(i).append("\"}]}");
        }
        return sb.append("]").toString();
    }

    /**
     * Every series made by one call shares the same releasedTime, so a call's movies fall under a
     * single month header in the movies list.
     */
    private static String series(String prefix, int count, long releasedTime) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 1; i <= count; i++) {
            sb.append(i > 1 ? "," : "").append("{\"_id\":\"").append(prefix).append(i).append("\",\"name\":\"Movie ")
                    .append(prefix).append(i).append("\",\"releasedTime\":").append(releasedTime)
                    .append(",\"followCount\":4,\"totalEpisodeCount\":1,\"tags\":[{\"name\":\"电影\",\"t\":4}]}");
        }
        return sb.append("]").toString();
    }

    /**
     * Ids run from `from` to from+count-1, each with voteCount 10+i, and only i == 1 is marked
     * voted. seriesTags(1, 2) thus gives a1 with 11 votes (voted) and a2 with 12 (not voted), the
     * two counts the tag test taps.
     */
    private static String seriesTags(int from, int count) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = from; i < from + count; i++) {
            sb.append(i > from ? "," : "").append("{\"_id\":\"st").append(i).append("\",\"seriesId\":\"a").append(i)
                    .append("\",\"tagId\":\"t1\",\"voteCount\":").append(10 + i).append(",\"voted\":").append(i == 1)
                    .append(",\"series\":{\"_id\":\"a").append(i).append("\",\"name\":\"Show a").append(i)
                    .append("\",\"followCount\":3,\"tags\":[{\"name\":\"电视剧\",\"t\":4}]}}");
        }
        return sb.append("]").toString();
    }

    /**
     * Every topic gets the owner nick "Ann", an empty avatar URL and two votes; only the id and
     * title vary.
     */
    private static String topics(String prefix, int count) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 1; i <= count; i++) {
            sb.append(i > 1 ? "," : "").append("{\"_id\":\"").append(prefix).append(i).append("\",\"title\":\"Topic ")
                    .append(prefix).append(i).append("\",\"owner\":{\"nick\":\"Ann\",\"avatar\":{\"url\":\"\"}},\"voteCount\":2}");
        }
        return sb.append("]").toString();
    }

    /** Runs the app until the text shows under the view. */
    private static void waitFor(final View root, final String text) throws Exception {
        // The AssertionError thrown by idleUntil is replaced by one that lists the texts actually
        // visible, so a failure shows what was on screen.
        try {
            AppHost.idleUntil(() -> AppHost.visibleTexts(root).contains(text), 10000);
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + AppHost.visibleTexts(root));
        }
    }

    /** Scrolls the list to its end, as the user does for the next page. */
    private static void scrollToEnd(ListView list) {
        // A list whose adapter is empty would get position -1 here; the tests call it only on
        // lists that have already loaded rows.
        list.setSelection(list.getAdapter().getCount() - 1);
    }

    private static Intent nextStarted(android.app.Activity from) {
        // Robolectric keeps started activities in a queue, and this pops the next one, so each
        // call consumes it; it returns null when nothing was started, which the in-place link
        // check relies on.
        return shadowOf(from).getNextStartedActivity();
    }

    private static void search(SearchActivity search, String keyword) {
        ((EditText) search.findViewById(R.id.KeywordEditText)).setText(keyword);
        // The keyword goes in before the click, so the search uses exactly this text.
        search.findViewById(R.id.SearchButton).performClick();
    }

    /** The names the history (or suggestion) list holds, in order. */
    private static List<String> tips(SearchActivity search) {
        android.widget.ListAdapter adapter = ((ListView) search.findViewById(R.id.List)).getAdapter();
        List<String> names = new java.util.ArrayList<String>();
        // Only items held as Strings are kept; any other row object in the adapter is skipped.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof String) {
                names.add((String) adapter.getItem(i));
            }
        }
        return names;
    }

    private static SearchActivity openSearch(HomeActivity home) {
        home.findViewById(R.id.SearchButton).performClick();
        // The home screen's search button must start SearchActivity, otherwise follow cannot
        // return it.
        SearchActivity search = AppHost.follow(home, SearchActivity.class);
        AppHost.syncFocus(search);
        return search;
    }

    private static PageActivity openPage(HomeActivity home, String title) throws Exception {
        AppHost.tapText(home, title);
        // The page is followed from home, because the tapped feed item is what started it.
        final PageActivity page = AppHost.follow(home, PageActivity.class);
        final WebView web = (WebView) page.findViewById(R.id.Main);
        // The wait ends once the WebView was asked to load any URL, since the page may first fetch
        // URL patterns and only then load (signed or not).
        AppHost.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
        return page;
    }

    /** The web engine's part: the page that was asked for has loaded. */
    private static void pageLoaded(WebView web) {
        // Robolectric's WebView loads nothing by itself, so the history entry and the success
        // callbacks are added by hand; the history entry is what lets goBack go somewhere. Idling
        // the main looper then lets the activity react, for example by changing the title.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes a cached list look older than its expiry. */
    private static void age(String key, long millis) {
        // Reads the cached row by its key, moves its updatedAt back by millis and saves it under
        // the same key. With 31 * 60 * 1000 = 1,860,000 ms, a half-hour expiry is passed by one
        // minute.
        tv.renvalio.android.data.CachedData cached = tv.renvalio.android.data.CachedData.readFromDatabase(key);
        cached.setUpdatedAt(cached.getUpdatedAt() - millis);
        cached.save(tv.renvalio.android.data.DataMgr.getInstance(), key);
    }

    private static List<String> openDirectory(HomeActivity home) throws Exception {
        AppHost.tapText(home, "All Channels");
        ChannelNavigationActivity directory = AppHost.follow(home, ChannelNavigationActivity.class);
        final GridView grid = (GridView) directory.findViewById(R.id.GridView);
        AppHost.idleUntil(() -> grid.getAdapter().getCount() > 0, 10000);
        AppHost.settle(100);
        // The directory is finished so that the next call opens a new one, which reads the list
        // again from cache or server.
        directory.finish();
        return AppHost.visibleTexts(grid);
    }

    @Test
    public void channelPageLoadsPageByPage() throws Exception {
        // Ten blocks fill a page of ten, so the list shows a loading footer and asks for more when
        // it is reached.
        AppHost.answer("api.example/app_api/v1/channel/drama/channel_block.json", blocks("D", 10));
        HomeActivity home = AppHost.startHome("Drama");
        AppHost.tapText(home, "Drama");
        final ChannelActivity channel = AppHost.follow(home, ChannelActivity.class);
        final ListView list = (ListView) channel.findViewById(R.id.ListView);
        // placeholder + 10 blocks + the loading footer
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 12, 10000);
        assertEquals("Drama", ((TextView) channel.findViewById(R.id.Title)).getText().toString());
        waitFor(list, "Topic D1");

        // Overwriting the same answer file makes the next page request get two blocks, fewer than
        // a page, so a second page follows the first.
        AppHost.answer("api.example/app_api/v1/channel/drama/channel_block.json", blocks("E", 2));
        scrollToEnd(list);
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 13, 10000); // the footer goes at the end
        // get(1) is the second request for the drama blocks, and its offset of 10 equals the
        // number of blocks the first page held.
        assertTrue(AppHost.requests("channel/drama/channel_block/").get(1).getUrl().contains("limit=10&offset=10"));
        scrollToEnd(list);
        waitFor(list, "E2");
        AppHost.tapText(list, "E2");
        Intent next = nextStarted(channel);
        assertEquals(SeriesTopicListActivity.class.getName(), next.getComponent().getClassName());
        // Block E2 links topic_list/E2/b2, so the board id passed on is b2.
        assertEquals("b2", next.getStringExtra("board_id"));
    }

    @Test
    public void channelDirectoryOpensAChannel() throws Exception {
        AppHost.answer("api.example/app_api/v1/channel/navigation.json", "["
                + nav("News", "renvalio://channel/news/News") + "," + nav("Sports", "renvalio://channel/sports/Sports") + ","
                + nav("Kids", "renvalio://channel/kids/Kids") + "," + nav("Music", "renvalio://channel/music/Music") + ","
                + nav("Films", "renvalio://channel/films/Films") + "]");
        AppHost.answer("api.example/app_api/v1/channel/sports/channel_block.json", blocks("S", 3));
        HomeActivity home = AppHost.startHome("Drama");
        AppHost.tapText(home, "All Channels");
        final ChannelNavigationActivity directory = AppHost.follow(home, ChannelNavigationActivity.class);
        final GridView grid = (GridView) directory.findViewById(R.id.GridView);
        // Five nav items in the answer give five grid cells.
        AppHost.idleUntil(() -> grid.getAdapter().getCount() == 5, 10000);
        AppHost.settle(100);

        AppHost.tapText(grid, "Sports");
        // The channel is followed from the directory, since the directory started it.
        final ChannelActivity channel = AppHost.follow(directory, ChannelActivity.class);
        final ListView list = (ListView) channel.findViewById(R.id.ListView);
        AppHost.idleUntil(() -> AppHost.visibleTexts(list).contains("S3"), 10000);
        assertEquals("Sports", ((TextView) channel.findViewById(R.id.Title)).getText().toString());
    }

    @Test
    public void moviesListWithBannersAndMonthHeaders() throws Exception {
        // Banner 0 routes to tag t1 and banner 1 to series m2; the two banners make two pager
        // children.
        AppHost.answer("api.example/coral_api/config/web_show_movie_banners.json",
                "[{\"title\":\"B1\",\"imageUrl\":\"http://img.example/sample/banner.png\",\"url\":\"renvalio://tag/t1\"},"
                + "{\"title\":\"B2\",\"imageUrl\":\"http://img.example/sample/banner.png\",\"url\":\"renvalio://series/m2\"}]");
        AppHost.answer("api.example/api/v1/series/web_show_movie.json", series("A", 10, 1421280000L)); // 15 January 2015
        HomeActivity home = AppHost.startHome("Drama");
        AppHost.tapText(home, "Movies Online");
        final WebShowMovieActivity movies = AppHost.follow(home, WebShowMovieActivity.class);
        final StickyListHeadersListView sticky = (StickyListHeadersListView) movies.findViewById(R.id.List);
        final ListView list = (ListView) sticky.getChildAt(0);
        final HorizontalPager banner = (HorizontalPager) movies.findViewById(R.id.Banner);
        // With ten movies the adapter holds 12 rows; the next three movies raise it to 15.
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 12 && banner.getChildCount() == 2, 10000);

        AppHost.answer("api.example/api/v1/series/web_show_movie.json", series("B", 3, 1426377600L)); // 15 March 2015
        scrollToEnd(list);
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 15, 10000);
        // Scrolling back to the top puts the first month header and the banner on screen again for
        // the taps below.
        list.setSelection(0);
        AppHost.settle(100);

        // The banner moves on by itself every 5 s, and a tap opens its link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, banner.getCurrentScreen());
        assertEquals("○ ●", ((TextView) movies.findViewById(R.id.BannerIndicator)).getText().toString());
        banner.getChildAt(0).performClick();
        assertEquals(TagActivity.class.getName(), nextStarted(movies).getComponent().getClassName());

        // A tap on a month header folds its movies away.
        AppHost.tapText(sticky, "2015年1月影院上映");
        AppHost.settle(100);
        List<String> texts = AppHost.visibleTexts(sticky);
        assertTrue(texts.toString(), !texts.contains("Movie A1") && texts.contains("2015年3月影院上映"));
        AppHost.tapText(sticky, "Movie B2");
        Intent next = nextStarted(movies);
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
        // The series goes along as a Serializable extra, and its id must be the tapped row's B2.
        assertEquals("B2", ((tv.renvalio.android.data.Series) next.getSerializableExtra("series")).getId());
    }

    @Test
    public void searchByTypingWithSuggestions() throws Exception {
        // Two suggestions come back for any typed prefix; the test picks the second.
        AppHost.answer("api.example/renvalio_api/v1/series/completion_suggest.json",
                "[{\"_id\":\"s1\",\"name\":\"The Host\"},{\"_id\":\"s2\",\"name\":\"The Hostel\"}]");
        // Twenty results fill a first page, so the list asks for more at its end.
        AppHost.answer("api.example/renvalio_api/v1/series/search.json", series("H", 20, 1420070400L));
        HomeActivity home = AppHost.startHome("Drama");
        final SearchActivity search = openSearch(home);
        final ListView list = (ListView) search.findViewById(R.id.List);
        EditText keyword = (EditText) search.findViewById(R.id.KeywordEditText);

        // An empty search asks for a keyword and sends nothing.
        search.findViewById(R.id.SearchButton).performClick();
        // The empty search must end in a prompt toast and no search request.
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());

        // Typing alone asks for suggestions; the search is run only when a suggestion row is
        // clicked.
        keyword.setText("Ho");
        AppHost.idleUntil(() -> AppHost.visibleTexts(list).contains("The Hostel"), 10000);
        View row = AppHost.findText(list, "The Hostel");
        list.performItemClick(row, list.getPositionForView(row), 0);
        AppHost.idleUntil(() -> AppHost.visibleTexts(list).contains("Movie H1"), 10000);
        // The suggestion's full name is sent as q, form-encoded, so its space becomes "+".
        assertTrue(AppHost.requests("series/search").get(0).getUrl().contains("q=The+Hostel"));
        // a result row can't be deleted, so it shows no delete picture
        assertEquals(View.GONE, list.findViewById(R.id.DeleteImage).getVisibility());

        // The second page gets two results, fewer than a page, so the list reaches its end.
        AppHost.answer("api.example/renvalio_api/v1/series/search.json", series("K", 2, 1420070400L));
        scrollToEnd(list);
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 24, 10000); // header, 22, footer
        scrollToEnd(list);
        // The end-of-list text appears only once a page comes back short.
        waitFor(list, "没有更多了...");
        assertTrue(AppHost.visibleTexts(list).contains("Movie K2"));

        // Clearing the box shows the history, under its heading and clear button.
        keyword.setText("");
        AppHost.settle(100);
        // The history holds "The Hostel" because picking a suggestion stored it as a search; the
        // typed "Ho" is not kept.
        assertEquals("[搜索历史, 清空, The Hostel]", AppHost.visibleTexts(list).toString());
    }

    @Test
    public void searchThroughRouteWithFilterTags() throws Exception {
        // The Comedies route opens the search screen directly, with its keyword, tag and filter
        // tags taken from the route.
        AppHost.answer("api.example/renvalio_api/v1/series/search.json", series("C", 3, 1420070400L));
        HomeActivity home = AppHost.startHome("Drama");
        AppHost.tapText(home, "Comedies");
        final SearchActivity search = AppHost.follow(home, SearchActivity.class);
        final ListView list = (ListView) search.findViewById(R.id.List);
        AppHost.idleUntil(() -> AppHost.visibleTexts(list).contains("Movie C3"), 10000);
        // The first four texts are the route's title, the all option and the two filter tags in
        // route order.
        assertTrue(AppHost.visibleTexts(search).subList(0, 4).toString()
                .equals("[Comedies, 全部, Korean, Japanese]"));

        AppHost.answer("api.example/renvalio_api/v1/series/search.json", series("J", 2, 1420070400L));
        // Tapping a filter tag runs a new search, whose rows replace the earlier results instead
        // of adding to them.
        AppHost.tapText(list, "Japanese");
        AppHost.idleUntil(() -> AppHost.visibleTexts(list).contains("Movie J2"), 10000);
        assertTrue(!AppHost.visibleTexts(list).contains("Movie C1"));
        // get(1) is the search sent after the tap; the route's tag and the chosen filter are
        // joined with a comma, encoded as %2C.
        String url = AppHost.requests("series/search").get(1).getUrl();
        // "-" stands for no keyword: no q is sent.
        assertTrue(url, url.contains("tags=comedy%2CJapanese") && !url.contains("q="));
    }

    @Test
    public void tagListVotesAddsSharesAndOpensTopics() throws Exception {
        // The creator has an id and no nick, and the embedded seriesTags(1, 2) are the two series
        // that share text names.
        String tag = "{\"_id\":\"t1\",\"name\":\"Best Dramas\",\"voteCount\":12,\"topicCount\":5,"
                + "\"creator\":{\"_id\":\"5400000000000000000000e1\"},\"seriesTags\":" + seriesTags(1, 2) + "}";
        AppHost.answer("api.example/coral_api/tag/t1.json", tag);
        AppHost.answer("api.example/coral_api/tag/t1/series_tag.json", seriesTags(1, 20));
        // Answers for unvoting a1, voting a2 and voting N2 (a series from the search below) let
        // those calls succeed.
        AppHost.answer("api.example/coral_api/series/a1/tag/t1/unvote.json", "{}");
        AppHost.answer("api.example/coral_api/series/N2/tag/t1/vote.json", "{}");
        AppHost.answer("api.example/coral_api/series/a2/tag/t1/vote.json", "{}");
        AppHost.answer("api.example/renvalio_api/v1/series/search.json", series("N", 2, 1420070400L));
        // The share template lives in a temporary properties file; the system property points the
        // app at it and is cleared in the finally block, so other tests do not see it.
        File config = File.createTempFile("umeng", ".properties");
        Files.write(config.toPath(), "WEIBO_SHARING_HUOLIST_ORIGINAL=%name: %seriesNames #%id".getBytes(StandardCharsets.UTF_8));
        System.setProperty("umeng.config", config.getPath());
        try {
            HomeActivity home = AppHost.startHome("Drama");
            AppHost.tapText(home, "Hot List");
            final TagActivity tagPage = AppHost.follow(home, TagActivity.class);
            final ListView list = (ListView) tagPage.findViewById(R.id.List);
            // Twenty series tags come from series_tag.json, so the page shows 20 rows between a
            // header and a footer.
            AppHost.idleUntil(() -> list.getAdapter().getCount() == 22, 10000); // header, 20, footer
            waitFor(list, "Show a1");
            List<String> texts = AppHost.visibleTexts(tagPage);
            // A creator without a nick is shown by the start of the id.
            assertTrue(texts.toString(), texts.containsAll(
                    java.util.Arrays.asList("Best Dramas", "用户54000000", "12\u00a0人顶", "Show a1", "11")));

            // Unvoting a voted series: one fewer vote, and the server is told.
            AppHost.tapText(list, "11");
            // a1 starts with 11 votes and is voted, so the tap must show 10.
            waitFor(list, "10");
            AppHost.idleUntil(() -> !AppHost.requests("series/a1/tag/t1/unvote").isEmpty(), 10000);
            // Voting for one not voted: one more vote, and the server is told.
            AppHost.tapText(list, "12");
            waitFor(list, "13");
            AppHost.idleUntil(() -> !AppHost.requests("series/a2/tag/t1/vote").isEmpty(), 10000);

            // The next page returns series a21 and a22, raising the count from 22 to 24.
            AppHost.answer("api.example/coral_api/tag/t1/series_tag.json", seriesTags(21, 2));
            scrollToEnd(list);
            AppHost.idleUntil(() -> list.getAdapter().getCount() == 24, 10000);

            // Share to an installed app, with the configured text.
            ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareUI");
            IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
            send.addCategory(Intent.CATEGORY_DEFAULT);
            send.addDataType("text/plain");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(wechat);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(wechat, send);
            tagPage.findViewById(R.id.BtnShare).performClick();
            // The started intent is a chooser, and the share intent sits in its EXTRA_INTENT
            // extra. The template fills %name with Best Dramas, %seriesNames with the two series
            // of the tag's own list and %id with t1.
            Intent share = nextStarted(tagPage).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Best Dramas: 《Show a1》、《Show a2》 #t1", share.getStringExtra(Intent.EXTRA_TEXT));

            tagPage.findViewById(R.id.BtnGotoTopic).performClick();
            Intent topics = nextStarted(tagPage);
            assertEquals(SeriesTopicListActivity.class.getName(), topics.getComponent().getClassName());
            // The topic list is opened for the tag's id, t1.
            assertEquals("t1", topics.getStringExtra("topic_relatedObject_Id"));

            // Add a series: search, add, come back; the tag is loaded again.
            tagPage.findViewById(R.id.BtnAddSeriesToTag).performClick();
            final SeriesAddActivity add = AppHost.follow(tagPage, SeriesAddActivity.class);
            AppHost.syncFocus(add);
            ((EditText) add.findViewById(R.id.TxtSearch)).setText("Ne");
            // The clock is moved 600 ms before waiting, so a search that runs only some time after
            // typing gets its turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            final ListView addList = (ListView) add.findViewById(R.id.seriesList);
            AppHost.idleUntil(() -> AppHost.visibleTexts(addList).contains("Movie N2"), 10000);
            View row = AppHost.findText(addList, "Movie N2");
            // The text sits inside the row, so the loop climbs to the list's direct child, the row
            // that holds this series' add button.
            while (row.getParent() != addList) {
                row = (View) row.getParent();
            }
            row.findViewById(R.id.BtnAdd).performClick();
            waitFor(addList, "已添加");
            AppHost.idleUntil(() -> !AppHost.requests("series/N2/tag/t1/vote").isEmpty(), 10000);
            // The tag's answer now says 13 votes, so the reload after returning is visible as a
            // new count.
            AppHost.answer("api.example/coral_api/tag/t1.json", tag.replace("\"voteCount\":12", "\"voteCount\":13"));
            add.findViewById(R.id.BtnBack).performClick();
            // Robolectric does not hand a result back by itself, so the add screen's result code
            // is delivered to the tag page here; that is what makes it load the tag again.
            shadowOf(tagPage).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
            AppHost.idleUntil(() -> AppHost.visibleTexts(tagPage).contains("13\u00a0人顶"), 10000);
        } finally {
            System.clearProperty("umeng.config");
        }
    }

    @Test
    public void boardTopicListLoadsStickTopicsThenPages() throws Exception {
        // Stick topics and ordinary pages come from two answer files, so the test can tell which
        // rows came from which request.
        AppHost.answer("api.example/renvalio_api/v1/topic[stickOn].json", topics("P", 1));
        AppHost.answer("api.example/renvalio_api/v1/topic.json", topics("T", 20));
        HomeActivity home = AppHost.startHome("Drama");
        AppHost.tapText(home, "Board");
        final SeriesTopicListActivity page = AppHost.follow(home, SeriesTopicListActivity.class);
        final ListView list = (ListView) page.findViewById(android.R.id.list);
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 22, 10000); // stick header, 20, footer
        List<String> texts = AppHost.visibleTexts(page);
        // The stick topic must come before the first ordinary topic.
        assertTrue(texts.toString(), texts.contains("Board") && texts.indexOf("Topic P1") < texts.indexOf("Topic T1"));
        // The first request for board b1 starts at offset 0.
        assertTrue(AppHost.requests("boardId=b1").get(0).getUrl().contains("offset=0"));

        // Two more topics, fewer than a page, come back for the next request, raising the count
        // from 22 to 24.
        AppHost.answer("api.example/renvalio_api/v1/topic.json", topics("U", 2));
        scrollToEnd(list);
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 24, 10000);
        scrollToEnd(list);
        waitFor(list, "Topic U2");
        AppHost.tapText(list, "Topic U2");
        Intent next = nextStarted(page);
        assertEquals(TopicActivity.class.getName(), next.getComponent().getClassName());
        // The topic id goes along as the topicID extra, and here it is the tapped U2.
        assertEquals("U2", next.getStringExtra("topicID"));
    }

    @Test
    public void boardStickTopicWithoutAnOwnerIsListed() throws Exception {
        // This stick topic has no owner and no votes, and it must still be shown ahead of the
        // ordinary topic.
        AppHost.answer("api.example/renvalio_api/v1/topic[stickOn].json", "[{\"_id\":\"P9\",\"title\":\"Topic P9\"}]");
        AppHost.answer("api.example/renvalio_api/v1/topic.json", topics("T", 1));
        HomeActivity home = AppHost.startHome("Drama");
        AppHost.tapText(home, "Board");
        final SeriesTopicListActivity page = AppHost.follow(home, SeriesTopicListActivity.class);
        waitFor(page.findViewById(android.R.id.list), "Topic T1");
        List<String> texts = AppHost.visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("Topic P9") && texts.indexOf("Topic P9") < texts.indexOf("Topic T1"));
    }

    @Test
    public void webPageLoadsUnsignedWhenItsUrlPatternsFail() throws Exception {
        // Deleting the patterns' answer makes that request fail; the page must still load the
        // decoded URL without signing, after one pattern request.
        new File(AppHost.server().getDataDir(), "api.example/coral_api/config/url_pattern.json").delete();
        HomeActivity home = AppHost.startHome("Drama");
        PageActivity about = openPage(home, "About");
        assertEquals("http://site.example/about?a=1", shadowOf((WebView) about.findViewById(R.id.Main)).getLastLoadedUrl());
        assertEquals(1, AppHost.requests("config/url_pattern").size());
    }

    @Test
    public void webPageOpensLinksOutsideOrInPlace() throws Exception {
        // The single pattern matches /help and has handleBackward set; it does not ask for a
        // secret.
        AppHost.answer("api.example/coral_api/config/url_pattern.json", "[{\"pattern\":\"/help\",\"handleBackward\":true}]");
        HomeActivity home = AppHost.startHome("Drama");
        PageActivity about = openPage(home, "About");
        WebView web = (WebView) about.findViewById(R.id.Main);
        assertEquals("http://site.example/about?a=1", shadowOf(web).getLastLoadedUrl());
        assertEquals("About", ((TextView) about.findViewById(R.id.Title)).getText().toString());
        // A link leaves the page through openUrl.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "renvalio://series/x1"));
        assertEquals(SeriesActivity.class.getName(), nextStarted(about).getComponent().getClassName());

        // Opened with pageJumpInside, links load in place; with a handleBackward pattern the title
        // turns into a back button, and back goes back in the page before it closes the screen.
        PageActivity help = openPage(home, "Help");
        web = (WebView) help.findViewById(R.id.Main);
        TextView title = (TextView) help.findViewById(R.id.Title);
        // The Help page's first load is recorded in the history; its title still reads Help.
        pageLoaded(web);
        assertEquals("Help", title.getText().toString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://site.example/help/2");
        // Links in the Help page load in the same WebView, so no activity is started.
        assertEquals(null, nextStarted(help));
        pageLoaded(web);
        assertEquals("http://site.example/help/2", shadowOf(web).getLastLoadedUrl());
        // After the second page loads, a handleBackward pattern turns the title into the back
        // label.
        assertEquals("后退", title.getText().toString());
        help.findViewById(R.id.BtnBack).performClick();
        // Back goes back once in the WebView, and the screen stays open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(!help.isFinishing());
    }

    @Test
    public void searchHistoryKeepsTheTenLatestNewestFirst() throws Exception {
        // Results don't matter here, so the search answer is an empty list.
        AppHost.answer("api.example/renvalio_api/v1/series/search.json", "[]");
        HomeActivity home = AppHost.startHome("Drama");
        SearchActivity search = openSearch(home);
        // A keyword of spaces only counts as empty: a prompt toast, no request and no history
        // entry.
        search(search, "   ");
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
        for (int i = 1; i <= 11; i++) {
            search(search, "k" + i);
        }
        // Searching k3 again moves it to the front instead of adding a copy. After k1 to k11 the
        // ten newest are k11 down to k2 (k1 dropped), and k3 then moves first: k3, k11, ..., k4,
        // k2.
        search(search, "k3");
        AppHost.settle(100);
        // Twelve requests are the eleven keywords plus k3 again; the blank search sent none.
        assertEquals(12, AppHost.requests("series/search").size());
        search.finish();

        // A new search screen shows the saved history.
        search = openSearch(home);
        assertEquals("[k3, k11, k10, k9, k8, k7, k6, k5, k4, k2]", tips(search).toString());

        // The delete button empties the saved history, so a new search screen shows no entries.
        search.findViewById(R.id.DeleteButton).performClick();
        search.finish();
        assertEquals("[]", tips(openSearch(home)).toString());
    }

    @Test
    public void webPageUrlPatternsMatchAndSign() throws Exception {
        // The second pattern reaches the app as the regex SITE\.example/about after Java and JSON
        // unescaping; it matches the lowercase URL only because case is ignored.
        AppHost.answer("api.example/coral_api/config/url_pattern.json",
                "[{\"pattern\":\"/nothing\"},{\"pattern\":\"SITE\\\\.example/about\",\"needSecret\":true}]");
        HomeActivity home = AppHost.startHome("Drama");

        // A matching pattern (regardless of case) asks for a secret: the page's URL is signed as
        // api URLs are, with the MD5 of its sorted parameters followed by the app key.
        PageActivity about = openPage(home, "About");
        String url = shadowOf((WebView) about.findViewById(R.id.Main)).getLastLoadedUrl();
        // The query checked is everything between "?" and "&sign=", that is a=1 followed by the
        // appKey and any other added parameters.
        String query = url.substring(url.indexOf('?') + 1, url.indexOf("&sign="));
        String appKey = about.getString(R.string.AppKey);
        java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
        // The expected sign is the MD5 of the URL-decoded query followed by the app key, written
        // as 32 zero-padded lowercase hex digits; BigInteger with sign 1 keeps the value positive.
        String sign = String.format("%032x", new java.math.BigInteger(1,
                md5.digest((java.net.URLDecoder.decode(query, "UTF-8") + appKey).getBytes(StandardCharsets.UTF_8))));
        // The original parameter stays first, the appKey comes after it, and the sign is last.
        assertTrue(url, url.startsWith("http://site.example/about?a=1&appKey=") && url.endsWith("&sign=" + sign));

        // No pattern matches: the page loads as given. The patterns were asked for once, as they
        // are kept for a day.
        PageActivity help = openPage(home, "Help");
        // Neither "/nothing" nor the about pattern matches the Help URL, so it loads unsigned.
        assertEquals("http://site.example/help", shadowOf((WebView) help.findViewById(R.id.Main)).getLastLoadedUrl());
        assertEquals(1, AppHost.requests("config/url_pattern").size());
    }

    @Test
    public void channelListsAreCachedForHalfAnHour() throws Exception {
        // The directory first shows a single channel, News.
        AppHost.answer("api.example/app_api/v1/channel/navigation.json", "[" + nav("News", "renvalio://channel/news/News") + "]");
        HomeActivity home = AppHost.startHome("Drama");
        assertEquals("[News]", openDirectory(home).toString());
        AppHost.answer("api.example/app_api/v1/channel/navigation.json", "[" + nav("Weather", "renvalio://channel/w/Weather") + "]");
        // The new answer is not seen yet: the directory comes from the cache and no second request
        // is made.
        assertEquals("[News]", openDirectory(home).toString());
        assertEquals(1, AppHost.requests("channel/navigation").size());
        // Aging the cache by 31 minutes makes the next directory ask the server, which now says
        // Weather.
        age("ChannelNavigationCache", 31 * 60 * 1000);
        assertEquals("[Weather]", openDirectory(home).toString());
        assertEquals(2, AppHost.requests("channel/navigation").size());

        // The home feed too: a start after half an hour asks again.
        assertEquals(1, AppHost.requests("channel/home/channel_block").size());
        age("HomeChannelCache", 31 * 60 * 1000);
        // With the home feed's cache aged the same way, a new start asks for the feed again.
        AppHost.startHome("Drama");
        assertEquals(2, AppHost.requests("channel/home/channel_block").size());
    }

    @Test
    public void failedChannelLoadsSaySo() throws Exception {
        // Without the navigation answer the request fails; the directory must close and show the
        // server-error toast.
        new File(AppHost.server().getDataDir(), "api.example/app_api/v1/channel/navigation.json").delete();
        HomeActivity home = AppHost.startHome("Drama");
        AppHost.tapText(home, "All Channels");
        final ChannelNavigationActivity directory = AppHost.follow(home, ChannelNavigationActivity.class);
        AppHost.idleUntil(directory::isFinishing, 10000);
        assertEquals("服务器开小差了，稍等一会吧...", ShadowToast.getTextOfLatestToast());

        // Without the drama answer the channel's load fails, and the server-error text shows
        // inside its list instead of a toast.
        new File(AppHost.server().getDataDir(), "api.example/app_api/v1/channel/drama/channel_block.json").delete();
        AppHost.tapText(home, "Drama");
        ChannelActivity channel = AppHost.follow(home, ChannelActivity.class);
        waitFor(channel.findViewById(R.id.ListView), "服务器开小差了，稍等一会吧...");
    }
}
