package tv.renvalio.android.misc;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

/**
 * Reads Umeng online config values.
 */
public class UmengUtils {

    /**
     * The online value of key, or defaultValue when Umeng has none (an empty value).
     */
    public static String getStringValue(Context context, String key, String defaultValue) {
        String value = MobclickAgent.getConfigParams(context, key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }
}
