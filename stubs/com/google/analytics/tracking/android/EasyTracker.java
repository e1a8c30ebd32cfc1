// Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android,
// libGoogleAnalyticsServices.jar, not served by any registry). Nothing is sent anywhere: every hit
// passed to send() is kept, in order, in the static list SENT_HITS for the run to read.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {

    /** Every hit sent so far (copies of the maps given to send). */
    public static final List<Map<String, String>> SENT_HITS =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    public void send(Map<String, String> params) {
        SENT_HITS.add(new HashMap<String, String>(params));
    }
}
