/*
 * Shows a list of topics as cards, each with a cover image sized from half the screen width, an
 * image-count badge, a title and the owner's avatar and nick. setListData swaps in the list and
 * asks the view to redraw; getView then builds or recycles one card per position. Recycled rows
 * keep a ViewHolder as their plain tag, and the bound topic is kept under a separate keyed tag. A
 * tap reads that topic to open TopicActivity with its id, then logs a click event under the given
 * prefix.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.data.TopicImage;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.misc.ImageUtil;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.TopicActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.RoundImageView;

public class TopicImageAdapter extends BaseAdapter implements IHHListAdapter<Topic> {
	
	/**
	 * Avatars show the default user image while loading and for an empty URI, and are drawn with
	 * rounded corners of radius 10.
	 */
	public static final DisplayImageOptions AVATAR_DISPLAY_IMAGE_OPTIONS = ImageUtil.ROOT_OPTIONS.showImageForEmptyUri(R.drawable.user_default_image)
			.showStubImage(R.drawable.user_default_image)
			.displayer(new FadeInBitmapDisplayer(500))
			.displayer(new RoundedBitmapDisplayer(10))
			.build();
	
	private final BaseActivity activity;
	private final String prefix;
	private final int DEFAULT_IMAGE_HEIGHT = 300;
	private final int MAX_IMAGE_HEIGHT = 500;
	private List<Topic> topicList;
	
	public TopicImageAdapter(BaseActivity activity, final String prefix) {
		super();
		this.activity = activity;
		this.prefix = prefix;
	}
	
	@Override
	public int getCount() {
		// Before the first setListData call the list is null, so the adapter reports no rows.
		return topicList == null ? 0 : topicList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public List<Topic> getListData() {
		return topicList;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when there is no view to recycle; a recycled row reuses the
		// child views cached in its tag.
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.topic_image_element, null);
			holder = new ViewHolder();

			holder.mainImageView = (RoundImageView) convertView.findViewById(R.id.image);
			holder.mainImageView.setRectAdius(4);
			holder.imagesCountTextView = (TextView) convertView.findViewById(R.id.imagesCountTextView);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			holder.ownerAvaterImageView = (ImageView) convertView.findViewById(R.id.ownerAvaterImageView);
			holder.ownerNickNameTextView = (TextView) convertView.findViewById(R.id.ownerNickNameTextView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Topic topic = topicList.get(position);

		// setupImage
		String imageUrl = "drawable://" + R.drawable.default_image_vertical_bg;
		if (topic.getImages() != null && topic.getImages().length > 0) {
			// The width is half the screen minus 10dp. For example, a 1080px screen at density 3
			// gives 540 - 30 = 510.
			final int w = (activity.getResources().getDisplayMetrics().widthPixels) / 2 - DensityUtil.dip2px(activity.getApplicationContext(), 10);
			int h = DEFAULT_IMAGE_HEIGHT;

			TopicImage topicImage = topic.getImages()[0];
			// The height keeps the first image's aspect ratio, capped at MAX_IMAGE_HEIGHT. An
			// 800x1200 image at w = 510 gives 765, which is capped to 500. If either dimension is
			// not positive, the height stays at 300.
			if (topicImage.getWidth() > 0 && topicImage.getHeight() > 0){
				h = Math.min(Math.round((float) topicImage.getHeight() * w / topicImage.getWidth()), MAX_IMAGE_HEIGHT);
			}
			imageUrl = topicImage.getUrl(w, h);
			holder.mainImageView.getLayoutParams().width = w;
			holder.mainImageView.getLayoutParams().height = h;
		}
		// The placeholder is set before loading so a recycled row does not keep showing the
		// previous topic's picture.
		holder.mainImageView.setImageResource(R.drawable.default_image_vertical);
		ImageLoader.getInstance().displayImage(imageUrl, holder.mainImageView);
		
		// setup imagesCount
		if (topic.getImages() != null && topic.getImages().length > 1) {
			holder.imagesCountTextView.setVisibility(View.VISIBLE);
			holder.imagesCountTextView.setText(String.valueOf(topic.getImages().length));
		} else {
			holder.imagesCountTextView.setVisibility(View.INVISIBLE);
		}

		String title = topic.getTitle();
		// An empty title falls back to the content. If both are empty, the title view is removed
		// from the layout with GONE.
		if (TextUtils.isEmpty(title)){
			title = topic.getContent();
		}
		if (TextUtils.isEmpty(title)){
			holder.titleTextView.setVisibility(View.GONE);
		} else {
			holder.titleTextView.setVisibility(View.VISIBLE);
			holder.titleTextView.setText(title);
		}
		
		String avatarUrl = topic.getOwner().getAvatar().getUrl();
		// An owner with no avatar URL gets the bundled default avatar drawable.
		if (TextUtils.isEmpty(avatarUrl)) {
			avatarUrl = "drawable://" + R.drawable.default_avatar_medium;
		}

		ImageUtil.loadRoundBitmap(avatarUrl, holder.ownerAvaterImageView, AVATAR_DISPLAY_IMAGE_OPTIONS);
		holder.ownerNickNameTextView.setText(topic.getOwner().getNick());

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The topic comes from the keyed tag, which is set again on every bind, so a
				// recycled row opens the topic it shows now.
				Topic topic = (Topic) v.getTag(R.id.ConfigSearchCategory);
				
				Intent intent = new Intent(activity, TopicActivity.class);
				intent.putExtra("topicID", topic.get_id());
				activity.startActivity(intent);
				
				activity.trackEvent(prefix, "topic.click");
			}
		});

		convertView.setTag(R.id.ConfigSearchCategory, topic);

		return convertView;
	}

	@Override
	public boolean setListData(List<Topic> data) {
		topicList = data;
		notifyDataSetChanged();
		// The list is replaced and the view refreshed, but the method always returns false.
		return false;
	}

	private class ViewHolder {
		public TextView imagesCountTextView;
		public RoundImageView mainImageView;
		public TextView titleTextView;
		public TextView ownerNickNameTextView;
		public ImageView ownerAvaterImageView;
	}

}
