/*
 * Drives API calls through the app's network layer against AppHost's server. Canned answers are
 * put in place with AppHost.answer. A call is made either through NetworkMgr, whose listener gets
 * the response, or directly with call(context). AppHost.requests then finds the recorded request
 * by a part of its URL, so its query parameters can be checked. The class rule sets the server up
 * once for the whole class, not once per test.
 */
package tv.renvalio.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.ActivityDeviceSeriesAutoFollow;
import tv.renvalio.android.data.ActivityUserSeriesFollow;
import tv.renvalio.android.data.ApiErrorMessage;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.data.User;
import tv.renvalio.android.ocher.AppHost;
import tv.renvalio.android.ocher.R;

/** The api layer as the screens use it: signed requests, parsed answers, errors, filters. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallTest {

    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Test
    public void loginGoesOutSignedAndItsUserReachesTheListenerOnTheMainThread() throws Exception {
        // The extra field notInTheBean has no place in User; the call must still succeed and fill
        // the fields User does have.
        AppHost.answer("api.example/renvalio_api/v1/user/login.json",
                "{\"_id\":\"u1\",\"nick\":\"ann\",\"notInTheBean\":1}");
        // The password holds a space, so the later check shows it arrives decoded exactly as
        // given.
        final LoginApi api = new LoginApi("ann", "pw 1");
        final List<ApiCallResponse<?>> got = new ArrayList<ApiCallResponse<?>>();
        final List<Looper> loopers = new ArrayList<Looper>();
        // Looper.myLooper() is read inside the callback, so the later assert can tell which thread
        // delivered the response.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(response -> {
            got.add(response);
            loopers.add(Looper.myLooper());
        });

        NetworkMgr.getInstance().startSync(api);
        // Waits until the listener has recorded a response, with 10000 as the limit.
        AppHost.idleUntil(() -> !got.isEmpty(), 10000);

        assertSame(api, got.get(0).getApi());
        assertSame(Looper.getMainLooper(), loopers.get(0));
        assertTrue(got.get(0).isSucceeded());
        User user = (User) got.get(0).getData();
        assertEquals("u1", user.getId());
        assertEquals("ann", user.getNick());

        // The first request whose URL contains user/login is the one this call sent;
        // getQueryParameter decodes each value before it is compared.
        Uri sent = Uri.parse(AppHost.requests("user/login").get(0).getUrl());
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("ann", sent.getQueryParameter("nick"));
        assertEquals("pw 1", sent.getQueryParameter("password"));
        assertEquals(context.getString(R.string.AppKey), sent.getQueryParameter("appKey"));
        // the server's id of this device, from the registration answer of the sample data
        assertEquals("5400000000000000000000d1", sent.getQueryParameter("deviceId"));
        assertTrue(sent.getQueryParameter("sign").matches("[0-9a-f]{32}"));
    }

    @Test
    public void anErrorStatusFailsWithTheServersMessage() {
        // call runs the request and returns its response directly, with no listener involved.
        ApiCallResponse<User> response = new UserShowApi("nobody")
                .call(RuntimeEnvironment.getApplication());

        assertFalse(response.isSucceeded());
        assertNull(response.getData());
        // This test writes no answer for nobody, so it only expects the error message to begin
        // with "not found: " and to name the user.
        String message = ((ApiErrorMessage) response.getErrorMessage()).getError().getMessage();
        assertTrue(message, message.startsWith("not found: ") && message.contains("nobody"));
    }

    @Test
    public void activitiesBecomeTheSubtypeTheirTypeCodeNames() throws Exception {
        // Three activities: two carry type codes the call asks for, and the third carries a code
        // it does not ask for.
        AppHost.answer("api.example/coral_api/user/u7/activity.json", "["
                + "{\"_id\":\"a1\",\"t\":110100,\"relatedObject\":{\"_id\":\"s1\"}},"
                + "{\"_id\":\"a2\",\"t\":110600},"
                + "{\"_id\":\"a3\",\"t\":120000}]");

        Activity[] activities = new UserActivityApi("u7", new int[] { 110100, 110600 })
                .call(RuntimeEnvironment.getApplication()).getData();

        // Each element's class is chosen by its t code. 110100 gives ActivityUserSeriesFollow with
        // its relatedObject parsed, and 110600 gives ActivityDeviceSeriesAutoFollow. 120000
        // matches neither, so it stays a plain Activity that still keeps its id.
        assertEquals(ActivityUserSeriesFollow.class, activities[0].getClass());
        assertEquals("s1", ((ActivityUserSeriesFollow) activities[0]).getRelatedObject().getId());
        assertEquals(ActivityDeviceSeriesAutoFollow.class, activities[1].getClass());
        assertEquals(Activity.class, activities[2].getClass());
        assertEquals("a3", activities[2].getId());
        Uri sent = Uri.parse(AppHost.requests("user/u7/activity").get(0).getUrl());
        // The int array given to the constructor is sent as one comma-joined t parameter.
        assertEquals("110100,110600", sent.getQueryParameter("t"));
    }

    @Test
    public void listFiltersAreJoinedAndUnsetOnesLeftOut() {
        Context context = RuntimeEnvironment.getApplication();
        TopicListApi topics = new TopicListApi(40, 20);
        topics.setTagNames(new String[] { "a", "b" });
        topics.setCharacterIds(new String[] { "c1", "c2" });
        topics.setTypes(new int[] { Topic.TYPE_NORMAL, Topic.TYPE_TIEBA });
        topics.setImageOnly(true);
        topics.call(context);
        SeriesShowApi series = new SeriesShowApi("s9");
        series.setSeriesTagsT(new int[] { 9, 3 });
        series.call(context);

        // The query mark in v1/topic/? ties the match to the topic list URL itself.
        Uri sent = Uri.parse(AppHost.requests("v1/topic/?").get(0).getUrl());
        assertEquals("a,b", sent.getQueryParameter("tagNames"));
        assertEquals("c1,c2", sent.getQueryParameter("characterIds"));
        // The two type constants go out as their values joined, which the assert expects as 0 for
        // TYPE_NORMAL and 2 for TYPE_TIEBA.
        assertEquals("0,2", sent.getQueryParameter("types"));
        assertEquals("true", sent.getQueryParameter("imageOnly"));
        // videoSupported is sent as true though no setter set it. Filters left unset, such as
        // videoOnly, relatedObjectId and boardId, are left out of the URL.
        assertEquals("true", sent.getQueryParameter("videoSupported"));
        // offset is the first constructor argument, 40.
        assertEquals("40", sent.getQueryParameter("offset"));
        assertNull(sent.getQueryParameter("videoOnly"));
        assertNull(sent.getQueryParameter("relatedObjectId"));
        assertNull(sent.getQueryParameter("boardId"));

        sent = Uri.parse(AppHost.requests("series/s9/").get(0).getUrl());
        // Series tags keep the order given, 9 then 3, and the limit and includeClipVideo
        // parameters, never set, are absent.
        assertEquals("9,3", sent.getQueryParameter("seriesTags_t"));
        assertNull(sent.getQueryParameter("seriesTags_limit"));
        assertNull(sent.getQueryParameter("includeClipVideo"));
    }
}
