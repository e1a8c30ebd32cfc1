/*
 * Shows a celebrity's encyclopedia page in an in-app WebView, using the Celebrity passed in the
 * launching intent's "celebrity" extra, and closes at once if that object or its page URL is
 * missing. onCreate loads the URL with a fixed extra request header, turns on JavaScript, zoom,
 * DOM and database storage and a fixed user agent, then starts a rotating loading indicator. The
 * WebViewClient's onPageFinished runs an optional script from the celebrity data, fades the
 * loading popup out and makes the WebView visible, and every link the page follows is reloaded
 * with the same header. onDestroy releases the WebView when one was set up.
 */
package tv.renvalio.android.ocher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Celebrity;

public class CelebrityBaikeActivity extends BaseActivity {
    private static final String GA_PREFIX = "celebrityBaike";
    /**
     * Extra HTTP header sent with the first load and with every followed link; it is built as an
     * anonymous HashMap subclass with an instance initialiser, which is why it declares a
     * serialVersionUID.
     */
    private static final Map<String, String> HEADER = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put("X-REQUESTED-WITH", "com.android.browser");
        }
    };

    private WebView webView;

    /**
     * Runs from onPageFinished: fade_out keeps its end state because fill-after is set, and when
     * it ends the spinner's rotate animation from showLoadingNotification is cleared.
     */
    private void hideLoadingNotification() {
        Animation animOut = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.fade_out);
        animOut.setFillBefore(true);
        animOut.setFillAfter(true);
        findViewById(R.id.PopupLoadingNotification).setAnimation(animOut);
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.LoadingIndicator).setAnimation(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.celebrity_baike);

        final Celebrity celebrity = (Celebrity) getIntent()
                .getSerializableExtra("celebrity");
        // Each check guards a dereference below; with no URL there is nothing to load, so the
        // activity finishes without setting up any views or the WebView.
        if (celebrity == null || celebrity.getCelebrityBaike() == null
                || TextUtils.isEmpty(celebrity.getCelebrityBaike().getUrl())) {
            finish();
        } else {
            // When the smart-bar check in BaseActivity is true, the back icon is hidden and no
            // click handler is attached to the back button.
            if (hasMeizuSmartBar()) {
                findViewById(R.id.BackIcon).setVisibility(View.GONE);
            } else {
                findViewById(R.id.BtnBack).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CelebrityBaikeActivity.this.finish();
                            }
                        });
            }

            TextView titleTextView = (TextView) findViewById(R.id.Title);
            titleTextView.setText(celebrity.getName());

            webView = (WebView) findViewById(R.id.WebView);
            webView.loadUrl(celebrity.getCelebrityBaike().getUrl(), HEADER);
            webView.getSettings().setJavaScriptEnabled(true);
            // Plugin state can only be set from API level 8 (FROYO) on, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }
            // getDir creates the app-private "database" directory if it does not exist, giving the
            // WebView a stable path for its database storage.
            String databaseDir = getApplication().getDir("database",
                    Context.MODE_PRIVATE).getPath();

            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setDatabasePath(databaseDir);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings()
                    .setUserAgentString(
                            "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Because every navigation passes through this client, the append script runs
                    // after each finished page, not only after the first one.
                    if (!TextUtils.isEmpty(celebrity.getCelebrityBaike()
                        .getAppendScript())) {
                        view.loadUrl("javascript:"
                                + celebrity.getCelebrityBaike().getAppendScript());
                    }
                    hideLoadingNotification();
                    webView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true tells the WebView the navigation is handled here, so the link
                    // loads only through this call and always carries HEADER.
                    view.loadUrl(url, HEADER);
                    return true;
                }
            });

            // The spinner started here keeps rotating until the first onPageFinished call fades
            // the popup out.
            showLoadingNotification();
            trackPageView(GA_PREFIX);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is still null when onCreate finished early, so the guard keeps destroy from
        // failing.
        if (webView != null) {
            webView.destroy();
        }
    }

    private void showLoadingNotification() {
        findViewById(R.id.PopupLoadingNotification).setAnimation(null);
        findViewById(R.id.LoadingIndicator).startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.rotate));
    }
}
