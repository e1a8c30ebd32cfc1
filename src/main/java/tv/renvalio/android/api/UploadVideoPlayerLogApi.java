/*
 * Uploads a batch of video player logs together with a description of the device. call() copies
 * device and OS build values from android.os.Build into a sorted map, serializes both the log list
 * and that map to JSON strings, and sends them with a PUT. The log list is fixed at construction
 * and read only at call time.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.os.Build;

import com.fasterxml.jackson.core.JsonProcessingException;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.List;
import java.util.TreeMap;

import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.VideoPlayerLog;
import tv.renvalio.android.data.deserializer.DeserializerUtils;

public class UploadVideoPlayerLogApi extends AbsApi<Activity> {
    private static final String URL = "http://api.example/renvalio_api/v1/video_player_log";
    private static final long serialVersionUID = 1L;

    private final List<VideoPlayerLog> logs;

    public UploadVideoPlayerLogApi(List<VideoPlayerLog> logs) {
        this.logs = logs;
    }

    @Override
    public ApiCallResponse<Activity> call(Context context) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        // A TreeMap keeps the hardware keys in sorted order when serialized to JSON.
        TreeMap<String, String> hardwareParams = new TreeMap<String, String>();
        hardwareParams.put("BOARD", Build.BOARD);
        hardwareParams.put("BOOTLOADER", Build.BOOTLOADER);
        hardwareParams.put("BRAND", Build.BRAND);
        hardwareParams.put("CPU_ABI", Build.CPU_ABI);
        hardwareParams.put("CPU_ABI2", Build.CPU_ABI2);
        hardwareParams.put("DEVICE", Build.DEVICE);
        hardwareParams.put("DISPLAY", Build.DISPLAY);
        hardwareParams.put("FINGERPRINT", Build.FINGERPRINT);
        hardwareParams.put("HARDWARE", Build.HARDWARE);
        hardwareParams.put("HOST", Build.HOST);
        hardwareParams.put("ID", Build.ID);
        hardwareParams.put("MANUFACTURER", Build.MANUFACTURER);
        hardwareParams.put("MODEL", Build.MODEL);
        hardwareParams.put("PRODUCT", Build.PRODUCT);
        hardwareParams.put("SERIAL", Build.SERIAL);
        hardwareParams.put("TAGS", Build.TAGS);
        // TIME and SDK_INT are numeric fields, so they are converted to strings to fit the
        // String-valued map.
        hardwareParams.put("TIME", String.valueOf(Build.TIME));
        hardwareParams.put("TYPE", Build.TYPE);
        hardwareParams.put("USER", Build.USER);
        hardwareParams.put("VERSION_CODENAME", Build.VERSION.CODENAME);
        hardwareParams.put("VERSION_INCREMENTAL", Build.VERSION.INCREMENTAL);
        hardwareParams.put("VERSION_RELEASE", Build.VERSION.RELEASE);
        hardwareParams.put("VERSION_SDK", Build.VERSION.SDK);
        hardwareParams.put("VERSION_SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
        // If serialization throws, the catch keeps whatever entries were already put (none, or
        // only logs), and the request is still sent.
        try {
            params.put("logs", DeserializerUtils.DEFAULT_OBJECT_MAPPER.writeValueAsString(logs));
            params.put("hardwareParams", DeserializerUtils.DEFAULT_OBJECT_MAPPER.writeValueAsString(hardwareParams));
        } catch (JsonProcessingException e) {
        }
        // The same params map is passed both to getApiUrl, with null as the third argument, and to
        // the HttpRequest constructor along with the PUT method.
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, null, params),
                "PUT", params);

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
    }
}
