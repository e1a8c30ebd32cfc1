/*
 * Backs a list of video source names, one row per name, reusing a recycled row view when one is
 * passed in. Each row shows the name, an icon chosen through iconMap, and a selection indicator
 * that is marked only for the row equal to the source given at construction.
 */
package tv.renvalio.android.ocher.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.ocher.R;

public class VideoSourceSelectionAdapter extends BaseAdapter {

  private final BaseActivity activity;
  private List<String> videoSources;
  /**
   * Compared with equals against each row's name; if it is null, no row gets the selected
   * indicator.
   */
  private String selectedVideoSource;

  /**
   * Maps a source's display name to the suffix of a raw resource named "video_source_<suffix>".
   * Two keys share one suffix and show the same icon. Names not listed get their icon cleared.
   */
  private final HashMap<String, String> iconMap =
      new HashMap<String, String>() {
        {
          put("优酷", "youku");
          put("贝瓦", "beiwa");
          put("CNTV", "cntv");
          put("风行", "funshion");
          put("乐视", "letv");
          put("PPTV", "pptv");
          put("PPTV App", "pptv");
          put("奇艺", "qiyi");
          put("搜狐", "sohu");
          put("腾讯", "tencent");
          put("土豆", "tudou");
        }
      };

  public VideoSourceSelectionAdapter(
      BaseActivity activity, List<String> videoSources, String selectedVideoSource) {
    this.activity = activity;
    this.videoSources = videoSources;
    this.selectedVideoSource = selectedVideoSource;
  }

  @Override
  public int getCount() {
    return videoSources.size();
  }

  @Override
  public String getItem(int position) {
    return videoSources.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;

    // A recycled view already has the row layout, so inflation only happens when no view is passed
    // in.
    if (convertView == null) {
      view = activity.getLayoutInflater().inflate(R.layout.video_source_selection_element, null);
    } else {
      view = convertView;
    }

    String source = getItem(position);
    // Stores the row position on the view under the R.id.Position key so code holding the view can
    // recover which item it shows.
    view.setTag(R.id.Position, position);

    ((TextView) view.findViewById(R.id.Name)).setText(source);
    if (iconMap.containsKey(source)) {
      // The resource is looked up by name at run time, so "PPTV App" maps to "pptv" and resolves
      // the raw resource "video_source_pptv", the same one as "PPTV".
      int iconResourceId = activity.getResources().getIdentifier("video_source_" + iconMap.get(source),
          "raw", activity.getPackageName());
      ((ImageView) view.findViewById(R.id.Image)).setImageResource(iconResourceId);
    } else {
      ((ImageView) view.findViewById(R.id.Image)).setImageDrawable(null);
    }

    // Both indicator states are set explicitly so a recycled row never keeps the selected image
    // from an earlier position.
    if (source.equals(selectedVideoSource)) {
      ((ImageView) view.findViewById(R.id.SelectionIndicator)).setImageResource(R.drawable.video_source_selected);
    } else {
      ((ImageView) view.findViewById(R.id.SelectionIndicator)).setImageResource(R.drawable.video_source_normal);
    }

    return view;
  }
}
