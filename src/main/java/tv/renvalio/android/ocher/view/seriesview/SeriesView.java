/*
 * Abstract base for one type of series detail page. It keeps the activity, series and listener for
 * subclasses and declares the hooks that the page host queries for items, adapter, intro intent
 * and download handling. getEpisodeAdapter and getSwitchOrderView return null by default, so
 * callers must cope with a missing adapter or switch bar. onApiCallFinished does nothing unless
 * overridden.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import in.renvalio.peterson.api.ApiCallResponse;

import java.util.List;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.ocher.SeriesTVPlayIntroActivity;
import tv.renvalio.android.widget.SeriesEpisodeAdapter;

public abstract class SeriesView {
    protected Series series;
    protected SeriesViewListener listener;
    protected Activity activity;

    public SeriesView(Activity mActivity, Series mSeries, SeriesViewListener mListener) {
        series = mSeries;
        listener = mListener;
        activity = mActivity;
    }

    public abstract int getPageType();
    public abstract String getGAPrefix();
    public abstract int getFollowButtonBackgroundResource();
    public abstract int getUnFollowButtonBackgroundResource();

    public abstract List<SeriesViewItem> getHeadItems();
    public SeriesEpisodeAdapter getEpisodeAdapter() {
        return null;
    }
    /**
     * By default, the intro screen is opened with no extras attached.
     */
    public Intent getIntroIntent(Context context) {
        return new Intent(context, SeriesTVPlayIntroActivity.class);
    }

    public abstract SeriesViewItem getMetaItem();

    public SeriesViewItem getSwitchOrderView() {
        return null;
    }

    public abstract void onDestroy();
    public void onApiCallFinished(ApiCallResponse<?> response) {}
    public abstract void onDownload();
}
