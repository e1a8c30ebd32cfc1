/*
 * Shows the videos of the variety series passed in the intent extra "series". Videos are grouped
 * per source, and also per year-month when a source's set is flagged to show with time. initVideo
 * orders the sources, and showVideoSources builds a tappable label for each and selects the first.
 * setSelectedSource then calls showEpisodes, which builds and caches that source's groups and list
 * view. A single adapter reads all data through selectedVideoSource. Tapping a row may first show
 * a 2G/3G warning, then starts the play-info and watch API calls; the listener registered in
 * onCreate opens WebVideoActivity with the result or shows a failure toast.
 */
package tv.renvalio.android.ocher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ek.pinnedheader.expandablelistview.PHExpandableListView;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.renvalio.android.api.VideoPlayInfoApi;
import tv.renvalio.android.api.VideoWatchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.app.WebVideoActivity;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.VarietyVideoSet;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.data.VideoPlayInfo;
import tv.renvalio.android.misc.InfoQuery;
import tv.renvalio.android.misc.SeriesUtils;

public class SeriesVarietyVideoListActivity extends BaseActivity {

    /**
     * Event category passed to trackEvent when the source changes; the row click handler passes
     * the same text as a literal.
     */
    private final static String GA_PREFIX = "series/variety";

    private Series series;
    private PHExpandableListView listView;
    /**
     * Read in onCreate from the "Setting" preferences key "3G", defaulting to false; when false,
     * playback on 2G/3G needs confirmation.
     */
    private boolean is3GAllowed;
    private VideoPlayInfoApi videoPlayInfoApi;
    private ProgressDialog progressDialog;
    /**
     * Stored by responsePlay and read back by the API listener when building the play intent, so
     * they carry the selection across the asynchronous call.
     */
    private int selectedNum;
    private long selectedVideoPublishedTime;
    private LayoutInflater inflater;
    private String category;
    private LinearLayout videoSourceItemContainer;
    /**
     * Sorted video sets keyed by source name, from SeriesUtils.sortVarietyVideos; showEpisodes
     * reads the selected source's set from here.
     */
    private Map<String, VarietyVideoSet> videoSetMap;
    /**
     * Key under which the adapter looks up every group and child, so it must already have entries
     * in videoGroupMap and videoMap before any list view queries the adapter.
     */
    private String selectedVideoSource;

    /**
     * Holds no data of its own: each call resolves groups and videos under selectedVideoSource, so
     * one instance serves every source's list view. Observer registration does nothing, so lists
     * pick up a switch only through setAdapter in showEpisodes.
     */
    private ExpandableListAdapter adapter = new ExpandableListAdapter() {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Group names double as keys into the per-source name-to-videos map.
            String groupName = String.valueOf(getGroup(groupPosition));
            return videoMap.get(selectedVideoSource).get(groupName).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids start after the group count so they never equal a group id (groups use
            // 0..count-1); the children of earlier groups and the child position are then added.
            // Example: 3 groups with 4 and 2 children in the first two, child 1 of group 2 gives 3
            // + 4 + 2 + 1 = 10.
            int result = videoGroupMap.get(selectedVideoSource).size();
            for (int i = 0; i < groupPosition; i++) {
                result += getChildrenCount(i);
            }
            result += childPosition;
            return result;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // Rows are titled "MM-dd: name", or "MM-dd" without a name, when a non-zero published
            // time exists. Otherwise the name is used, or "第 N 期" when the name is empty.
            Video video = (Video) getChild(groupPosition, childPosition);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.variety_video_item, null);
            }

            String title;
            if (video.getPublishedTime() != null && video.getPublishedTime() != 0) {
                // The published time is multiplied by 1000, so it is taken as seconds and
                // converted to the milliseconds Date expects.
                Date date = new Date(video.getPublishedTime()*1000L);
                SimpleDateFormat df = new SimpleDateFormat("MM-dd", new Locale("CN"));
                title = df.format(date) + (TextUtils.isEmpty(video.getName()) ? "" : ": " + video.getName());
            } else {
                if (!TextUtils.isEmpty(video.getName()))
                    title = video.getName();
                else
                    title = "第 " + video.getNumber() + " 期";
            }

            TextView txt_title = (TextView) convertView.findViewById(R.id.Title);
            txt_title.setText(title);

