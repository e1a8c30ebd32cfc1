/*
 * Array form of the single-config request: it uses the same path template and the same optional
 * fields parameter, but the caller supplies an array class. The reply is therefore parsed as T[],
 * which fits the list-request base type. Its constants overlap those of the single form and add
 * ids for board banners and home bottom ads.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class ConfigShowListApi<T> extends AbsListApi<T> {

	private static final String URL = "http://api.example/coral_api/config/:configId";

	private static final long serialVersionUID = 1L;

    public static final String CONFIG_BOARD_BANNERS = "board_banners";
    public static final String CONFIG_HOME_BOTTOM_ADS = "home_bottom_ads";
	public static final String CONFIG_ID_FEATURE = "feature";
	public static final String CONFIG_ID_HOME_BANNERS = "home_banners";
	public static final String CONFIG_ID_PROMOTED_APPS = "promoted_apps";
	public static final String CONFIG_ID_SEARCH = "search/tag_name";
	public static final String CONFIG_ID_HOME_HOT_IMAGE = "";
	public static final String CONFIG_ID_SEARCH_CATEGORIES = "search_categories";

	/**
	 * This must be an array class, such as Foo[].class, so that it matches the T[] that call
	 * returns.
	 */
	private final Class<T[]> clazz;
	private final String configId;
    private String fields;
	
	public ConfigShowListApi(Class<T[]> clazz, String configId) {
		this.clazz = clazz;
		this.configId = configId;
	}

	@Override
	public ApiCallResponse<T[]> call(Context context) {
		String configId_placehold = ":configId";
		String requestURL = URL.replace(configId_placehold, this.getConfigId());

        // The inherited offset and limit are never added here, so paging settings have no effect
        // on this request.
        TreeMap<String, String> params = new TreeMap<String, String>();
        // A null or empty fields string sends no fields key, as in the single-config form.
        if (null != this.fields && !"".equals(this.fields)) {
            params.put("fields", this.fields);
        }

		HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context, requestURL, params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, httpRequest, this.clazz);
	}

	public Class<T[]> getClazz() {
		return clazz;
	}

	public String getConfigId() {
		return configId;
	}

    public String getField() {
        return fields;
    }

    public void setField(String fields) {
        this.fields = fields;
    }
}
