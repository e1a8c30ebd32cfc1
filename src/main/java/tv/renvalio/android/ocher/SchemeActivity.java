/*
 * Handles an incoming intent without showing any screen of its own. When the intent is flagged as
 * coming from a notification, it reports the click through TrackNotificationApi, then opens a URL
 * taken from the intent data and finishes.
 */
package tv.renvalio.android.ocher;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import in.renvalio.peterson.network.NetworkMgr;

import tv.renvalio.android.api.TrackNotificationApi;
import tv.renvalio.android.app.BaseActivity;

public class SchemeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean fromNotification = this.getIntent().getBooleanExtra("fromNotification", false);
        String notificationGroup = this.getIntent().getStringExtra("notificationGroup");

        if(fromNotification) {
            TrackNotificationApi trackApi = new TrackNotificationApi(TrackNotificationApi.TYPE_CLICK, notificationGroup);
            NetworkMgr.getInstance().startSync(trackApi);
        }

        Uri data = this.getIntent().getData();
        // The "url" query parameter is preferred and the whole data URI is the fallback; with no
        // data nothing is opened, but finish() still runs.
        String url = data != null ? data.getQueryParameter("url") : null;
        String fullUrl = data != null ? data.toString() : null;

        if(!TextUtils.isEmpty(url)) {
            OcherUtils.openUrl(this, url);
        } else {
            if(!TextUtils.isEmpty(fullUrl)) {
                OcherUtils.openUrl(this, fullUrl);
            }
        }

        finish();
    }
}
