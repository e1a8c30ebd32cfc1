/*
 * Binds a list of characters, each tied to a series, to rows that show an image, the series name,
 * the character's name and a short meta line. Callers hand data to setListData, which keeps only
 * characters with a series and refreshes the list. getView then reads each kept item to fill a
 * reused row. Tapping a row opens SeriesActivity for that series and records a tracking event
 * under the prefix given at construction.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Character;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.misc.StringUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SeriesActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class CelebrityCharacterAdapter extends ImageAdapter implements
		IHHListAdapter<Character> {

	/**
	 * Filled only by setListData, which drops entries without a series, so getView can read
	 * getSeries() without null checks.
	 */
	private List<Character> characters;
	private final BaseActivity activity;
	/**
	 * Leading part of every tracking event this adapter sends.
	 */
	private final String prefix;

	public CelebrityCharacterAdapter(BaseActivity activity, String prefix) {
		this.characters = new ArrayList<Character>();
		this.activity = activity;
		this.prefix = prefix;
	}

	@Override
	public int getCount() {
		return characters == null ? 0 : characters.size();
	}

	@Override
	public Character getItem(int position) {
		return characters == null ? null : characters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.celebrity_series_element, null);
			holder.Image = (ImageView) convertView.findViewById(R.id.Image);
			holder.TitleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);
			holder.CharacterNameTextView = (TextView) convertView.findViewById(R.id.CharacterNameTextView);
			holder.MetaTextView = (TextView) convertView.findViewById(R.id.MetaTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The getView steps below set every widget in both branches, so a recycled row never shows
		// data from its previous item.
		final Character character = getItem(position);

		// Cancel any pending load for this reused ImageView before showing the placeholder, so a
		// late image from an earlier row cannot overwrite it.
		ImageLoader.getInstance().cancelDisplayTask(holder.Image);
		holder.Image.setImageResource(R.raw.default_image_with_logo);
		// A 54×72 dp size, converted to pixels, is requested; if the character has no image, the
		// series image URL is used instead.
		String imageUrl = character.getImage().getUrl(DensityUtil.dip2px(activity.getApplicationContext(), 54), DensityUtil.dip2px(activity.getApplicationContext(), 72), true);
		if (TextUtils.isEmpty(imageUrl)) {
			imageUrl = character.getSeries().getImageUrl(DensityUtil.dip2px(activity.getApplicationContext(), 54), DensityUtil.dip2px(activity.getApplicationContext(), 72), true);
		}
		if (!TextUtils.isEmpty(imageUrl)) {
			ImageLoader.getInstance().displayImage(imageUrl, holder.Image);
		}

		holder.TitleTextView.setText(character.getSeries().getName());

		String nameText = character.getName();
		// A non-empty names array replaces getName(); its entries are joined with spaces.
		if (character.getNames() != null && character.getNames().length > 0) {
			nameText = StringUtils.implode(Arrays.asList(character.getNames()), " ");
		}
		if (TextUtils.isEmpty(nameText)) {
			// INVISIBLE rather than GONE keeps the row's layout height steady when there is no
			// name.
			holder.CharacterNameTextView.setVisibility(View.INVISIBLE);
		} else {
			holder.CharacterNameTextView.setVisibility(View.VISIBLE);
			holder.CharacterNameTextView.setText("饰 " + nameText);
		}

		List<String> metaList = new ArrayList<String>();
		if (character.getSeries().getReleasedTime() != null) {
			// The released time is in seconds, so it is scaled to milliseconds; a 1 January date
			// shrinks to its year, e.g. "2010-01-01" becomes "2010", while "2010-03-05" stays
			// whole.
			Date startDate = new Date(character.getSeries().getReleasedTime() * 1000L);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("CN"));
			String startDateString = sdf.format(startDate).replace("-01-01", "");
			metaList.add(startDateString);
		}
		if (character.getSeries().getTags() != null) {
			// only the first tag of type 4 is shown
			for (Tag t : character.getSeries().getTags()) {
				if (t.getT() == 4) {
					metaList.add(t.getName());
					break;
				}
			}
		}
		if (metaList.size() > 0) {
			holder.MetaTextView.setVisibility(View.VISIBLE);
			// Year and tag, when present, are joined with " · ", e.g. "2010 · name".
			holder.MetaTextView.setText(StringUtils.implode(metaList, " · "));
		} else {
			holder.MetaTextView.setVisibility(View.INVISIBLE);
		}
		
		// The listener is set on each bind so it captures this row's character and position, not
		// those of an earlier use of the view.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity.getApplicationContext(),
						SeriesActivity.class);
				intent.putExtra("seriesId", character.getSeriesId());
				activity.startActivity(intent);
				// Position 3 gives the event "celebrityseries.3.click".
				activity.trackEvent(prefix, "celebrityseries." + position + ".click");
			}
		});

		return convertView;
	}

	@Override
	public List<Character> getListData() {
		return characters;
	}

	@Override
	public boolean setListData(List<Character> data) {
		// Replaces the current contents instead of appending; the method always returns false.
		characters.clear();
		for (Character character : data) {
			if (character.getSeries() != null) {
				characters.add(character);
			}
		}
		this.notifyDataSetChanged();
		return false;
	}

	@Override
	public int getDefaultImageResource() {
		return R.raw.default_image_with_logo;
	}

	private class ViewHolder {
		public ImageView Image;
		public TextView TitleTextView;
		public TextView CharacterNameTextView;
		public TextView MetaTextView;
	}

}
