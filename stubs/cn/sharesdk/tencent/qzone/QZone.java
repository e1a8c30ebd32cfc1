// Stand-in for ShareSDK's QZone platform (cn.sharesdk.tencent.qzone, a vendor jar that no registry serves).
// Sign-in and sharing work as described in cn.sharesdk.framework.Platform, with the account given
// by the system properties sharesdk.QZone.userId/userName/userIcon.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

    public static final String NAME = "QZone";

    @Override
    public String getName() {
        return NAME;
    }
}
