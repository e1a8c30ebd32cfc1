// Stand-in for the app's API server (and the image, upload and report hosts), which can't be had:
// a small HTTP server that answers each request from files in a data folder and records what it
// got. It invents no answers.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Listens on 127.0.0.1. The app reaches it through Java's proxy properties
 * (http.proxyHost=127.0.0.1, http.proxyPort=getPort()), so each request names its host and path
 * as in "http://api.example/app_api/v1/x/?a=1".
 *
 * Answer files, under the data folder (path = the URL path without its leading and trailing '/'):
 * <ul>
 * <li>GET: {@code <data>/<host>/<path>} when that is a file (images and the like), else
 * {@code <data>/<host>/<path>.json}.</li>
 * <li>Other methods: {@code <data>/<host>/<path>.<METHOD>.json}, e.g. {@code x.PUT.json}.</li>
 * <li>Before that .json answer, one named for a query parameter of the request, where there is
 * one: {@code <path>[name=value].json}, then {@code <path>[name].json} for any value, in the
 * query's order (e.g. {@code activity[t=110500].json}, {@code topic[stickOn].json}). The signing
 * parameters appKey, appVersion, deviceId and sign play no part.</li>
 * <li>An empty path stands for {@code index}.</li>
 * </ul>
 * The file is sent with status 200, or with the status that a file "<file>.status" beside it
 * holds, and a content type from its extension. With no file the answer
 * is 404 with the app's error body {"error":{"message":"not found: <path>"}}.
 */
public class ApiStubServer {

	private static final Map<String, String> CONTENT_TYPES = new HashMap<String, String>();
	private static final List<String> SIGNING = Arrays.asList("appKey", "appVersion", "deviceId", "sign");

	static {
		CONTENT_TYPES.put("json", "application/json; charset=utf-8");
		CONTENT_TYPES.put("html", "text/html; charset=utf-8");
		CONTENT_TYPES.put("htm", "text/html; charset=utf-8");
		CONTENT_TYPES.put("txt", "text/plain; charset=utf-8");
		CONTENT_TYPES.put("js", "application/javascript; charset=utf-8");
		CONTENT_TYPES.put("css", "text/css; charset=utf-8");
		CONTENT_TYPES.put("xml", "application/xml; charset=utf-8");
		CONTENT_TYPES.put("png", "image/png");
		CONTENT_TYPES.put("jpg", "image/jpeg");
		CONTENT_TYPES.put("jpeg", "image/jpeg");
		CONTENT_TYPES.put("gif", "image/gif");
		CONTENT_TYPES.put("webp", "image/webp");
		CONTENT_TYPES.put("mp4", "video/mp4");
		CONTENT_TYPES.put("m3u8", "application/vnd.apple.mpegurl");
		CONTENT_TYPES.put("apk", "application/vnd.android.package-archive");
	}

	/**
	 * One request as it arrived.
	 */
	public static class RecordedRequest {

		private final String method;

		private final String url;

		private final String body;

		public RecordedRequest(String method, String url, String body) {
			this.method = method;
			this.url = url;
			this.body = body;
		}

		public String getMethod() {
			return method;
		}

		/**
		 * The full URL with its query, e.g. "http://api.example/coral_api/device/register?...".
		 */
		public String getUrl() {
			return url;
		}

		/**
		 * The request body read as UTF-8; "" when there was none.
		 */
		public String getBody() {
			return body;
		}

		@Override
		public String toString() {
			return method + " " + url + (body.length() > 0 ? " " + body : "");
		}
	}

	private final File dataDir;

	private final List<RecordedRequest> requests = new ArrayList<RecordedRequest>();

	private HttpServer server;

	private ExecutorService executor;

	public ApiStubServer(File dataDir) {
		this.dataDir = dataDir;
	}

	/**
	 * Starts listening on 127.0.0.1:port (0 picks a free port) and returns the port.
	 */
	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "ApiStubServer");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
		return getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			executor = null;
		}
	}

	public synchronized int getPort() {
		return server.getAddress().getPort();
	}

	public File getDataDir() {
		return dataDir;
	}

	/**
	 * A copy of the requests got so far, oldest first.
	 */
	public List<RecordedRequest> getRequests() {
		synchronized (requests) {
			return new ArrayList<RecordedRequest>(requests);
		}
	}

	public void clearRequests() {
		synchronized (requests) {
			requests.clear();
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
			URI uri = exchange.getRequestURI();
			String host = uri.getHost();
			String url;
			if (host != null) {
				url = uri.toString();
			} else {
				String hostHeader = exchange.getRequestHeaders().getFirst("Host");
				host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
				url = "http://" + hostHeader + uri;
			}
			String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
			synchronized (requests) {
				requests.add(new RecordedRequest(method, url, body));
			}

			String path = uri.getPath() == null ? "" : uri.getPath();
			File file = findFile(host, path, uri.getRawQuery(), method);
			if (file == null) {
				send(exchange, 404, CONTENT_TYPES.get("json"),
						("{\"error\":{\"message\":\"not found: " + jsonEscape(path) + "\"}}")
								.getBytes("UTF-8"));
			} else {
				// An answer file may come with "<file>.status" holding the HTTP status to send it
				// with, e.g. 400 for an error body that the server gives.
				File statusFile = new File(file.getPath() + ".status");
				int status = statusFile.isFile()
						? Integer.parseInt(new String(Files.readAllBytes(statusFile.toPath()), "UTF-8").trim())
						: 200;
				send(exchange, status, contentType(file), Files.readAllBytes(file.toPath()));
			}
		} finally {
			exchange.close();
		}
	}

	private File findFile(String host, String path, String query, String method) {
		String relative = path.replaceAll("^/+", "").replaceAll("/+$", "");
		File hostDir = new File(dataDir, host);
		if ("GET".equals(method) && relative.length() > 0) {
			File exact = new File(hostDir, relative);
			if (exact.isFile()) {
				return exact;
			}
		}
		String base = relative.length() > 0 ? relative : "index";
		String suffix = "GET".equals(method) ? ".json" : "." + method + ".json";
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] parts = pair.split("=", 2);
			String name = decode(parts[0]);
			if (SIGNING.contains(name)) {
				continue;
			}
			File byValue = new File(hostDir, base + "[" + name + "=" + (parts.length > 1 ? decode(parts[1]) : "") + "]" + suffix);
			if (byValue.isFile()) {
				return byValue;
			}
			File byName = new File(hostDir, base + "[" + name + "]" + suffix);
			if (byName.isFile()) {
				return byName;
			}
		}
		File file = new File(hostDir, base + suffix);
		return file.isFile() ? file : null;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String contentType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String type = dot == -1 ? null
				: CONTENT_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
		return type != null ? type : "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private static String jsonEscape(String text) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') {
				builder.append('\\').append(c);
			} else if (c < 0x20) {
				builder.append(String.format("\\u%04x", (int) c));
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}
}
