// Stand-in for ShareSDK's PlatformActionListener (cn.sharesdk.framework, a vendor jar that no
// registry serves): the outcome of a platform's showUser or share call.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
