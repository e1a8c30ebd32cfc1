/*
 * Builds and sends a paged topic-list request. call() copies limit, offset and each set filter
 * field into a sorted parameter map, passes it with the fixed endpoint to ApiUtils.getApiUrl, and
 * returns the parsed Topic[] response. The setters only store values, so filters must be set
 * before call() to appear in the request. Each call reads the current field values afresh.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.JavaLangUtils;
import in.renvalio.peterson.network.HttpRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import tv.renvalio.android.data.Topic;
import tv.renvalio.android.misc.StringUtils;

public class TopicListApi extends AbsListApi<Topic> {
    public static final int DEFAULT_LIMIT = 20;
    public static final int DEFAULT_OFFSET = 0;
    private static final String URL = "http://api.example/renvalio_api/v1/topic/";
    private static final long serialVersionUID = 1L;
    private String boardId;
    private String[] characterIds;
    private boolean imageOnly;
    private String tags;
    private String relatedObjectId;
    private String[] tagNames;
    private boolean videoOnly;
    private String stickOn;
    /**
     * Defaults to a one-element array, so a fresh instance always sends a types parameter.
     * setTypes(null) would make call() throw NullPointerException at types.length, while an empty
     * array just omits the parameter.
     */
    private int[] types = new int[] { Topic.TYPE_NORMAL };

    /**
     * The other two constructors chain here, filling in DEFAULT_OFFSET 0 and DEFAULT_LIMIT 20 as
     * needed; offset and limit are fields inherited from AbsListApi.
     */
    public TopicListApi(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
        this.relatedObjectId = null;
    }

    public TopicListApi() {
        this(DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public TopicListApi(int offset) {
        this(offset, DEFAULT_LIMIT);
    }

    @Override
    public ApiCallResponse<Topic[]> call(Context context) {
        // A TreeMap keeps the parameter keys in sorted order, so the same settings always give the
        // same key sequence.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("limit", String.valueOf(this.limit));
        params.put("offset", String.valueOf(this.offset));
        // Only null is filtered here: an empty tags string is still sent, unlike relatedObjectId,
        // boardId and stickOn, which are skipped when empty.
        if (tags != null) {
            params.put("tags", tags);
        }
        // These two flags are sent on every call, whatever the imageOnly and videoOnly filters
        // below are set to.
        params.put("imageSupported", "true");
        params.put("videoSupported", "true");
        if (this.relatedObjectId != null && !"".equals(this.relatedObjectId)) {
            params.put("relatedObjectId", this.relatedObjectId);
        }
        if (!TextUtils.isEmpty(this.boardId)) {
            params.put("boardId", this.boardId);
        }
        if (isImageOnly()) {
            params.put("imageOnly", "true");
        }
        if (isVideoOnly()) {
            params.put("videoOnly", "true");
        }
        // A null or zero-length array sends nothing; otherwise the names are imploded with commas,
        // so {"a","b"} becomes "a,b".
        if (this.getTagNames() != null && this.getTagNames().length > 0) {
            params.put("tagNames", JavaLangUtils.implode(getTagNames(), ","));
        }
        if (!TextUtils.isEmpty(this.stickOn)) {
            params.put("stickOn", this.stickOn);
        }

        if (characterIds != null && characterIds.length > 0) {
            params.put("characterIds", StringUtils.implode(Arrays.asList(characterIds), ","));
        }
        // Each int is turned into its decimal string and the strings are joined with commas, so
        // types {1, 3} gives "1,3".
        if (types.length > 0) {
            List<String> typesStrings = new ArrayList<String>();
            for (int type : types) {
                typesStrings.add(String.valueOf(type));
            }
            params.put("types", StringUtils.implode(typesStrings, ","));
        }

        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context,
                TopicListApi.URL, params));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Topic[].class);
    }

    public String getBoardId() {
        return boardId;
    }

    public String[] getCharacterIds() {
        return characterIds;
    }

    public String getRelatedObjectId() {
        return relatedObjectId;
    }

    public String getStickOn() {
        return stickOn;
    }

    public String[] getTagNames() {
        return tagNames;
    }

    public String getTags() {
        return tags;
    }

    public int[] getTypes() {
        return types;
    }

    public boolean isImageOnly() {
        return imageOnly;
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setCharacterIds(String[] characterIds) {
        this.characterIds = characterIds;
    }

    public void setImageOnly(boolean imageOnly) {
        this.imageOnly = imageOnly;
    }

    public void setRelatedObjectId(String relatedObjectId) {
        this.relatedObjectId = relatedObjectId;
    }

    public void setStickOn(String stickOn) {
        this.stickOn = stickOn;
    }

    public void setTagNames(String[] tagNames) {
        this.tagNames = tagNames;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setTypes(int[] types) {
        this.types = types;
    }

    public void setVideoOnly(boolean videoOnly) {
        this.videoOnly = videoOnly;
    }
}
