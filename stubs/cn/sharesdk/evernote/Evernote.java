// Stand-in for ShareSDK's Evernote platform (cn.sharesdk.evernote, a vendor jar that no registry serves).
// Sign-in and sharing work as described in cn.sharesdk.framework.Platform, with the account given
// by the system properties sharesdk.Evernote.userId/userName/userIcon.
package cn.sharesdk.evernote;

import cn.sharesdk.framework.Platform;

public class Evernote extends Platform {

    public static final String NAME = "Evernote";

    public static class ShareParams extends Platform.ShareParams {
    }

    @Override
    public String getName() {
        return NAME;
    }
}
