/*
 * Builds and sends one report about a video playback event. A caller creates it with an event
 * type, sets the play info, the section and, for stuck events, the stuck duration, then calls
 * call(context). call() collects the device's Build fields into a sorted map and turns that map
 * and the play info into JSON strings with the shared object mapper. It then adds the network
 * kind, section and type, and posts everything through ApiUtils, returning the response parsed as
 * an Activity. Nothing is sent, and null is returned, when the play info is unset or the type is
 * empty.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;
import in.renvalio.peterson.network.NetworkUtils;

import java.util.TreeMap;

import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.VideoPlayInfo;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.ocher.OcherApplication;

/**
 * One instance carries the settings of a single report; the setters below must run before call()
 * for their values to be sent.
 */
public class VideoPlayerReportApi extends AbsApi<Activity> {

        private static final long serialVersionUID = 1L;

        private static final String URL = "http://reports.example/api/v1/video/report";

        // 视频请求已开始
        public static final String TYPE_VIDEO_LOAD_START = "videoLoadStart";
        // 视频请求发生错误
        public static final String TYPE_VIDEO_LOAD_ERROR = "videoLoadError";
        // 解析url的过程已开始
        public static final String TYPE_VIDEO_PARSE_START = "videoParseStart";
        // 解析url的过程出错了
        public static final String TYPE_VIDEO_PARSE_ERROR = "videoParseError";
        // 播放卡顿
        public static final String TYPE_VIDEO_PLAY_STUCK = "videoPlayStuck";

        /**
         * Fixed at construction; besides being sent as "type", it decides whether stuckDuration
         * goes into the request.
         */
        private final String type;

        // ---------- request properties section ----------

        private VideoPlayInfo videoPlayInfo;

        /**
         * Sent as its decimal string; stays 0 when setSection is never called.
         */
        private int section;

        /**
         * Only read when type equals TYPE_VIDEO_PLAY_STUCK, where for example 2.5 is sent as
         * "2.5".
         */
        private double stuckDuration;

        // ---------- request properties section ----------

        public VideoPlayerReportApi(String mType) {
                type = mType;
        }

        /** Sends the video player report together with the device's build information. */
        public ApiCallResponse<Activity> call(Context context) {
                // Stays null when the guard below fails, so callers must handle a null result.
                ApiCallResponse<Activity> apiCallResponse = null;

                if (videoPlayInfo != null && !TextUtils.isEmpty(type)) {
                        // A TreeMap keeps keys in sorted order, so the parameters always come out
                        // as hardwareParams, network, section, stuckDuration (if present), type,
                        // videoPlayInfo.
                        TreeMap<String, String> msg = new TreeMap<String, String>();

                        // Every value is a string: numeric fields such as TIME and SDK_INT go
                        // through String.valueOf.
                        TreeMap<String, String> hardwareParams = new TreeMap<String, String>();

                        hardwareParams.put("BOARD", android.os.Build.BOARD);
                        hardwareParams.put("BOOTLOADER", android.os.Build.BOOTLOADER);
                        hardwareParams.put("BRAND", android.os.Build.BRAND);
                        hardwareParams.put("CPU_ABI", android.os.Build.CPU_ABI);
                        hardwareParams.put("CPU_ABI2", android.os.Build.CPU_ABI2);
                        hardwareParams.put("DEVICE", android.os.Build.DEVICE);
                        hardwareParams.put("DISPLAY", android.os.Build.DISPLAY);
                        hardwareParams.put("FINGERPRINT", android.os.Build.FINGERPRINT);
                        hardwareParams.put("HARDWARE", android.os.Build.HARDWARE);
                        hardwareParams.put("HOST", android.os.Build.HOST);
                        hardwareParams.put("ID", android.os.Build.ID);
                        hardwareParams.put("MANUFACTURER", android.os.Build.MANUFACTURER);
                        hardwareParams.put("MODEL", android.os.Build.MODEL);
                        hardwareParams.put("PRODUCT", android.os.Build.PRODUCT);

                        hardwareParams.put("SERIAL", android.os.Build.SERIAL);
                        hardwareParams.put("TAGS", android.os.Build.TAGS);
                        hardwareParams.put("TIME", String.valueOf(android.os.Build.TIME));
                        hardwareParams.put("TYPE", android.os.Build.TYPE);
                        hardwareParams.put("USER", android.os.Build.USER);
                        hardwareParams.put("VERSION_CODENAME", android.os.Build.VERSION.CODENAME);
                        hardwareParams.put("VERSION_INCREMENTAL",
                                        android.os.Build.VERSION.INCREMENTAL);
                        hardwareParams.put("VERSION_RELEASE", android.os.Build.VERSION.RELEASE);
                        hardwareParams.put("VERSION_SDK", android.os.Build.VERSION.SDK);
                        hardwareParams.put("VERSION_SDK_INT",
                                        String.valueOf(android.os.Build.VERSION.SDK_INT));

                        // Both maps are sent as JSON text inside one string value each, not as
                        // nested parameters. The catch is empty: if the first write throws,
                        // neither key is added; if only the second throws, only hardwareParams is
                        // missing. In either case the request is still built and sent.
                        try {
                                msg.put("videoPlayInfo", DeserializerUtils.DEFAULT_OBJECT_MAPPER
                                                .writeValueAsString(videoPlayInfo));
                                msg.put("hardwareParams", DeserializerUtils.DEFAULT_OBJECT_MAPPER
                                                .writeValueAsString(hardwareParams));
                        } catch (JsonProcessingException e) {

                        }

                        // Uses the application context from OcherApplication, not the context
                        // passed in; any state other than a wifi connection, including no
                        // connection at all, is reported as "cellphone".
                        if (NetworkUtils.isWifiConnected(
                                        OcherApplication.getInstance().getApplicationContext())) {
                                msg.put("network", "wifi");

                        } else {
                                msg.put("network", "cellphone");
                        }

                        msg.put("section", String.valueOf(section));

                        msg.put("type", type);

                        // Only stuck events carry a duration, so other types never send the
                        // stuckDuration key.
                        if (TYPE_VIDEO_PLAY_STUCK.equals(type)) {
                                msg.put("stuckDuration", String.valueOf(stuckDuration));
                        }

                        // The same msg map is handed to ApiUtils.getApiUrl to build the URL and to
                        // HttpRequest as the POST parameters.
                        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
                                        null, msg), "POST", msg);

                        // Passing this lets the response refer back to this report object; the
                        // body is parsed as Activity.
                        apiCallResponse = ApiUtils.getApiCallResponseByHttpRequest(context, this,
                                        request, Activity.class);
                }
                return apiCallResponse;
        }

        // ========== request properties getter and setter section ==========

        public int getSection() {
                return section;
        }

        public double getStuckDuration() {
                return stuckDuration;
        }

        public VideoPlayInfo getVideoPlayInfo() {
                return videoPlayInfo;
        }

        public void setSection(int section) {
                this.section = section;
        }

        public void setStuckDuration(double stuckDuration) {
                this.stuckDuration = stuckDuration;
        }

        public void setVideoPlayInfo(VideoPlayInfo videoPlayInfo) {
                this.videoPlayInfo = videoPlayInfo;
        }

}
