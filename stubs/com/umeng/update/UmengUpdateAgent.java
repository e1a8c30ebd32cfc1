// Stand-in for the Umeng update SDK's UmengUpdateAgent (com.umeng.update, not served by any
// registry). The real one asked Umeng's servers for a newer APK; the stand-in checks nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    public static void update(Context context) {
    }
}
