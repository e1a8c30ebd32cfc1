/*
 * Drives the Settings screen and the screens it opens through the running app under Robolectric,
 * with a local stub server answering the API calls. Each test starts from HomeActivity via
 * openSettings, taps real views with AppHost, and waits with idleUntil until the app's background
 * work reaches the expected state. Server answers are written as files with AppHost.answer before
 * the tap that needs them, and the recorded requests are then checked for the parameters sent.
 * Only the user signed in, system properties and answer files differ between tests, and forget
 * undoes the latter two after each one.
 */
package tv.renvalio.android.ocher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStubServer.RecordedRequest;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.ocher.download.VideoDownloadUtils;
import tv.renvalio.hhdownloadmanager.service.HHDownloadService;

/**
 * Settings (account, settings, profile edit, feedback), from Home's Settings
 * button, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    /**
     * Path prefix of the user API's answer files; a file name such as "logout.json" is appended
     * per call.
     */
    private static final String USER = "api.example/renvalio_api/v1/user/";
    /**
     * Third-party account entries for user(); "t" is the value the tests pass to
     * getThirdPartyAccount, 1 for Weibo and 2 for QQ.
     */
    private static final String WEIBO = "{\"t\":1,\"nick\":\"WeiboAnn\"}";
    private static final String QQ = "{\"t\":2,\"nick\":\"QQAnn\"}";
    /**
     * Answer file for the PUT to user u7, written by the profile edit tests; a ".status" file
     * beside it sets the reply status.
     */
    private static final String EDIT = "api.example/coral_api/user/u7.PUT.json";

    /**
     * One stub server on a fresh copy of the sample data serves every test of the class, so answer
     * files and recorded requests must be reset between tests.
     */
    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @After
    public void forget() {
        // The QQ sign-in properties set by settingsBindsQqAndLogsOut would otherwise feed a later
        // bind.
        System.clearProperty("sharesdk.QQ.userId");
        System.clearProperty("sharesdk.QQ.userName");
        // Deleting the edit answer and its status file means no later test gets the refused-nick
        // reply unasked.
        new File(AppHost.server().getDataDir(), EDIT).delete();
        new File(AppHost.server().getDataDir(), EDIT + ".status").delete();
        // Clearing the request log keeps requests(...).get(0) and size() counts limited to the
        // current test.
        AppHost.server().clearRequests();
    }

    /** Bind QQ to the signed-in user, then log out. */
    @Test
    public void settingsBindsQqAndLogsOut() throws Exception {
        // Signed in with only Weibo bound, so the QQ row offers to bind.
        AppHost.signIn(user(WEIBO));
        SettingsActivity settings = openSettings();
        assertEquals("WeiboAnn", AppHost.text(settings, R.id.WeiboState));
        assertEquals("点击绑定", AppHost.text(settings, R.id.QQSpaceState));
        List<String> texts = AppHost.visibleTexts(settings);
        assertTrue(texts.toString(), texts.containsAll(List.of("新浪微博", "WeiboAnn", "QQ", "点击绑定")));

        // These properties supply the QQ identity used by the bind; the assertions on "key" and
        // "nick" below check that they reach the request.
        System.setProperty("sharesdk.QQ.userId", "qq5");
        System.setProperty("sharesdk.QQ.userName", "QQAnn");
        // The answer lists both accounts, so after the reply getThirdPartyAccount(2) is no longer
        // null.
        AppHost.answer(USER + "bind_third_party_account.json", user(WEIBO + "," + QQ));
        AppHost.tap(settings.findViewById(R.id.QQLoginButton));
        AppHost.idleUntil(() -> AccountManager.getInstance().getThirdPartyAccount(2) != null, 10000);
        assertEquals("QQAnn", AppHost.text(settings, R.id.QQSpaceState));
        String bind = AppHost.requests("bind_third_party_account").get(0).getUrl();
        assertEquals("2", AppHost.param(bind, "t"));
        assertEquals("qq5", AppHost.param(bind, "key"));
        assertEquals("QQAnn", AppHost.param(bind, "nick"));

        AppHost.answer(USER + "logout.json", "{}");
        AppHost.tap(settings.findViewById(R.id.ButtonLogout));
        AppHost.idleUntil(() -> !AccountManager.getInstance().isLogin(), 10000);
        assertEquals("点击登录", AppHost.text(settings, R.id.UserName));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.LoginContainer).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.ButtonLogout).getVisibility());
        // Logging out must not send a second bind.
        assertEquals(1, AppHost.requests("bind_third_party_account").size());
    }

    /** An account is unbound after confirming, but the last one can't be unbound. */
    @Test
    public void theLastAccountCannotBeUnbound() throws Exception {
        // Both accounts bound; the unbind answer leaves only QQ, making QQ the last account.
        AppHost.signIn(user(WEIBO + "," + QQ));
        SettingsActivity settings = openSettings();
        AppHost.answer(USER + "unbind_third_party_account.json", user(QQ));

        AppHost.tap(settings.findViewById(R.id.WeiboLoginButton));
        press(AlertDialog.BUTTON_POSITIVE);
        // The Weibo row reads unbound right after confirming, before idleUntil lets the server
        // reply arrive.
        assertEquals("点击绑定", AppHost.text(settings, R.id.WeiboState));
        AppHost.idleUntil(() -> AccountManager.getInstance().getThirdPartyAccount(1) == null, 10000);
        assertEquals("1", AppHost.param(AppHost.requests("unbind_third_party_account").get(0).getUrl(), "t"));

        // Clears the recorded dialog so the assertNull below sees only what the QQ tap produced.
        ShadowAlertDialog.reset();
        AppHost.tap(settings.findViewById(R.id.QQLoginButton));
        assertEquals("不能解绑唯一的社交账号", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Gives any unbind request time to be sent, so the count of one proves none was.
        AppHost.settle(300);
        assertEquals(1, AppHost.requests("unbind_third_party_account").size());
        assertEquals("QQAnn", AppHost.text(settings, R.id.QQSpaceState));
    }

    /** New nick, gender and an avatar from the album, uploaded, then saved to the profile. */
    @Test
    public void editProfileUploadsAvatarAndSaves() throws Exception {
        AppHost.signIn(user(WEIBO));
        SettingsActivity settings = openSettings();
        AppHost.tap(settings.findViewById(R.id.UserBtn));
        // follow takes the intent that the UserBtn tap started, so it must come directly after the
        // tap.
        EditUserActivity edit = AppHost.follow(settings, EditUserActivity.class);
        EditText nick = (EditText) edit.findViewById(R.id.NicknameEditText);
        assertEquals("Ann", nick.getText().toString());
        // user() sends gender 2, which shows as the female choice selected.
        assertTrue(edit.findViewById(R.id.GenderFemaleSelection).isSelected());

        // The trailing space is expected to be trimmed: the PUT below carries "Anna".
        nick.setText("Anna ");
        AppHost.tap(edit.findViewById(R.id.GenderMaleSelection));
        assertFalse(edit.findViewById(R.id.GenderFemaleSelection).isSelected());
        AppHost.tap(edit.findViewById(R.id.ChangeAvatar));
        // The negative button of the avatar dialog leads to the album pick checked next.
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Bitmap picked = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // The picked image comes back as a 20×20 bitmap in the result's "data" extra.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", picked));

        // Both answers are written before confirming, since the upload and the profile PUT run in
        // sequence after one tap.
        AppHost.answer("uploads.example/avatar.POST.json", "{\"code\":200,\"url\":\"/a/new.png\"}");
        AppHost.answer(EDIT, "{\"_id\":\"u7\",\"nick\":\"Anna\",\"gender\":1,"
                + "\"avatarUrl\":\"http://uploads.example/a/new.png\"}");
        AppHost.tap(edit.findViewById(R.id.ConfirmButton));
        AppHost.idleUntil(() -> edit.isFinishing(), 10000);

        // The multipart body of the upload names the file avatar.png.
        assertTrue(AppHost.requests("uploads.example/avatar").get(0).getBody().contains("filename=\"avatar.png\""));
        String put = AppHost.requests("coral_api/user/u7").get(0).getUrl();
        assertEquals("Anna", AppHost.param(put, "nick"));
        // Tapping male turns the gender from 2 into 1 in the request.
        assertEquals("1", AppHost.param(put, "gender"));
        assertEquals("http://uploads.example/a/new.png", AppHost.param(put, "avatarUrl"));
        assertEquals("Anna", AccountManager.getInstance().getNick());
        // The edit screen's result code and intent are handed to Settings by hand, which then
        // shows the new nick.
        shadowOf(settings).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Anna", AppHost.text(settings, R.id.UserName));
    }

    /**
     * The profile edit's error paths: a failed save is told as a network problem; a nick the
     * server refuses (its "invalid parameter(s): nick" error) is told as a taken nick; the screen
     * stays for a retry.
     */
    @Test
    public void refusedNickIsToldAsTaken() throws Exception {
        AppHost.signIn(user(WEIBO));
        SettingsActivity settings = openSettings();
        AppHost.tap(settings.findViewById(R.id.UserBtn));
        EditUserActivity edit = AppHost.follow(settings, EditUserActivity.class);
        ((EditText) edit.findViewById(R.id.NicknameEditText)).setText("Bob");
        // No answer for the PUT has been written yet in this test, so this save is expected to
        // fail with the network toast.
        AppHost.tap(edit.findViewById(R.id.ConfirmButton));
        AppHost.idleUntil(() -> "您的网络好像不给力哦～".equals(ShadowToast.getTextOfLatestToast()), 10000);

        AppHost.answer(EDIT, "{\"error\":{\"message\":\"invalid parameter(s): nick\"}}");
        // Status 400 together with the "invalid parameter(s): nick" body selects the taken-nick
        // message instead of the network one.
        AppHost.answer(EDIT + ".status", "400");
        AppHost.tap(edit.findViewById(R.id.ConfirmButton));
        AppHost.idleUntil(() -> "昵称和别人重复了，修改一下吧。".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(edit.isFinishing());
        // Index 1 is the retry, the second PUT, which still carries the typed nick.
        assertEquals("Bob", AppHost.param(AppHost.requests("coral_api/user/u7").get(1).getUrl(), "nick"));
        // A refused save leaves the stored nick at the signed-in "Ann".
        assertEquals("Ann", AccountManager.getInstance().getNick());
    }

    /** Mobile data after a warning, clear the cache, version line, About and Copyright pages. */
    @Test
    public void settingsMobileDataCacheAboutAndCopyright() throws Exception {
        SettingsActivity settings = openSettings();
        assertTrue(AppHost.text(settings, R.id.VersionText).startsWith("版本: 2.0("));

        AppHost.tap(settings.findViewById(R.id.WifiSetting));
        // Mobile data is allowed only after the warning dialog is confirmed.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.findViewById(R.id.WifiIcon).isSelected());
        // Defaults opposite to the expected values (false here, true for is_wifi_only) make a
        // missing pref or extra fail the check.
        assertTrue(settings.getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("3G", false));
        Intent toService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HHDownloadService.class.getName(), toService.getComponent().getClassName());
        // The download service is told of the change by an intent with type 12.
        assertEquals(12, toService.getIntExtra("type", 0));
        assertFalse(toService.getBooleanExtra("is_wifi_only", true));

        File cached = new File(settings.getCacheDir(), "old.tmp");
        assertTrue(cached.createNewFile());
        AppHost.tap(settings.findViewById(R.id.ClearCache));
        // The progress dialog is taken right after the tap, while it is the latest one shown;
        // waiting until it hides marks the end of clearing.
        Dialog progress = ShadowDialog.getLatestDialog();
        AppHost.idleUntil(() -> !progress.isShowing(), 10000);
        assertFalse(cached.exists());

        AppHost.tap(settings.findViewById(R.id.AboutUs));
        PageActivity about = AppHost.follow(settings, PageActivity.class);
        assertEquals("http://site.example/page/opportunity/", about.getIntent().getStringExtra("pageUrl"));
        AppHost.tap(settings.findViewById(R.id.Copyright));
        PageActivity copyright = AppHost.follow(settings, PageActivity.class);
        assertEquals("http://site.example/page/video_copyright_issue/", copyright.getIntent().getStringExtra("pageUrl"));
    }

    /**
     * With Wi-Fi only (the default) the download service downloads nothing over mobile
     * data; allowing mobile data in Settings reaches the running service, which then downloads,
     * and the app tells the service so again when it restarts.
     */
    @Test
    public void mobileDataSettingReachesTheDownloadService() throws Exception {
        // The download path comes from VideoDownloadUtils.getBasePath, and it needs mounted
        // storage.
        AppHost.mountStorage();
        HomeActivity home = AppHost.startHome();
        AppHost.answer("files.example/v/e1.mp4", "0123456789");
        String root = VideoDownloadUtils.getBasePath(home);
        // A download request of type 6 for e1, whose answer body is the ten bytes written above.
        Intent add = new Intent(home, HHDownloadService.class).putExtra("type", 6).putExtra("id", "e1")
                .putExtra("path", root).putExtra("file_name", "e1.mp4").putExtra("url", "http://files.example/v/e1.mp4");
        home.startService(add);
        AppHost.runStartedServices();
        // After 1.5 s with no request to files.example, the default Wi-Fi-only setting has held
        // the download back.
        AppHost.settle(1500);
        assertTrue(AppHost.requests("files.example").isEmpty());

        AppHost.tap(home.findViewById(R.id.SettingButton));
        SettingsActivity settings = AppHost.follow(home, SettingsActivity.class);
        AppHost.tap(settings.findViewById(R.id.WifiSetting));
        press(AlertDialog.BUTTON_POSITIVE);
        // The type 12 intent from Settings goes to the same service instance that holds e1, which
        // then downloads it.
        AppHost.runStartedServices();
        AppHost.idleUntil(() -> new File(root, "e1.mp4").exists(), 15000);

        // Calling the Application's onCreate again plays a restart; the loop skips started
        // services until the type 12 intent comes.
        RuntimeEnvironment.getApplication().onCreate();
        Intent restart;
        while ((restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && restart.getIntExtra("type", 0) != 12) {
        }
        assertFalse(restart.getBooleanExtra("is_wifi_only", true));
    }

    /** Feedback needs a contact; a failed send keeps the text for a retry, which goes through. */
    @Test
    public void feedbackIsSentAfterARetry() throws Exception {
        SettingsActivity settings = openSettings();
        AppHost.tap(settings.findViewById(R.id.Feedback));
        FeedbackActivity feedback = AppHost.follow(settings, FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.contentTextView)).setText(" Player stops ");
        AppHost.tap(feedback.findViewById(R.id.Confirm));
        // Without a contact the send is refused locally with a toast.
        assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.contactTextView)).setText("ann@mail.example");
        AppHost.tap(feedback.findViewById(R.id.Confirm));
        // With no feedback answer written yet the send fails; the button stays enabled and the
        // screen open for a retry.
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("非常抱歉，反馈失败"), 10000);
        assertTrue(feedback.findViewById(R.id.Confirm).isEnabled());
        assertFalse(feedback.isFinishing());

        AppHost.answer("api.example/app_api/v1/feedback.PUT.json", "{}");
        AppHost.tap(feedback.findViewById(R.id.Confirm));
        AppHost.idleUntil(() -> feedback.isFinishing(), 10000);
        assertEquals("非常感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        List<RecordedRequest> sent = AppHost.requests("app_api/v1/feedback");
        // The last request is the retry, since the failed attempt was recorded too.
        RecordedRequest last = sent.get(sent.size() - 1);
        assertEquals("PUT", last.getMethod());
        assertEquals("ann@mail.example", AppHost.param(last.getUrl(), "contact"));
        assertTrue(AppHost.param(last.getUrl(), "content").startsWith("Player stops\n\n来自 "));
    }

    /**
     * Builds user u7 with nick Ann and gender 2; e.g. user(WEIBO) holds one account entry
     * {"t":1,"nick":"WeiboAnn"}.
     */
    private static String user(String accounts) {
        return "{\"_id\":\"u7\",\"nick\":\"Ann\",\"gender\":2,\"thirdPartyAccounts\":[" + accounts + "]}";
    }

    /**
     * Settings is reached as a user would, from the loaded home screen's Settings button.
     */
    private static SettingsActivity openSettings() throws Exception {
        HomeActivity home = AppHost.startHome();
        AppHost.tap(home.findViewById(R.id.SettingButton));
        return AppHost.follow(home, SettingsActivity.class);
    }

    /** Presses a button of the dialog shown last (the dialog hands the click on through the looper). */
    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
