/*
 * Shows a row of topic images for one series. The constructor sets up a topic list request for up
 * to three image-only topics of the series. getView inflates the layout, wires the show-all link
 * and starts the request through NetworkMgr. onApiCallFinished fills the image slots when this
 * request's response arrives. getView must run first, because onApiCallFinished writes into the
 * view field that getView sets.
 */
package tv.renvalio.android.ocher.view.seriesview;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.HashMap;
import java.util.Map;

import tv.renvalio.android.api.TopicListApi;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.TopicActivity;
import tv.renvalio.android.ocher.TopicImageActivity;

public class SeriesTopicImageView implements SeriesViewItem {

  private final Context context;
  private final SeriesViewListener listener;
  private final Series series;
  /**
   * onApiCallFinished recognises its own response by comparing the response's api to this one
   * instance.
   */
  private final TopicListApi topicListApi = new TopicListApi();
  private final LayoutInflater inflater;
  private final String prefix;
  private View view;

  public SeriesTopicImageView(Context mContext, Series mSeries, SeriesViewListener mListener,
                              String mPrefix) {
    context = mContext;
    series = mSeries;
    listener = mListener;
    prefix = mPrefix;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Asks for at most three topics of this series that carry images. The display below needs
    // three usable images, so a topic without one hides the whole section.
    topicListApi.setRelatedObjectId(series.getId());
    topicListApi.setLimit(3);
    topicListApi.setImageOnly(true);
  }

  @Override
  public View getView() {
    view = inflater.inflate(R.layout.series_topic_image, null);

    // Opens the full image list for the series. With no listener set, nothing starts, because the
    // listener is what launches the activity.
    view.findViewById(R.id.showAllImage).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, TopicImageActivity.class);
        intent.putExtra("seriesId", series.getId());
        intent.putExtra("seriesName", series.getName());
        if (listener != null) {
          listener.startActivity(intent);
          listener.trackEvent(prefix, "image_all.click");
        }
      }
    });
    NetworkMgr.getInstance().startSync(topicListApi);

    return view;
  }

  @Override
  public void onEvent(SeriesViewItemEvent event) {

  }

  @Override
  public void onDestroy() {

  }

  @Override
  public void onApiCallFinished(ApiCallResponse<?> response) {
    if(response.getApi() == topicListApi) {
      if(response.isSucceeded() && response.getData() != null) {
        Topic[] topics = (Topic[])response.getData();
        // The map is keyed by topic id, so duplicate topics collapse into one entry. Slots are
        // filled in HashMap iteration order, not in the order the server returned.
        Map<String, String> imageUrlList = new HashMap<String, String>();
        if(topics != null) {
          for(Topic topic : topics) {
            if(topic.getImages() != null && topic.getImages().length >= 1) {
              // Only the first image of each topic is used, requested at 240 dp square converted
              // to pixels for this screen.
              String imageUrl = topic.getImages()[0].getUrl(DensityUtil.dip2px(context, 240), DensityUtil.dip2px(context, 240));
              if(!TextUtils.isEmpty(imageUrl)) {
                imageUrlList.put(topic.get_id(), imageUrl);
              }
            }
          }
        }
        // Needs three distinct topics with a non-empty URL. For example, two usable topics out of
        // three hide the section with GONE instead of showing a partial row.
        if(imageUrlList.size() >= 3) {
          view.findViewById(R.id.TopicImageContainer).setVisibility(View.VISIBLE);
          view.setVisibility(View.VISIBLE);
          LinearLayout imageContainer = (LinearLayout)view.findViewById(R.id.imageContainer);
          int count = 0;
          for(final String topicId : imageUrlList.keySet()) {
            String imageUrl = imageUrlList.get(topicId);
            // Each entry takes the next child of the container as its slot, so the layout must
            // already hold ImageViews in those positions.
            ImageView imageView = (ImageView) imageContainer.getChildAt(count);
            ImageLoader.getInstance().displayImage(imageUrl, imageView);
            // Copied into a final local so the click listener reports the slot position, for
            // example image_0.click for the first slot.
            final int imageIndex = count;
            imageView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Intent intent = new Intent(context, TopicActivity.class);
                intent.putExtra("topicID", topicId);
                if (listener != null) {
                  listener.startActivity(intent);
                  listener.trackEvent(prefix, "image_" + imageIndex + ".click");
                }
              }
            });

            count++;
            if(count > 3) break;
          }
          if (listener != null) {
            listener.trackEvent(prefix, "image_show");
          }
        }
        else {
          view.findViewById(R.id.TopicImageContainer).setVisibility(View.GONE);
          view.setVisibility(View.GONE);
        }
      }
    }
  }
}
