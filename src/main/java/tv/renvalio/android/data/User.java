/*
 * Model of an account: nickname, gender code, avatar and background images, counters, score,
 * password fields, linked third-party accounts and a numeric id. Avatar and background each have
 * both an image object and a direct URL string, and the URL getters prefer the direct string when
 * it is non-empty. Both ContentValues methods return null, so this entity yields no columns for an
 * insert or update through that interface.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.List;

public class User extends Entity {

    /**
     * GENDER_UNKNOWN is 0, the default of the gender field, so a user whose gender was never set
     * reads as unknown.
     */
    public static final int GENDER_FEMALE = 2;

    public static final int GENDER_MALE = 1;

    public static final int GENDER_UNKNOWN = 0;

    private static final long serialVersionUID = 2L;

    public Avatar getAvatar() {
        return avatar;
    }

    /**
     * Order of preference: avatarUrl if non-empty, then whatever the Avatar object's getUrl
     * returns, then "" when avatar is null. For example, avatarUrl "" and avatar null gives "".
     */
    public String getAvatarUrl() {
        return !TextUtils.isEmpty(avatarUrl) ? avatarUrl : avatar != null ? avatar.getUrl() : "";
    }

    public UserBackground getBackground() {
        return background;
    }

    /**
     * Same order as getAvatarUrl, but ends in null rather than "" when both sources are missing,
     * so callers must null-check this result.
     */
    public String getBackgroundUrl() {
        return !TextUtils.isEmpty(backgroundUrl) ? backgroundUrl : background != null ? background.getUrl()  : null;
    }

    public int getCreatedTopicCount() {
        return createdTopicCount;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public int getGender() {
        return gender;
    }

    public int getNextLevelNeededCreatedTopicCount() {
        return nextLevelNeededCreatedTopicCount;
    }

    public String getNick() {
        return nick;
    }

    public String getPassword() {
        return password;
    }
    
    public int getScore() {
        return score;
    }
    
    public List<ThirdPartyAccount> getThirdPartyAccounts() {
        return thirdPartyAccounts;
    }

    public long getWeiboId() {
        return weiboId;
    }

    /**
     * Set apart from password; neither setter touches the other field, so this flag can be true
     * while password is null.
     */
    public boolean isPasswordExist() {
        return passwordExist;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setBackground(UserBackground background) {
        this.background = background;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public void setCreatedTopicCount(int createdTopicCount) {
        this.createdTopicCount = createdTopicCount;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setNextLevelNeededCreatedTopicCount(int nextLevelNeededCreatedTopicCount) {
        this.nextLevelNeededCreatedTopicCount = nextLevelNeededCreatedTopicCount;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordExist(boolean passwordExist) {
        this.passwordExist = passwordExist;
    }

    public void setScore(int score) {
        this.score = score;
    }
    
    public void setThirdPartyAccounts(List<ThirdPartyAccount> thirdPartyAccounts) {
        this.thirdPartyAccounts = thirdPartyAccounts;
    }
    
    public void setWeiboId(long weiboId) {
        this.weiboId = weiboId;
    }

    @Override
    public ContentValues toContentValues() {
        return null;
    }

    @Override
    public ContentValues toUpdateContentValues() {
        return null;
    }

    private Avatar avatar;

    private String avatarUrl;
    
    private UserBackground background;

    private String backgroundUrl;

    private int createdTopicCount;
    
    private int deviceCount;

    private int gender;

    private int nextLevelNeededCreatedTopicCount;

    private String nick;

    private String password;

    private boolean passwordExist;
    
    private int score;

    private List<ThirdPartyAccount> thirdPartyAccounts;

    private long weiboId;

}
