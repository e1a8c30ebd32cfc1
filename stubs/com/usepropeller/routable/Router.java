// Stand-in for the Routable library (com.usepropeller.routable, not served by any registry): a small
// working URL router. A route format such as "series/:seriesId" is mapped to an Activity class; a
// url with the same number of path segments matches it when every ":name" segment captures the
// url's segment (percent-decoded) under "name" and every other segment is equal. The captured
// values and the url's query pairs become String extras of the Intent that intentFor returns.
package com.usepropeller.routable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Router {

    /** Thrown by intentFor when no mapped route matches the url. */
    public static class RouteNotFoundException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public RouteNotFoundException(String message) {
            super(message);
        }
    }

    private static final Router SHARED_ROUTER = new Router();

    /** Route formats (without a leading '/') in the order they were mapped, with their activity. */
    private final Map<String, Class<? extends Activity>> routes =
            new LinkedHashMap<String, Class<? extends Activity>>();

    private Context context;

    public static Router sharedRouter() {
        return SHARED_ROUTER;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void map(String format, Class<? extends Activity> klass) {
        routes.put(stripLeadingSlash(format), klass);
    }

    /**
     * Builds the Intent for the first mapped route that matches url. FLAG_ACTIVITY_NEW_TASK is set
     * when the given context is the router's own (application) context, which has no task.
     */
    public Intent intentFor(Context context, String url) {
        String path = stripLeadingSlash(url);
        String query = null;
        int queryStart = path.indexOf('?');
        if (queryStart >= 0) {
            query = path.substring(queryStart + 1);
            path = path.substring(0, queryStart);
        }
        String[] urlParts = splitPath(path);

        for (Map.Entry<String, Class<? extends Activity>> route : routes.entrySet()) {
            Map<String, String> params = match(splitPath(route.getKey()), urlParts);
            if (params == null) {
                continue;
            }
            if (query != null) {
                addQueryParams(query, params);
            }

            Intent intent = new Intent();
            for (Map.Entry<String, String> param : params.entrySet()) {
                intent.putExtra(param.getKey(), param.getValue());
            }
            intent.setClass(context, route.getValue());
            if (context == this.context) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }

        throw new RouteNotFoundException("No route found for url " + url);
    }

    /** The captured parameters, or null when the format does not match the url's segments. */
    private static Map<String, String> match(String[] formatParts, String[] urlParts) {
        if (formatParts.length != urlParts.length) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 0; i < formatParts.length; i++) {
            String value = Uri.decode(urlParts[i]);
            if (formatParts[i].startsWith(":")) {
                params.put(formatParts[i].substring(1), value);
            } else if (!formatParts[i].equals(value)) {
                return null;
            }
        }
        return params;
    }

    private static void addQueryParams(String query, Map<String, String> params) {
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(decodeQueryPart(pair), "");
            } else {
                params.put(decodeQueryPart(pair.substring(0, eq)), decodeQueryPart(pair.substring(eq + 1)));
            }
        }
    }

    /** Splits on '/', dropping trailing empty segments ("channel_navigation/" is one segment). */
    private static String[] splitPath(String path) {
        List<String> parts = new ArrayList<String>();
        for (String part : path.split("/")) {
            parts.add(part);
        }
        while (!parts.isEmpty() && parts.get(parts.size() - 1).length() == 0) {
            parts.remove(parts.size() - 1);
        }
        return parts.toArray(new String[parts.size()]);
    }

    private static String stripLeadingSlash(String s) {
        return s.startsWith("/") ? s.substring(1) : s;
    }

    /** Query pairs are form-encoded: '+' stands for a space. */
    private static String decodeQueryPart(String s) {
        return Uri.decode(s.replace('+', ' '));
    }
}
