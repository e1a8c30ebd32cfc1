/*
 * Shows a series' encyclopedia page in a WebView. The Series comes from the "series" extra, and
 * the page address from the "url" extra or, if that is empty, from the series' Baike object. The
 * activity finishes at once when there is no series, no Baike object or no address. Every load,
 * including links the user follows, sends the fixed HEADER map. When a page finishes, an optional
 * clearing script from the Baike data runs, the loading spinner is hidden and the WebView is made
 * visible.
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
import tv.renvalio.android.data.Series;

public class SeriesBaikeActivity extends BaseActivity {

    private static final String GA_PREFIX = "seriesBaike";

    /**
     * Extra request header sent with the first load and with every link followed through
     * shouldOverrideUrlLoading. The double-brace initialization creates an anonymous HashMap
     * subclass, hence the serialVersionUID.
     */
    private static final Map<String, String> HEADER = new HashMap<String, String>(){
        private static final long serialVersionUID = 1L;

        {
            put("X-REQUESTED-WITH", "com.android.browser");
        }
    };
    private WebView webView;
    private Series series;

    /**
     * Attaches a fade-out animation to the loading popup, with fillAfter keeping its final faded
     * state. When that animation ends, the spinner's rotate animation is cleared.
     */
    private void hideLoadingNotification() {
        Animation outAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        outAnim.setFillBefore(true);
        outAnim.setFillAfter(true);
        findViewById(R.id.PopupLoadingNotification).setAnimation(outAnim);
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.LoadingIndicator).setAnimation(null);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.series_baike);

        series = (Series) getIntent().getSerializableExtra("series");
        String baikeUrl = getIntent().getStringExtra("url");

        // Both null checks protect the getBaike() calls below and in onPageFinished; without a
        // Baike object there is no fallback address and no script.
        if (series == null || series.getBaike() == null) {
            finish();
        } else {
            // An explicit "url" extra wins; the Baike URL is used only when the extra is missing
            // or empty.
            if (TextUtils.isEmpty(baikeUrl)) {
                baikeUrl = series.getBaike().getUrl();
            }

            if (TextUtils.isEmpty(baikeUrl)) {
                finish();
            } else {
                if (hasMeizuSmartBar()) {
                    (findViewById(R.id.BtnBack)).setVisibility(View.GONE);
                } else {
                    (findViewById(R.id.BtnBack)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
                ((TextView) findViewById(R.id.Title)).setText(series.getName() + " 详情");

                webView = (WebView)findViewById(R.id.WebView);
                webView.loadUrl(baikeUrl, HEADER);
                webView.getSettings().setJavaScriptEnabled(true);
                // setPluginState exists from API level 8, so it is called only there and above.
                if (Build.VERSION.SDK_INT >= 8) {
                    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                }
                // Private app directory named "database", created by getDir if missing, used as
                // the WebView's database path.
                String dir = this.getApplication().getDir("database", Context.MODE_PRIVATE).getPath();
                webView.getSettings().setBuiltInZoomControls(true);

                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setDatabaseEnabled(true);
                webView.getSettings().setDatabasePath(dir);
                webView.getSettings().setDomStorageEnabled(true);
                // A fixed mobile-browser user-agent string replaces the WebView default.
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; " +
                        "Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like " +
                        "Gecko) Version/4.0 Mobile Safari/534.30");

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(
                            WebView view, String url) {
                        // onPageFinished fires for each finished page, including followed links.
                        // The clearing script runs only when the Baike data has a script with
                        // non-empty clear text, and it is injected as a javascript: URL.
                        if (series.getBaike().getScript() != null
                                && !TextUtils.isEmpty(series.getBaike().getScript().getClear())) {
                            view.loadUrl("javascript:" + series.getBaike().getScript().getClear());
                        }
                        hideLoadingNotification();
                        webView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view, String url) {
                        // Followed links load in this WebView with HEADER attached; returning true
                        // suppresses the default handling.
                        view.loadUrl(url, HEADER);
                        return true;
                    }
                });

                // The spinner starts here and is stopped by hideLoadingNotification in
                // onPageFinished.
                showLoadingNotification();
                trackPageView(GA_PREFIX);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView stays null when onCreate finished early, so destroy() is guarded.
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Clears any fade left on the popup from an earlier hide, then starts the rotate animation on
     * the spinner.
     */
    private void showLoadingNotification() {
        findViewById(R.id.PopupLoadingNotification).setAnimation(null);
        Animation animAlpha = AnimationUtils.loadAnimation(this, R.anim.rotate);
        findViewById(R.id.LoadingIndicator).startAnimation(animAlpha);
    }
}
