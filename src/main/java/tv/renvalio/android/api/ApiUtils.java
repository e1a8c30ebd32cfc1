package tv.renvalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import tv.renvalio.android.data.ApiErrorMessage;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Device;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.ocher.R;

/**
 * Builds signed api URLs, runs requests and turns answers into ApiCallResponses, and keeps the
 * server's record of this device.
 *
 * Every URL carries the caller's parameters plus appKey and appVersion (the AppKey and
 * AppVersion string resources) and deviceId (the server's id of this device), then "sign": the
 * lower-case hex MD5 of all those parameters and any body parameters, sorted by name and joined
 * as name=value with '&' (raw, not URL-encoded), followed by the AppKey string. Null values are
 * left out everywhere.
 */
public class ApiUtils {

	private static final String PARAM_APP_KEY = "appKey";

	private static final String PARAM_APP_VERSION = "appVersion";

	private static final String PARAM_DEVICE_ID = "deviceId";

	private static final String PARAM_CLIENT_ID = "clientId";

	private static final String PARAM_SIGN = "sign";

	private ApiUtils() {
	}

	public static String getApiUrl(Context context, String url, SortedMap<String, String> params) {
		return getApiUrl(context, url, params, null, true);
	}

	/**
	 * For requests with a form body: bodyParams are signed too but stay out of the URL.
	 */
	public static String getApiUrl(Context context, String url, SortedMap<String, String> params,
			SortedMap<String, String> bodyParams) {
		return getApiUrl(context, url, params, bodyParams, true);
	}

	/**
	 * With registerDevice false (the device registration itself) no device is registered to get
	 * an id: the stored device's id is sent when there is one, and with it the push client id
	 * when one is stored, so the server can update its record of this device.
	 */
	public static String getApiUrl(Context context, String url, SortedMap<String, String> params,
			boolean registerDevice) {
		return getApiUrl(context, url, params, null, registerDevice);
	}

	private static String getApiUrl(Context context, String url, Map<String, String> params,
			Map<String, String> bodyParams, boolean registerDevice) {
		String appKey = context.getString(R.string.AppKey);

		TreeMap<String, String> query = new TreeMap<String, String>();
		putAllNotNull(query, params);
		query.put(PARAM_APP_KEY, appKey);
		query.put(PARAM_APP_VERSION, context.getString(R.string.AppVersion));
		if (registerDevice) {
			putNotNull(query, PARAM_DEVICE_ID, getDeviceId(context));
		} else {
			Device device = getStoredDevice();
			if (device != null) {
				putNotNull(query, PARAM_DEVICE_ID, device.getId());
			}
			Setting clientId = DataMgr.getInstance().getSetting(
					Setting.NAME_NOTIFICATION_GETUI_CLIENT_ID);
			if (clientId != null) {
				putNotNull(query, PARAM_CLIENT_ID, clientId.getStringValue());
			}
		}

		TreeMap<String, String> signed = new TreeMap<String, String>(query);
		putAllNotNull(signed, bodyParams);

		StringBuilder builder = new StringBuilder(url);
		char separator = url.indexOf('?') == -1 ? '?' : '&';
		for (Map.Entry<String, String> entry : query.entrySet()) {
			builder.append(separator).append(encode(entry.getKey())).append('=')
					.append(encode(entry.getValue()));
			separator = '&';
		}
		builder.append(separator).append(PARAM_SIGN).append('=').append(sign(signed, appKey));
		return builder.toString();
	}

	/**
	 * Runs the request on the calling thread. A 2xx answer is read into clazz (an empty body
	 * gives a success without data); any other answer, or none, is a failure whose error message
	 * is an ApiErrorMessage with a non-null error and message.
	 */
	public static <T> ApiCallResponse<T> getApiCallResponseByHttpRequest(Context context,
			AbsApi<T> api, HttpRequest request, Class<T> clazz) {
		ApiCallResponse<T> response = new ApiCallResponse<T>(api);
		try {
			HttpRequest.Response httpResponse = request.execute();
			if (httpResponse.isSuccessful()) {
				if (!TextUtils.isEmpty(httpResponse.getBody().trim())) {
					response.setData(DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(
							httpResponse.getBody(), clazz));
				}
				response.setSucceeded(true);
			} else {
				response.setErrorMessage(readErrorMessage(httpResponse));
			}
		} catch (IOException e) {
			response.setErrorMessage(newErrorMessage(e.toString()));
		}
		return response;
	}

	/**
	 * The server's id of this device. When no device is stored yet, the device is registered
	 * first, synchronously (so not on the main thread). Null when that fails.
	 */
	public static synchronized String getDeviceId(Context context) {
		Device device = getStoredDevice();
		if (device == null || TextUtils.isEmpty(device.getId())) {
			device = registerDevice(context);
		}
		return device == null ? null : device.getId();
	}

	/**
	 * Registers the device again (for example after the push client id changed) and stores the
	 * answer. Synchronous.
	 */
	public static synchronized void updateDeviceWithApiCall(Context context) {
		registerDevice(context);
	}

	private static Device registerDevice(Context context) {
		ApiCallResponse<Device> response = new DeviceRegisterApi().call(context);
		Device device = null;
		if (response != null && response.isSucceeded() && response.getData() != null) {
			device = response.getData();
			DataMgr.getInstance().updateSetting(new Setting(Setting.NAME_DEVICE, device));
			DataMgr.getInstance().updateSetting(
					new Setting(Setting.NAME_DEVICE_UPDATED_AT, System.currentTimeMillis()));
		}
		return device;
	}

	private static Device getStoredDevice() {
		Setting setting = DataMgr.getInstance().getSetting(Setting.NAME_DEVICE);
		return (setting != null && setting.getValue() instanceof Device)
				? (Device) setting.getValue() : null;
	}

	private static ApiErrorMessage readErrorMessage(HttpRequest.Response httpResponse) {
		ApiErrorMessage errorMessage = null;
		try {
			errorMessage = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(
					httpResponse.getBody(), ApiErrorMessage.class);
		} catch (IOException e) {
			// not the server's error body: described by the status below
		}
		if (errorMessage == null || errorMessage.getError() == null
				|| errorMessage.getError().getMessage() == null) {
			errorMessage = newErrorMessage("HTTP " + httpResponse.getStatusCode());
		}
		return errorMessage;
	}

	private static ApiErrorMessage newErrorMessage(String message) {
		ApiErrorMessage.Error error = new ApiErrorMessage.Error();
		error.setMessage(message);
		ApiErrorMessage errorMessage = new ApiErrorMessage();
		errorMessage.setError(error);
		return errorMessage;
	}

	private static String sign(SortedMap<String, String> params, String appKey) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(entry.getKey()).append('=').append(entry.getValue());
		}
		text.append(appKey);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16))
						.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void putAllNotNull(Map<String, String> target, Map<String, String> source) {
		if (source == null) {
			return;
		}
		for (Map.Entry<String, String> entry : source.entrySet()) {
			putNotNull(target, entry.getKey(), entry.getValue());
		}
	}

	private static void putNotNull(Map<String, String> target, String key, String value) {
		if (value != null) {
			target.put(key, value);
		}
	}
}
