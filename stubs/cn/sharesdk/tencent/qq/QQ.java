// Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq, a vendor jar that no registry serves).
// Sign-in and sharing work as described in cn.sharesdk.framework.Platform, with the account given
// by the system properties sharesdk.QQ.userId/userName/userIcon.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {

    public static final String NAME = "QQ";

    @Override
    public String getName() {
        return NAME;
    }
}
