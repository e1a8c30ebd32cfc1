/*
 * Fetches one configuration entry by id and parses the reply into whatever class the caller
 * supplies, so one request class serves many config shapes. The config id goes into the path, and
 * an optional fields value is added as a query parameter. The public constants are the ids that
 * callers pass in.
 */
package tv.renvalio.android.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class ConfigShowApi<T> extends AbsApi<T> {

	private static final String URL = "http://api.example/coral_api/config/:configId";

	private static final long serialVersionUID = 1L;

    /**
     * After substitution, an id that contains a slash, such as the search one, adds a further path
     * segment because the id is inserted as-is.
     */
    public static final String CONFIG_ID_HOME_RECOMMEND = "featured_series";
    public static final String CONFIG_ID_HOME_BANNERS = "home_banners";
    public static final String CONFIG_ID_PROMOTED_APPS = "promoted_apps";
    public static final String CONFIG_ID_SEARCH = "search/tag_name";
    public static final String CONFID_ID_HOME_HOT_IMAGE = "";
    public static final String CONFIG_ID_TOPIC_FORUMS = "topic_forums";
    public static final String CONFIG_ID_URL_PATTERN = "url_pattern";
    public static final String CONFIG_ID_FEATURE = "feature";
    public static final String CONFIG_ID_SCORE_ARCHIVE_WORDING = "score_archive_wording";
    public static final String CONFIG_ID_SEARCH_CATEGORIES = "search_categories";
    public static final String CONFIG_ID_HOME_SEARCH = "home_misc_entrance";
    public static final String CONFIG_ID_HOME_ENTRANCE = "home_entrance";
    public static final String CONFIG_ID_WEB_SHOW_MOVIE_BANNERS = "web_show_movie_banners";
    public static final String CONFIG_ID_VIDEO_PLAY_NPS_SURVEY = "video_player_nps_survey_with_version";

    /**
     * This class is handed to ApiUtils as the parse target, which is what lets T differ for each
     * config id.
     */
    private final Class<T> clazz;
	private final String configId;
	private String fields;
	
	public ConfigShowApi(Class<T> clazz, String configId) {
		this.clazz = clazz;
		this.configId = configId;
	}

	@Override
	public ApiCallResponse<T> call(Context context) {
		String configId_placehold = ":configId";
		String requestURL = URL.replace(configId_placehold, this.getConfigId());

        TreeMap<String, String> params = new TreeMap<String, String>();
        // Both null and the empty string leave out the fields key, so setField("") behaves the
        // same as never calling it.
        if (null != this.fields && !"".equals(this.fields)) {
            params.put("fields", this.fields);
        }

		HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context, requestURL, params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, httpRequest, this.clazz);
	}

	public Class<T> getClazz() {
		return clazz;
	}

	public String getConfigId() {
		return configId;
	}

    /**
     * The accessor names are singular, but they read and write the single fields string that call
     * sends as the fields parameter.
     */
    public String getField() {
        return fields;
    }

    public void setField(String fields) {
        this.fields = fields;
    }
}
