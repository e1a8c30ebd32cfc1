/*
 * Reports a download event for one or more videos with a POST request. The caller builds it with
 * an event type, then sets the video ids and, for failures, a category, which starts as
 * errorUnknown. call sends nothing and returns null unless the type is non-empty and at least one
 * video id is set. Otherwise it gathers device build properties, encodes the ids and those
 * properties as JSON strings, adds the network kind, type and category, and has ApiUtils map the
 * response to an Activity.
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

public class VideoDownloadReportApi extends AbsApi<Activity> {
	private static final String URL = "http://api.service.example/app_api/v1/video/download_report";
	private static final long serialVersionUID = 1L;
	
	/**
	 * These are the values for the type constructor argument, sent unchanged as the type
	 * parameter.
	 */
	public static final String TYPE_DOWNLOAD_START = "downloadStart";
	public static final String TYPE_DOWNLOAD_FAIL = "downloadFail";
	public static final String TYPE_DOWNLOAD_SUCCESS = "downloadSuccess";
	
	/**
	 * These are the values for setCategory, sent as the category parameter. Because the
	 * constructor sets errorUnknown, every report carries a category, even start and success
	 * events.
	 */
	public static final String CATEGORY_ERROR_UNKNOWN = "errorUnknown";
	public static final String CATEGORY_ERROR_CANT_PARSE_URL_FROM_WEB = "errorCantParseUrl";
	public static final String CATEGORY_ERROR_TOO_MANY_REDIRECTION = "errorTooManyRedirection";
    public static final String CATEGORY_ERROR_IO_ERROR = "errorIoError";
    public static final String CATEGORY_ERROR_NETWORK = "errorNetwork";
    public static final String CATEGORY_ERROR_NO_MEMORY = "errorNoMemory";
    public static final String CATEGORY_ERROR_CREATE_FOLDER_FAILED = "errorCreateFolder";
    public static final String CATEGORY_ERROR_GET_PARSE_JAVASCRIPT = "errorGetParseJavascript";
    public static final String CATEGORY_ERROR_FILE_ALREADY_EXIST = "errorFileAlreadyExist";
    public static final String CATEGORY_ERROR_NOT_INITED = "errorNotInited";

	private final String type;
	private String category;
	private String[] videoIds;
	
	public VideoDownloadReportApi(String type) {
		this.type = type;
		this.category = CATEGORY_ERROR_UNKNOWN;
	}

	@Override
	public ApiCallResponse<Activity> call(Context context) {
		ApiCallResponse<Activity> response = null;
		// This one guard covers both a null array and an empty one, so setVideoIds(new String[0])
		// also yields a null response.
		if (!TextUtils.isEmpty(type) && videoIds != null && videoIds.length != 0) {
			TreeMap<String, String> params = new TreeMap<String, String>();
			
			// The properties go into a separate map so they can be encoded as one JSON object
			// under a single hardwareParams key. TreeMap keeps its keys sorted, so the object
			// lists them alphabetically.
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
	        hardwareParams.put("TIME", String.valueOf(Build.TIME));
	        hardwareParams.put("TYPE", Build.TYPE);
	        hardwareParams.put("USER", Build.USER);
	        hardwareParams.put("VERSION_CODENAME", Build.VERSION.CODENAME);
	        hardwareParams.put("VERSION_INCREMENTAL", Build.VERSION.INCREMENTAL);
	        hardwareParams.put("VERSION_RELEASE", Build.VERSION.RELEASE);
	        hardwareParams.put("VERSION_SDK", Build.VERSION.SDK);
	        hardwareParams.put("VERSION_SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
	        
	        try {
				// videoIds is sent as a JSON array string, so {"a","b"} becomes ["a","b"].
				params.put("videoIds", DeserializerUtils.DEFAULT_OBJECT_MAPPER.writeValueAsString(videoIds));
		        params.put("hardwareParams", DeserializerUtils.DEFAULT_OBJECT_MAPPER.writeValueAsString(hardwareParams));
			} catch (JsonProcessingException e) {
			}
	        
	        // The wifi check uses the application context from OcherApplication, not the context
	        // passed to call.
	        if (NetworkUtils.isWifiConnected(OcherApplication.getInstance().getApplicationContext())) {
	        	params.put("network", "wifi");
	        } else {
	        	params.put("network", "cellphone");
	        }
			
			params.put("type", this.type);
			params.put("category", this.category);
			// The same params map is given both to ApiUtils.getApiUrl and to the request as its
			// POST body.
			HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, null, params), "POST", params);
			response = ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
		}
		// This is null when the guard above failed, so callers must check it before using the
		// result.
		return response;
	}

	public String getCategory() {
		return category;
	}
	
	public String getType() {
		return type;
	}

	public String[] getVideoIds() {
		return videoIds;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setVideoIds(String[] videoIds) {
		this.videoIds = videoIds;
	}

}
