/*
 * Shows the channel screen with the title passed in the "title" extra and a back button. Page
 * views and back-button taps are tracked under "channel_" plus that title.
 */
package tv.renvalio.android.ocher;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import tv.renvalio.android.app.BaseActivity;

public class ChannelActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_activity);

        String title = getIntent().getStringExtra("title");
        // Without a title the layout's own title stays, and the tracking keys read "channel_null"
        // for a missing extra or "channel_" for an empty one.
        if (!TextUtils.isEmpty(title)) {
            ((TextView)findViewById(R.id.Title)).setText(title);
        }
        // When the smart bar check returns true, the back button is hidden, so no back event is
        // ever tracked.
        if (OcherUtils.hasMeizuSmartBar()) {
            findViewById(R.id.BtnBack).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChannelActivity.this.finish();
                    trackEvent("channel_" + title, "back");
                }
            });
        }
        trackPageView("channel_" + title);
    }
}
