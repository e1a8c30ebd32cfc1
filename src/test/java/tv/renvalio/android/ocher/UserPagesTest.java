package tv.renvalio.android.ocher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStubServer.RecordedRequest;
import tv.renvalio.andorid.ocher.view.userprofile.CommentFragment;
import tv.renvalio.andorid.ocher.view.userprofile.UserSeriesAlbumFragment;

/** A user's page and a user's series album, opened by their routes. */
@RunWith(RobolectricTestRunner.class)
public class UserPagesTest {
    /**
     * One JSON object serves both as the user's album list entry and as the single album. Its
     * voteCount 3 and commentCount 2 are the starting values behind the 喜欢(3) label and behind the
     * 评论(3) label after one comment is posted.
     */
    private static final String ALBUM = "{\"_id\":\"a1\",\"title\":\"Weekend picks\",\"description\":\"Two to binge\","
            + "\"image\":{\"url\":\"http://img.example/sample/poster.png\"},\"owner\":{\"_id\":\"u9\",\"nick\":\"Bob\"},"
            + "\"voteCount\":3,\"voted\":false,\"commentCount\":2,\"viewCount\":10}";

    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    /**
     * Runs once before either test; both tests rely on these answers.
     */
    @BeforeClass
    public static void answers() throws Exception {
        AppHost.answer("api.service.example/coral_api/user/u9.json", "{\"_id\":\"u9\",\"nick\":\"Bob\",\"score\":40}");
        AppHost.answer("api.service.example/coral_api/user/u9/topic.json",
                "[{\"_id\":\"t1\",\"title\":\"Who wins the finale?\",\"ownerId\":\"u9\",\"owner\":{\"_id\":\"u9\",\"nick\":\"Bob\"}}]");
        AppHost.answer("api.service.example/app_api/v1/user/u9/user_series_album.json", "[" + ALBUM + "]");
        AppHost.answer("api.service.example/app_api/v1/user_series_album/a1.json", ALBUM);
        AppHost.answer("api.service.example/app_api/v1/user_series_album/a1/item.json",
                "[{\"_id\":\"i1\",\"description\":\"Great cast\",\"series\":{\"_id\":\"s1\",\"name\":\"Sample One\",\"followed\":false,\"tags\":[{\"t\":10,\"name\":\"Drama\"}]}}]");
        AppHost.answer("api.example/renvalio_api/v1/user_series_album/a1/comment.json", "[]");
    }

    /**
     * The route user/:userId shows the user, the user's topics and, on the tab that the
     * header's 剧单 selects, albums.
     */
    @Test
    public void userPageShowsTopicsAndAlbums() throws Exception {
        UserProfileActivity page = AppHost.openFromHome("renvalio://user/u9", UserProfileActivity.class);
        // Waits up to 10 s because the nickname comes from the user/u9 answer; its score of 40
        // must then read "40 积分".
        AppHost.idleUntil(() -> "Bob".equals(AppHost.text(page, R.id.UserNicknameTextView)), 10000);
        assertEquals("40 积分", AppHost.text(page, R.id.ScoreTextView));

        ListView topics = tabList(page, CommentFragment.class);
        AppHost.idleUntil(() -> AppHost.visibleTexts(topics).contains("Who wins the finale?"), 10000);

        assertTrue(page.findViewById(R.id.TabTopics).isSelected());
        AppHost.tap(page.findViewById(R.id.TabAlbums)); // the header's 剧单
        // The topics tab is pager page 0, so tapping the albums header must move the pager to item
        // 1 and swap which header is selected.
        assertEquals(1, ((ViewPager) page.findViewById(R.id.Pager)).getCurrentItem());
        assertTrue(page.findViewById(R.id.TabAlbums).isSelected() && !page.findViewById(R.id.TabTopics).isSelected());
        ListView albums = tabList(page, UserSeriesAlbumFragment.class);
        AppHost.idleUntil(() -> AppHost.visibleTexts(albums).contains("Weekend picks"), 10000);
        // Taps the row that holds the R.id.Text view rather than the text itself, so the list's
        // item handler runs; the album screen must then receive id a1 as the "userSeriesAlbumId"
        // extra.
        AppHost.tap((View) albums.findViewById(R.id.Text).getParent());
        UserSeriesAlbumActivity album = AppHost.follow(page, UserSeriesAlbumActivity.class);
        assertEquals("a1", album.getIntent().getStringExtra("userSeriesAlbumId"));
    }

