package tv.renvalio.android.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.renvalio.android.data.HomeTabItem;

/**
 * Constants that tie the app to this product: the home tabs and the WebView request header.
 */
public class ProjectSpecificConstants {

    /**
     * The series tabs of the home pager, in screen order from screen 1. Item 0 drives the
     * selling-point list; the others run a series search with their keyword and tags.
     */
    public static final List<HomeTabItem> DEFAULT_HOME_TAB_ITEMS = Collections.unmodifiableList(
            Arrays.asList(
                    new HomeTabItem("热播韩剧", "hot_tvplay", "",
                            new String[] { "韩国", "电视剧" }, null),
                    new HomeTabItem("韩国电影", "movie", "",
                            new String[] { "韩国", "电影" }, null),
                    new HomeTabItem("韩国综艺", "variety", "",
                            new String[] { "韩国", "综艺" }, null)));

    /**
     * Sent with WebView loads so pages treat the app as the stock browser.
     */
    public static final Map<String, String> HEADER = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put("X-REQUESTED-WITH", "com.android.browser");
        }
    };
}
