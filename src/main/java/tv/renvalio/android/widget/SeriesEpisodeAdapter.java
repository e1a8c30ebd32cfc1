/*
 * Base for episode lists that can play a video and report the position being watched; setSource
 * and switchOrder do nothing unless overridden.
 */
package tv.renvalio.android.widget;

import android.widget.BaseAdapter;

import tv.renvalio.android.data.Video;

public abstract class SeriesEpisodeAdapter extends BaseAdapter {
  public abstract void playVideo(Video video, boolean fullscreen);

  public void setSource(String source) {}

  public abstract int getWatchingVideoPosition();

  public void switchOrder() {}
}
