/*
 * Stores one named application setting as a name plus an arbitrary value object, and maps it to
 * and from rows of the settings table. fromCursor builds an instance from a query row,
 * toContentValues produces both columns for an insert, and toUpdateContentValues produces only the
 * value column for rewriting an existing row. The NAME_ constants are the keys callers use as
 * name. The typed getters check the value's runtime class and return null (0 for int) when it
 * differs, so a caller must read with the same type it wrote.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Setting extends Entity implements Serializable {

    /**
     * _NAME and _VALUE are the column names used by COLUMNS, INDEX_COLUMNS, fromCursor and both
     * ContentValues builders, so renaming one changes every read and write of the table.
     */
    public static final String _NAME = "name";

    public static final String _VALUE = "value";

    /**
     * Keys stored in the name column. Changing a key's text leaves rows saved under the old text
     * unreachable through the new constant.
     */
    public static final String NAME_USER = "User";

    public static final String NAME_USER_SERIES = "UserSeries";
    
    public static final String NAME_CHANNEL_NAVIGATION_CACHE_KEY =
            "ChannelNavigationCache";
    
    public static final String NAME_ENABLE_DOWNLOAD = "EnableDownload";

    /**
     * Changing this makes Setting objects serialized earlier fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    public static final String NAME_FIRST_STARTED = "FirstStarted";

    public static final String NAME_HOME_CHANNEL_CACHE_KEY = "HomeChannelCache";
    
    public static final String NAME_HOME_BOARD_BANNER = "Home.Board.Banner";

    public static final String NAME_VIDEO_PLAYER_QUALITY_SELECTION = "VideoPlayer.QualitySelection";
    
    public static final String NAME_HOME_SEARCH_TAB_TAG_GROUPS = "Home.SearchTab.TagGroups";
    
    public static final String NAME_HOME_SEARCH_CONFIG_CATEGORY = "Home.SearchTab.ConfigCategory";
    
    public static final String NAME_HOME_HOME_TAB_SERIES_THIS_YEAR = "Home.HomeTab.SeriesThisYear";
    
    public static final String NAME_HOME_HOME_TAB_SERIES_LAST_YEAR = "Home.HomeTab.SeriesLastYear";
    
    public static final String NAME_HOME_HOME_TAB_SERIES_BEFORE = "Home.HomeTab.SeriesBefore";
    
    public static final String NAME_HOME_HOME_TAB_TAG = "Home.HomeTab.Tag";
    
    public static final String NAME_HOME_HOME_TAB_TAGS = "Home.HomeTab.Tags";
    
    public static final String NAME_HOME_HOME_TAB_CATEGORY = "Home.HomeTab.Cateogry";
    
    public static final String NAME_HOME_HOME_TAB_HOT_TV_PLAY = "Home.HomeTab.HotTvplay";
    
    public static final String NAME_HOME_HOME_TAB_BOTTOM_AD = "HomeActivityListTab.BottomAd";
    
    public static final String NAME_HOME_HOME_TAB_BANNERITEMS = "Home.HomeTab.BannerItems";
    
    public static final String NAME_GESTURE_TIPS = "VideoPlayer.Gesture.Tips";
    
    public static final String NAME_PAGE_ACTIVITY_URL_PATTERN_CACHE = "PageActivity.UrlPatternCache";
    
    public static final String NAME_TOPIC_VOTED = "Topic.Voted";
    
    public static final String NAME_TOPIC_ACTIVITY_VIEWED_COMMENT_COUNT = "TopicActivity.ViewedCommentCount";
    
    public static final String NAME_SERIES_VIEWED_VIDEO_NUMBER = "Series.Viewed.Video.Number";
    
    public static final String NAME_VIDEO_CACHE_FOLDER = "cache/";

    /**
     * Table columns in order; COLUMNS_TYPE gives each column's declaration at the same index.
     */
    public static final String[] COLUMNS = new String[] {
            _NAME,
            _VALUE
    };

    public static final Uri CONTENT_URI = Uri.parse("content://tv.renvalio.android.ocher.data/settings");

    /**
     * Position 0 makes name the text primary key, so each name maps to at most one row.
     */
    public static final String[] COLUMNS_TYPE = new String[] {
            "TEXT PRIMARY KEY",
            "BOLB"
    };

    /**
     * Reads the name and value columns of the row the cursor is on; it does not move the cursor,
     * so the caller positions it first.
     */
    public static Setting fromCursor(Cursor cur) {
        return new Setting(
                DBUtils.getStringFromCursor(cur, _NAME),
                DBUtils.getObjectFromCursor(cur, _VALUE));
    }

    /**
     * A single index, on the name column alone.
     */
    public static final String[][] INDEX_COLUMNS = new String[][] {
            new String[] { _NAME }
    };

    public static final String NAME_DEVICE = "Device";

    public static final String NAME_DEVICE_FIRST_DAY_PLAY_STATED = "DeviceFirstDayPlayStated";

    public static final String NAME_DEVICE_FIRST_USE_TIME = "DeviceFirstUseTime";

    public static final String NAME_DEVICE_NEXT_DAY_STATED = "DeviceNextDayStated";

    public static final String NAME_DEVICE_SPECIFICATION = "DeviceSpecification";

    public static final String NAME_DEVICE_UPDATED_AT = "Device.UpdatedAt";

    public static final String NAME_DOWNLOAD_DOWNLOADING = "Download.Downloading";

    public static final String NAME_DOWNLOAD_FILE = "Download.File";

    public static final String NAME_DOWNLOAD_INFO = "Download.Info";

    public static final String NAME_DOWNLOAD_PAUSING = "Download.Pausing";

    public static final String NAME_DOWNLOAD_URLS = "Download.Urls";

    public static final String NAME_DOWNLOAD_WAITING = "Download.Waiting";

    public static final String NAME_NOTIFICATION_GETUI_CLIENT_ID = "Notification.Getui.ClientId";

    public static final String NAME_NOTIFICATION_UPDATED_AT = "Notification.UpdatedAt";

    public static final String NAME_NOTIFICATION_UPDATED_SERIES_COUNT = "Notification.UpdatedSeriesCount";
    
    public static final String NAME_NOTIFICATION_UPDATED_SERIES_LIST = "Notification.UpdatedSeriesList";

    public static final String NAME_READED_NOTIFICATION_IDS = "Notification.ReadedIds";

    public static final String NAME_SERIES_SEARCH_HISTORY = "SeriesSearchHistory";

    public static final String NAME_SERIES_VIDEO_NPS_SURVEY_CANCELED = "Series.Video.Nps.Survey.Canceled";

    public static final String NAME_SERIES_VIDEO_NPS_SURVEY_DISPLAY_COUNT = "Series.Video.Nps.Survey.Display.Count";

    public static final String NAME_SERIES_VIDEO_NPS_SURVEY_VIEWED = "Series.Video.Nps.Survey.Viewed";

    public static final String NAME_VIDEO_PLAYER_LOG = "VideoPlayerLog";

    public static final String NAME_VIDEO_PLAYER_LOG_ID_LIST = "VideoPlayerLogIdList";

    public static final String NAME_VIDEO_PLAYER_PLAY_RECORD = "VideoPlayer.PlayRecord";
    
    public static final String NAME_BOARD_VIEWED_TOTAL_COUNT = "Board.Viewed.TotalCount";
    
    public static final String NAME_WEB_SHOW_MOVIE_BANNER = "WebShowMovieBanner";

    public static final String TABLE_NAME = "settings";

    public static final String DOWNLOAD_APK_ID = "Apk.Id";

    private String name;

    /**
     * Holds any object; the typed getters below test its runtime class and never convert it.
     */
    private Object value;

    /**
     * Both fields start null until set through the setters.
     */
    public Setting() {
        init(null, null);
    }

    public Setting(String name, Object value) {
        init(name, value);
    }

    /**
     * Returns null, not false, when the value is missing or not a Boolean, so unboxing the result
     * without a null check throws NullPointerException.
     */
    public Boolean getBooleanValue() {
        return (value instanceof Boolean) ? (Boolean) value : null;
    }

    /**
     * Falls back to 0, so a stored 0 and a missing or non-Integer value look the same; for
     * example, a stored Long 5L reads as 0 here.
     */
    public int getIntValue() {
        return (value instanceof Integer) ? (Integer) value : 0;
    }

    /**
     * The cast returns the stored list itself, not a copy, so changes made through it alter this
     * setting's value.
     */
    public List<?> getListValue() {
        return (value instanceof List<?>) ? (List<?>) value : null;
    }

    /**
     * Only an exact Long matches: a value stored as Integer 5 reads as null here, while
     * getIntValue returns 5.
     */
    public Long getLongValue() {
        return (value instanceof Long) ? (Long) value : null;
    }

    public Map<?, ?> getMapValue() {
        return (value instanceof Map<?, ?>) ? (Map<?, ?>) value : null;
    }

    public String getName() {
        return name;
    }

    public String getStringValue() {
        return (value instanceof String) ? (String) value : null;
    }

    public Object getValue() {
        return value;
    }

    private void init(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public ContentValues toContentValues() {
        // Capacity 2 matches the two entries put below.
        ContentValues ret = new ContentValues(2);

        DBUtils.putNotNull(ret, _NAME, name);
        DBUtils.putObject(ret, _VALUE, value);

        return ret;
    }

    @Override
    public ContentValues toUpdateContentValues() {
        // Only the value column is put, so an update built from this never rewrites name, the
        // primary key.
        ContentValues ret = new ContentValues(1);

        DBUtils.putObject(ret, _VALUE, value);

        return ret;
    }
}
