/*
 * Drives the home screen against the sample data served by the shared host and checks its block
 * list: the texts of each row, which rows have loaded which sample picture, that a second start
 * reuses the stored feed, and the message shown when the feed cannot be loaded. Images are
 * recognised by the centre pixel of each bitmap, matched against the three known sample colours.
 * The feed and its images arrive asynchronously, so each test first waits with AppHost.idleUntil
 * on a condition that needs every expected answer, and only then asserts.
 */
package tv.renvalio.android.ocher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home feed's blocks, rendered from the server's data (stubs/sample-data). */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
    // The sample images' colours: icon red, banner blue, poster green.
    private static final int ICON = 0xc83c3c;
    private static final int BANNER = 0x3c78c8;
    private static final int POSTER = 0x50a05a;

    /**
     * Applied once for the whole class, so all three tests share one host and its served data
     * directory; that is why the failing-feed test puts its moved file back in a finally block.
     */
    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Test
    public void homeFeedShowsEachBlockWithItsTextsAndImages() throws Exception {
        HomeActivity home = AppHost.startHome("Hot Series");
        final ListView list = (ListView) home.findViewById(R.id.ListView);
        // A place holder row, then the server's five blocks.
        assertEquals(6, list.getAdapter().getCount());
        // The wait covers row 4's three posters, row 1's four icons and row 3's two banners;
        // colours() drops anything that is not a loaded sample image, so these sizes are reached
        // only once the bitmaps have arrived.
        AppHost.idleUntil(() -> colours(row(list, 4)).equals(Arrays.asList(POSTER, POSTER, POSTER))
                && colours(row(list, 1)).size() == 4 && colours(row(list, 3)).size() == 2, 20000);

        assertEquals(Arrays.asList("Drama", "Variety", "Movies", "Anime"), AppHost.visibleTexts(row(list, 1)));
        assertEquals(Arrays.asList(ICON, ICON, ICON, ICON), colours(row(list, 1)));
        assertEquals(Arrays.asList(BANNER), colours(row(list, 2)));
        assertEquals(Arrays.asList(BANNER, BANNER), colours(row(list, 3)));
        // The item texts end with a space, as the view renders them, and are compared exactly: the
        // block's title, its More link, then each item's name followed by its status.
        assertEquals(Arrays.asList("Hot Series", "More", "Sample Series Four ", "Episode 12 ",
                "Sample Series Five ", "Episode 8 ", "Sample Series Six ", "Finished "),
                AppHost.visibleTexts(row(list, 4)));
        assertEquals(Arrays.asList("Topics", "More", "Who was the best character this week?",
                "Sample Series One", "Theories about the finale", "Sample Series Four"),
                AppHost.visibleTexts(row(list, 5)));
    }

    @Test
    public void homeFeedComesFromItsCacheOnTheNextStart() throws Exception {
        // Requests are recorded across the class, so clearing them first makes the count below
        // count only this test's requests.
        AppHost.server().clearRequests();
        AppHost.startHome("Hot Series");
        // The first start sends exactly one feed request, the one whose answer fills the stored
        // feed.
        assertEquals(1, AppHost.requests("channel/home/channel_block").size());

        // A new start within 30 minutes shows the stored feed without asking the server.
        final HomeActivity again = AppHost.splashToHome(null);
        AppHost.idleUntil(() -> AppHost.visibleTexts(again).contains("Hot Series"), 10000);
        // Leaves time for any late request to go out, so the count below would catch a refresh
        // sent after the texts appeared.
        AppHost.settle(300);
        assertEquals(1, AppHost.requests("channel/home/channel_block").size());
    }

    @Test
    public void homeFeedThatFailsToLoadSaysSo() throws Exception {
        // Moving the served feed file aside leaves the host with no answer for the feed request,
        // which is how the load failure is produced.
        File feed = new File(AppHost.server().getDataDir(), "api.example/app_api/v1/channel/home/channel_block.json");
        File aside = new File(feed.getPath() + ".aside");
        assertTrue(feed.renameTo(aside));
        try {
            AppHost.runStartedServices();
            final HomeActivity home = AppHost.splashToHome(null);
            // The expected text is the message that the home screen shows when its feed fails to
            // load.
            AppHost.idleUntil(() -> AppHost.visibleTexts(home)
                    .contains("\u670d\u52a1\u5668\u5f00\u5c0f\u5dee\u4e86\uff0c\u7a0d\u7b49\u4e00\u4f1a\u5427..."), 10000);
        } finally {
            // The assert also fails the test if the file cannot be moved back, since every later
            // test needs the feed.
            assertTrue(aside.renameTo(feed));
        }
    }

    private static View row(ListView list, int position) {
        // Converts an adapter position to a child index by subtracting the first visible position,
        // so it returns a row only while that row is laid out on screen.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The centre colour of each loaded image under the view (placeholders and empty ones left out). */
    private static List<Integer> colours(View v) {
        List<Integer> found = new ArrayList<Integer>();
        collectColours(v, found);
        return found;
    }

    private static void collectColours(View v, List<Integer> found) {
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                // Masks off alpha so the value compares as 0xRRGGBB; e.g. an opaque 0xffc83c3c
                // becomes 0xc83c3c, which equals ICON.
                int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
                // Any other colour, such as a placeholder's, is skipped, so the list holds only
                // loaded sample images.
                if (c == ICON || c == BANNER || c == POSTER) {
                    found.add(c);
                }
            }
        }
        // Descends depth-first in child order, so the colours come out in the order the views are
        // laid out, which lets the tests compare them as ordered lists.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectColours(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }
}
