package tv.renvalio.android.misc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time labels for topics, comments and notifications.
 */
public class UnixTimestampUtils {

    private static final long MINUTE = 60;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * unixSeconds is a Unix time in seconds. Less than a minute ago gives "刚刚", less than an
     * hour "N分钟前", less than a day "N小时前", less than a month "N天前"; anything older (or in
     * the future) gives the date as yyyy-MM-dd.
     */
    public static String changeTimestampToStr(long unixSeconds) {
        long diff = System.currentTimeMillis() / 1000L - unixSeconds;
        if (diff >= 0 && diff < MINUTE) {
            return "刚刚";
        } else if (diff >= 0 && diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (diff >= 0 && diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff >= 0 && diff < 30 * DAY) {
            return diff / DAY + "天前";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("CN"));
        return sdf.format(new Date(unixSeconds * 1000L));
    }
}
