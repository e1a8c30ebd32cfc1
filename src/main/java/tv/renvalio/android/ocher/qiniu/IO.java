/*
 * Uploads the content behind a content URI as a multipart/form-data POST and returns the server's
 * JSON answer. putFile runs put on an AsyncTask's background thread. It then hands the outcome to
 * the JSONObjectRet callback on the UI thread: either the parsed JSONObject or the exception that
 * was thrown. put reads the whole content into memory first. It then writes the token, the
 * optional key, the extra fields and the optional CRC32 as text parts, followed by the file part,
 * and treats any status but 200 as a failure.
 */
package tv.renvalio.android.ocher.qiniu;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 * Form upload of a picture: a multipart POST of the content with the upload token and key. The
 * server answers with JSON that names the stored key.
 */
public class IO {

    /**
     * The callers name no upload host. The uploaded pictures are served from uploads.example, so
     * the upload goes to that host as well.
     */
    private static final String UPLOAD_URL = "http://uploads.example/";
    /**
     * Used as both the connect and the read timeout, in milliseconds (30 seconds each).
     */
    private static final int TIME_OUT = 30000;

    /**
     * Reads the content at uri and uploads it in the background. ret is called on the UI thread:
     * onSuccess with the server's JSON answer, or onFailure.
     */
    public static void putFile(Context context, final String upToken, final String key, final Uri uri,
                               final PutExtra extra, final JSONObjectRet ret) {
        // The resolver is fetched on the calling thread. The background task captures only it, not
        // the Context.
        final ContentResolver resolver = context.getContentResolver();
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return put(resolver, upToken, key, uri, extra);
                } catch (Exception e) {
                    // Exceptions are returned as the result instead of being thrown, so that
                    // onPostExecute can pass them to onFailure.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // put either returns a new JSONObject or throws, so any result that is not a
                // JSONObject is the caught Exception.
                if (result instanceof JSONObject) {
                    ret.onSuccess((JSONObject) result);
                } else {
                    ret.onFailure((Exception) result);
                }
            }
        }.execute();
    }

    private static JSONObject put(ContentResolver resolver, String upToken, String key, Uri uri,
                                  PutExtra extra) throws Exception {
        // The content is fully read before connecting, so the CRC and the uploaded body come from
        // the same bytes. An upload holds the whole file in memory.
        final byte[] data = readAll(resolver.openInputStream(uri));
        String mimeType = resolver.getType(uri);
        // When the resolver reports no type, the content is sent as generic binary data.
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        String fileName = uri.getLastPathSegment();
        // Without a last path segment, the file part is named "file".
        if (fileName == null) {
            fileName = "file";
        }

        // The boundary separates the parts, so it must not occur inside them. The timestamp makes
        // it differ from upload to upload.
        final String boundary = "----OcherUpload" + System.currentTimeMillis();
        final HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
        try {
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            final OutputStream out = conn.getOutputStream();
            writeField(out, boundary, "token", upToken);
            // A null key leaves the key field out of the form entirely.
            if (key != null) {
                writeField(out, boundary, "key", key);
            }
            if (extra != null) {
                if (extra.params != null) {
                    for (Map.Entry<String, String> param : extra.params.entrySet()) {
                        writeField(out, boundary, param.getKey(), param.getValue());
                    }
                }
                // Only the value 1 adds the field. The value sent is the CRC32 of all the bytes as
                // an unsigned decimal string.
                if (extra.checkCrc == 1) {
                    final CRC32 crc32 = new CRC32();
                    crc32.update(data);
                    writeField(out, boundary, "crc32", String.valueOf(crc32.getValue()));
                }
            }
            // The file part comes after every text field. It has its own disposition and type
            // headers, then a blank line before the raw bytes.
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            // The boundary followed by "--" marks the end of the form.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();

            final int code = conn.getResponseCode();
            // For status 400 and above, the body is on the error stream. That stream can be null,
            // which gives an empty body.
            final InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            final String body = in == null ? "" : new String(readAll(in), "UTF-8");
            // Any status other than 200, other 2xx codes included, fails the upload with the
            // status and the body in the message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("upload failed: HTTP " + code + " " + body);
            }
            // A 200 answer that is not valid JSON throws a JSONException, which also ends in
            // onFailure.
            return new JSONObject(body);
        } finally {
            // Runs on success and on failure alike, so the connection is always released.
            conn.disconnect();
        }
    }

    private static void writeField(OutputStream out, String boundary, String name, String value)
            throws IOException {
        // Each field is a part of its own: the boundary line, a header naming the field, a blank
        // line, then the value in UTF-8 followed by CRLF.
        out.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            // The stream is closed here even when reading fails, so callers pass it in and do not
            // close it themselves.
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }
}
