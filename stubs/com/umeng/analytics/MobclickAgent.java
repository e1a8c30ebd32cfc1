// Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics; the served releases
// lack onError, getConfigParams and updateOnlineConfig, and the real one reports to Umeng's
// servers). Session and error reporting do nothing. The online configuration parameters come from
// a settings file that the run may give: a Java properties file (read as UTF-8) whose path is the
// system property "umeng.config", e.g. -Dumeng.config=/path/umeng.properties with lines such as
// INSTALLED_APPS_CHECKING_LIST=com.example.a,com.example.b
// A key that is not there (or no file) gives "", as the SDK did for parameters it had not received.
package com.umeng.analytics;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class MobclickAgent {

    /** Names the properties file that holds the online configuration parameters. */
    private static final String CONFIG_FILE_PROPERTY = "umeng.config";

    public static void onError(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void updateOnlineConfig(Context context) {
    }

    public static String getConfigParams(Context context, String key) {
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        if (path == null || path.length() == 0) {
            return "";
        }
        Properties properties = new Properties();
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
            properties.load(reader);
        } catch (IOException e) {
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return properties.getProperty(key, "");
    }
}
