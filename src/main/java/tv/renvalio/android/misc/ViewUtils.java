/*
 * Converts between density-independent pixels and pixels using the display density. Also styles a
 * TextView as one of four button colors by setting both its text color list and its background
 * drawable.
 */
package tv.renvalio.android.misc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.widget.TextView;

import tv.renvalio.android.ocher.R;

public final class ViewUtils {
    public static float dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The 0.5 is added but the result is not truncated, so the fraction stays: 10 dp at
        // density 2.0 gives 20.5.
        return dpValue * scale + 0.5f;
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest whole number: 31 px at density 2.0 is
        // 15.5, plus 0.5 gives 16.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * viewColor 0 to 3 selects the blue, grey, red or white resources in that order. Any other
     * value leaves both the text color and the background unchanged.
     */
    public static void renderTextViewColor(Context context, final TextView textView, int viewColor) {
        Resources resource = context.getResources();
        ColorStateList csl = null;
        switch (viewColor) {
            case 0:
                csl = resource.getColorStateList(R.color.btn_text_blue);
                break;
            case 1:
                csl = resource.getColorStateList(R.color.btn_text_grey);
                break;
            case 2:
                csl = resource.getColorStateList(R.color.btn_text_red);
                break;
            case 3:
                csl = resource.getColorStateList(R.color.btn_text_white);
                break;
            default:
                break;
        }
        if (null != csl) {
            textView.setTextColor(csl);
        }

        switch (viewColor) {
            case 0:
                textView.setBackgroundResource(R.drawable.btn_blue_background);
                break;
            case 1:
                textView.setBackgroundResource(R.drawable.btn_grey_background);
                break;
            case 2:
                textView.setBackgroundResource(R.drawable.btn_red_background);
                break;
            case 3:
                textView.setBackgroundResource(R.drawable.btn_white_background);
                break;
            default:
                break;
        }
    }
}
