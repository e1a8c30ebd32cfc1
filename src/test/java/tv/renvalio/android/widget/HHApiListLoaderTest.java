package tv.renvalio.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiStubServer;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.ChannelBlock;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.ocher.AppHost;
import tv.renvalio.android.ocher.HomeActivity;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SearchActivity;
import tv.renvalio.android.ocher.SplashActivity;

/**
 * The paging rules of HHApiListLoader on the screens that use them: the series search and
 * the cached home feed.
 */
@RunWith(RobolectricTestRunner.class)
public class HHApiListLoaderTest {
    /**
     * Used bare as the key for AppHost.requests, and with ".json" added as the answer file for a
     * GET.
     */
    private static final String SEARCH = "api.example/renvalio_api/v1/series/search";
    private static final String HOME_FEED = "api.example/app_api/v1/channel/home/channel_block";

    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    /**
     * A search shows its first page; reaching the end of the list asks for the next page once,
     * however often the end is reached while it loads; a short page ends the list.
     */
    @Test
    public void searchResultsLoadPageByPageUntilAShortPage() throws Exception {
        // The first page has 20 entries, s0 to s19.
        AppHost.answer(SEARCH + ".json", series(0, 20));
        HomeActivity home = AppHost.startHome();
        home.findViewById(R.id.SearchButton).performClick();
        SearchActivity search = AppHost.follow(home, SearchActivity.class);
        EditText keyword = (EditText) search.findViewById(R.id.KeywordEditText);
        shadowOf(search).setCurrentFocus(keyword);
        keyword.setText("sample");
        search.findViewById(R.id.SearchButton).performClick();
        final ListView list = (ListView) search.findViewById(R.id.List);
        AppHost.idleUntil(() -> rows(list) == 20, 10000);
        // The pause lets any extra request arrive, so that it would show up as a second offset.
        AppHost.settle(200);
        assertEquals(Arrays.asList("0"), offsets());

        // Three entries (s20 to s22) are fewer than the 20 of a full page, so this is the page the
        // test expects to end the list.
        AppHost.answer(SEARCH + ".json", series(20, 3));
        // The end is reached twice before the page arrives, yet offsets() must still show only one
        // request for 20.
        scrollToEnd(list);
        scrollToEnd(list);
        AppHost.idleUntil(() -> rows(list) == 23, 10000);
        // The footer button shows its end-of-list text once the short page is in.
        assertEquals("没有更多了...", ((Button) search.findViewById(R.id.Btn)).getText().toString());

        // After the short page, a further scroll must not ask for offset 23.
        scrollToEnd(list);
        AppHost.settle(300);
        assertEquals(Arrays.asList("0", "20"), offsets());
    }

    /**
     * The home feed is kept in the cache; once that is stale, the next start shows the cached
     * feed first and then the fresh one.
     */
    @Test
    public void staleHomeFeedCacheIsShownBeforeTheFreshFeed() throws Exception {
        final ListView firstList = (ListView) AppHost.startHome().findViewById(R.id.ListView);
        AppHost.idleUntil(() -> titles(firstList).contains("Hot Series"), 10000);
        List<String> cached = titles(firstList);
        // This count is the baseline, so that exactly one new feed request can be checked at the
        // end.
        int feedRequests = AppHost.requests(HOME_FEED).size();
        CachedData cache = CachedData.readFromDatabase("HomeChannelCache");
        // An updatedAt of 0 makes the entry as old as it can be, so the next start treats it as
        // stale.
        cache.setUpdatedAt(0);
        cache.save(DataMgr.getInstance(), "HomeChannelCache");
        AppHost.answer(HOME_FEED + ".json", "[{\"displayType\":\"oneColumnTopicList\",\"title\":\"Fresh\","
                + "\"items\":[{\"title\":\"Fresh topic\",\"url\":\"renvalio://topic/1\"}]}]");

        // The activity is resumed but not yet made visible, which lets the check below catch the
        // cached state.
        ActivityController<HomeActivity> again = Robolectric.buildActivity(HomeActivity.class,
                homeIntentFromSplash()).create().start().postCreate(null).resume();
        final ListView list = (ListView) again.get().findViewById(R.id.ListView);
        // Runs main-looper tasks one at a time and stops at the first titles, before the fresh
        // feed can replace them, or when the queue is empty.
        while (titles(list).isEmpty() && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(cached, titles(list));
        // Making the activity visible lets the remaining tasks and the fresh request run.
        again.visible();
        AppHost.idleUntil(() -> titles(list).equals(Arrays.asList("Fresh")), 10000);
        assertEquals(feedRequests + 1, AppHost.requests(HOME_FEED).size());
    }

    private static Intent homeIntentFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper by three seconds so that the splash screen's delayed start
        // fires; the intent it started is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Without the header wrapper the result is empty, which the loop above reads as not yet
        // loaded.
        if (list.getAdapter() instanceof HeaderViewListAdapter) {
            for (ChannelBlock block : ((IHHListAdapter<ChannelBlock>) AppHost.wrapped(list)).getListData()) {
                if (block.getTitle() != null) {
                    titles.add(block.getTitle());
                }
            }
        }
        return titles;
    }

    private static int rows(ListView list) {
        // With one footer view and 20 loaded series, getCount is 21 and this returns 20.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The user flings the list to its last row. */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        // Measuring and laying out again at the list's current size applies the new selection at
        // once, so the list reaches its last row with no real fling.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** The offsets of the search requests that the stand-in got, in order. */
    private static List<String> offsets() {
        List<String> found = new ArrayList<String>();
        for (ApiStubServer.RecordedRequest r : AppHost.requests(SEARCH)) {
            // Keeps only the offset digits, e.g. "...search?q=sample&offset=20" gives "20"; a URL
            // with no offset is returned whole.
            found.add(r.getUrl().replaceAll(".*[?&]offset=(\\d+).*", "$1"));
        }
        return found;
    }

    private static String series(int from, int count) {
        StringBuilder json = new StringBuilder("[");
        for (int i = from; i < from + count; i++) {
            // The comma goes only before entries after the first: series(20, 3) gives s20 to s22,
            // and a count of 0 gives "[]".
            json.append(i > from ? "," : "").append("{\"_id\":\"s").append(i)
                    .append("\",\"name\":\"Series ").append(i).append("\",\"tags\":[]}");
        }
        return json.append("]").toString();
    }
}
