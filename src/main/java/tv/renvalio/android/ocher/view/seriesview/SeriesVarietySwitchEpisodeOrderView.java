/*
 * Supplies a bar with a single button that forwards event code 11 to the listener; the reordering
 * itself is left to whatever handles that code. getView inflates the layout and hides its updating
 * text. The other callbacks do nothing.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import in.renvalio.peterson.api.ApiCallResponse;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.ocher.R;

public class SeriesVarietySwitchEpisodeOrderView implements SeriesViewItem {

    private Context context;
    private Series series;
    private SeriesViewListener listener;
    private String prefix;
    private View view;
    private final LayoutInflater inflater;

    public SeriesVarietySwitchEpisodeOrderView(
            Context mContext,
            Series mSeries,
            SeriesViewListener mListener,
            String mPrefix) {
        context = mContext;
        series = mSeries;
        listener = mListener;
        prefix = mPrefix;
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {

    }

    @Override
    public void onEvent(SeriesViewItemEvent event) {

    }

    @Override
    public View getView() {
        view = inflater.inflate(R.layout.series_tvplay_switch_episode_order_view, null);
        // INVISIBLE keeps the text's space in the layout, unlike GONE.
        view.findViewById(R.id.UpdatingText).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.SwitchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEvent(new SeriesViewItemEvent(11));
            }
        });
        return view;
    }
}
