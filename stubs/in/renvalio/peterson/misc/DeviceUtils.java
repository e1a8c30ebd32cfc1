// Stand-in for the maker's own library in.renvalio.peterson (not served by any registry):
// a small working replacement with only the members the app calls.
package in.renvalio.peterson.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The hardware side of the device (not the server's device record).
 */
public class DeviceUtils {

	private static final String PREFS_NAME = "in.renvalio.peterson.DeviceUtils";

	private static final String PREF_GENERATED_ID = "GeneratedDeviceId";

	private DeviceUtils() {
	}

	/**
	 * True when the system gives this device an id (Settings.Secure.ANDROID_ID).
	 */
	public static boolean couldGetDeviceId(Context context) {
		return !TextUtils.isEmpty(getSystemDeviceId(context));
	}

	/**
	 * The system id when there is one; otherwise a random id made on first use and kept in this
	 * library's preferences, so it stays the same for this installation.
	 */
	public static synchronized String getDeviceId(Context context) {
		String id = getSystemDeviceId(context);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		id = preferences.getString(PREF_GENERATED_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString(PREF_GENERATED_ID, id).commit();
		}
		return id;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	private static String getSystemDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
}
