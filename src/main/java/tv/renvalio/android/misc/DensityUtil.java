package tv.renvalio.android.misc;

import android.content.Context;

/**
 * dp/px conversion with int results, rounded to the nearest whole value. The maths is ViewUtils'.
 */
public final class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        return (int) ViewUtils.dip2px(context, dpValue);
    }

    public static int px2dip(Context context, float pxValue) {
        return ViewUtils.px2dip(context, pxValue);
    }
}
