/*
 * Fetches one page of content blocks for a channel and parses them as a ChannelBlock array. The
 * constructors settle the channel id and the inherited offset and limit. call then sends offset
 * and limit as query parameters and puts the channel id into the path.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

import tv.renvalio.android.data.ChannelBlock;

public class ChannelBlockListApi extends AbsListApi<ChannelBlock> {

    private static final String URL = "http://api.example/app_api/v1/channel/:channelId/channel_block/";
    private static final long serialVersionUID = 1L;
    public static final int DEFAULT_OFFSET = 0;
    /**
     * The one-argument constructor uses these defaults, which request the first ten blocks (offset
     * 0, limit 10).
     */
    public static final int DEFAULT_LIMIT = 10;

    private final String channelId;

    public ChannelBlockListApi(String channelId) {
        this(channelId, DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public ChannelBlockListApi(String channelId, int offset, int limit) {
        // A null or empty id falls back to the literal channel "home", so call never puts null
        // into the path; for example, new ChannelBlockListApi("") requests the home channel.
        if (TextUtils.isEmpty(channelId)) {
            this.channelId = "home";
        } else {
            this.channelId = channelId;
        }
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public ApiCallResponse<ChannelBlock[]> call(Context context) {
        // TreeMap keeps the keys sorted, so limit comes before offset when the map is iterated.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        String channelId_placehold = ":channelId";
        String requestURL = URL.replace(channelId_placehold, channelId);
        HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context,
                requestURL, params));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this,
                httpRequest, ChannelBlock[].class);
    }
}
