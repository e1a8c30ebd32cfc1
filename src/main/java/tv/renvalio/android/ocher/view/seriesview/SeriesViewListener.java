/*
 * Callbacks from series page items to their host: forwarding item events, playing videos, showing
 * toasts and progress notices, starting activities, and recording analytics events and page views.
 * Of these, items in this package call onEvent, showToast, trackEvent, trackPageView and
 * startActivity.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.content.Intent;

import java.util.List;

import tv.renvalio.android.data.Topic;

public interface SeriesViewListener {
    void onEvent(SeriesViewItemEvent event);
    void playVideo(List<String> videoIds, int pos, long progress, String source);
    void setVideoSource(String source);
    void showToast(String tip, int duration);
    void stickTopicAdded(Topic topic);
    void startActivityForResult(Intent intent, int requestCode);
    void startActivity(Intent intent);
    void countEvent(String category, String action);
    void trackPageView(String page);
    void trackEvent(String category, String action);
    void itemInitied(SeriesViewItem seriesViewItem);
    void showProgressNotification(String notification);
    void hideProgressNotification();
}
