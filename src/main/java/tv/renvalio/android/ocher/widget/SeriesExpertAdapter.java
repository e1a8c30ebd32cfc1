/*
 * Shows series experts as a ranking in list order. Each row has a 1-based index, an avatar, a
 * nickname and the score earned on this series, and only the first row shows the champion mask.
 * getView tags each row view with its position and expert. The single onItemClickListener reads
 * the expert back from that tag and opens UserProfileActivity for the expert's user.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.SeriesExpert;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.UserProfileActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;
import tv.renvalio.android.widget.RoundImageView;

public class SeriesExpertAdapter
extends ImageAdapter
implements IHHListAdapter<SeriesExpert>{

    private class ViewHolder {
        public TextView indexTextView;
        public RoundImageView avatarImageView;
        public View championMaskView;
        public TextView nicknameTextView;
        public TextView scoreTextView;
    }

    private final BaseActivity activity;
    /**
     * Starts empty and is replaced as a whole by setListData, so the order of the passed list is
     * the ranking shown.
     */
    private List<SeriesExpert> seriesExperts;
    private final String prefix;

    public SeriesExpertAdapter(BaseActivity activity, String prefix) {
        this.activity = activity;
        this.seriesExperts = new ArrayList<SeriesExpert>();
        this.prefix = prefix;
    }

    @Override
    public int getCount() {
        return seriesExperts.size();
    }

    @Override
    public int getDefaultImageResource() {
        return R.drawable.default_image;
    }

    @Override
    public Object getItem(int pos) {
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public List<SeriesExpert> getListData() {
        return seriesExperts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null){
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.series_expert_item, null);

            holder.indexTextView = (TextView) convertView.findViewById(R.id.IndexTextView);
            holder.avatarImageView = (RoundImageView) convertView.findViewById(R.id.AvatarImageView);
            holder.championMaskView = convertView.findViewById(R.id.ChampionMaskView);
            holder.nicknameTextView = (TextView) convertView.findViewById(R.id.NicknameTextView);
            holder.scoreTextView = (TextView) convertView.findViewById(R.id.ScoreTextView);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        SeriesExpert seriesExpert = seriesExperts.get(position);

        // The index is position + 1, so the top row shows 1.
        holder.indexTextView.setText(String.valueOf(position + 1));

        // A missing user or an empty avatar URL falls back to the default user image; otherwise
        // ImageLoader fills the view from the URL.
        if (seriesExpert.getUser() == null || TextUtils.isEmpty(seriesExpert.getUser().getAvatarUrl())){
            holder.avatarImageView.setImageResource(R.drawable.user_default_image);
        }else{
            ImageLoader.getInstance().displayImage(seriesExpert.getUser().getAvatarUrl(), holder.avatarImageView);
        }

        // Only position 0 gets the champion mask. Every other row hides it, which also clears it
        // from recycled views.
        holder.championMaskView.setVisibility(position == 0? View.VISIBLE : View.GONE);

        // A null user shows an empty nickname instead of failing.
        holder.nicknameTextView.setText(seriesExpert.getUser() == null ? "" : seriesExpert.getUser().getNick());
        holder.scoreTextView.setText("在本剧获得 " + seriesExpert.getScore() + " 积分");

        convertView.setTag(R.id.Position, position);
        convertView.setTag(R.id.Expert, seriesExpert);
        convertView.setOnClickListener(onItemClickListener);

        return convertView;
    }

    @Override
    public boolean setListData(List<SeriesExpert> data) {
        seriesExperts = data;
        notifyDataSetChanged();
        return false;
    }

    /**
     * Does nothing when the tag holds no expert, the expert has no user, or the user id is empty,
     * so such rows are inert.
     */
    private final View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SeriesExpert seriesExpert = (SeriesExpert) v.getTag(R.id.Expert);

            if (seriesExpert != null && seriesExpert.getUser() != null && !TextUtils.isEmpty(seriesExpert.getUser().getId())){
                Intent intent = new Intent(activity, UserProfileActivity.class);
                intent.putExtra("userId", seriesExpert.getUser().getId());
                activity.startActivity(intent);
            }
        }
    };
}
