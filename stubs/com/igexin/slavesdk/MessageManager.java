// Stand-in for the Getui push SDK's MessageManager (com.igexin.slavesdk, not served by any
// registry). The real one registered the device with Getui's servers; there is none here, so
// initialize does nothing. A push reaches the app as the broadcast that GetuiNotificationReceiver's
// intent filter names, which the run may send itself.
package com.igexin.slavesdk;

import android.content.Context;

public class MessageManager {

    private static final MessageManager INSTANCE = new MessageManager();

    private MessageManager() {
    }

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
    }
}
