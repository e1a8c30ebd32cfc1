// Stand-in for ShareSDK's SinaWeibo platform (cn.sharesdk.sina.weibo, a vendor jar that no registry serves).
// Sign-in and sharing work as described in cn.sharesdk.framework.Platform, with the account given
// by the system properties sharesdk.SinaWeibo.userId/userName/userIcon.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

    public static final String NAME = "SinaWeibo";

    @Override
    public String getName() {
        return NAME;
    }
}
