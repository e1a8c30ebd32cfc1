/*
 * Login screen offering Sina Weibo and QQ through ShareSDK, or a separate account activity started
 * for a result. Every API result arrives in onApiCallFinished and is matched by identity against
 * the stored API objects. The SNS path is authorize, then LoginByThirdPartyApi. If that finds no
 * user, it registers with the platform name and a random password, renaming on failure, then logs
 * in with those credentials and binds the SNS account. Success sets RESULT_CODE_LOGIN and
 * finishes; the listener is added in initCmp and removed in onDestroy.
 */
package tv.renvalio.android.ocher;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tv.renvalio.android.api.BindThirdPartyApi;
import tv.renvalio.android.api.LoginApi;
import tv.renvalio.android.api.LoginByThirdPartyApi;
import tv.renvalio.android.api.RegisterApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.User;

/**
 * 登陆注册独立模块
 */
public class LoginActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {
    /**
     * Request code for the account activity; onActivityResult only reacts to this code with
     * RESULT_OK.
     */
    private static final int REQUEST_LOGIN = 188;
    private static final int REQUEST_REGISTER = 23;

    /**
     * Kept so onApiCallFinished can tell which call a response belongs to by reference comparison.
     */
    private LoginApi loginApi;
    private RegisterApi registerApi;
    private LoginByThirdPartyApi loginByThirdPartyApi;

    private static final int MAX_REGISTER_RETRIES = 5;
    /**
     * Number of renamed registration attempts made so far; snsRegister resets it to 0 for each new
     * SNS registration.
     */
    private int registerRetries;

    /**
     * 1 for Sina Weibo and 2 for QQ, as set on authorization; used as the type when binding the
     * SNS account.
     */
    private int snsType;

    /**
     * Result code returned to the caller on any successful login path.
     */
    public static final int RESULT_CODE_LOGIN = 83;
    private static final String GA_PREFIX = "login";

    private ProgressDialog progress;

