package tv.renvalio.android.widget;

import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Base for adapters whose rows show remote images. Images load through Universal Image Loader,
 * with the subclass's default image shown while loading and when the url is empty or fails.
 */
public abstract class ImageAdapter extends BaseAdapter {
  private DisplayImageOptions displayImageOptions;

  public ImageAdapter() {
    super();
  }

  public abstract int getDefaultImageResource();

  protected void loadImage(String url, ImageView imageView) {
    if (displayImageOptions == null) {
      int defaultImage = getDefaultImageResource();
      displayImageOptions = new DisplayImageOptions.Builder()
          .showStubImage(defaultImage)
          .showImageForEmptyUri(defaultImage)
          .showImageOnFail(defaultImage)
          .cacheInMemory(true)
          .cacheOnDisc(true)
          .build();
    }
    ImageLoader.getInstance().displayImage(url, imageView, displayImageOptions);
  }
}
