/*
 * Shows a series' forum page in a WebView. onCreate reads the Series extra, configures the WebView
 * and its AndroidUtils JavaScript bridge, then calls loadWebContent, which fetches the page with a
 * shared static HTTP client. The fetched HTML is rewritten with the series' clear pattern and
 * handed to the WebView. After each page finishes, the series' clear script runs and the loading
 * popup fades out. Same-host links load in place with extra headers, other links open in an
 * outside viewer, and page script can open a topic screen through setResult.
 */
package tv.renvalio.android.ocher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.Header;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.constant.ProjectSpecificConstants;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.deserializer.DeserializerUtils;

public class SeriesTiebaActivity extends BaseActivity {
	private Series series;
	private String url;
	/**
	 * Tieba settings are copied from the series in onCreate; clearPattern and replacement take
	 * effect only when both are non-empty.
	 */
	private String clearPattern;
	private String replacement;
	private String useragent;

	private WebView webView;

	private static final String GA_PREFIX = "seriesTieba";

	/**
	 * Fades the popup out and keeps it hidden through fill-after; when the fade ends, the
	 * spinner's rotation is cleared so it stops turning.
	 */
	private void hideLoadingNotification() {
		Animation animOut = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out);
		animOut.setFillBefore(true);
		animOut.setFillAfter(true);
		findViewById(R.id.PopupLoadingNotification).setAnimation(animOut);
		animOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.LoadingIndicator).setAnimation(null);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
	}

	public class JavaScriptHandler { // JavaScript Handler
		@JavascriptInterface
		public void setResult(String result) {
			try {
				HashMap<String, String> resultMap = DeserializerUtils.DEFAULT_OBJECT_MAPPER
						.readValue(
								result,
								new TypeReference<HashMap<String, String>>() {
								});
				if (!TextUtils.isEmpty(resultMap.get("url"))) {
					Intent intent = new Intent(getApplicationContext(),
							TiebaTopicActivity.class);
					intent.putExtra("url", resultMap.get("url"));
					intent.putExtra("series", series);
					startActivity(intent);
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_baike);

		// Without a series that has a tieba url there is nothing to load, so the screen closes
		// before any view is set up.
		series = (Series) getIntent().getSerializableExtra("series");
		if (series == null || series.getTieba() == null
				|| TextUtils.isEmpty(series.getTieba().getUrl())) {
			finish();
			return;
		}

		url = series.getTieba().getUrl();
		clearPattern = series.getTieba().getClearPattern();
		replacement = series.getTieba().getClearPatternReplacement();
		useragent = series.getTieba().getUserAgent();

		if (hasMeizuSmartBar()) {
			findViewById(R.id.BtnBack).setVisibility(View.GONE);
		} else {
			findViewById(R.id.BtnBack).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});
		}

		((TextView) findViewById(R.id.Title)).setText(series.getName()
				+ " 贴吧");

		webView = ((WebView) findViewById(R.id.WebView));
		webView.addJavascriptInterface(new JavaScriptHandler(),
				"AndroidUtils");
		webView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		String databaseDir = getApplication().getDir("database",
				Context.MODE_PRIVATE).getPath();
		// This local shadows the field: the WebView gets this fixed string, while loadWebContent
		// gives the HTTP client the series' own user agent.
		String useragent = "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
		webView.getSettings().setBuiltInZoomControls(true); // show zoom
															// controls
		webView.getSettings().setSupportZoom(true); // support zoom
		webView.getSettings().setUseWideViewPort(true); // ignore <meta>
												// viewport
		webView.getSettings().setLoadWithOverviewMode(true); // force page to fit
													// screen
		webView.getSettings().setDatabaseEnabled(true);
		// DOM storage and the web database are kept in the app's private database directory.
		webView.getSettings().setDatabasePath(databaseDir);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setUserAgentString(useragent);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every finished load, including the HTML passed to
				// loadDataWithBaseURL, so the series' clear script is injected on each page.
				if (!TextUtils.isEmpty(series.getTieba().getClear())) {
					view.loadUrl("javascript:" + series.getTieba().getClear());
				}
				hideLoadingNotification();
				webView.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// only the forum's own pages get the AndroidUtils bridge; other sites open outside
				if (TextUtils.equals(Uri.parse(url).getHost(),
						Uri.parse(SeriesTiebaActivity.this.url).getHost())) {
					view.loadUrl(url, ProjectSpecificConstants.HEADER);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				// Because both branches return true, the WebView never follows a link by itself.
				return true;
			}
		});

		showLoadingNotification();
		trackPageView(GA_PREFIX);
		loadWebContent(url);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The client is static, so only requests tied to this activity are cancelled; this stops
		// late callbacks from reaching the destroyed WebView.
		client.cancelRequests(this, true);
		if (webView != null) {
			webView.destroy();
		}
	}

	private void showLoadingNotification() {
		findViewById(R.id.PopupLoadingNotification).setAnimation(null);
		findViewById(R.id.LoadingIndicator).startAnimation(
				AnimationUtils.loadAnimation(this, R.anim.rotate));
	}

	/**
	 * Shared by every instance of this screen; the user agent set in loadWebContent stays on the
	 * client for later requests.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	private void loadWebContent(final String url) {
		client.setUserAgent(useragent);
		client.get(this, url, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				// called before request is started
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				try {
					String data = new String(response, "utf-8");
					
					// Each match's text is replaced literally everywhere it occurs, while the
					// matcher keeps scanning the unchanged original. For data xAxA, pattern a and
					// replacement b, the first find gives xbxb and the second changes nothing
					// more. A pattern that does not compile is ignored and the page loads
					// unmodified.
					if (!TextUtils.isEmpty(clearPattern) && !TextUtils.isEmpty(replacement)) {
						try {
							Pattern pattern = Pattern.compile(clearPattern, Pattern.CASE_INSENSITIVE);
					        Matcher matcher = pattern.matcher(data);
					        while(matcher.find()) {
					            String captured = matcher.group();
					            data = data.replace(captured, replacement);
					        }
						} catch(PatternSyntaxException e) {
						}
					}
					
					// Relative links resolve against the fetched url, and the activity's tieba url
					// is recorded as the history entry.
					webView.loadDataWithBaseURL(url, data, "text/html", "utf-8", SeriesTiebaActivity.this.url);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRetry(int retryNo) {
				// called when request is retried
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// Any failed fetch shows a network toast and closes the screen.
				Toast.makeText(getApplicationContext(), "您的网络好像不给力哦～", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
