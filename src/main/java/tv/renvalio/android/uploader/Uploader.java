package tv.renvalio.android.uploader;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 * Form upload of the avatar picture (UpYun form API): a multipart POST of the picture with a
 * signed policy that names the bucket and the path to store it under. The server answers with
 * JSON {"code": 200, "message": ..., "url": "/stored/path"}.
 */
public class Uploader {

    /**
     * The caller names no upload host. Uploaded pictures are served from uploads.example, so the
     * upload goes to that host as well, to the bucket's path.
     */
    private static final String HOST = "http://uploads.example";
    /**
     * Bucket name and form API secret of the upload account. The real ones are credentials and
     * are not kept in the source; these placeholders are sent in their place.
     */
    private static final String BUCKET = "avatar";
    private static final String FORM_API_SECRET = "form-api-secret-placeholder";
    /**
     * Seconds the signed policy stays valid.
     */
    private static final long EXPIRATION = 600;
    private static final int TIME_OUT = 30000;

    /**
     * Uploads the PNG picture in the stream. Blocks, so it runs off the UI thread.
     *
     * @return the public URL of the stored picture
     */
    public static String upload(InputStream in) throws UpYunException {
        try {
            final byte[] data = readAll(in);
            final String saveKey = "/" + System.currentTimeMillis() + "-"
                    + UUID.randomUUID().toString().replace("-", "") + ".png";

            final JSONObject policyJson = new JSONObject();
            policyJson.put("bucket", BUCKET);
            policyJson.put("expiration", System.currentTimeMillis() / 1000 + EXPIRATION);
            policyJson.put("save-key", saveKey);
            final String policy = Base64.encodeToString(policyJson.toString().getBytes("UTF-8"), Base64.NO_WRAP);
            final String signature = md5(policy + "&" + FORM_API_SECRET);

            final String boundary = "----OcherUpload" + System.currentTimeMillis();
            final HttpURLConnection conn = (HttpURLConnection) new URL(HOST + "/" + BUCKET).openConnection();
            try {
                conn.setConnectTimeout(TIME_OUT);
                conn.setReadTimeout(TIME_OUT);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                final OutputStream out = conn.getOutputStream();
                writeField(out, boundary, "policy", policy);
                writeField(out, boundary, "signature", signature);
                out.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"avatar.png\"\r\n"
                        + "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
                out.write(data);
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                out.close();

                final int code = conn.getResponseCode();
                final InputStream answer = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                final String body = answer == null ? "" : new String(readAll(answer), "UTF-8");
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new UpYunException("upload failed: HTTP " + code + " " + body);
                }
                final JSONObject result = new JSONObject(body);
                if (result.optInt("code", code) != 200 || result.optString("url", "").length() == 0) {
                    throw new UpYunException("upload failed: " + body);
                }
                return HOST + result.getString("url");
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            throw new UpYunException("upload failed", e);
        } catch (JSONException e) {
            throw new UpYunException("bad upload answer", e);
        }
    }

    private static void writeField(OutputStream out, String boundary, String name, String value)
            throws IOException {
        out.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8"));
    }

    private static String md5(String text) throws UpYunException {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new UpYunException("md5 failed", e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }
}
