/*
 * Offers a launcher shortcut for the app and records two flags in one private SharedPreferences
 * file: whether the shortcut was offered and whether it was added. showDialog asks the user and
 * sets the offered flag as soon as the dialog is shown. Only the positive button calls
 * addShortCut, which sends the INSTALL_SHORTCUT broadcast unless the added flag is already true.
 * Both flags default to false.
 */
package tv.renvalio.android.misc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;

import tv.renvalio.android.ocher.R;

@SuppressWarnings("deprecation")
public final class ShortcutUtils {
    /**
     * These keys live in the PREF_NAME_SHORTCUT file. Renaming a key makes its flag read as false
     * again on devices that stored the old one.
     */
    private static final String PREF_KEY_SHORTCUT_HAS_ADDED = "PREF_KEY_SHORTCUT_HAS_ADDED";
    private static final String PREF_KEY_SHORTCUT_HAS_REQUIRED = "PREF_KEY_SHORTCUT_HAS_REQUIRED";
    private static final String PREF_NAME_SHORTCUT = "PREF_NAME_SHORTCUT";

    /**
     * Returns early once the added flag is true, so repeated calls send the broadcast only once
     * unless the flag is reset. The flag is set right after sending, with no confirmation that any
     * launcher handled the broadcast.
     */
    public static void addShortCut(Context context, String launchActivityName,
            int drawableIconId) {
        if (hasAddedShortcut(context)) {
            return;
        }
        String appName = context.getString(R.string.AppName);

        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        // A false "duplicate" extra asks the launcher not to create a second shortcut with the
        // same name.
        shortcut.putExtra("duplicate", false);
        Intent shortcutIntent = new Intent();

        // The shortcut opens launchActivityName in this package as a MAIN/LAUNCHER intent, so the
        // name must be the full class name of an activity in this app.
        ComponentName comp = new ComponentName(context.getPackageName(), launchActivityName);
        shortcutIntent.setComponent(comp).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        Parcelable icon = Intent.ShortcutIconResource.fromContext(context, drawableIconId);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        context.sendBroadcast(shortcut);
        setHasAddedShortcut(context, true);
    }

    public static boolean hasAddedShortcut(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME_SHORTCUT, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_KEY_SHORTCUT_HAS_ADDED, false);
    }

    public static boolean hasRequiredShortcut(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME_SHORTCUT, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_KEY_SHORTCUT_HAS_REQUIRED, false);
    }

    public static void setHasAddedShortcut(Context context, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME_SHORTCUT, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but later reads through SharedPreferences see the
        // new value at once.
        pref.edit().putBoolean(PREF_KEY_SHORTCUT_HAS_ADDED, value).apply();
    }

    public static void setHasRequiredShortcut(Context context, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME_SHORTCUT, Context.MODE_PRIVATE);
        pref.edit().putBoolean(PREF_KEY_SHORTCUT_HAS_REQUIRED, value).apply();
    }

    @SuppressLint("InlinedApi")
    public static void showDialog(final Context context, final String launchActivityName,
            final int drawableIconId) {
        String appName = context.getString(R.string.AppName);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_DeviceDefault_Dialog));
        builder.setTitle("添加 " + appName + " 到桌面？");
        builder.setIcon(drawableIconId);
        builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addShortCut(context, launchActivityName, drawableIconId);
            }
        });
        builder.setNegativeButton("不，谢谢", null);
        builder.create().show();

        // This is set when the dialog appears, whatever the user chooses, so a caller can check
        // hasRequiredShortcut to show the dialog only once.
        setHasRequiredShortcut(context, true);
    }

    private ShortcutUtils() {}
}
