/*
 * Reports how long a step of a page took, together with device hardware details and the network
 * type. Callers pick a page and a type from the constants, optionally set a time, then run call().
 * call() collects Build fields into a map and serializes it to JSON as a single "hardware"
 * parameter. It also records whether Wi-Fi is connected and sends everything as a PUT whose
 * response maps to an Activity.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;
import in.renvalio.peterson.network.NetworkUtils;

import java.util.TreeMap;

import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.ocher.OcherApplication;

public class PageLoadTimeReportApi extends AbsApi<Activity> {

	private static final String URL = "http://api.example/renvalio_api/v1/page_load_time";
	private static final long serialVersionUID = 1L;

	/**
	 * PAGE_ constants name the page being measured and TYPE_ constants name the step within it;
	 * call() sends them unchanged as "page" and "t".
	 */
	public static final String PAGE_HOME = "home";
	public static final String PAGE_SERIES = "series";
	public static final String PAGE_TOPIC = "topic";
	public static final String PAGE_SEARCH = "search";
	public static final String PAGE_CHANNEL = "channel";
	public static final String PAGE_CHANNEL_NAVIGATION = "channelNavigation";
	public static final String PAGE_USER_PROFILE = "userProfile";
	public static final String PAGE_USER_PROFILE_TAB_COMMENT = "userProfileComment";
	public static final String PAGE_USER_PROFILE_TAB_ALBUM = "userProfileAlbum";
	public static final String PAGE_USER_SERIES_ALBUM = "userSeriesAlbum";
	public static final String PAGE_USER_SERIES_ALBUM_COMMENT = "userSeriesAlbumComment";
	public static final String PAGE_MINE_TAB_NOTIFICATION = "mineNotification";
	public static final String PAGE_MINE_TAB_SERIES = "mineSeries";
	public static final String TYPE_OPEN = "open";
	public static final String TYPE_RENDER = "render";
	public static final String TYPE_LOAD_AUTO_FOLLOWED_SERIES = "loadAutoFollowedSeries";
	public static final String TYPE_LOAD_FOLLOWED_SERIES = "loadFollowedSeries";
	public static final String TYPE_LOAD_VIDEO_PLAY_INFO = "loadVideoPlayInfo";
	public static final String TYPE_LOAD_COMMENT = "loadComment";
	public static final String TYPE_LOAD_TOPIC = "loadTopic";
	public static final String TYPE_LOAD_USER_SERIES_ALBUM = "loadUserSeriesAlbum";
	public static final String TYPE_LOAD_DATA = "loadData";
	public static final String TYPE_OPEN_COMPLETE = "openComplete";
	
	private final String t;
	/**
	 * A boxed Long, so an unset time can be told apart from zero; it is sent only when non-null.
	 */
	private Long time;
	private final String page;

	public PageLoadTimeReportApi(final String page, final String type) {
		this.page = page;
		this.t = type;
	}
	
	@Override
	public ApiCallResponse<Activity> call(final Context context) {
		// Returns null instead of a response when the type or page is null or empty, so callers
		// must check for null.
		if(TextUtils.isEmpty(t) || TextUtils.isEmpty(page)){
			return null;
		}
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		// A TreeMap, so the serialized JSON lists the keys in sorted order.
		TreeMap<String, String> sub_params = new TreeMap<String, String>();
		sub_params.put("BOARD", Build.BOARD);
		sub_params.put("BOOTLOADER", Build.BOOTLOADER);
		sub_params.put("BRAND", Build.BRAND);
		sub_params.put("CPU_ABI", Build.CPU_ABI);
		sub_params.put("CPU_ABI2", Build.CPU_ABI2);
		sub_params.put("DEVICE", Build.DEVICE);
		sub_params.put("DISPLAY", Build.DISPLAY);
		sub_params.put("FINGERPRINT", Build.FINGERPRINT);
		sub_params.put("HARDWARE", Build.HARDWARE);
		sub_params.put("HOST", Build.HOST);
		sub_params.put("ID", Build.ID);
		sub_params.put("MANUFACTURER", Build.MANUFACTURER);
		sub_params.put("MODEL", Build.MODEL);
		sub_params.put("PRODUCT", Build.PRODUCT);
		sub_params.put("SERIAL", Build.SERIAL);
		sub_params.put("TAGS", Build.TAGS);
		sub_params.put("TIME", String.valueOf(Build.TIME));
		sub_params.put("TYPE", Build.TYPE);
		sub_params.put("USER", Build.USER);
		
		sub_params.put("VERSION_CODENAME", Build.VERSION.CODENAME);
		sub_params.put("VERSION_INCREMENTAL", Build.VERSION.INCREMENTAL);
		sub_params.put("VERSION_RELEASE", Build.VERSION.RELEASE);
		sub_params.put("VERSION_SDK", Build.VERSION.SDK);
		sub_params.put("VERSION_SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
		try {
			// The nested map becomes one JSON string. If serialization fails, the hardware entry
			// is left out and the report is still sent.
			String hardware = DeserializerUtils.DEFAULT_OBJECT_MAPPER.writeValueAsString(sub_params);
			params.put("hardware", hardware);
		} catch (JsonProcessingException e) {
			// report without hardware info
		}
		
		// Uses the application context from OcherApplication, not the context passed in. Any state
		// other than connected Wi-Fi, including no network at all, is reported as "cellphone".
		if (NetworkUtils.isWifiConnected(OcherApplication.getInstance().getApplicationContext())) {
			params.put("network", "wifi");
		} else {
			params.put("network", "cellphone");
		}
		
        params.put("t", t);
        
        params.put("page", page);
        
        if(time != null){
        	params.put("time",String.valueOf(time));
        }
        
        // params is given both to getApiUrl and to the HttpRequest constructor with "PUT".
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, null, params), "PUT", params);
        
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
	}

	public String getPage() {
		return page;
	}
	
	public String getT() {
		return t;
	}
	
	public Long getTime() {
		return time;
	}


	public void setTime(Long time) {
		this.time = time;
	}

}
