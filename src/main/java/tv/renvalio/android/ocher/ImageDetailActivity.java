/*
 * Shows one image from an intent URL in a WebView page whose script fits the image to the screen.
 * The user can switch once to the raw URL or save the URL now shown. currentImageUrl ties these
 * together: showImage renders it, showRawImage replaces it, and saveImage downloads it into public
 * Pictures on a worker thread. A tap anywhere in the page calls the AndroidUtils bridge with an
 * imageClicked action, and JavaScriptHandler finishes the activity.
 */
package tv.renvalio.android.ocher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.misc.StorageUtils;

public class ImageDetailActivity extends Activity {
    /**
     * Intent extra keys; callers put the display URL under IMAGE_URL and the optional full-size
     * URL under RAW_IMAGE_URL.
     */
    public static String IMAGE_URL = "imageUrl";
    public static String RAW_IMAGE_URL = "rawImageUrl";

    private String imageUrl;
    private String rawImageUrl;
    /**
     * The URL now rendered and the one saveImage downloads; it starts as imageUrl and becomes
     * rawImageUrl after showRawImage.
     */
    private String currentImageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageUrl = this.getIntent().getStringExtra(IMAGE_URL);
        rawImageUrl = this.getIntent().getStringExtra(RAW_IMAGE_URL);

        if (TextUtils.isEmpty(imageUrl)) {
            finish();
        }

        currentImageUrl = imageUrl;

        setContentView(R.layout.image_detail_layout);

        showImage();

        bindButtonEvent();
    }

    private void bindButtonEvent() {
        // With no raw URL the button is removed from layout, so showRawImage only runs when one
        // was supplied.
        if (TextUtils.isEmpty(rawImageUrl))
            findViewById(R.id.showRawImage).setVisibility(View.GONE);
        else
            findViewById(R.id.showRawImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageDetailActivity.this.showRawImage();
                }
            });
        findViewById(R.id.saveImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageDetailActivity.this.saveImage();
            }
        });
    }

    private void showRawImage() {
        if (!TextUtils.isEmpty(rawImageUrl)) {
            // The page is rebuilt from the new URL and the button hidden, so the switch happens at
            // most once.
            currentImageUrl = rawImageUrl;
            showImage();
            findViewById(R.id.showRawImage).setVisibility(View.GONE);
        }
    }

    private void saveImage() {
        // The storage check comes first. Files go to the "renvalio" folder under public Pictures,
        // named from the URL.
        if (!StorageUtils.checkAvailableStorage())
            Toast.makeText(getApplicationContext(), "你的存储空间不够了，删掉一些不用的文件吧~", Toast.LENGTH_LONG).show();
        else
            DownloadFromUrl(currentImageUrl, "renvalio", StorageUtils.getFileNameFromUrl(currentImageUrl));
    }

    public void DownloadFromUrl(final String DownloadUrl, final String path, final String fileName) {
        // Network and file IO run on a new thread; UI work such as toasts goes back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The target is <public Pictures>/<path>/<fileName>; an existing file with
                    // that name is overwritten, because FileOutputStream truncates by default.
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), path);

                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    URL url = new URL(DownloadUrl);
                    final File file = new File(dir, fileName);

                    /* Open a connection to that URL. */
                    URLConnection ucon = url.openConnection();

                    /*
                     * Define InputStreams to read from the URLConnection.
                     */
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);

                    /*
                     * Read bytes to the Buffer until there is nothing more to read(-1).
                     */
                    ByteArrayBuffer baf = new ByteArrayBuffer(5000);
                    // The whole body is read into memory one byte at a time (buffered), growing
                    // the 5000-byte buffer as needed, before anything is written to disk.
                    int current = 0;
                    try {
                        while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                        }
                    } finally {
                        bis.close();
                    }

                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(baf.toByteArray());
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getPath())));
                            Toast.makeText(getApplicationContext(), "成功下载到 " + path + " 目录下，可在文件管理工具或图库中查看。", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (IOException e) {
                    // Any IOException, from connecting, reading or writing, ends in the same
                    // failure toast.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "下载失败，请检查网络和存储空间后重试。", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void showImage() {
        WebView webView = (WebView) findViewById(R.id.WebView);

        String html = "<body style=\"padding:0px; margin:0px; text-align:center; background:black;\">";
        // The URL is HTML-escaped before going into the src attribute; a null URL becomes the text
        // "null" through String.valueOf.
        html += "<img id=\"img\" src=\"" + TextUtils.htmlEncode(String.valueOf(currentImageUrl)) + "\" />";
        // On load and after a delay (300 ms when the body is 320 px wide, else 1 ms) the script
        // compares aspect ratios. An image relatively wider than the window fills the width and
        // gets top padding to center it vertically; otherwise it fills the height. Example:
        // 800x400 (ratio 2) in 360x640 (0.5625) scales to 360x180, padding (640-180)/2 = 230px.
        html += "<script>" +
                "var img = document.getElementById(\"img\");" +
                "var lastBodyRatio = 0;" +
                "var img = document.getElementById(\"img\");" +
                "img.onload = function() {" +
                "    var imgWidth = img.offsetWidth;" +
                "    var imgHeight = img.offsetHeight;" +
                "    var windowWidth = document.body.clientWidth;" +
                "    var windowHeight = document.body.clientHeight;" +
                "    setTimeout(function() {" +
                "    imgWidth = img.offsetWidth;" +
                "    imgHeight = img.offsetHeight;" +
                "    windowWidth = document.body.clientWidth;" +
                "    windowHeight = document.body.clientHeight;" +
                "    if (imgWidth / imgHeight >= windowWidth / windowHeight) {" +
                "        img.style.width = \'100%\';" +
                "        img.style.height = \'\';" +
                "        img.style[\'padding-top\'] = ((windowHeight - img.offsetHeight) / 2) + \'px\';" +
                "    } else {" +
                "        img.style.width = \'\';" +
                "        img.style.height = \'100%\';" +
                "        img.style[\'padding-top\'] = \'\';" +
                "    }" +
                "}, windowWidth == 320 ? 300 : 1);" +
                "};" +
                "document.onclick = function() {" +
                "    AndroidUtils.setResult(JSON.stringify({" +
                "        action: \'imageClicked\'," +
                "    }));" +
                "};" +
                "</script>";
        html += "</body>";

        // Pinch zoom stays on, while the on-screen zoom buttons are hidden where
        // setDisplayZoomControls exists (SDK above 10).
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT > 10)
            webView.getSettings().setDisplayZoomControls(false);

        // The bridge name must match the AndroidUtils object the page script calls on click.
        webView.addJavascriptInterface(new JavaScriptHandler(), "AndroidUtils");

        // With a null base URL the page has no origin of its own; the image loads from the
        // absolute URL in the img tag.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public class JavaScriptHandler {
        @JavascriptInterface
        public void setResult(String result) {
            try {
                // The payload is parsed as a flat string map; parse or mapping errors are printed
                // and the activity stays open.
                HashMap<String, String> mReturnMap = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(result, new TypeReference<HashMap<String, String>>() {
                });
                // Only the imageClicked action sent by the page's click handler closes the
                // activity.
                if (mReturnMap.get("action").equals("imageClicked"))
                    finish();
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
