/*
 * Shows a list of tags, where each row holds a name, the related series names joined by " / ", a
 * vote count and an image loaded through ImageAdapter.loadImage. setListData replaces the list
 * with only those tags that have series names, and reports whether the last incoming tag lacked
 * them. Clicking a row opens TagActivity with the tag id and the current seriesCategories, and
 * logs an event numbered by row position. Rows are not made clickable when the adapter is built
 * for a new topic.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.renvalio.peterson.misc.JavaLangUtils;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.TagActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class TagAdapter extends ImageAdapter implements IHHListAdapter<Tag> {
    private List<Tag> tags;
    private final BaseActivity activity;
    private final String prefix;
    /**
     * Empty by default; the array is passed as-is in every tag click intent.
     */
    private String[] seriesCategories = {};
    private final TagListener tagListener;
    /**
     * When true, getView never attaches the click listener, so the rows do nothing when tapped.
     */
    private boolean isNewTopic = false;

    public TagAdapter(BaseActivity activity, String prefix) {
        this(activity, prefix, false);
    }

    public TagAdapter(BaseActivity activity, String prefix, boolean isNewTopic) {
        this.activity = activity;
        this.tags = new ArrayList<Tag>();
        this.prefix = prefix;
        // One listener serves all rows; it finds the tag and position in the view tags set by
        // getView.
        this.tagListener = new TagListener();
        this.isNewTopic = isNewTopic;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public int getDefaultImageResource() {
        return R.drawable.default_image;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the Tag; callers get the objects through getListData.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public List<Tag> getListData() {
        return tags;
    }

    public String[] getSeriesCategories() {
        return seriesCategories;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.tag_element, null);
            holder.titleText = (TextView) convertView.findViewById(R.id.Title);
            holder.seriesText = (TextView) convertView.findViewById(R.id.Series);
            holder.staticsText = (TextView) convertView.findViewById(R.id.Statics);
            holder.imageView = (ImageView) convertView.findViewById(R.id.Image);
            holder.tips = (TextView) convertView.findViewById(R.id.Tips);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Tag tag = tags.get(position);
        holder.titleText.setText(tag.getDisplayedName());

        if (tag.isImperfect()) {
            holder.tips.setVisibility(View.VISIBLE);
        } else {
            holder.tips.setVisibility(View.GONE);
        }

        // INVISIBLE keeps the space of the series line, so rows with and without it have the same
        // layout.
        if(tag.getSeriesNames() != null) {
            holder.seriesText.setVisibility(View.VISIBLE);
            String[] seriesNameArray = new String[tag.getSeriesNames().size()];
            seriesNameArray = tag.getSeriesNames().toArray(seriesNameArray);
            holder.seriesText.setText(JavaLangUtils.implode(seriesNameArray, " / "));
        } else {
            holder.seriesText.setVisibility(View.INVISIBLE);
        }
        // The count is wrapped in a red font tag and parsed as HTML, followed by a non-breaking
        // space and a fixed suffix.
        holder.staticsText.setText(Html.fromHtml("<font color='#BF1313'>"+tag.getVoteCount() + "</font>&nbsp;人顶"));
        // Image URL fallback: the tag's own imageUrl, else the URL of its image object, else an
        // empty string passed to loadImage.
        String imgUrl = "";
        if(tag.getImageUrl() != null)
            imgUrl = tag.getImageUrl();

        if(TextUtils.isEmpty(imgUrl) && tag.getImage() != null)
            imgUrl = tag.getImage().getUrl();

        loadImage(imgUrl, holder.imageView);
        // Tag and position are stored on the row for TagListener to read on click.
        convertView.setTag(R.id.Tag, tag);
        convertView.setTag(R.id.Position, position);
        if(!isNewTopic) {
            convertView.setOnClickListener(tagListener);
        }
        return convertView;
    }

    @Override
    public boolean setListData(List<Tag> newData) {
        // A null list returns false and leaves the current tags and display untouched.
        boolean special = false;
        if(newData == null) {
            special = false;
        } else {
            Tag lastTag = null;
            // The flag is true only when two or more tags arrive and the last one has no series
            // names, so a single-element list never sets it.
            if (newData.size() > 1) {
                lastTag = newData.get(newData.size() - 1);
            }
            if (lastTag != null && lastTag.getSeriesNames() == null) {
                special = true;
            }

            List<Tag> mData = new ArrayList<Tag>();
            // Null tags and tags without series names are dropped, so the last-tag test above
            // looks at the unfiltered input.
            for(int i = 0; i < newData.size(); i++) {
                Tag tag = newData.get(i);
                if(tag != null && tag.getSeriesNames() != null)
                    mData.add(tag);
            }

            tags = mData;

            notifyDataSetChanged();
        }

        return special;
    }

    public void setSeriesCategories(String[] seriesCategories) {
        this.seriesCategories = seriesCategories;
    }

    private class ViewHolder {
        public TextView titleText;
        public TextView seriesText;
        public TextView staticsText;
        public ImageView imageView;
        public TextView tips;
    }

    public class TagListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Tag tag = (Tag) view.getTag(R.id.Tag);
            Intent intent = new Intent(activity, TagActivity.class);
            Integer position =(Integer) view.getTag(R.id.Position);
            intent.putExtra("tagId", tag.getId());
            intent.putExtra("seriesCategories", seriesCategories);
            activity.startActivity(intent);
            // Event numbers are 1-based, so the first row logs "tag1".
            activity.trackEvent(prefix, "tag" + (position + 1));
        }
    }
}