    private void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }


    private void showProgress(String tips) {
        progress = ProgressDialog.show(this, "请稍候", tips, false, true);
    }

    /**
     * The SNS platform from the last completed authorization; registration reads its name and
     * icon, and login binds it when valid.
     */
    private Platform currentPlatform;

    private void initCmp() {
        trackPageView(GA_PREFIX + "/login");
        // When hasMeizuSmartBar is true the on-screen back button is hidden; otherwise it simply
        // finishes.
        if (OcherUtils.hasMeizuSmartBar()) {
            findViewById(R.id.BtnBack).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // sina
        findViewById(R.id.sinaLoginBtn).setOnClickListener(new SnsClickListener(ShareSDK.getPlatform(SinaWeibo.NAME)));
        // qq
        findViewById(R.id.qqLoginBtn).setOnClickListener(new SnsClickListener(ShareSDK.getPlatform(QQ.NAME)));

        // A keyword extra of 2 starts QQ login and 1 starts Weibo login at once; this has to
        // follow the listener setup above.
        if (getIntent().getIntExtra("keyword", -1) != -1) {
            int type = getIntent().getIntExtra("keyword", -1);
            if (type == 2) {
                findViewById(R.id.qqLoginBtn).performClick();
            } else if (type == 1) {
                findViewById(R.id.sinaLoginBtn).performClick();
            }
        }

        // account
        findViewById(R.id.LoginWithRenvalioAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LoginWithRenvalioAccountActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
        });
        // Registered once per instance and removed in onDestroy, so responses are not delivered to
        // a destroyed activity.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful account login is passed on to this activity's caller, which then closes.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            setResult(RESULT_CODE_LOGIN);
            finish();
        }
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Only responses to the API objects this activity created are handled; other calls seen by
        // the shared listener fall through.
        if (response.getApi() == loginApi) {
            hideProgress();
            if (response.isSucceeded()) {
                User user = (User) response.getData();
                // A successful call with no user data is still treated as a failed login.
                if (user == null) {
                    showToast("登录失败");
                } else {
                    AccountManager.getInstance().login(user);
                    showToast("登录成功");
                    setResult(RESULT_CODE_LOGIN);

                    // SnsAPI 绑定用户
                    if (currentPlatform != null && currentPlatform.isValid()) {
                        // Binding runs only when an SNS authorization is still valid; it links the
                        // SNS user id and profile to the account just logged in. A JSONException
                        // skips binding, but the activity still finishes.
                        BindThirdPartyApi bindApi = new BindThirdPartyApi(snsType, currentPlatform.getDb().getUserId());

                        bindApi.setNick(AccountManager.getInstance().getNick());

                        JSONObject extraInfo = new JSONObject();
                        try {
                            extraInfo.putOpt("SnsAccount", currentPlatform.getDb());
                            bindApi.setExtraInfo(extraInfo.toString());

                            NetworkMgr.getInstance().startSync(bindApi);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    finish();
                }
            } else {
                showToast("登录失败");
            }
        } else if (response.getApi() == loginByThirdPartyApi) {
            // For an SNS login, both a failed call and a call with no user lead to registering a
            // new account.
            hideProgress();
            if (response.isSucceeded()) {
                User user = (User) response.getData();
                if (user == null) {
                    snsRegister();
                } else {
                    AccountManager.getInstance().login(user);
                    showToast("登录成功");
                    setResult(RESULT_CODE_LOGIN);
                    finish();
                }
            } else {
                snsRegister();
            }
        } else if (response.getApi() == registerApi) {
            if (response.isSucceeded()) {
                // The registered nick and password, including any digits added on retry, are used
                // at once to log in. That response then goes through the loginApi branch, which
                // also binds the SNS account.
                loginApi = new LoginApi(registerApi.getNick(), registerApi.getPassword());
                NetworkMgr.getInstance().startSync(loginApi);
            } else {
                // Any registration failure appends one random digit 0–9 to the nick and retries
                // up to MAX_REGISTER_RETRIES times. For example, "abc" becomes "abc7", then "abc73".
                if (registerRetries < MAX_REGISTER_RETRIES) {
                    registerRetries++;
                    String newNick = registerApi.getNick() + new Random().nextInt(10);
                    registerApi.setNick(newNick);
                    NetworkMgr.getInstance().startSync(registerApi);
                } else {
                    showToast("登录失败");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareSDK.initSDK(this);
        setContentView(R.layout.login_layout);
        initCmp();
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        super.onDestroy();
    }

    // 提示
    private void showToast(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sns注册一个用户
     */
    private void snsRegister() {
        // Does nothing without an authorized platform, so registration is tied to a completed SNS
        // authorization.
        if (currentPlatform != null) {

            registerRetries = 0;
            // The SNS user name becomes the nick and the SNS icon the avatar; the password is
            // random.
            registerApi = new RegisterApi(currentPlatform.getDb().getUserName(), newRandomPassword());
            registerApi.setAvatarUrl(currentPlatform.getDb().getUserIcon());
            NetworkMgr.getInstance().startSync(registerApi);
        }
    }

    /**
     * Builds a 16-character lowercase hex password from 8 random bytes from SecureRandom.
     */
    private static String newRandomPassword() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0–255 before formatting, so -1 prints
            // as "ff" and not as a negative value.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }



    private class SnsClickListener implements View.OnClickListener {

        /**
         * The platform bound to this button; its name decides which login type is sent after
         * authorization.
         */
        private Platform platform;

        public SnsClickListener(Platform platform) {
            this.platform = platform;
        }

        @Override
        public void onClick(View v) {
            // The action listener is set on every click before the request; errors and cancels
            // leave the screen as it is.
            platform.setPlatformActionListener(new PlatformActionListener() {

                @Override
                public void onError(Platform errorPlatform, int action, Throwable error) {
                }

                @Override
                public void onComplete(final Platform authorizedPlatform, int action, HashMap<String, Object> result) {
                    // Cleared first so an unknown platform name leaves no stale API object and
                    // nothing is sent.
                    loginByThirdPartyApi = null;
                    currentPlatform = authorizedPlatform;
                    // QQ maps to type 2 and Weibo to type 1, matching snsType and the keyword
                    // extra read in initCmp.
                    if (platform.getName().equals(QQ.NAME)) {
                        loginByThirdPartyApi = new LoginByThirdPartyApi(2,
                                authorizedPlatform.getDb().getUserId());
                        snsType = 2;
                        trackEvent(GA_PREFIX, GA_PREFIX + "login_qq");
                    } else if (platform.getName().equals(SinaWeibo.NAME)) {
                        loginByThirdPartyApi = new LoginByThirdPartyApi(1,
                                authorizedPlatform.getDb().getUserId());
                        snsType = 1;
                        trackEvent(GA_PREFIX, GA_PREFIX + "weibo");
                    }

                    if (loginByThirdPartyApi != null) {
                        NetworkMgr.getInstance().startSync(loginByThirdPartyApi);
                    }
                }

                @Override
                public void onCancel(Platform cancelledPlatform, int action) {
                }
            });
            // Starts authorization and the user info request; the outcome arrives through the
            // listener set just above.
            platform.showUser(null);
        }
    }
}
