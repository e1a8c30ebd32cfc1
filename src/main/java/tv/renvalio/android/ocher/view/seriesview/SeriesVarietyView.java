/*
 * Configures the series page for variety shows by filling in the SeriesView hooks: page type 2,
 * the tracking prefix, the follow button drawables, the head items, the episode adapter, the play
 * block and the order switch bar. Every item receives the same series, listener and GA_PREFIX, so
 * their tracked events share one category. Construction records a page view named after the
 * category and the follow state. onDownload opens the download screen only when the series has
 * videos.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import in.renvalio.peterson.api.ApiCallResponse;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.ocher.DownloadVarietyActivity;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.widget.SeriesVarietyEpisodeAdapter;
import tv.renvalio.android.widget.SeriesEpisodeAdapter;

public class SeriesVarietyView extends SeriesView {

    private static final String GA_PREFIX = "series/variety";
    /**
     * Computed once in the constructor; getEpisodeAdapter computes the category again from the
     * series instead of reading this field.
     */
    final String category;

    public SeriesVarietyView(Activity mActivity,
                             Series mSeries,
                             SeriesViewListener mListener) {
        super(mActivity, mSeries, mListener);
        category = SeriesUtils.getCategory(mSeries);
        // For category "show" on a followed series the page name is
        // "series/variety/show_followed_play". A null listener skips tracking, but the series is
        // still required to be non-null.
        if (listener != null) {
            listener.trackPageView(
                    GA_PREFIX + "/" +
                    category + "_" +
                    (series.isFollowed() ? "followed_" : "unfollowed_") + "play");
        }
    }

    @Override
    public int getPageType() {
        return 2;
    }

    @Override
    public String getGAPrefix() {
        return GA_PREFIX;
    }

    @Override
    public int getFollowButtonBackgroundResource() {
        return R.drawable.series_follow_btn_background;
    }

    @Override
    public int getUnFollowButtonBackgroundResource() {
        return R.drawable.series_unfollow_btn_background;
    }

    @Override
    public List<SeriesViewItem> getHeadItems() {
        // Items are added in a fixed order, hints first and stick topic last. The topic type
        // selection and stick topic items also receive the activity itself, not just the
        // application context.
        List<SeriesViewItem> headItems = new ArrayList<>();
        headItems.add(new SeriesVarietyHintsView(
                activity.getApplicationContext(), series, listener, GA_PREFIX));
        headItems.add(new SeriesEpisodeTopicView(
                activity.getApplicationContext(), series, listener, GA_PREFIX));
        headItems.add(new SeriesTopicTypeSelectionView(
                activity, activity.getApplicationContext(), series, listener, GA_PREFIX));
        headItems.add(new SeriesStickTopicView(
                activity, activity.getApplicationContext(), series, listener, GA_PREFIX));
        return headItems;
    }

    @Override
    public SeriesEpisodeAdapter getEpisodeAdapter() {
        return new SeriesVarietyEpisodeAdapter(
                activity.getApplicationContext(), series, listener, GA_PREFIX,
                SeriesUtils.getCategory(series));
    }

    @Override
    public SeriesViewItem getMetaItem() {
        // A new item is created on each call, so state such as its chosen next video is not shared
        // between calls.
        return new SeriesVarietyMetaView(activity.getApplicationContext(), series, listener, GA_PREFIX);
    }

    @Override
    public SeriesViewItem getSwitchOrderView() {
        return new SeriesVarietySwitchEpisodeOrderView(
                activity.getApplicationContext(), series, listener, GA_PREFIX);
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onDownload() {
        // With a null listener nothing happens at all, not even the toast.
        if (listener != null) {
            // This checks all of the series' videos, while the play block only uses the type-0
            // videos.
            if (series.getVideos() == null || series.getVideos().size() <= 0) {
                Toast.makeText(activity.getApplicationContext(), "抱歉，暂时无法下载",
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(activity.getApplicationContext(),
                        DownloadVarietyActivity.class);
                // The whole series object is passed to the download screen under the key "series".
                intent.putExtra("series", series);
                listener.startActivity(intent);
            }
        }
    }
}
