// Stand-in for the Lewa OS analytics service's LewaAnalytics (the Lewa ROM's SDK, not served by any
// registry; BaseActivity.trackLewaEvent calls it without an import, hence this package). The
// service is not rebuilt, so events go nowhere.
package tv.renvalio.android.app;

import android.content.Context;

import java.util.Map;

public class LewaAnalytics {

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }
}
