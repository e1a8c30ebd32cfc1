package tv.renvalio.android.misc;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Shared starting points for Universal Image Loader options. Both are single Builders: every
 * caller that chains on them changes the same instance, and build() copies its state at that
 * moment.
 */
public class ImageUtil {

    /**
     * Small images such as avatars and thumbnails: kept in memory and on disc.
     */
    public static DisplayImageOptions.Builder ROOT_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true);

    /**
     * Topic pictures: disc cache only, decoded to the exact view size, and the view cleared before
     * a new image loads.
     */
    public static DisplayImageOptions.Builder ROOT_OPTIONS_TOPIC = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .resetViewBeforeLoading(true);

    /**
     * Loads url into imageView. The rounding comes from the RoundedBitmapDisplayer in options.
     */
    public static void loadRoundBitmap(String url, ImageView imageView, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }
}
