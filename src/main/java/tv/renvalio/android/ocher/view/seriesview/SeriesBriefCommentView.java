/*
 * Renders a series' tags of selected types as rows, each with a vote button, above a bottom button
 * inside a LinearLayout. getView inflates the layout and shows the tags already held by the
 * Series. The bottom button then either opens TagAddActivity or asks SeriesSeriesTagIndexApi for
 * the next page. That page arrives in onApiCallFinished and is appended through
 * showBriefCommentTags. displayedSeriesTagIds removes duplicates across pages and also supplies
 * the request offset. getView must run before onApiCallFinished or showBriefCommentTags, since
 * both use listLayout and the button.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.renvalio.android.api.SeriesSeriesTagIndexApi;
import tv.renvalio.android.api.SeriesTagUnvoteApi;
import tv.renvalio.android.api.SeriesTagVoteApi;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.TagActivity;
import tv.renvalio.android.ocher.TagAddActivity;

public class SeriesBriefCommentView implements SeriesViewItem {

    private final Context context;
    private final Series series;
    private final SeriesViewListener listener;
    private final String prefix;
    private final String category;

    private final LayoutInflater inflater;
    private LinearLayout listLayout;
    private TextView btnBriefCommentBottom;
    /**
     * Running count of rows shown, passed on as each row's position.
     */
    private int briefCommentTagCount = 0;
    /**
     * Holds every id seen so far, including entries later skipped for a null tag or another type,
     * because ids are added before those checks.
     */
    private List<String> displayedSeriesTagIds = new ArrayList<String>();

    private final SeriesSeriesTagIndexApi seriesTagIndexApi;

    public SeriesBriefCommentView(Context mContext, Series mSeries,
            SeriesViewListener mListener, String mPrefix, String mCategory) {
        seriesTagIndexApi = new SeriesSeriesTagIndexApi();

        context = mContext;
        series = mSeries;
        listener = mListener;
        prefix = mPrefix;
        category = mCategory;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        seriesTagIndexApi.setSeriesId(series.getId());
        // Each page request asks for at most 7 entries.
        seriesTagIndexApi.setLimit(7);
    }

    @Override
    public View getView() {
        View view = inflater.inflate(R.layout.series_brief_comment_tag, null);

        listLayout = (LinearLayout) view.findViewById(R.id.BriefCommentTagList);
        // The button is looked up inside listLayout. It stays the last child, and tag rows are
        // inserted before it.
        btnBriefCommentBottom = (TextView) listLayout
                .findViewById(R.id.BtnBriefCommentBottom);

        showBriefCommentTags(series.getSeriesTags());

        return view;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Only a successful response for this api with non-null data appends rows.
        if (response.getApi() == seriesTagIndexApi && response.isSucceeded()
                && response.getData() != null) {
            SeriesTag[] seriesTags = (SeriesTag[]) response.getData();

            showBriefCommentTags(Arrays.asList(seriesTags));
        } else if (response.getApi() == seriesTagIndexApi) {
            btnBriefCommentBottom.setText("加载更多...");
            btnBriefCommentBottom.setEnabled(true);
        }
    }

    @Override
    public void onEvent(SeriesViewItemEvent event) {
    }

    public void showBriefCommentTags(List<SeriesTag> seriesTags) {
        // Counts rows added in this call only. briefCommentTagCount keeps the running total of
        // rows.
        int briefCommentTagGotCount = 0;

        for (SeriesTag seriesTag : seriesTags) {
            // Ids already seen are skipped, so overlapping pages add no duplicate rows.
            if (!displayedSeriesTagIds.contains(seriesTag.getId())) {
                displayedSeriesTagIds.add(seriesTag.getId());

                final Tag tag = seriesTag.getTag();

                if (tag == null) {
                    continue;
                }

                int tagType = tag.getT();

                // only tags of type 9 or 3 are listed here
                if (tagType == 9 || tagType == 3) {
                    View seriesTagWrapper = inflater.inflate(R.layout.series_tag_item, null);

                    // Index childCount - 1 places the row just before the bottom button. Example:
                    // with two rows and the button there are 3 children, so the row goes at index
                    // 2.
                    listLayout.addView(seriesTagWrapper, listLayout.getChildCount() - 1);

                    renderSeriesTagElement(seriesTag, briefCommentTagCount, seriesTagWrapper);

                    ++briefCommentTagCount;
                    ++briefCommentTagGotCount;
                }
            }
        }

        // When fewer than three rows were added in this call, the button switches to opening
        // TagAddActivity instead of fetching another page. Example: a page of 7 entries that
        // yields 2 rows switches it.
        if (briefCommentTagGotCount < 3) {
            btnBriefCommentBottom.setText("添加标签");
            btnBriefCommentBottom.setEnabled(true);
            btnBriefCommentBottom
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context,
                                    TagAddActivity.class);
                            intent.putExtra("series", series);

                            // With a null listener the click does nothing.
                            if (listener != null) {
                                listener.startActivity(intent);
                                listener.trackEvent(prefix,
                                        category + "_addtag2");
                            }
                        }
                    });
        } else {
            btnBriefCommentBottom.setText("加载更多...");
            btnBriefCommentBottom.setEnabled(true);
            btnBriefCommentBottom
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabling the button blocks repeat taps while a request is pending;
                            // onApiCallFinished or a later showBriefCommentTags enables it again.
                            btnBriefCommentBottom.setText("正在加载...");
                            btnBriefCommentBottom.setEnabled(false);

                            seriesTagIndexApi
                                    .setLimit(7);
                            // The offset is the number of entries received so far, not the
                            // number of rows shown.
                            seriesTagIndexApi
                                    .setOffset(displayedSeriesTagIds.size());

                            NetworkMgr.getInstance().startSync(seriesTagIndexApi);
                        }
                    });
        }
    }

    /**
     * One listener is shared by all vote buttons. It reads position, series and tag from the keyed
     * view tags set in renderSeriesTagBtnUp.
     */
    private final View.OnClickListener seriesTagBtnUpListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag(R.id.Position);
            SeriesTag seriesTag = (SeriesTag) view
                    .getTag(R.id.SeriesTag);
            Series series = (Series) view.getTag(R.id.Series);

            // The request is chosen from the voted state before it is toggled below.
            if (seriesTag.isVoted()) {
                NetworkMgr.getInstance()
                        .startSync(
                                new SeriesTagUnvoteApi(seriesTag
                                        .getSeriesId(), seriesTag
                                        .getTagId()));
            } else {
                NetworkMgr
                        .getInstance()
                        .startSync(
                                new SeriesTagVoteApi(seriesTag
                                        .getSeriesId(), seriesTag
                                        .getTagId()));
            }

            seriesTag
                    .setVoteCount(seriesTag.getVoteCount()
                            + (seriesTag.isVoted() ? -1 : 1));

            seriesTag.setVoted(seriesTag.isVoted() ? false : true);

            if (listener != null) {
                // The event suffix reflects the state after the toggle.
                listener.trackEvent(prefix, category
                        + (seriesTag.isVoted() ? "_vote_" : "_unvote_")
                        );
            }

            // Redraws the same button view with the new count and icon.
            renderSeriesTagBtnUp(series, seriesTag, position, view);
        }
    };

    /**
     * Sets the count text and icon from the tag's state, and stores position, series and tag on
     * the button for the shared click listener.
     */
    private void renderSeriesTagBtnUp(Series series,
            SeriesTag seriesTag, int position, View btnUpWrapper) {

        TextView btnText = (TextView) btnUpWrapper.findViewById(R.id.btnText);
        ImageView btnIcon = (ImageView) btnUpWrapper.findViewById(R.id.btnIcon);

        btnText.setText(String.valueOf(seriesTag.getVoteCount()));

        if (seriesTag.isVoted()) {
            btnIcon.setImageResource(R.drawable.btn_digg_selected);
        } else {
            btnIcon.setImageResource(R.drawable.btn_digg_normal);
        }

        btnUpWrapper.setTag(R.id.Position, position);
        btnUpWrapper.setTag(R.id.Series, series);
        btnUpWrapper.setTag(R.id.SeriesTag, seriesTag);
        btnUpWrapper.setOnClickListener(seriesTagBtnUpListener);
    }

    private void renderSeriesTagElement(SeriesTag seriesTag,
            int position, View view) {
        Tag tag = seriesTag.getTag();

        if (tag != null) {
            TextView name = (TextView) view.findViewById(R.id.Name);
            name.setText(tag.getDisplayedName());

            // The row stores the Tag as its untagged-key value. This is separate from the keyed
            // tags set on its btnUp child.
            view.setTag(tag);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Tag tag = (Tag) view.getTag();
                    Intent intent = new Intent(context, TagActivity.class);

                    intent.putExtra("tagId", tag.getId());

                    if (listener != null) {
                        listener.startActivity(intent);
                        listener.trackEvent(
                                prefix,
                                category + "_tag");
                    }
                }
            });
        }

        // The vote button is drawn whether or not the tag is null.
        renderSeriesTagBtnUp(series, seriesTag, position,
                view.findViewById(R.id.btnUp));
    }

}
