/*
 * Shows a URL in a WebView whose behaviour is set by server-provided URL patterns. loadUrl checks
 * a day-old cache of the patterns; when the cache is stale or missing, it syncs them through
 * NetworkMgr and returns. The response listener then caches them, or records the failure, and
 * calls loadUrl again. The first matching pattern decides whether back presses walk web history
 * and whether the URL gets signed query parameters. Links inside the page either stay in the view
 * or go through OcherUtils.openUrl, depending on the pageJumpInside extra. finish is overridden so
 * web history is consumed before the activity closes.
 */
package tv.renvalio.android.ocher;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import tv.renvalio.android.api.ApiUtils;
import tv.renvalio.android.api.ConfigShowListApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.UrlPattern;

public class PageActivity extends BaseActivity {
    private static final String GA_PREFIX = "page";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms.
     */
    private static final long PATTERN_CACHE_EXPIRE_TIME = 24 * 3600 * 1000; // 一天

    private WebView webView;
    private View btnBack;
    private TextView titleTextView;
    private ConfigShowListApi<UrlPattern> urlPatternApi;

    private String title;
    private String pageUrl;
    private String jumpInside;

    /**
     * Both flags are set only by a matching pattern and stay false when none matches.
     */
    private boolean handleBackward = false;
    private boolean needSecret = false;
    /**
     * Once set, loadUrl stops retrying the sync and loads with whatever cache exists, even none.
     */
    private boolean patternSyncFailed = false;

    private void decorateUrlWithSecret() {
        try {
            URL url = new URL(pageUrl);
            StringBuilder baseUrlBuilder = new StringBuilder(url.getProtocol());
            baseUrlBuilder.append("://").append(url.getHost());
            if (url.getPort() != -1) {
                baseUrlBuilder.append(':').append(url.getPort());
            }
            baseUrlBuilder.append(url.getPath());

            java.util.List<NameValuePair> nameValuePairs = new ArrayList<>();
            String query = url.getQuery();
            if (!TextUtils.isEmpty(query)) {
                URLEncodedUtils.parse(nameValuePairs, new Scanner(query), "UTF-8");
            }
            // When a name repeats in the query, the TreeMap keeps only its last value.
            SortedMap<String, String> sortedMap = new TreeMap<>();

            for (NameValuePair nameValuePair : nameValuePairs) {
                sortedMap.put(nameValuePair.getName(), nameValuePair.getValue());
            }

            pageUrl = ApiUtils.getApiUrl(getApplicationContext(), baseUrlBuilder.toString(), sortedMap);
        } catch (MalformedURLException ignored) {
        }
    }

    /**
     * Reports whether a web history step was taken. It is false while webView is still null, such
     * as when onCreate finishes early.
     */
    private boolean goBack() {
        boolean result = false;

        if (webView != null && webView.canGoBack()) {
            webView.goBack();

            result = true;
        }

        return result;
    }

    private void loadUrl() {
        CachedData cachedData = CachedData.readFromDatabase("PageActivity.UrlPatternCache");
        // Syncs when the cache is missing or older than a day, unless a sync already failed. The
        // response listener calls this method again, so this branch must not load anything itself.
        if (!patternSyncFailed && (cachedData == null || cachedData.getUpdatedAt() < System.currentTimeMillis() - PATTERN_CACHE_EXPIRE_TIME)) {
            NetworkMgr.getInstance().startSync(urlPatternApi);
        } else {
            // The cache can still be null here after a failed sync, in which case no pattern
            // applies.
            UrlPattern[] urlPatterns = cachedData == null ? null : (UrlPattern[]) cachedData.getData();
            if (urlPatterns != null && urlPatterns.length > 0) {
                // The first pattern that finds a case-insensitive match anywhere in pageUrl wins.
                // Empty patterns are skipped.
                for (UrlPattern urlPattern : urlPatterns) {
                    if (!TextUtils.isEmpty(urlPattern.getPattern())) {
                        Pattern pattern = Pattern.compile(urlPattern.getPattern(), Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(pageUrl);
                        if (matcher.find()) {
                            handleBackward = urlPattern.isHandleBackward();
                            needSecret = urlPattern.isNeedSecret();
                            break;
                        }
                    }
                }
            }

            // Signing happens after matching, so patterns see the decoded URL without the signed
            // parameters.
            if (needSecret) {
                decorateUrlWithSecret();
            }

            webView.loadUrl(pageUrl);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // On pages reached by going forward under a handleBackward pattern, the title
                    // shows a fixed back label. It returns to the real title when there is no
                    // history.
                    if (handleBackward && webView.canGoBack()) {
                        titleTextView.setText("后退");
                    } else {
                        titleTextView.setText(title);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (TextUtils.isEmpty(jumpInside)) {
                        OcherUtils.openUrl(PageActivity.this, url);
                    } else {
                        view.loadUrl(url);
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Identity comparison ignores responses for other APIs. Each branch ends by calling loadUrl,
     * which then takes the non-sync path.
     */
    private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> response) {
            if (response.getApi() == urlPatternApi && !response.isSucceeded()) {
                patternSyncFailed = true;
                loadUrl();
            } else if (response.getApi() == urlPatternApi) {
                // The saved timestamp is now, so the following loadUrl treats the cache as fresh
                // and loads the page.
                UrlPattern[] urlPatterns = (UrlPattern[]) response.getData();
                CachedData cachedData = new CachedData();
                cachedData.setData(urlPatterns);
                cachedData.setUpdatedAt(System.currentTimeMillis());
                cachedData.save(DataMgr.getInstance(), "PageActivity.UrlPatternCache");

                loadUrl();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page);

        // Title and URL are read as serializable extras, while pageJumpInside is read as a string
        // and may be null.
        title = (String) getIntent().getSerializableExtra("title");
        pageUrl = ((String) getIntent().getSerializableExtra("pageUrl")).trim();
        jumpInside = getIntent().getStringExtra("pageJumpInside");

        // The URL arrives percent-encoded, e.g. "%3A" becomes ":". The emptiness check runs after
        // decoding.
        try {
            pageUrl = URLDecoder.decode(pageUrl, "utf-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        // Calling finish here is safe even though it is overridden, because webView is still null,
        // so goBack returns false.
        if (TextUtils.isEmpty(pageUrl)) {
            finish();
            return;
        }

        webView = (WebView) findViewById(R.id.Main);

        titleTextView = ((TextView) findViewById(R.id.Title));
        titleTextView.setText(title);

        btnBack = findViewById(R.id.BtnBack);
        if (OcherUtils.hasMeizuSmartBar()) {
            btnBack.setVisibility(View.GONE);
        } else {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        urlPatternApi = new ConfigShowListApi<>(UrlPattern[].class, "url_pattern");
        // The listener is registered before loadUrl, which may start the sync whose response it
        // handles.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);

        loadUrl();

        trackPageView(GA_PREFIX);
    }

    /**
     * Both the back button and any other finish call step back through web history first, and
     * close the activity only when there is none.
     */
    @Override
    public void finish() {
        if (!goBack()) {
            super.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            webView.destroy();
        }
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
    }
}