    /**
     * The route user_series_album/:id; like and unlike the album, follow its series, then read
     * its (empty) comments, post one, and come back to the new count.
     */
    @Test
    public void albumLikeFollowAndComment() throws Exception {
        AppHost.signIn("{\"_id\":\"u7\",\"nick\":\"Ann\"}"); // signed in earlier
        UserSeriesAlbumActivity album = AppHost.openFromHome("renvalio://user_series_album/a1",
                UserSeriesAlbumActivity.class);
        ListView items = (ListView) album.findViewById(R.id.ListView);
        AppHost.idleUntil(() -> AppHost.visibleTexts(items).contains("Sample One"), 10000);
        assertEquals("喜欢(3)", AppHost.text(album, R.id.LikeText));

        // Liking and unliking change the label locally, 3 to 4 and back to 3. The wait below then
        // expects one PUT to a1/vote, one unvote and one follow request for series s1.
        AppHost.tap(album.findViewById(R.id.LikeButton));
        assertEquals("喜欢(4)", AppHost.text(album, R.id.LikeText));
        AppHost.tap(album.findViewById(R.id.LikeButton));
        assertEquals("喜欢(3)", AppHost.text(album, R.id.LikeText));
        AppHost.tap(items.findViewById(R.id.FollowButton));
        assertTrue(items.findViewById(R.id.FollowButton).isSelected());
        AppHost.idleUntil(() -> AppHost.requests("unvote").size() == 1 && AppHost.requests("series/s1/follow").size() == 1
                && AppHost.requests("a1/vote").size() == 1, 10000);
        assertEquals("PUT", AppHost.requests("a1/vote").get(0).getMethod());

        AppHost.tap(album.findViewById(R.id.CommentButton));
        // The intent is saved before following so that the comment screen's result can be handed
        // back to the album under the same request at the end of the test.
        Intent toComments = shadowOf(album).peekNextStartedActivityForResult().intent;
        UserSeriesAlbumCommentActivity comments = AppHost.follow(album, UserSeriesAlbumCommentActivity.class);
        ListView list = (ListView) comments.findViewById(R.id.ListView);
        // One a1/comment request means the empty list has been read.
        AppHost.idleUntil(() -> AppHost.requests("a1/comment").size() == 1, 10000);

        // Registered only after the list read, so the post gets the new comment c2 by Ann.
        AppHost.answer("api.example/renvalio_api/v1/user_series_album/a1/comment.PUT.json",
                "{\"_id\":\"c2\",\"content\":\"Agree!\",\"owner\":{\"_id\":\"u7\",\"nick\":\"Ann\"}}");
        EditText box = (EditText) comments.findViewById(R.id.commentEditText);
        shadowOf(comments).setCurrentFocus(box); // the user taps the box (Robolectric keeps the focus here)
        box.setText("Agree!");
        AppHost.tap(comments.findViewById(R.id.PostButton));
        AppHost.idleUntil(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        AppHost.idleUntil(() -> AppHost.visibleTexts(list).contains("Agree!"), 10000);
        List<RecordedRequest> posted = AppHost.requests("a1/comment");
        // The latest a1/comment request must be the PUT; the earlier one is the GET of the list.
        assertEquals("PUT", posted.get(posted.size() - 1).getMethod());

        AppHost.tap(comments.findViewById(R.id.BtnBack));
        // Delivering the comment screen's result is what moves the album's count from 2 to 3.
        shadowOf(album).receiveResult(toComments, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        assertEquals("评论(3)", AppHost.text(album, R.id.CommentText));
    }

    /**
     * Returns the ListView of the first attached fragment of the given class. It throws
     * AssertionError when no such fragment is present, and it needs the fragment's view to have
     * been created already.
     */
    private static ListView tabList(UserProfileActivity page, Class<? extends Fragment> tab) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return (ListView) f.getView().findViewById(R.id.ListView);
            }
        }
        throw new AssertionError("no tab " + tab.getSimpleName());
    }
}
