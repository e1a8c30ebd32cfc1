// Stand-in for the maker's own library in.renvalio.peterson (not served by any registry):
// a small working replacement with only the members the app calls.
package in.renvalio.peterson.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP request: a full URL, a method (GET unless given) and, for the three-argument form,
 * parameters sent as an application/x-www-form-urlencoded body. execute() runs it synchronously
 * over HttpURLConnection, so it honours Java's proxy settings.
 */
public class HttpRequest {

	private static final int CONNECT_TIMEOUT = 15000;

	private static final int READ_TIMEOUT = 30000;

	private final String url;

	private final String method;

	private final Map<String, String> bodyParams;

	public HttpRequest(String url) {
		this(url, "GET", null);
	}

	public HttpRequest(String url, String method) {
		this(url, method, null);
	}

	public HttpRequest(String url, String method, Map<String, String> bodyParams) {
		this.url = url;
		this.method = method;
		this.bodyParams = bodyParams;
	}

	public String getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public Map<String, String> getBodyParams() {
		return bodyParams;
	}

	/**
	 * Sends the request and reads the whole answer, whatever its status. Throws IOException when
	 * no answer could be had (no connection, timeout).
	 */
	public Response execute() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod(method);

			if (bodyParams != null) {
				byte[] body = encodeForm(bodyParams).getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}

			int statusCode = connection.getResponseCode();
			InputStream in = statusCode >= 400 ? connection.getErrorStream()
					: connection.getInputStream();
			return new Response(statusCode, readAll(in));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * key=value pairs joined with '&', both URL-encoded as UTF-8; null values are left out.
	 */
	static String encodeForm(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append('&');
			}
			builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return builder.toString();
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The status code and the body (read as UTF-8 text) of an answer.
	 */
	public static class Response {

		private final int statusCode;

		private final String body;

		public Response(int statusCode, String body) {
			this.statusCode = statusCode;
			this.body = body;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public String getBody() {
			return body;
		}

		public boolean isSuccessful() {
			return statusCode >= 200 && statusCode < 300;
		}
	}
}
