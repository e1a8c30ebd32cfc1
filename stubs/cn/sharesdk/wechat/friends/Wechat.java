// Stand-in for ShareSDK's Wechat platform (cn.sharesdk.wechat.friends, a vendor jar that no registry serves).
// Sign-in and sharing work as described in cn.sharesdk.framework.Platform, with the account given
// by the system properties sharesdk.Wechat.userId/userName/userIcon.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    @Override
    public String getName() {
        return NAME;
    }
}
