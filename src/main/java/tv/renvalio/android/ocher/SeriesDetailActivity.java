/*
 * Shows a series' intro and a meta block listing directors, actors and episode count, all taken
 * from the Series passed as the "series" serializable extra. onCreate builds both texts and fills
 * two text views, so the extra must be present.
 */
package tv.renvalio.android.ocher;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;

public class SeriesDetailActivity extends BaseActivity {
	private Series series;
	private String description;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.series_detail);

		series = (Series)getIntent().getSerializableExtra("series");

		// 检查影片简介是否为空
		description = (series.getIntro() == null) ? "" : series.getIntro().replace("\r", "");

		// 导演列表
		List<Tag> directorList = series.getTagsOfType(Integer.valueOf(7));
		// 演员列表
		List<Tag> actorList = series.getTagsOfType(Integer.valueOf(3));
		StringBuilder sbBuilder = new StringBuilder();

		// Names are comma-joined with no trailing separator; e.g. directors A and B give "导演: A,
		// B" followed by a newline.
		if (directorList.size() > 0) {
			sbBuilder.append("导演: ");
			for (int i = 0; i < directorList.size(); i++) {
				sbBuilder.append(directorList.get(i).getName());
				if (i != directorList.size() - 1) {
					sbBuilder.append(", ");
				}
			}
			sbBuilder.append("\n");
		}

		if (actorList.size() > 0) {
			sbBuilder.append("演员: ");
			for (int i = 0; i < actorList.size(); i++) {
				sbBuilder.append(actorList.get(i).getName());
				if (i != actorList.size() - 1) {
					sbBuilder.append(", ");
				}
			}
			sbBuilder.append("\n");
		}

		// The episode count is the last line, so no newline follows it.
		if (series.getTotalEpisodeCount() != null) {
			sbBuilder.append("集数: ");
			sbBuilder.append(series.getTotalEpisodeCount());
		}

		if (OcherUtils.hasMeizuSmartBar()) {
			findViewById(R.id.BackIcon).setVisibility(View.GONE);
		} else {
			findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		TextView txtDescription = (TextView)findViewById(R.id.Description);
		if (TextUtils.isEmpty(description)) {
			txtDescription.setText("暂无简介");
		} else {
			txtDescription.setText("剧情简介\n" + description);
		}

		TextView txtMetaInfo = (TextView)findViewById(R.id.MetaInfo);
		// With no directors, actors or episode count, the meta view is hidden rather than left
		// blank.
		if (sbBuilder.length() > 0) {
			txtMetaInfo.setText(sbBuilder.toString());
		} else {
			txtMetaInfo.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
