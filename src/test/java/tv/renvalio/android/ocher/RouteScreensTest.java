package tv.renvalio.android.ocher;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two screens that only routes reach (topic_list/, user/) open and show their lists. */
@RunWith(RobolectricTestRunner.class)
public class RouteScreensTest {
    /**
     * Format template for one topic object: the first %s is the topic's id and the second its
     * title, and the owner is always user u1 with an empty avatar url.
     */
    private static final String TOPIC = "{\"_id\":\"%s\",\"title\":\"%s\",\"ownerId\":\"u1\","
            + "\"owner\":{\"_id\":\"u1\",\"nick\":\"Ann\",\"avatar\":{\"url\":\"\"}},\"type\":1}";

    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Test
    public void topicListOfTheFeedsTopicBlockShowsTheBoardsTopics() throws Exception {
        // The stand-in gives the same answer for the board's stuck topics and for its list, so the
        // topic shows stuck at the top (the list leaves out the topics shown there).
        AppHost.answer("api.example/renvalio_api/v1/topic.json",
                "[" + String.format(TOPIC, "t1", "Finale night") + "]");
        HomeActivity home = AppHost.startHome("Hot Series");
        AppHost.tapText(home, "Topics");
        final SeriesTopicListActivity topics = AppHost.follow(home, SeriesTopicListActivity.class);

        // The title appears only once the list has loaded, so it is waited for before the other
        // checks; the screen title Topics comes from the tapped block.
        AppHost.idleUntil(() -> AppHost.visibleTexts(topics).contains("Finale night"), 10000);
        assertTrue(AppHost.visibleTexts(topics).contains("Topics"));
        List<apistub.ApiStubServer.RecordedRequest> calls = AppHost.requests("renvalio_api/v1/topic/");
        // The first recorded request whose url contains renvalio_api/v1/topic/ must name the
        // feed's board as stickOn.
        assertTrue(calls.get(0).getUrl(), calls.get(0).getUrl().contains("stickOn=5400000000000000000000b0"));
        // The list request, recognised by boardId, must be recorded exactly once; it is polled for
        // since it may come after the stuck-topics request.
        AppHost.idleUntil(() -> AppHost.requests("boardId=5400000000000000000000b0").size() == 1, 10000);
    }

    @Test
    public void userPageShowsTheUserAndTheTabsLists() throws Exception {
        // The three answers cover the profile, the user's topics and the user's albums; the score
        // 12 feeds the score line checked at the end.
        AppHost.answer("api.service.example/coral_api/user/u1.json",
                "{\"_id\":\"u1\",\"nick\":\"Ann\",\"score\":12,\"avatarUrl\":\"\"}");
        AppHost.answer("api.service.example/coral_api/user/u1/topic.json",
                "[" + String.format(TOPIC, "t2", "My first topic") + "]");
        AppHost.answer("api.service.example/app_api/v1/user/u1/user_series_album.json",
                "[{\"_id\":\"a1\",\"title\":\"Best dramas\",\"image\":{\"url\":\"\"}}]");
        HomeActivity home = AppHost.startHome("Hot Series");
        OcherUtils.openUrl(home, "renvalio://user/u1");
        final UserProfileActivity user = AppHost.follow(home, UserProfileActivity.class);

        // All three conditions must hold at once: the nick from the profile and one row from each
        // tab's list.
        AppHost.idleUntil(() -> AppHost.visibleTexts(user).contains("Ann") && listShows(user, "My first topic")
                && listShows(user, "Best dramas"), 10000);
        assertTrue(AppHost.visibleTexts(user).contains("12 \u79ef\u5206"));
    }

    /** True when some list of the screen (a tab, shown or not) shows the text. */
    private static boolean listShows(Activity activity, String text) {
        // Starting at the decor view searches every view in the window.
        return listHolds(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search that hands the first ListView on each branch to find and does not look
     * for further lists inside it; text outside any list never counts, and the search stops at the
     * first match.
     */
    private static boolean listHolds(View v, String text) {
        if (v instanceof ListView) {
            return find(v, text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (listHolds(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a TextView whose whole text equals the given text counts, so a partial match fails;
     * groups are searched child by child.
     */
    private static boolean find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
