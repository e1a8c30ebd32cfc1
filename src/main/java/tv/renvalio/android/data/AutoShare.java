package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * Whether the user shares to Tencent Weibo automatically (kept in the "share" preferences).
 */
public class AutoShare implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean tencentWeibo;

    public AutoShare() {
    }

    public boolean isTencentWeibo() {
        return tencentWeibo;
    }

    public void setTencentWeibo(boolean tencentWeibo) {
        this.tencentWeibo = tencentWeibo;
    }
}
