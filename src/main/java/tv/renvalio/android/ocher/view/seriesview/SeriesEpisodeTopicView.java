/*
 * Builds a series intro section with three parts: a short excerpt with a highlighted marker, a row
 * of baike item links, and a header that opens either SeriesBaikeActivity or
 * SeriesTVPlayIntroActivity. getView inflates a new layout on every call and hides the whole intro
 * container when the intro is empty. Otherwise it fills the text views tagged "text" in the baike
 * container with the baike items, in order. Click handlers build intents that carry the series and
 * pass them to the listener, which also receives the tracking events. Without a listener, the
 * header and item links get no click handlers and nothing is tracked. The event, API and destroy
 * callbacks do nothing.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.renvalio.peterson.api.ApiCallResponse;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesBaikeItem;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesBaikeActivity;
import tv.renvalio.android.ocher.SeriesTVPlayIntroActivity;

/**
 * 发现频道中的剧集类型中，显示该剧集简介和百科简介的子view
 *
 */
public class SeriesEpisodeTopicView implements SeriesViewItem {

    private final Context context;
    private final Series series;
    private final SeriesViewListener listener;
    private final String prefix;
    private final LayoutInflater inflater;
    private View view;

    public SeriesEpisodeTopicView(Context mContext, Series mSeries,
            SeriesViewListener mListener, String mPrefix) {
        this.context = mContext;
        this.series = mSeries;
        this.listener = mListener;
        this.prefix = mPrefix;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView() {
        view = inflater.inflate(R.layout.series_episode_topic_view, null);

        // Everything else, including baike items and header clicks, sits in the else branch, so an
        // empty or null intro leaves a bare view.
        if (TextUtils.isEmpty(series.getIntro())) {
            view.findViewById(R.id.IntroContainer).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.Title)).setText("节目简介");
            // The excerpt is the first min(50, length) characters: a 120-character intro keeps
            // characters 0-49, and a 30-character one stays whole. The marker is appended even
            // when nothing was cut, and the result is parsed by Html.fromHtml.
            StringBuilder introBuilder = new StringBuilder(series
                    .getIntro()
                    .substring(0,
                            Math.min(50, series.getIntro().length())));
            introBuilder
                    .append("...<font color='#ff5252'>[全部]</font>");
            ((TextView) view.findViewById(R.id.Intro)).setText(
                    Html.fromHtml(introBuilder.toString()));

            // items stays null when the baike, its item array or every entry is missing (a
            // zero-length array counts), and the container is then hidden.
            SeriesBaikeItem[] items = null;
            if (series.getBaike() != null
                    && series.getBaike().getItems() != null
                    && series.getBaike().getItems().length > 0) {
                items = series.getBaike().getItems();
            }

            if (items == null) {
                view.findViewById(R.id.BaikeItemContainer).setVisibility(
                        View.GONE);
            } else {
                view.findViewById(R.id.BaikeItemContainer).setVisibility(
                        View.VISIBLE);
                ViewGroup baikeItemContainer = (ViewGroup) view
                        .findViewById(R.id.BaikeItemContainer);
                List<TextView> textViews = new ArrayList<TextView>();
                // Only children whose tag string is "text" count as slots. String.valueOf turns a
                // null tag into "null", so untagged children are skipped without a
                // NullPointerException.
                for (int i = 0; i < baikeItemContainer.getChildCount(); i++) {
                    // This local view shadows the field of the same name within the loop.
                    View view = baikeItemContainer.getChildAt(i);
                    if (String.valueOf(view.getTag()).equals("text")) {
                        textViews.add((TextView) view);
                    }
                }

                for (int i = 0; i < textViews.size(); i++) {
                    final TextView itemTextView = textViews.get(i);
                    String url = null;
                    String name = null;

                    // Slots beyond the item count get a null name and become INVISIBLE, so they
                    // keep their space. Items beyond the slot count are not shown.
                    if (i < items.length) {
                        url = items[i].getUrl();
                        name = items[i].getName();
                    }

                    if (TextUtils.isEmpty(name)) {
                        itemTextView.setVisibility(View.INVISIBLE);
                    } else {
                        itemTextView.setVisibility(View.VISIBLE);
                        itemTextView.setText(name);

                        // An item without its own url falls back to the baike page url.
                        if (TextUtils.isEmpty(url)
                                && !TextUtils.isEmpty(series.getBaike().getUrl())) {
                            url = series.getBaike().getUrl();
                        }

                        // A visible slot without any url gets no listener. The layout is freshly
                        // inflated, so no old listener remains.
                        if (!TextUtils.isEmpty(url) && listener != null) {
                            final String itemName = name;
                            final String itemUrl = url;
                            itemTextView
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(
                                                    context,
                                                    SeriesBaikeActivity.class);
                                            intent.putExtra("series", series);
                                            intent.putExtra("url", itemUrl);

                                            listener.trackEvent(prefix,
                                                    "seriesBaikeItem." + itemName + ".click");
                                            listener.startActivity(intent);
                                        }
                                    });
                        }
                    }
                }
            }

            if (listener != null) {
                // With a baike url, MoreText gets a label and the header opens SeriesBaikeActivity
                // without a "url" extra. Otherwise MoreText is hidden and the header opens the
                // intro activity. The matching show event is tracked on every getView call.
                if (series.getBaike() != null && !TextUtils.isEmpty(series.getBaike().getUrl())) {
                    listener.trackEvent(prefix, "seriesBaike.show");
                    ((TextView) view.findViewById(R.id.MoreText))
                            .setText("百科");
                    view.findViewById(R.id.TopContainer).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context,
                                            SeriesBaikeActivity.class);
                                    intent.putExtra("series", series);

                                    listener.trackEvent(prefix, "seriesBaike.click");
                                    listener.startActivity(intent);
                                }
                            });
                } else {
                    listener.trackEvent(prefix, "seriesIntro.show");
                    view.findViewById(R.id.MoreText).setVisibility(View.GONE);
                    view.findViewById(R.id.TopContainer).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context,
                                            SeriesTVPlayIntroActivity.class);
                                    intent.putExtra("series", series);

                                    listener.trackEvent(prefix, "seriesIntro.click");
                                    listener.startActivity(intent);
                                }
                            });
                }
            }
        }

        return view;
    }

    @Override
    public void onEvent(SeriesViewItemEvent event) {

    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {

    }

    @Override
    public void onDestroy() {

    }

}
