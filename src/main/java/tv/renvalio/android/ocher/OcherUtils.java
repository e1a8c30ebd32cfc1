package tv.renvalio.android.ocher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;
import com.usepropeller.routable.Router;

import in.renvalio.peterson.misc.ApplicationUtils;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.AppInstallConfigItem;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.deserializer.DeserializerUtils;

public final class OcherUtils {
    /**
     * Reads a comma-separated list of names from the online configuration. It keeps each name that
     * resolves as an intent action or a package and whose package info can be loaded, as
     * "name_versionName", e.g. "com.a.b_1.2". Entries whose package lookup throws are left out.
     */
    public static List<String> checkInstalledAppsByUmengConfiguration(Context context) {
        String checkingListStr = MobclickAgent.getConfigParams(context, Config.UMENG_KEY_INSTALLED_APPS_CHECKING_LIST);
        String[] checkingList = checkingListStr.split(",");

        List<String> installedApps = new ArrayList<String>();
        for (String aChecking : checkingList) {
            if (ApplicationUtils.isIntentAvailable(context, aChecking)
                    || ApplicationUtils.isPackageAvailable(context, aChecking)) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(aChecking,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (packageInfo != null) {
                    String versionName = packageInfo.versionName;
                    String installedApp = new StringBuilder(aChecking).append("_")
                            .append(versionName).toString();
                    installedApps.add(installedApp);
                }
            }
        }

        return installedApps;
    }

