// Stand-in for ShareSDK's Platform (cn.sharesdk.framework, a vendor jar that no registry serves).
// There are no social networks here, so a platform signs in only with an account that the run gives
// as system properties, per platform name (SinaWeibo, QQ, QZone, Wechat, WechatMoments, Evernote):
//   sharesdk.<PlatformName>.userId, sharesdk.<PlatformName>.userName, sharesdk.<PlatformName>.userIcon
// With a userId, showUser signs in (getDb() then holds the account, isValid() is true) and reports
// onComplete(ACTION_USER_INFOR) with the user's fields; share reports onComplete(ACTION_SHARE).
// Without one, both report onError. The listener is called at once, on the calling thread.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {

    public static final int SHARE_TEXT = 1;
    public static final int SHARE_WEBPAGE = 4;

    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    /** What to share; the setters the app uses, each kept as given. */
    public static class ShareParams {
        private final HashMap<String, Object> params = new HashMap<String, Object>();

        public ShareParams() {
        }

        public void setText(String text) {
            params.put("text", text);
        }

        public void setImageUrl(String imageUrl) {
            params.put("imageUrl", imageUrl);
        }

        public void setShareType(int shareType) {
            params.put("shareType", shareType);
        }

        public void setUrl(String url) {
            params.put("url", url);
        }

        public void setTitle(String title) {
            params.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            params.put("titleUrl", titleUrl);
        }

        public void setSite(String site) {
            params.put("site", site);
        }

        public void setSiteUrl(String siteUrl) {
            params.put("siteUrl", siteUrl);
        }
    }

    private final PlatformDb db = new PlatformDb(getName());
    private PlatformActionListener listener;
    private boolean valid;

    public abstract String getName();

    public PlatformDb getDb() {
        return db;
    }

    /** Whether the platform has signed in. */
    public boolean isValid() {
        return valid;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Signs in with the account the run gives (the account argument is not used). */
    public void showUser(String account) {
        String userId = accountProperty("userId");
        if (userId == null) {
            reportNoAccount(ACTION_USER_INFOR);
            return;
        }
        String userName = accountProperty("userName");
        String userIcon = accountProperty("userIcon");
        db.setAccount(userId, userName, userIcon);
        valid = true;
        if (listener != null) {
            HashMap<String, Object> res = new HashMap<String, Object>();
            res.put("id", userId);
            res.put("nickname", userName);
            res.put("icon", userIcon);
            listener.onComplete(this, ACTION_USER_INFOR, res);
        }
    }

    public void share(ShareParams params) {
        if (accountProperty("userId") == null) {
            reportNoAccount(ACTION_SHARE);
            return;
        }
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    private void reportNoAccount(int action) {
        if (listener != null) {
            listener.onError(this, action,
                    new IllegalStateException("No " + getName() + " account given"));
        }
    }

    private String accountProperty(String field) {
        String value = System.getProperty("sharesdk." + getName() + "." + field);
        return value == null || value.length() == 0 ? null : value;
    }

    @Override
    public String toString() {
        return getName();
    }
}
