/*
 * Lists playback choices, each row showing a name and an optional icon that is looked up by name
 * among the app's raw resources. The constructor decides once whether any item names an existing
 * raw resource. If none does, every row hides its icon view, so the names line up without an empty
 * image slot.
 */
package tv.renvalio.android.ocher.widget;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.VideoPlaySelectionItem;
import tv.renvalio.android.ocher.R;

public class VideoSelectionAdapter extends BaseAdapter {
    private final BaseActivity activity;
    private List<VideoPlaySelectionItem> videoPlaySelectionItems;
    /**
     * Set once in the constructor. It is true when at least one item's icon name resolves to a raw
     * resource.
     */
    private boolean isIconExist = false;

    public VideoSelectionAdapter(BaseActivity activity, List<VideoPlaySelectionItem> videoPlaySelectionItems) {
        this.activity = activity;
        this.videoPlaySelectionItems = videoPlaySelectionItems;
        for (VideoPlaySelectionItem item : videoPlaySelectionItems) {
            // getIdentifier returns 0 for an unknown name, so only names that resolve count, and
            // the loop stops at the first match.
            if (item.getIcon() != null && item.getIcon().length() != 0 &&
                    activity.getResources().getIdentifier(item.getIcon(), "raw", activity.getPackageName()) != 0) {
                isIconExist = true;
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return videoPlaySelectionItems.size();
    }

    @Override
    public VideoPlaySelectionItem getItem(int position) {
        return videoPlaySelectionItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.video_selection_element, null);
        }

        VideoPlaySelectionItem item = getItem(position);
        // Tags the row with its position under R.id.Position, so code holding the view can read
        // the position back.
        view.setTag(R.id.Position, position);

        TextView nameTextView = (TextView) view.findViewById(R.id.Name);
        nameTextView.setText(item.getName());

        // Clears the drawable for items without an icon name, so a recycled row does not keep the
        // previous item's icon.
        if (item.getIcon() != null && item.getIcon().length() > 0) {
            Resources res = activity.getResources();
            int resId = res.getIdentifier(item.getIcon(), "raw", activity.getPackageName());
            ImageView iconImageView = (ImageView) view.findViewById(R.id.Image);
            iconImageView.setImageResource(resId);
        } else {
            ImageView iconImageView = (ImageView) view.findViewById(R.id.Image);
            iconImageView.setImageDrawable(null);
        }

        // The icon view is never set back to VISIBLE. Rows stay consistent only because
        // isIconExist does not change after construction.
        if (!isIconExist) {
            ImageView iconImageView = (ImageView) view.findViewById(R.id.Image);
            iconImageView.setVisibility(View.GONE);
        }

        return view;

    }
}
