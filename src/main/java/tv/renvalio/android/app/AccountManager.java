package tv.renvalio.android.app;

import java.util.List;

import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.ThirdPartyAccount;
import tv.renvalio.android.data.User;

/**
 * The signed-in user. The user is kept in the settings store under Setting.NAME_USER, so a login
 * survives an app restart; getInstance() loads it from the store the first time.
 */
public class AccountManager {

    private static AccountManager instance;

    private final DataMgr dataMgr;

    private User user;

    private AccountManager(DataMgr dataMgr) {
        this.dataMgr = dataMgr;
        if (dataMgr != null) {
            Setting setting = dataMgr.getSetting(Setting.NAME_USER);
            if (setting != null && setting.getValue() instanceof User) {
                user = (User) setting.getValue();
            }
        }
    }

    /**
     * The manager of the current store. After DataMgr.init opened a store afresh, a new manager
     * loads the user from it.
     */
    public static synchronized AccountManager getInstance() {
        DataMgr dataMgr = DataMgr.getInstance();
        if (instance == null || instance.dataMgr != dataMgr) {
            instance = new AccountManager(dataMgr);
        }
        return instance;
    }

    public synchronized boolean isLogin() {
        return user != null;
    }

    /**
     * The signed-in user, or null.
     */
    public synchronized User getUser() {
        return user;
    }

    /**
     * The signed-in user's id; "" when nobody is signed in.
     */
    public synchronized String getUserId() {
        return (user != null && user.getId() != null) ? user.getId() : "";
    }

    public synchronized String getNick() {
        return user != null ? user.getNick() : null;
    }

    public synchronized String getAvatarUrl() {
        return user != null ? user.getAvatarUrl() : null;
    }

    public synchronized int getGender() {
        return user != null ? user.getGender() : User.GENDER_UNKNOWN;
    }

    public synchronized List<ThirdPartyAccount> getThirdPartyAccounts() {
        return user != null ? user.getThirdPartyAccounts() : null;
    }

    /**
     * The first bound account of type t (1 Sina Weibo, 2 QQ, 3 Tencent Weibo), or null.
     */
    public synchronized ThirdPartyAccount getThirdPartyAccount(int t) {
        List<ThirdPartyAccount> accounts = getThirdPartyAccounts();
        if (accounts != null) {
            for (ThirdPartyAccount account : accounts) {
                if (account != null && account.getT() == t) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Signs the user in, or replaces the stored user after an edit.
     */
    public synchronized void login(User user) {
        this.user = user;
        if (dataMgr != null) {
            dataMgr.updateSetting(new Setting(Setting.NAME_USER, user));
        }
    }

    public synchronized void logout() {
        user = null;
        if (dataMgr != null) {
            dataMgr.removeSetting(Setting.NAME_USER);
        }
    }
}
