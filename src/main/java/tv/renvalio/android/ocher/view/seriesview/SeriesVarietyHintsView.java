/*
 * Shows a variety series' updating hint and a follow toggle button. getView inflates a fresh
 * layout, fills in the hint, sets the button label and selected state, and wires a click handler.
 * The click sends a follow or unfollow request, flips the series' followed flag locally and
 * redraws the button. The track key chosen in updateFollowButton is shared state that the click
 * handler reads, so the button must be updated before any click can be tracked.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import tv.renvalio.android.api.SeriesFollowApi;
import tv.renvalio.android.api.SeriesUnfollowApi;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.misc.SeriesUtils;
import tv.renvalio.android.ocher.R;

public class SeriesVarietyHintsView implements SeriesViewItem {

    private Context context;
    private Series series;
    private SeriesViewListener listener;
    private String prefix;
    private View view;
    private final LayoutInflater inflater;
    /**
     * Set only by updateFollowButton to one of the three constants below; it becomes the middle
     * part of the "follow.<key>.show" and "follow.<key>.click" event names.
     */
    private String followButtonTrackKey;

    private final String TRACK_KEY_NOTIFY_UPDATING = "notifyUpdating";
    private final String TRACK_KEY_UPDATING = "updating";
    private final String TRACK_KEY_UPDATING_ENDED = "updatingEnded";

    public SeriesVarietyHintsView(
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
    public View getView() {
        // Each call replaces the stored view, and showHints and updateFollowButton read that
        // field, so both must run after this line.
        view = inflater.inflate(R.layout.series_updating_hints_view, null);
        showHints();
        updateFollowButton(true);
        view.findViewById(R.id.FollowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is chosen from the state before the toggle; the local flag is then
                // flipped without looking at any result of the request.
                if (series.isFollowed()) {
                    NetworkMgr.getInstance().startSync(new SeriesUnfollowApi(series.getId()));
                } else {
                    NetworkMgr.getInstance().startSync(new SeriesFollowApi(series.getId()));
                }
                series.setFollowed(!series.isFollowed());
                // False here, so a click records only the click event and not a second show event.
                updateFollowButton(false);
                listener.trackEvent(prefix, "follow." + followButtonTrackKey + ".click");
            }
        });
        return view;
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {

    }

    @Override
    public void onEvent(SeriesViewItemEvent event) {

    }

    private void showHints() {
        String hints = SeriesUtils.getVarietyUpdatingHints(series);
        view.findViewById(R.id.UpdatingText).setVisibility(View.GONE);
        // TextUtils.isEmpty is true for both null and "", so either hides the hint view.
        if (TextUtils.isEmpty(hints)) {
            view.findViewById(R.id.HintTextView).setVisibility(View.GONE);
        } else {
            ((TextView)view.findViewById(R.id.HintTextView)).setText(hints);
        }
    }

    private void updateFollowButton(boolean firstUpdate) {
        // Picks the key in three cases: updating ended gives updatingEnded; not ended with an
        // empty hint gives updating; not ended with a hint gives notifyUpdating. For example,
        // isUpdatingEnded false and hint "x" gives notifyUpdating.
        if (series.isUpdatingEnded() || TextUtils.isEmpty(series.getHint())) {
            if (series.isUpdatingEnded()) {
                followButtonTrackKey = TRACK_KEY_UPDATING_ENDED;
                ((TextView)view.findViewById(R.id.FollowText)).setText("　收藏　");
            } else {
                ((TextView)view.findViewById(R.id.FollowText)).setText("更新提醒");
                followButtonTrackKey = TRACK_KEY_UPDATING;
            }
        } else {
            ((TextView)view.findViewById(R.id.FollowText)).setText("更新提醒");
            followButtonTrackKey = TRACK_KEY_NOTIFY_UPDATING;
        }
        // The selected state mirrors the followed flag, which the click handler has already
        // toggled when this runs after a click.
        view.findViewById(R.id.FollowButton).setSelected(series.isFollowed());
        if (firstUpdate) {
            listener.trackEvent(prefix, "follow." + followButtonTrackKey + ".show");
        }
    }
}