            // The tag is set again on every bind because convertView is recycled;
            // videoClickListener reads the Video back from it.
            convertView.setOnClickListener(videoClickListener);
            convertView.setTag(video);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            String groupName = String.valueOf(getGroup(groupPosition));
            return videoMap.get(selectedVideoSource).get(groupName).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return videoGroupMap.get(selectedVideoSource).get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return videoGroupMap.get(selectedVideoSource).size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.variety_video_group, null);
            }
            TextView txt_title = (TextView) convertView.findViewById(R.id.Title);
            txt_title.setText(String.valueOf(getGroup(groupPosition)));
            convertView.setTag(Integer.valueOf(groupPosition));
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids rest on the numbering in getChildId together with group positions as
            // group ids.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
        }

        // Observers are never stored, so this adapter never reports data changes.
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        // Child ids are already unique and above every group id, so they are returned unchanged;
        // group ids are their positions.
        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return childId;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return groupId;
        }
    };

    /**
     * NetworkMgr calls this for every finished API call, so only the response whose API object is
     * the latest videoPlayInfoApi is handled. VideoWatchApi responses, and responses to earlier
     * play requests once a newer one has replaced the field, fall through. The dialog is dismissed
     * before either outcome.
     */
    private final NetworkMgr.OnApiCallFinishedListener apiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> resp) {
            if (resp.getApi() == videoPlayInfoApi) {
                progressDialog.dismiss();
                if (resp.isSucceeded() && resp.getData() != null) {
                    Intent intent = new Intent(getApplicationContext(), WebVideoActivity.class);
                    intent.putExtra("seriesId", series.getId());
                    // A row click passes -1 here through responsePlay.
                    intent.putExtra("episodeNumber", selectedNum);
                    intent.putExtra("videoPublishedTime", selectedVideoPublishedTime);
                    intent.putExtra("videoPlayInfo", (VideoPlayInfo) resp.getData());
                    startActivity(intent);

                } else {
                    Toast.makeText(getApplicationContext(), "片源载入失败...", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * One ExpandableListView per source, created on first display in showEpisodes and reused when
     * that source is selected again.
     */
    private Map<String, ExpandableListView> expandableListViewMap = new HashMap<>();

    private View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Video video = (Video) view.getTag();
            if (video != null) {
                // Only the tapped video's id is requested; a null published time is sent as 0.
                requestForVideoPlay(new String[]{video.getId()},
                        -1,
                        video.getPublishedTime() == null ?
                                0 : video.getPublishedTime());
                trackEvent("series/variety", category + "_play");
            }
        }
    };

    private void initVideo() {
        // Sources follow series.getVideoSourceOrder, keeping only names that have a set in
        // videoSetMap; a key repeated in the order list is added once per occurrence. A null order
        // leaves videoSources empty, so no source is selected and no list is shown.
        videoSetMap = SeriesUtils.sortVarietyVideos(series.getVideos());
        if (series.getVideoSourceOrder() != null)
            for (int i = 0; i < series.getVideoSourceOrder().size(); i++) {
                String key = series.getVideoSourceOrder().get(i);
                if (videoSetMap.containsKey(key)){
                    videoSources.add(key);
                }
            }
    }

    /**
     * Per source, group names in display order; videoMap holds, per source, each group name's
     * videos. Both are filled by showEpisodes.
     */
    private Map<String, List<String>> videoGroupMap = new HashMap<>();
    private Map<String, Map<String, List<Video>>> videoMap = new HashMap<>();
    private List<String> videoSources = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.series_variety_video_list);

        // Used by the adapter to inflate group and row views.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        series = (Series) getIntent().getSerializableExtra("series");
        // Without a series there is nothing to show, so the activity closes before any view setup.
        if (series == null) {
            finish();
            return;
        }

        is3GAllowed = getSharedPreferences("Setting", MODE_PRIVATE).getBoolean("3G", false);
        category = SeriesUtils.getCategory(series);
        // When hasMeizuSmartBar() is true, the back icon is hidden and no back handler is
        // attached.
        if (hasMeizuSmartBar()) {
            findViewById(R.id.BackIcon).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        TextView txtTitle = (TextView) findViewById(R.id.Title);
        txtTitle.setText(series.getName());

        // Host view: showEpisodes places the selected source's ExpandableListView inside it with
        // setExpandableListView.
        listView = new PHExpandableListView(this);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout container = (LinearLayout) findViewById(R.id.ListContainer);
        container.addView(listView);

        // initVideo must fill videoSources before showVideoSources, which selects the first source
        // and builds its list.
        initVideo();
        showVideoSources();
        NetworkMgr.getInstance().addOnApiCallFinishedListener(apiCallFinishedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed so NetworkMgr no longer delivers responses to this finished
        // activity.
        if (listView != null)
            listView.destroy();
        if (progressDialog != null)
            progressDialog.dismiss();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(apiCallFinishedListener);
    }

    private void requestForVideoPlay(final String[] videoIds, final int selectedNum, final long videoPublishedTime) {
        // The warning appears only when the 3G setting is off and the network is 2G/3G; "继续"
        // proceeds and "取消" does nothing.
        if (!is3GAllowed && InfoQuery.checkIs3Gand2G(this)) {
            new AlertDialog.Builder(SeriesVarietyVideoListActivity.this).
                    setTitle("警告").setMessage("您正在使用2G/3G网络,"
                    + "继续播放会产生流量费用").setPositiveButton("继续",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            responsePlay(videoIds, selectedNum, videoPublishedTime);
                        }
                    }).setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        } else {
            responsePlay(videoIds, selectedNum, videoPublishedTime);
        }
    }

    @SuppressLint("InlinedApi")
    private void responsePlay(final String[] videoIds, final int selectedNum, final long videoPublishedTime) {
        // With no id nothing happens: no dialog, no request, and the stored selection is
        // unchanged.
        if (videoIds.length == 0) {
            return;
        }
        // Saved before the request so the listener can put them in the play intent.
        this.selectedNum = selectedNum;
        selectedVideoPublishedTime = videoPublishedTime;
        // Created once and reused for later requests; onDestroy dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
            progressDialog.setMessage("正在获取资源，请稍候...");
        }
        progressDialog.show();

        videoPlayInfoApi = new VideoPlayInfoApi(videoIds[0]);
        // A cached quality choice under "VideoPlayer.QualitySelection" is applied to the request
        // when present.
        CachedData data = CachedData.readFromDatabase("VideoPlayer.QualitySelection");
        if (data != null) {
            videoPlayInfoApi.setQuality((Integer) data.getData());
        }
        NetworkMgr.getInstance().startSync(videoPlayInfoApi);
        // The watch call is started alongside; the listener ignores its response.
        NetworkMgr.getInstance().startSync(new VideoWatchApi(videoIds[0]));
    }

    private void setSelectedSource(String source) {
        selectedVideoSource = source;
        // The label whose text equals the source turns #696969 and the rest #cccccc; this relies
        // on each label's text being its source name, as set in showVideoSources.
        for (int j = 0; j < videoSourceItemContainer.getChildCount(); j++) {
            TextView itemView = (TextView) videoSourceItemContainer.getChildAt(j);
            int color = Color.parseColor("#cccccc");
            if (itemView.getText().toString().equals(source)) {
                color = Color.parseColor("#696969");
            }
            itemView.setTextColor(color);
        }
        showEpisodes();
    }

    private void showEpisodes() {
        // Groups for a source are built only on its first selection and cached afterwards.
        if (!videoMap.containsKey(selectedVideoSource)) {
            Map<String, List<Video>> videoMapForCurrentSource = new HashMap<>();
            List<String> videoGroupForCurrentSource = new ArrayList<>();

            // Time-flagged sets are grouped by "yyyy-MM" of each published time, with groups
            // ordered by first appearance in the set's video order. Example: videos from months A,
            // B, A give groups [A, B], with A holding two videos.
            if (videoSetMap.get(selectedVideoSource).isShowWithTime()) {
                for (Video video: videoSetMap.get(selectedVideoSource).getVideos()) {
                    Date date = new Date(video.getPublishedTime()*1000L);
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM", new Locale("CN"));
                    String key = df.format(date);

                    if (!videoMapForCurrentSource.containsKey(key)) {
                        videoMapForCurrentSource.put(key, new ArrayList<Video>());
                        videoGroupForCurrentSource.add(key);
                    }
                    videoMapForCurrentSource.get(key).add(video);
                }
            } else {
                // Otherwise the source has a single group "全部视频" holding the set's video list.
                videoMapForCurrentSource.put("全部视频", videoSetMap.get(selectedVideoSource).getVideos());
                videoGroupForCurrentSource.add("全部视频");
            }
            videoMap.put(selectedVideoSource, videoMapForCurrentSource);
            videoGroupMap.put(selectedVideoSource, videoGroupForCurrentSource);
        }

        if (!expandableListViewMap.containsKey(selectedVideoSource)) {
            expandableListViewMap.put(selectedVideoSource, new ExpandableListView(this));
            expandableListViewMap.get(selectedVideoSource).setDivider(null);
            expandableListViewMap.get(selectedVideoSource).setBackgroundResource(R.drawable.flat_white_background);
            expandableListViewMap.get(selectedVideoSource).setGroupIndicator(null);
        }

        // setAdapter is called on every switch because the shared adapter never notifies, so this
        // is how the view re-reads data for the new selectedVideoSource.
        expandableListViewMap.get(selectedVideoSource).setAdapter(adapter);
        listView.setExpandableListView(expandableListViewMap.get(selectedVideoSource));
        // The first group is expanded each time a source is shown.
        expandableListViewMap.get(selectedVideoSource).expandGroup(0);
    }

    private void showVideoSources() {
        // With no sources the source bar is not made visible and no list is built.
        if (videoSources.size() == 0)
            return;

        findViewById(R.id.videoSourceContainer).setVisibility(View.VISIBLE);
        videoSourceItemContainer = (LinearLayout) findViewById(R.id.videoSourceItemContainer);
        videoSourceItemContainer.removeAllViews();
        for (int i = 0; i < videoSources.size(); i++) {
            final String videoSource = videoSources.get(i);

            TextView txtVideoSource = new TextView(getApplicationContext());
            txtVideoSource.setText(videoSource);
            txtVideoSource.setTextColor(Color.rgb(0xCC, 0xCC, 0xCC));
            txtVideoSource.setPadding(5, 0, 5, 0);
            txtVideoSource.setTextSize(18.f);
            txtVideoSource.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedSource(videoSource);
                    trackEvent(GA_PREFIX, "play.selection_change.source.to." + videoSource);
                }
            });
            // Labels are added in videoSources order, which setSelectedSource walks to recolor
            // them.
            videoSourceItemContainer.addView(txtVideoSource);
        }

        // The first source in order is selected at start, which builds and shows its list.
        if (videoSources.size() > 0)
            setSelectedSource(videoSources.get(0));
    }

}
