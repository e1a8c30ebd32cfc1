/*
 * Drives sign-in through the real screens, following each tap from screen to screen with
 * AppHost.tap and AppHost.follow. The ShareSDK account is given through sharesdk.<platform>.userId
 * and userName system properties. The server's answers are files under its data folder, written
 * with AppHost.answer, where a .status file sets the HTTP status. Recorded requests are then
 * searched by URL part, mostly through last, to check each parameter sent. forget undoes the
 * properties, answer files and recorded requests after each test, because the server is set up
 * once for the class.
 */
package tv.renvalio.android.ocher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStubServer.RecordedRequest;
import tv.renvalio.android.app.AccountManager;

/**
 * Sign-in (with ShareSDK, or with nick and password), from Home's Mine button and Mine's
 * avatar, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    /**
     * Path of the user API under the server's data folder; answer files are written and deleted
     * under it.
     */
    private static final String USER = "api.example/renvalio_api/v1/user/";
    /**
     * String.format fills the nick, the third-party type code and the third-party nick; the id is
     * always u7.
     */
    private static final String USER_JSON = "{\"_id\":\"u7\",\"nick\":\"%s\",\"gender\":1,\"score\":3,"
            + "\"thirdPartyAccounts\":[{\"t\":%d,\"nick\":\"%s\"}]}";

    @ClassRule
    public static final TestRule STAND_IN = AppHost.standIn();

    @After
    public void forget() {
        // Cleared after each test, so a ShareSDK account set by one test is not seen by the next.
        for (String name : new String[] { "SinaWeibo", "QQ" }) {
            System.clearProperty("sharesdk." + name + ".userId");
            System.clearProperty("sharesdk." + name + ".userName");
        }
        // Every answer file a test may write is deleted, the status file included, so neither a
        // 400 nor a canned user carries over.
        for (String file : new String[] { "register.json", "login.json", "login_by_third_party_account.json",
                "bind_third_party_account.json", "login.json.status" }) {
            new File(AppHost.server().getDataDir(), USER + file).delete();
        }
        AppHost.server().clearRequests();
    }

    /** A new Weibo user is registered under the Weibo nick, logged in, and the account bound. */
    @Test
    public void weiboSignInRegistersLogsInAndBinds() throws Exception {
        System.setProperty("sharesdk.SinaWeibo.userId", "wb42");
        System.setProperty("sharesdk.SinaWeibo.userName", "WeiboFan");
        // No login_by_third_party_account answer is written, so that attempt is expected to fail
        // and the flow to go on to register.
        AppHost.answer(USER + "register.json", String.format(USER_JSON, "WeiboFan", 1, "WeiboFan"));
        AppHost.answer(USER + "login.json", String.format(USER_JSON, "WeiboFan", 1, "WeiboFan"));
        AppHost.answer(USER + "bind_third_party_account.json", String.format(USER_JSON, "WeiboFan", 1, "WeiboFan"));
        LoginActivity login = openLoginFromMine();

        AppHost.tap(login.findViewById(R.id.sinaLoginBtn));
        // The bind request is the last step, so its arrival means the whole chain has run.
        AppHost.idleUntil(() -> !AppHost.requests("bind_third_party_account").isEmpty(), 10000);

        String tried = last("login_by_third_party_account").getUrl();
        // t is 1 for the Weibo account, and key is its user id.
        assertEquals("1", AppHost.param(tried, "t"));
        assertEquals("wb42", AppHost.param(tried, "key"));
        String register = last("user/register").getUrl();
        assertEquals("WeiboFan", AppHost.param(register, "nick"));
        String loginUrl = last("user/login?").getUrl();
        assertEquals("WeiboFan", AppHost.param(loginUrl, "nick"));
        // The password generated for registering must be the one sent to log in.
        assertEquals(AppHost.param(register, "password"), AppHost.param(loginUrl, "password"));
        String bind = last("bind_third_party_account").getUrl();
        assertEquals("1", AppHost.param(bind, "t"));
        assertEquals("wb42", AppHost.param(bind, "key"));
        assertEquals("u7", AccountManager.getInstance().getUserId());
        assertTrue(login.isFinishing());
        // The login screen closes with RESULT_CODE_LOGIN, and the latest toast is the screen's
        // success text.
        assertEquals(LoginActivity.RESULT_CODE_LOGIN, shadowOf(login).getResultCode());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    /** A taken nick (the server's error) is retried with one more digit, same password. */
    @Test
    public void takenNickIsRetriedWithOneMoreDigit() throws Exception {
        System.setProperty("sharesdk.QQ.userId", "qq9");
        System.setProperty("sharesdk.QQ.userName", "Fan");
        // Only login has an answer at first, so each registration fails until a register answer is
        // written.
        AppHost.answer(USER + "login.json", String.format(USER_JSON, "Fan12", 2, "Fan"));
        LoginActivity login = openLoginFromMine();

        AppHost.tap(login.findViewById(R.id.qqLoginBtn));
        AppHost.idleUntil(() -> {
            // Checked on each poll: from the third register request on, a register answer exists,
            // so a later try succeeds.
            if (AppHost.requests("user/register").size() >= 3) {
                AppHost.answer(USER + "register.json", String.format(USER_JSON, "Fan12", 2, "Fan"));
            }
            return !AppHost.requests("bind_third_party_account").isEmpty();
        }, 10000);

        List<RecordedRequest> registers = AppHost.requests("user/register");
        // The first try uses the ShareSDK name Fan as given. Each later try must be the nick
        // before it plus exactly one digit, such as Fan then Fan1 then Fan12, and every try must
        // use the same password.
        assertTrue(registers.size() >= 3);
        String nick = AppHost.param(registers.get(0).getUrl(), "nick");
        String password = AppHost.param(registers.get(0).getUrl(), "password");
        assertEquals("Fan", nick);
        for (RecordedRequest r : registers.subList(1, registers.size())) {
            String sent = AppHost.param(r.getUrl(), "nick");
            assertTrue(sent, sent.matches(Pattern.quote(nick) + "[0-9]"));
            assertEquals(password, AppHost.param(r.getUrl(), "password"));
            nick = sent;
        }
        // Login uses the last nick tried, and the bind carries type code 2 for QQ.
        assertEquals(nick, AppHost.param(last("user/login?").getUrl(), "nick"));
        assertEquals("2", AppHost.param(last("bind_third_party_account").getUrl(), "t"));
    }

    /** A registration that keeps failing is retried five times, then the screen says so. */
    @Test
    public void failingRegistrationStopsAfterFiveRetries() throws Exception {
        System.setProperty("sharesdk.QQ.userId", "qq5");
        System.setProperty("sharesdk.QQ.userName", "Fan");
        LoginActivity login = openLoginFromMine();

        AppHost.tap(login.findViewById(R.id.qqLoginBtn));
        // With no register answer at all, every try fails until the screen gives up with the
        // failure toast.
        AppHost.idleUntil(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Settles 300 ms more, so a late retry would still be counted.
        AppHost.settle(300);
        // Six register requests are the first try and five retries; no login follows a failed
        // registration.
        assertEquals(6, AppHost.requests("user/register").size());
        assertTrue(AppHost.requests("user/login?").isEmpty());
    }

    /**
     * From Settings, logged out: the QQ row opens the sign-in with QQ at once; with no QQ
     * account given nothing is sent; a known QQ user is logged in without registering, and
     * Settings then shows the user.
     */
    @Test
    public void knownQqUserSignsInFromSettings() throws Exception {
        HomeActivity home = AppHost.startHome();
        AppHost.tap(home.findViewById(R.id.SettingButton));
        SettingsActivity settings = AppHost.follow(home, SettingsActivity.class);
        // Logged out, Settings hides the user row.
        assertEquals(View.GONE, settings.findViewById(R.id.UserBtn).getVisibility());
        AppHost.tap(settings.findViewById(R.id.QQLoginButton));
        LoginActivity login = AppHost.follow(settings, LoginActivity.class);
        AppHost.settle(300);
        // No QQ account is given yet, so no user API request is sent and the login screen stays
        // open.
        assertTrue(AppHost.requests("renvalio_api/v1/user").isEmpty());
        assertFalse(login.isFinishing());

        System.setProperty("sharesdk.QQ.userId", "qq1");
        // Only login_by_third_party_account is answered, so a known QQ user logs in without
        // registering.
        AppHost.answer(USER + "login_by_third_party_account.json", String.format(USER_JSON, "Old", 2, "OldQQ"));
        AppHost.tap(login.findViewById(R.id.qqLoginBtn));
        AppHost.idleUntil(() -> login.isFinishing(), 10000);
        assertTrue(AppHost.requests("user/register").isEmpty());
        // Hands the login screen's result to Settings by hand, so Settings updates its user name,
        // QQ state and logout button.
        shadowOf(settings).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        assertEquals("Old", ((TextView) settings.findViewById(R.id.UserName)).getText().toString());
        assertEquals("OldQQ", ((TextView) settings.findViewById(R.id.QQSpaceState)).getText().toString());
        assertTrue(settings.findViewById(R.id.ButtonLogout).isShown());
    }

    /**
     * A wrong password comes back as the server's error (a 400 with its error body), which the
     * screen shows as "登录失败" as it does any failure; the right one logs in, and
     * the user is still logged in after the app restarts: Mine's avatar then opens the user's page.
     */
    @Test
    public void accountLoginSurvivesRestart() throws Exception {
        LoginActivity login = openLoginFromMine();
        AppHost.tap(login.findViewById(R.id.LoginWithRenvalioAccount));
        LoginWithRenvalioAccountActivity account = AppHost.follow(login, LoginWithRenvalioAccountActivity.class);
        EditText name = (EditText) account.findViewById(R.id.name_edittext);
        shadowOf(account).setCurrentFocus(name); // the user taps the field (Robolectric keeps the focus here)
        // The name is typed with spaces around it; the request checked later must carry Ann
        // without them.
        name.setText(" Ann ");
        ((EditText) account.findViewById(R.id.pwd_edittext)).setText("wrong");
        AppHost.answer(USER + "login.json", "{\"error\":{\"message\":\"invalid nick or password\"}}");
        // The status file makes the server send this error body with HTTP 400.
        AppHost.answer(USER + "login.json.status", "400");
        AppHost.tap(account.findViewById(R.id.LoginBtn));
        AppHost.idleUntil(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // After the failure, the account screen stays open for another try.
        assertFalse(account.isFinishing());

        // Deleting the status file lets the next answer go out with a normal status.
        new File(AppHost.server().getDataDir(), USER + "login.json.status").delete();
        AppHost.answer(USER + "login.json", String.format(USER_JSON, "Ann", 1, "Ann"));
        ((EditText) account.findViewById(R.id.pwd_edittext)).setText("secret");
        AppHost.tap(account.findViewById(R.id.LoginBtn));
        AppHost.idleUntil(() -> account.isFinishing(), 10000);
        // The second login request is the one with the right password; the first was the failed
        // try.
        String sent = AppHost.requests("user/login?").get(1).getUrl();
        assertEquals("Ann", AppHost.param(sent, "nick"));
        assertEquals("secret", AppHost.param(sent, "password"));
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        // The account screen's result is passed back by hand, and the login screen closes on it.
        shadowOf(login).receiveResult(account.getIntent(), Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());

        // restart: the application starts afresh on the same storage
        RuntimeEnvironment.getApplication().onCreate();
        // After the restart, Mine's avatar must open the user's page for u7 instead of
        // LoginActivity, so the login was read back from storage.
        HomeActivity home = AppHost.startHome();
        AppHost.tap(home.findViewById(R.id.MineButton));
        MineActivity mine = AppHost.follow(home, MineActivity.class);
        AppHost.tap(mine.findViewById(R.id.AvaterImageView));
        UserProfileActivity page = AppHost.follow(mine, UserProfileActivity.class);
        assertEquals("u7", page.getIntent().getStringExtra("userId"));
    }

    /**
     * Reaches LoginActivity the way a logged-out user does: Home's Mine button, then Mine's
     * avatar.
     */
    private static LoginActivity openLoginFromMine() throws Exception {
        HomeActivity home = AppHost.startHome();
        AppHost.tap(home.findViewById(R.id.MineButton));
        MineActivity mine = AppHost.follow(home, MineActivity.class);
        AppHost.tap(mine.findViewById(R.id.AvaterImageView));
        return AppHost.follow(mine, LoginActivity.class);
    }

    /**
     * Returns the latest request whose URL contains urlPart, failing with the full request list
     * when none matches. Callers pass user/login? with the question mark so that
     * login_by_third_party_account does not match.
     */
    private static RecordedRequest last(String urlPart) {
        List<RecordedRequest> found = AppHost.requests(urlPart);
        assertFalse("no request to " + urlPart + " in " + AppHost.server().getRequests(), found.isEmpty());
        return found.get(found.size() - 1);
    }
}
