package tv.renvalio.android.ocher;

/**
 * Holds only compile-time constants, so branches on the boolean flags are fixed at build time.
 */
public final class Config {
  public static final String UMENG_KEY_ABOUT_US_URL_ORIGINAL = "ABOUT_US_URL_ORIGINAL";
  public static final String UMENG_KEY_PLAY_IN_APP_ORIGINAL = "PLAY_IN_APP_ORIGINAL";
  public static final String UMENG_KEY_WEIBO_SHARING_APP_ORIGINAL = "WEIBO_SHARING_APP_ORIGINAL";
  public static final String UMENG_KEY_WEIBO_SHARING_SERIES_ORIGINAL = "WEIBO_SHARING_SERIES_ORIGINAL";
  /**
   * The name says TAG but the value is the HUOLIST key. UMENG_KEY_WEIBO_SHARING_TAG below holds
   * the same string.
   */
  public static final String UMENG_KEY_WEIBO_SHARING_TAG_ORIGINAL = "WEIBO_SHARING_HUOLIST_ORIGINAL";

  // Whether to add shortcut verification at first start
  public final static boolean ADD_SHORTCUT_VERIFICATION_AT_FIRST_START = true;

  // Whether to enable title be shared when like button of tag activity is clicked.
  public final static boolean TAG_ACTIVITY_LIKE_BUTTON_SHARING = true;
  public final static int TAG_ACTIVITY_VOTE_BUTTON_COLOR = 2;

  // Whether to enable event tracking
  public final static boolean LEWA_EVENT_TRACKING = false;

  // Series activity configurations
  public final static int SERIES_ACTIVITY_FOLLOW_BUTTON_COLOR = 2;
  public final static int SERIES_ACTIVITY_PLAY_BUTTON_COLOR = 2;

  // Configs for settings activity
  public final static String SETTINGS_ABOUT_US_TEXT = "关于我们";

  public final static boolean SETTINGS_ACTIVITY_SHOW_APPS = true;
  /**
   * This holds the same string as UMENG_KEY_ABOUT_US_URL_ORIGINAL, so both names read one
   * parameter. The PLAY_IN_APP and WEIBO_SHARING pairs below repeat this pattern.
   */
  public static final String UMENG_KEY_ABOUT_US_URL = "ABOUT_US_URL_ORIGINAL";
  // Configuration key for checking installed apps.
  public static final String UMENG_KEY_APP_INSTALL_CONFIG = "APP_INSTALL_CONFIG";
  // Configurations to support parsing installed apps' package names
  public static final String UMENG_KEY_INSTALLED_APPS_CHECKING_LIST = "INSTALLED_APPS_CHECKING_LIST";

  // Configurations to support SearchActivity.
  public static final String UMENG_KEY_PLAY_IN_APP = "PLAY_IN_APP_ORIGINAL";
  public static final String UMENG_KEY_SEARCH_REDIRECT_APP_URL = "SEARCH_REDIRECT_APP_URL";
  public static final String UMENG_KEY_SEARCH_REDIRECT_APP_NAME = "SEARCH_REDIRECT_APP_NAME";

  public static final String UMENG_KEY_WEIBO_SHARING_APP = "WEIBO_SHARING_APP_ORIGINAL";
  public static final String UMENG_KEY_WEIBO_SHARING_TAG = "WEIBO_SHARING_HUOLIST_ORIGINAL";
  public static final String UMENG_KEY_WEIBO_SHARING_SERIES = "WEIBO_SHARING_SERIES_ORIGINAL";
  public static final String UMENG_KEY_WX_CONTENT_TITLE = "WX_CONTENT_TITLE";
}
