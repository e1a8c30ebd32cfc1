/*
 * Searches tags and returns one page of them as a Tag array. The constructors fix the keyword and
 * paging. Setters add optional filters for type codes, parent tag ids, ancestor tag ids and a
 * posterity tag limit, and these must be set before call, which reads them all into the query.
 * Each filter is sent only when it holds a value, while limit and offset are always sent.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.Tag;

public class TagSearchApi extends AbsListApi<Tag> {

    public static final int DEFAULT_LIMIT = 20;
    public static final int DEFAULT_OFFSET = 0;

    public static String MONGOID_ANIME   = "512b08defde48d1417000001"; // 番剧
    public static String MONGOID_DOCUME  = "51246c4afde48db92c000003"; // 纪录
    public static String MONGOID_MOVIE   = "51246c4bfde48df029000037"; // 电影
    public static String MONGOID_SERIES  = "512433e7fde48d5746000006"; // 电视剧
    public static String MONGOID_VARIETY = "51243d0ffde48db912000002"; // 综艺

    public static String MONGOID_COMEDY = "5136f637fde48d970d000005"; // 喜剧
    public static String MONGOID_TERROR = "5136f637fde48d870f000011"; // 恐怖
    public static String MONGOID_SEX    = "5154006d3ca893e1370001df"; // 限制级

    public static int TYPE_SERIES_ACTOR    = 3;
    public static int TYPE_SERIES_AREA     = 10;
    public static int TYPE_SERIES_BRIEF_COMMENT = 9;
    public static int TYPE_SERIES_CATEGORY = 4;
    public static int TYPE_SERIES_CHANNEL  = 5;
    public static int TYPE_SERIES_COMPERE  = 6;
    public static int TYPE_SERIES_DIRECTOR = 7;
    public static int TYPE_SERIES_ERA      = 8;
    public static int TYPE_SERIES_GENRE    = 11;
    public static int TYPE_SERIES_GROUP    = 14;
    public static int TYPE_SERIES_SOURCE   = 12;

    private static final String URL = "http://api.example/coral_api/tag/search";
    private static final long serialVersionUID = 1L;

    private String ancestorTagIds;
    private String parentTagIds;

    private final String keyword;
    /**
     * Zero, the default, means no posterityTag_limit parameter is sent, so a limit of zero cannot
     * be requested.
     */
    private int posterityTag_limit;
    /**
     * Joined with commas into the t parameter; null leaves the parameter out, but an empty array
     * is still passed to implode.
     */
    private int[] t;

    /**
     * With an empty keyword no q parameter is sent, so this searches with only the setters'
     * filters and the default paging.
     */
    public TagSearchApi() {
        this("", DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public TagSearchApi(int offset, int limit) {
        this("", offset, limit);
    }

    public TagSearchApi(String keyword) {
        this(keyword, DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public TagSearchApi(String keyword, int offset) {
        this(keyword, offset, DEFAULT_LIMIT);
    }

    public TagSearchApi(String keyword, int offset, int limit) {
        this.keyword = keyword;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public ApiCallResponse<Tag[]> call(Context context) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        // Null and empty keywords are treated alike and omitted.
        if (keyword != null && !"".equals(keyword)) {
            params.put("q", keyword);
        }
        if (t != null) {
            params.put("t", JavaLangUtils.implode(t, ","));
        }
        // Both tag id filters are passed through as the given text and dropped when null or empty.
        if (parentTagIds != null && !"".equals(parentTagIds)) {
            params.put("parentTagIds", parentTagIds);
        }
        if (ancestorTagIds != null && !"".equals(ancestorTagIds)) {
            params.put("ancestorTagIds", ancestorTagIds);
        }
        if (posterityTag_limit != 0) {
            params.put("posterityTag_limit",
                    String.valueOf(posterityTag_limit));
        }
        // Paging goes in unconditionally after the optional filters; the TreeMap's key ordering
        // makes insertion order irrelevant anyway.
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        String url = ApiUtils.getApiUrl(context, URL, params);
        HttpRequest httpRequest = new HttpRequest(url);
        return ApiUtils.getApiCallResponseByHttpRequest(
                context, this, httpRequest, Tag[].class);
    }

    public String getAncestorTagIds() {
        return ancestorTagIds;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getParentTagIds() {
        return parentTagIds;
    }

    public int getPosterityTag_limit() {
        return posterityTag_limit;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in the next call.
     */
    public int[] getT() {
        return t;
    }

    public void setAncestorTagIds(String ancestorTagIds) {
        this.ancestorTagIds = ancestorTagIds;
    }

    public void setParentTagIds(String parentTagIds) {
        this.parentTagIds = parentTagIds;
    }

    public void setPosterityTag_limit(int posterityTag_limit) {
        this.posterityTag_limit = posterityTag_limit;
    }

    public void setT(int[] t) {
        this.t = t;
    }

}
