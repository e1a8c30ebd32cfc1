// Stand-in for libVLC's LibVlcUtil (org.videolan.libvlc, the 2013-era Android API that no registry
// serves): the version and device checks the player asks, and the time formatting it shows.
package org.videolan.libvlc;

import android.content.Context;
import android.os.Build;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LibVlcUtil {

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /** Phones from Ice Cream Sandwich on have an on-screen navigation bar. */
    public static boolean hasNavBar() {
        return isICSOrLater();
    }

    /** Only Honeycomb tablets have the combined system bar. */
    public static boolean hasCombBar() {
        return isHoneycombOrLater() && !isICSOrLater();
    }

    /** The stand-in engine decodes nothing natively, so every CPU will do. */
    public static boolean hasCompatibleCPU(Context context) {
        return true;
    }

    /** The reason hasCompatibleCPU failed; it never does, so there is none. */
    public static String getErrorMsg() {
        return null;
    }

    /**
     * Whole seconds as [-]H:MM:SS, or [-]M:SS under an hour: 0 gives "0:00", 83000 gives "1:23",
     * 3723000 gives "1:02:03".
     */
    public static String millisToString(long millis) {
        boolean negative = millis < 0;
        millis = Math.abs(millis) / 1000;
        int sec = (int) (millis % 60);
        millis /= 60;
        int min = (int) (millis % 60);
        millis /= 60;
        int hours = (int) millis;

        DecimalFormat format = new DecimalFormat("00", new DecimalFormatSymbols(Locale.US));
        String time;
        if (hours > 0) {
            time = hours + ":" + format.format(min) + ":" + format.format(sec);
        } else {
            time = min + ":" + format.format(sec);
        }
        return negative ? "-" + time : time;
    }
}