    /**
     * Deserializes the configured JSON array with Jackson. It returns null when parsing or mapping
     * fails; callers must check for null.
     */
    public static AppInstallConfigItem[] getAppInstallConfig(Context context) {
        String appInstallConfigStr = MobclickAgent.getConfigParams(context.getApplicationContext(),
                Config.UMENG_KEY_APP_INSTALL_CONFIG);

        AppInstallConfigItem[] result = null;
        try {
            result = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(appInstallConfigStr,
                    AppInstallConfigItem[].class);
        } catch (JsonParseException exception) {
            exception.printStackTrace();
        } catch (JsonMappingException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null when no case applies: unknown schemes, unresolved names, classes outside
     * BaseActivity, and unmatched routes.
     */
    public static Intent getIntentFromUrl(Context context, String url) {
        Intent intent = null;

        if (url.startsWith("http://") || url.startsWith("https://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.startsWith("intent://")) {
            final int INTENT_PREFIX_LEN = "intent://".length();
            int firstSlashIndex = url.indexOf('/', INTENT_PREFIX_LEN);
            int queryIndex = url.indexOf('?', INTENT_PREFIX_LEN);
            if (queryIndex != -1 && (firstSlashIndex == -1 || queryIndex < firstSlashIndex)) {
                firstSlashIndex = queryIndex;
            }
            if (firstSlashIndex == -1) {
                firstSlashIndex = url.length();
            }

            String intentName = url.substring(INTENT_PREFIX_LEN, firstSlashIndex);
            Map<String, List<String>> queryParams = NetworkUtils.getQueryParams(url);

            // Names under this app's package are loaded as classes and launched explicitly, but
            // only when they extend BaseActivity.
            if (intentName.startsWith(context.getPackageName())) {
                try {
                    Class<?> intentClass = Class.forName(intentName);

                    if (BaseActivity.class.isAssignableFrom(intentClass)) {
                        intent = new Intent(context, intentClass);

                        // Only single-valued query parameters become string extras; a name
                        // repeated in the query is dropped.
                        for (Map.Entry<String, List<String>> pairs : queryParams.entrySet()) {
                            if (pairs.getValue().size() == 1) {
                                intent.putExtra(pairs.getKey(), pairs.getValue().get(0));
                            }
                        }
                    }
                } catch (ClassNotFoundException exception) {
                    exception.printStackTrace();
                }
            } else if (ApplicationUtils.isIntentAvailable(context, intentName)) {
                intent = new Intent(intentName);

                for (Map.Entry<String, List<String>> pairs : queryParams.entrySet()) {
                    if (pairs.getValue().size() == 1) {
                        intent.putExtra(pairs.getKey(), pairs.getValue().get(0));
                    }
                }
            } else if (ApplicationUtils.isPackageAvailable(context, intentName)) {
                // For a bare package, a VIEW intent is limited to that package. The first "uri"
                // parameter becomes its data, and it starts in a new task.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage(intentName);

                List<String> uris = queryParams.get("uri");
                if (uris != null && uris.size() > 0) {
                    intent.setData(Uri.parse(uris.get(0)));
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else if (url.startsWith("renvalio://")) {
            final String OCHER_PREFIX = "renvalio://";
            final int ROUTER_URL_PATH_START_INDEX = OCHER_PREFIX.length();

            try {
                intent = Router.sharedRouter().intentFor(context, url.substring(ROUTER_URL_PATH_START_INDEX));
            } catch (Router.RouteNotFoundException e) {
            }
        }

        return intent;
    }

    /**
     * Integer division truncates: 2999 gives "2999", 3000 gives "3 k", and 12345 gives "12 k".
     */
    public static String humanReadableNumber(int num) {
        return (num < 3000) ? String.valueOf(num) : (String.valueOf(num / 1000) + " k");
    }

    /**
     * Both managers get the application context, whatever context the caller passes.
     */
    public static void initManagers(Context context) {
        NetworkMgr.init(context.getApplicationContext());
        DataMgr.init(context.getApplicationContext());
    }

    @SuppressLint("InlinedApi")
    public static void openUrl(final Activity activity, final String url) {
        Intent intent = getIntentFromUrl(activity.getApplicationContext(), url);

        if (intent != null) {
            activity.startActivity(intent);
        } else {
            // With no intent, at most one prompt is shown, for the first config item whose prefix
            // starts the URL. When the config is missing or nothing matches, nothing happens.
            AppInstallConfigItem[] appInstallConfigItems = getAppInstallConfig(activity);

            if (appInstallConfigItems != null) {
                for (final AppInstallConfigItem configItem : appInstallConfigItems) {
                    if (url.startsWith(configItem.getUrlPrefix())) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(
                                activity, android.R.style.Theme_DeviceDefault_Dialog));

                        alert.setTitle(configItem.getName());
                        alert.setMessage(configItem.getMessage());
                        // Confirming opens the item's install URL with a VIEW intent; cancelling
                        // just dismisses.
                        alert.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(configItem.getInstallUrl()));
                                activity.startActivity(intent);
                            }
                        });
                        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                        alert.show();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds one inflated row per four tags, up to limit tags. With 6 tags and limit 10, the first
     * row is full and the second fills two buttons and makes the other two invisible. INVISIBLE
     * rather than GONE keeps the remaining buttons at their row positions.
     */
    public static void renderTagList(LayoutInflater inflater, ViewGroup viewGroup, List<String> tags,
                                     int limit, final View.OnClickListener tagOnClickListener) {
        // The bound is checked only on the first slot of each row; each later slot repeats both
        // checks before reading tags.
        for (int i = 0; i < tags.size() && i < limit; i += 4) {
            View tagsLine = inflater.inflate(R.layout.tag_buttons_line, null);
            viewGroup.addView(tagsLine);

            Button button1 = (Button) tagsLine.findViewById(R.id.Button1);
            button1.setText(tags.get(i));
            button1.setOnClickListener(tagOnClickListener);

            if (i + 1 < tags.size() && i + 1 < limit) {
                Button button2 = (Button) tagsLine.findViewById(R.id.Button2);
                button2.setText(tags.get(i + 1));
                button2.setOnClickListener(tagOnClickListener);
            } else {
                tagsLine.findViewById(R.id.Button2).setVisibility(View.INVISIBLE);
            }

            if (i + 2 < tags.size() && i + 2 < limit) {
                Button button3 = (Button) tagsLine.findViewById(R.id.Button3);
                button3.setText(tags.get(i + 2));
                button3.setOnClickListener(tagOnClickListener);
            } else {
                tagsLine.findViewById(R.id.Button3).setVisibility(View.INVISIBLE);
            }

            if (i + 3 < tags.size() && i + 3 < limit) {
                Button button4 = (Button) tagsLine.findViewById(R.id.Button4);
                button4.setText(tags.get(i + 3));
                button4.setOnClickListener(tagOnClickListener);
            } else {
                tagsLine.findViewById(R.id.Button4).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns 0 when no time has been recorded. The stored data is cast to Long, matching what
     * recordFirstUseTime saves.
     */
    public static long getFirstUseTime() {
        CachedData cachedData = CachedData.readFromDatabase("DeviceFirstUseTime");

        return (cachedData == null) ? 0 : (Long) cachedData.getData();
    }

    /**
     * Each call overwrites the stored value under the same key with the current time in
     * milliseconds.
     */
    public static void recordFirstUseTime() {
        CachedData cachedData = new CachedData();
        cachedData.setData(System.currentTimeMillis());
        cachedData.setUpdatedAt(System.currentTimeMillis());

        cachedData.save(DataMgr.getInstance(), "DeviceFirstUseTime");
    }

    public static boolean hasMeizuSmartBar() {
        boolean result;

        try {
            // Build.hasSmartBar is looked up by reflection and called as a static method. Any
            // failure, including its absence, falls through to the device name check.
            Method method = Class.forName("android.os.Build").getMethod("hasSmartBar");

            result = (Boolean) method.invoke(null);
        } catch (Exception e) {
            // In the fallback, only device "mx2" yields true; every other device yields false.
            if (Build.DEVICE.equals("mx2")) {
                result = true;
            } else if (Build.DEVICE.equals("mx") || Build.DEVICE.equals("m9")) {
                result = false;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Takes its context from the application instance, so it must run after
     * OcherApplication.onCreate has set that instance.
     */
    public static void registerRouter() {
        Router.sharedRouter().setContext(OcherApplication.getInstance().getApplicationContext());
        Router.sharedRouter().map("topic/:topicID", TopicActivity.class);
        Router.sharedRouter().map("series/:seriesId", SeriesActivity.class);
        Router.sharedRouter().map("tag/:tagId", TagActivity.class);
        Router.sharedRouter().map("user/:userId", UserProfileActivity.class);
        Router.sharedRouter().map("channel/:channelId/:title", ChannelActivity.class);
        Router.sharedRouter().map("series_search/:title/:keyword/:tagName/:excludedTagName/:excludedId/:filter[tagName]", SearchActivity.class);
        // Both web_page patterns map to PageActivity, so URLs with or without the pageJumpInside
        // segment open it.
        Router.sharedRouter().map("web_page/:title/:pageUrl/:pageJumpInside/", PageActivity.class);
        Router.sharedRouter().map("web_page/:title/:pageUrl", PageActivity.class);
        Router.sharedRouter().map("user_series_album/:userSeriesAlbumId", UserSeriesAlbumActivity.class);
        Router.sharedRouter().map("channel_navigation/", ChannelNavigationActivity.class);
        Router.sharedRouter().map("user_series_album_comment/:userSeriesAlbumId", UserSeriesAlbumCommentActivity.class);
        Router.sharedRouter().map("topic_list/:title/:board_id", SeriesTopicListActivity.class);
        Router.sharedRouter().map("web_show_movie/", WebShowMovieActivity.class);
    }
}
