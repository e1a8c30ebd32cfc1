/*
 * The contract for each block of a series page: build its view, react to API results and item
 * events, and release its resources on destroy.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.view.View;

import in.renvalio.peterson.api.ApiCallResponse;

public interface SeriesViewItem {
    View getView();
    void onApiCallFinished(ApiCallResponse<?> response);
    void onEvent(SeriesViewItemEvent event);
    void onDestroy();
}
