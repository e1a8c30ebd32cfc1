package tv.renvalio.android.misc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds share intents.
 */
public class IntentUtils {

    /**
     * The apps a share may go to: Weibo, WeChat, QQ and QZone.
     */
    private static final List<String> SHARE_PACKAGES = Arrays.asList(
            "com.sina.weibo",
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "com.qzone");

    /**
     * A chooser for sending text as plain text, offering only the share targets of the installed
     * apps in SHARE_PACKAGES. subject is added when non-null. Null when none of those apps is
     * installed.
     */
    public static Intent getShareFilterIntent(String subject, String text, Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(sendIntent, 0);

        List<Intent> targetIntents = new ArrayList<Intent>();
        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (!SHARE_PACKAGES.contains(packageName)) {
                continue;
            }
            Intent targetIntent = new Intent(Intent.ACTION_SEND);
            targetIntent.setType("text/plain");
            targetIntent.setClassName(packageName, resolveInfo.activityInfo.name);
            if (subject != null) {
                targetIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            targetIntent.putExtra(Intent.EXTRA_TEXT, text);
            targetIntents.add(targetIntent);
        }

        if (targetIntents.isEmpty()) {
            return null;
        }
        // The first target heads the chooser; the rest are offered as extra choices.
        Intent chooser = Intent.createChooser(targetIntents.remove(0), "分享到");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Intent[targetIntents.size()]));
        return chooser;
    }
}
