/*
 * Shows topics attached to series episodes as rows with an optional thumbnail, a title and content
 * with line breaks flattened, and opens TopicActivity for the tapped topic. The rows come from
 * whatever list setListData last passed in, held by reference; until then getCount reports zero.
 * getView binds each row from getItem(position).getTopic() and hides each view whose data is
 * missing. It also attaches a new click listener that captures that row's topic and position.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.SeriesEpisodeTopic;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.TopicActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class SeriesEpisodeTopicAdapter
extends ImageAdapter
implements IHHListAdapter<SeriesEpisodeTopic> {

    private class ViewHolder {
        public ImageView Image;
        public TextView Title;
        public TextView Content;
    }

    private final BaseActivity activity;
    /**
     * Null until setListData is called; getCount and getItem treat null as an empty list.
     */
    private List<SeriesEpisodeTopic> list;
    private final String prefix;

    public SeriesEpisodeTopicAdapter(BaseActivity activity, String prefix) {
        this.activity = activity;
        this.prefix = prefix;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public int getDefaultImageResource() {
        return R.drawable.default_image_vertical;
    }

    @Override
    public SeriesEpisodeTopic getItem(int pos) {
        // Unlike getItemId, this returns the element itself, or null when no list has been set.
        return (list == null) ? null : list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public List<SeriesEpisodeTopic> getListData() {
        return list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();

            convertView = activity.getLayoutInflater().inflate(R.layout.series_episode_topic_element, null);
            holder.Image = (ImageView)convertView.findViewById(R.id.Image);
            holder.Title = (TextView)convertView.findViewById(R.id.Title);
            holder.Content = (TextView)convertView.findViewById(R.id.Content);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // When a row has no topic, its views are hidden and its listener is cleared.
        final Topic topic = getItem(position).getTopic();
        if(topic != null)         {
            // 处理图片
            if(topic.getImages() != null && topic.getImages().length != 0) {
                holder.Image.setVisibility(View.VISIBLE);
                holder.Image.setImageResource(getDefaultImageResource());
                ImageLoader.getInstance().displayImage(
                        topic.getImages()[0].getUrl(
                                DensityUtil.dip2px(activity.getApplicationContext(), 80),
                                DensityUtil.dip2px(activity.getApplicationContext(), 60)
                        ),
                        holder.Image
                );
            } else {
                holder.Image.setVisibility(View.GONE);
            }

            // 处理标题
            if(TextUtils.isEmpty(topic.getTitle())) {
                holder.Title.setVisibility(View.GONE);
            } else {
                holder.Title.setVisibility(View.VISIBLE);
                holder.Title.setText(topic.getTitle());
            }

            // 处理内容
            if(TextUtils.isEmpty(topic.getContent())) {
                holder.Content.setVisibility(View.GONE);
            } else {
                holder.Content.setVisibility(View.VISIBLE);
                // Newlines become spaces, so "a\nb" is shown as "a b".
                holder.Content.setText(topic.getContent().replace("\n", " "));
            }

            // item 点击
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity.getApplicationContext(), TopicActivity.class);
                    intent.putExtra("topicID", topic.get_id());
                    intent.putExtra("enableOwnerOnlySwitch", true);
                    activity.trackEvent(prefix, "seriesEpisodeTopic." + position + ".click");
                    activity.startActivity(intent);
                }
            });
        } else {
            holder.Image.setVisibility(View.GONE);
            holder.Title.setVisibility(View.GONE);
            holder.Content.setVisibility(View.GONE);
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    @Override
    public boolean setListData(List<SeriesEpisodeTopic> data) {
        // Stored by reference and then redrawn; passing null makes the list empty.
        list = data;
        notifyDataSetChanged();
        return false;
    }

}
