/*
 * Checks the picture-upload path of the new-topic screen. The upload endpoint is answered with a
 * key, a small file is written to the cache, and NewTopicActivity is opened with the extras the
 * series page uses. The test clicks the add-image button, feeds the resulting pick request a file
 * Uri, and waits for the picture's view to be tagged. It then checks that the tag is the URL built
 * from the returned key, and that exactly one POST carried the file bytes and the token.
 */
package tv.renvalio.android.ocher.qiniu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiStubServer;
import tv.renvalio.android.ocher.AppHost;
import tv.renvalio.android.ocher.NewTopicActivity;
import tv.renvalio.android.ocher.R;

/**
 * A picture picked for a new topic is uploaded with IO.putFile; the server's answer names the
 * key that becomes the picture's URL in the post.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {

    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @Test
    public void pickedPictureIsUploadedAndTaggedWithTheStoredKey() throws Exception {
        // The POST answer names "stored-key", which must turn up in the tag that is checked below.
        AppHost.answer("uploads.example/index.POST.json", "{\"key\":\"stored-key\",\"hash\":\"h1\"}");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Files.write(picture.toPath(), "picture bytes 0123456789".getBytes(StandardCharsets.UTF_8));

        // The series page's "create topic" bar opens the screen with these extras.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NewTopicActivity.class);
        open.putExtra("related_object_name", "Sample Series");
        open.putExtra("related_object_id", "s1");
        open.putExtra("related_object_type", "series");
        NewTopicActivity screen = Robolectric.buildActivity(NewTopicActivity.class, open).setup().get();
        screen.findViewById(R.id.AddImageButton).performClick();
        // The add-image button starts an activity for result; its intent is taken from the shadow
        // and must be ACTION_PICK.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns RESULT_OK with the file's Uri to the pending pick request, as though the user
        // had chosen the picture.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        final ViewGroup images = (ViewGroup) screen.findViewById(R.id.ImageContainer);
        // The child view can appear before the upload ends, so the poll also waits for its tag to
        // be set.
        AppHost.idleUntil(() -> images.getChildCount() == 1 && images.getChildAt(0).getTag() != null, 10000);
        assertEquals("http://" + NewTopicActivity.domain + "/@/stored-key", images.getChildAt(0).getTag());
        List<ApiStubServer.RecordedRequest> uploads = AppHost.requests("uploads.example");
        assertEquals(1, uploads.size());
        assertEquals("POST", uploads.get(0).getMethod());
        // The raw file bytes and the configured token must both appear in the single request body.
        assertTrue(uploads.get(0).getBody().contains("picture bytes 0123456789"));
        assertTrue(uploads.get(0).getBody().contains(Config.getToken()));
    }
}
