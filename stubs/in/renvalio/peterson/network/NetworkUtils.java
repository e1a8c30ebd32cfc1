// Stand-in for the maker's own library in.renvalio.peterson (not served by any registry):
// a small working replacement with only the members the app calls.
package in.renvalio.peterson.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetworkUtils {

	private NetworkUtils() {
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/**
	 * The query of any URL-like string (also "intent://pkg.Class?url=..."), as name to values in
	 * order of appearance. Names and values are URL-decoded; a name without '=' gets "". Never
	 * null: no query gives an empty map.
	 */
	public static Map<String, List<String>> getQueryParams(String url) {
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		if (url == null) {
			return params;
		}
		int queryStart = url.indexOf('?');
		if (queryStart == -1) {
			return params;
		}
		String query = url.substring(queryStart + 1);
		int fragmentStart = query.indexOf('#');
		if (fragmentStart != -1) {
			query = query.substring(0, fragmentStart);
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = decode(equals == -1 ? pair : pair.substring(0, equals));
			String value = equals == -1 ? "" : decode(pair.substring(equals + 1));
			List<String> values = params.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				params.put(name, values);
			}
			values.add(value);
		}
		return params;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		} catch (IllegalArgumentException e) {
			// a stray '%' that is not an escape: keep the text as it is
			return text;
		}
	}
}
