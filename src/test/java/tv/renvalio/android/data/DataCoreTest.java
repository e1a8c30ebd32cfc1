/*
 * Checks the local data store through the app's own code. Play records are saved through
 * VideoPlayRecordUtils and read back after DataMgr is initialized again. A home channel list is
 * written into the store as CachedData before HomeActivity starts, and its age decides whether the
 * screen asks the server. cacheHomeFeed clears the recorded requests first, so each home test
 * counts only its own requests.
 */
package tv.renvalio.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.renvalio.android.misc.VideoPlayRecordUtils;
import tv.renvalio.android.ocher.AppHost;
import tv.renvalio.android.ocher.HomeActivity;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.widget.ChannelBlockListAdapter;

/** The local store: cached values outlive the manager, and cached lists expire. */
@RunWith(RobolectricTestRunner.class)
public class DataCoreTest {

    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Test
    public void aSavedPlayRecordReplacesTheOldOneAndReadsBackAfterTheStoreIsOpenedAnew() {
        // Two saves for the same series: only the second, v2 at progress 95, should be kept.
        VideoPlayRecordUtils.savePlayRecord("s1", "v1", 10);
        VideoPlayRecordUtils.savePlayRecord("s1", "v2", 95);

        // Initializing DataMgr again opens the store afresh, so the record read next must come
        // from storage.
        DataMgr.init(RuntimeEnvironment.getApplication());

        VideoPlayRecord record = VideoPlayRecordUtils.getLocalPlayRecord("s1");
        assertEquals("v2", record.getVideoId());
        assertEquals(95, record.getProgress());
        // A series never saved reads as null.
        assertEquals(null, VideoPlayRecordUtils.getLocalPlayRecord("s2"));
    }

    @Test
    public void theHomeFeedShowsAFreshCachedListWithoutAsking() throws Exception {
        // At 29 minutes old the list is just inside the half hour; the next test dates it 31
        // minutes back, just past it.
        cacheHomeFeed(System.currentTimeMillis() - 29 * 60 * 1000L);

        HomeActivity home = AppHost.startHome();
        // Lets the screen run 500 ms; with no request made in that time, the list shown must be
        // the cached one.
        AppHost.settle(500);

        // The adapter's first block has no title, and the cached block follows it.
        assertEquals("[null, cached]", homeFeedTitles(home).toString());
        assertTrue(AppHost.requests("channel_block").isEmpty());
    }

    @Test
    public void theHomeFeedAsksAgainOnceItsCachedListIsOlderThanHalfAnHour() throws Exception {
        cacheHomeFeed(System.currentTimeMillis() - 31 * 60 * 1000L);

        final HomeActivity home = AppHost.startHome();
        AppHost.idleUntil(() -> homeFeedTitles(home).contains("Featured"), 10000);

        // Exactly one request for the home channel blocks is sent, and its answer replaces the
        // cached list.
        assertEquals(1, AppHost.requests("channel/home/channel_block").size());
        assertTrue(!homeFeedTitles(home).contains("cached"));
    }

    /**
     * Stores one empty block titled cached under the home channel cache key, dated updatedAt, so
     * each test sets the age the home screen will see.
     */
    private static void cacheHomeFeed(long updatedAt) {
        AppHost.server().clearRequests();
        ChannelBlock block = new ChannelBlock();
        block.setDisplayType("oneColumnFeature");
        block.setTitle("cached");
        block.setItems(new ChannelItem[0]);
        List<ChannelBlock> blocks = new ArrayList<ChannelBlock>();
        blocks.add(block);
        CachedData cachedData = new CachedData();
        cachedData.setData(blocks);
        cachedData.setUpdatedAt(updatedAt);
        cachedData.save(DataMgr.getInstance(), Setting.NAME_HOME_CHANNEL_CACHE_KEY);
    }

    private static List<String> homeFeedTitles(HomeActivity home) {
        ListView list = (ListView) home.findViewById(R.id.ListView);
        ChannelBlockListAdapter adapter = (ChannelBlockListAdapter) AppHost.wrapped(list);
        List<String> titles = new ArrayList<String>();
        for (ChannelBlock block : adapter.getListData()) {
            titles.add(block.getTitle());
        }
        return titles;
    }
}
