package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * A third-party account bound to a user.
 */
public class ThirdPartyAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    private String nick;
    /**
     * 1: Sina Weibo, 2: QQ, 3: Tencent Weibo.
     */
    private int t;

    public ThirdPartyAccount() {
    }

    public String getNick() {
        return nick;
    }

    public int getT() {
        return t;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setT(int t) {
        this.t = t;
    }
}
