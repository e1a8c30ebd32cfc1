// Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework, a vendor jar that no registry serves):
// the signed-in account of a platform. Empty (null fields) until the platform has signed in.
package cn.sharesdk.framework;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformDb {

    private final String platformName;
    private String userId;
    private String userName;
    private String userIcon;

    PlatformDb(String platformName) {
        this.platformName = platformName;
    }

    void setAccount(String userId, String userName, String userIcon) {
        this.userId = userId;
        this.userName = userName;
        this.userIcon = userIcon;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    /** The account as a JSON object string (the app stores it in a bind request's extraInfo). */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("platform", platformName);
            json.putOpt("userId", userId);
            json.putOpt("userName", userName);
            json.putOpt("userIcon", userIcon);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
