/*
 * Shows a series' episodes for offline download: the series arrives as an intent extra, its videos
 * are merged by episode number into sets, and the sets are split into tabbed groups led by a group
 * of the seven hottest sets. onCreate reads the series, then init creates the selection list and
 * calls showVideos, which rebuilds the tab bar and the episode rows for the group at currentPage.
 * Every tab, previous or next click changes currentPage and calls showVideos again. Clicking a row
 * with no download task yet builds a VideoData from its videos and hands it to a shared
 * AddDownloadTaskUtils, while rows whose videos already have a stored task are drawn as selected
 * and only show a toast.
 */
package tv.renvalio.android.ocher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.renvalio.peterson.misc.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.misc.CounterUtils;
import tv.renvalio.android.ocher.download.AddDownloadTaskUtils;
import tv.renvalio.android.ocher.download.VideoData;
import tv.renvalio.android.ocher.download.VideoDownloadTask;
import tv.renvalio.android.ocher.download.VideoDownloadUtils;

public class DownloadVarietyActivity extends BaseActivity {
    private static final String GA_PREFIX = "download";

    Set<VideoData> haData;
    private List<VideoData> videoDatas;
    boolean isRunning = false;
    /**
     * Defaults to this placeholder label and is replaced in onCreate by the first entry of the
     * series' source order when that list is non-empty.
     */
    String source = "未知源";

    private Series series;
    /**
     * Index into the list from getVideoGroups rather than a page number; it starts at 0, so the
     * hot group is shown first, and the tab bar shows the block of four groups that contains it.
     */
    private int currentPage;

    /**
     * Created on the first queued download and reused for later clicks.
     */
    private AddDownloadTaskUtils addDownloadTaskUtils = null;

    /**
     * All videos sharing one episode number, with the hot total and publish time used for sorting
     * and row titles.
     */
    private class VideoSet {
        private int number;
        private List<Video> videos;
        private float hot;
        private long publishedTime;

        public VideoSet(int number) {
            this.number = number;
            videos = new ArrayList<Video>();
        }

        /**
         * Sums the hot values of the set's videos, skipping null ones, so a set whose videos all
         * lack hot gets 0.
         */
        public void calculateHot() {
            hot = 0;
            for (Video v: videos) {
                if (v.getHot() != null) {
                    hot += v.getHot();
                }
            }
        }

        /**
         * Takes the time of the first video added to the set, or 0 when the set is empty or that
         * time is null; the other videos' times are ignored.
         */
        public void calculatePublishedTime() {
            publishedTime = 0;
            if (videos.size() > 0 && videos.get(0).getPublishedTime() != null) {
                publishedTime = videos.get(0).getPublishedTime();
            }
        }
    }


    /**
     * Orders sets by ascending episode number.
     */
    private class VideoNumberComparator implements Comparator<VideoSet>{
        @Override
        public int compare(VideoSet l, VideoSet r)
        {
            int lnumber = l.number;
            int rnumber = r.number;

            return lnumber == rnumber ? 0 : (lnumber < rnumber ? -1 : 1);
        }
    }

    /**
     * Orders sets by ascending publish time, oldest first.
     */
    private class VideoPublishedTimeComparator implements Comparator<VideoSet>{
        @Override
        public int compare(VideoSet l, VideoSet r)
        {
            long lTime = l.publishedTime;
            long rTime = r.publishedTime;

            return lTime == rTime ? 0 : (lTime < rTime ? -1 : 1);
        }
    }

    /**
     * Orders sets by descending hot total, so the hottest set sorts first; the result is inverted
     * relative to the other two comparators.
     */
    private class VideoHotComparator implements Comparator<VideoSet>{
        @Override
        public int compare(VideoSet l, VideoSet r)
        {
            float lhot = l.hot;
            float rhot = r.hot;

            return lhot == rhot ? 0 : (lhot > rhot ? -1 : 1);
        }
    }

    /**
     * Returns the groups shown as tabs: the hot group at index 0, then month or number-range
     * groups in newest-first order. When the series has no video list the result is empty.
     */
    private List<Pair<String, List<VideoSet>>> getVideoGroups(Series series) {
        List<Video> videos = series.getVideos();
        List<Pair<String, List<VideoSet>>> videoGroups = new ArrayList<Pair<String, List<VideoSet>>>();

        if (videos != null) {
            SparseArray<VideoSet> videoSetSparseArray = new SparseArray<VideoSet>();
            List<VideoSet> videoSets = new ArrayList<VideoSet>();

            // Month grouping is used only when every video has a non-zero publish time; one
            // missing time switches the whole series to number ranges.
            boolean showWithTime = true;
            for (Video video : videos) {
                if (video.getPublishedTime() == null
                        || video.getPublishedTime() == 0) {
                    showWithTime = false;
                }
                // Videos with the same number are merged into one set, in the order they appear in
                // the series.
                if (videoSetSparseArray.get(video.getNumber()) == null) {
                    videoSetSparseArray.put(video.getNumber(), new VideoSet(video.getNumber()));
                }
                videoSetSparseArray.get(video.getNumber()).videos.add(video);
            }

            // SparseArray keeps its keys sorted, so sets come out in ascending number order before
            // the sort below.
            for (int i = 0; i < videoSetSparseArray.size(); i++) {
                VideoSet videoSet = videoSetSparseArray.get(videoSetSparseArray.keyAt(i));
                videoSet.calculateHot();
                videoSet.calculatePublishedTime();
                videoSets.add(videoSet);
            }

            // k counts the sets already placed, starting from the newest; it drives the range
            // label.
            int k = 0;
            String prevTag = "";
            String tag = "";
            int countPerPage = 10;
            Pair<String, List<VideoSet>> lastVideoGroup = null;

            if (showWithTime) {
                Collections.sort(videoSets, new VideoPublishedTimeComparator());
            } else {
                Collections.sort(videoSets, new VideoNumberComparator());
            }

            // Newest first, grouped by month or in ranges of countPerPage episodes
            for (int i = videoSets.size() - 1; i >= 0; i--, k++) {
                VideoSet videoSet = videoSets.get(i);

                if (showWithTime) {
                    // Publish times are in seconds, hence the multiplication to milliseconds; only
                    // the month is shown, so the same month of different years gives the same
                    // label.
                    Date date = new Date(videoSet.videos.get(0).getPublishedTime() * 1000);
                    SimpleDateFormat sdf = new SimpleDateFormat("MM月", new Locale("CN"));
                    tag = sdf.format(date);
                } else {
                    // Labels run from high to low in blocks of countPerPage by position in the
                    // sorted list, not by episode number. With 25 sets, k 0 to 9 gives "25 - 16",
                    // k 10 to 19 gives "15 - 6", and k 20 to 24 gives "5 - 1", where Math.max
                    // raises 25 - 30 + 1 = -4 to 1.
                    tag = (videoSets.size() - k / countPerPage * countPerPage)
                            + " - "
                            + Math.max(1, videoSets.size() - (k / countPerPage + 1) * countPerPage + 1);
                }
                // A new group starts only when the label differs from the previous one, so groups
                // hold runs of equal labels; a label that comes back later opens a second group
                // with the same name.
                if (!tag.equals(prevTag)) {
                    if (lastVideoGroup != null) {
                        videoGroups.add(lastVideoGroup);
                    }
                    lastVideoGroup = new Pair<String, List<VideoSet>>(tag,
                            new ArrayList<VideoSet>());
                    prevTag = tag;
                }
                lastVideoGroup.getRight().add(videoSet);
            }

            // The last open group is never added inside the loop, so it is added here; this needs
            // at least one set, which showVideos ensures by returning early on an empty video
            // list.
            if(lastVideoGroup.getRight().size()>0) {
                videoGroups.add(lastVideoGroup);
            }

            Pair<String, List<VideoSet>> videoGroup0 = new Pair<String, List<VideoSet>>(
                    "热门",
                    new ArrayList<VideoSet>());
            // Re-sorting in place does not disturb the groups built above, because each group
            // already holds its own list of set references.
            Collections.sort(videoSets, new VideoHotComparator());
            for (int i = 0; i < 7 && i < videoSets.size(); i++) {
                videoGroup0.getRight().add(videoSets.get(i));
            }
            // Inserted at the front so that currentPage 0 selects the hot group.
            videoGroups.add(0, videoGroup0);
        }

        return videoGroups;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.down_variety_layout);

        // The series must be present as a serializable extra; it is read before init so that
        // showVideos can use it.
        series = (Series) getIntent().getSerializableExtra("series");
        if (series.getVideoSourceOrder() != null
                && series.getVideoSourceOrder().size() > 0) {
            source = series.getVideoSourceOrder().get(0);
        }

        trackPageView(GA_PREFIX);
        init();
    }

    private void init() {
        // Created before showVideos so that row clicks always have a list to add to.
        videoDatas = new ArrayList<VideoData>();
        showVideos(series);

        // The on-screen back button is hidden when OcherUtils reports the smart bar; otherwise it
        // logs the event and finishes the activity.
        if ( OcherUtils.hasMeizuSmartBar() ) {
            findViewById(R.id.BtnBack).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            trackEvent(GA_PREFIX, "back");
                            finish();
                        }
                    }
            );
        }

        findViewById(R.id.ToDownloadListBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DownloadVarietyActivity.this, MineActivity.class);
                intent.putExtra("mineActivityTab", MineActivity.TAB_DOWNLOAD);
                startActivity(intent);
                trackEvent(GA_PREFIX, "to_download_list_button" + "_" + "click");
                CounterUtils.countEvent(GA_PREFIX, "enter_download_list");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void showVideos(final Series series) {
        // With no videos, both arrows are hidden and nothing else is built, so the tabs and rows
        // keep their layout defaults.
        if (series.getVideos() == null||series.getVideos().size()==0) {
            findViewById(R.id.PrevPage).setVisibility(View.INVISIBLE);
            findViewById(R.id.NextPage).setVisibility(View.INVISIBLE);

            return;
        }

        List<Pair<String, List<VideoSet>>> videoGroups = getVideoGroups(series);

        final LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Groups are paged in blocks of four tabs. With 9 groups, pageSetMax is (9 - 1) / 4 = 2;
        // at currentPage 5 the block index is 1, the tabs cover groups 4 to 7, and both arrows
        // show.
        int pageSetIndex = currentPage / 4;
        int pageSetMax = (videoGroups.size() - 1) / 4;
        if (pageSetIndex > 0) {
            ImageView prevPageTV = (ImageView) findViewById(R.id.PrevPage);
            prevPageTV.setVisibility(View.VISIBLE);
            prevPageTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moves to the first group of the previous block; from currentPage 5 this
                    // gives 0.
                    int p = (currentPage / 4 * 4) - 4;
                    currentPage = p;
                    showVideos(series);
                }
            });
        } else {
            findViewById(R.id.PrevPage).setVisibility(View.INVISIBLE);
        }
        if (pageSetIndex < pageSetMax) {
            ImageView nextPage = (ImageView) findViewById(R.id.NextPage);
            nextPage.setVisibility(View.VISIBLE);
            nextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moves to the first group of the next block; from currentPage 5 this gives 8,
                    // and the pageSetMax check keeps it inside the group list.
                    int p = (currentPage / 4 * 4) + 4;
                    currentPage = p;
                    showVideos(series);
                }
            });
        } else {
            findViewById(R.id.NextPage).setVisibility(View.INVISIBLE);
        }

        ArrayList<String> episodeGroupNameListOf4 = new ArrayList<String>();
        // start is the first group index of the current block; the loop stops early for a short
        // last block.
        int start = (currentPage / 4 * 4);
        int endMax = videoGroups.size();
        for (int i = 0; i < 4 && (i + start) < endMax; i++) {
            episodeGroupNameListOf4.add(videoGroups.get(start + i).getLeft());
        }

        // Each tab's tag holds the absolute group index, so clicking a tab makes that group
        // current and rebuilds the whole screen.
        View.OnClickListener pageTVListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer i = (Integer) view.getTag();
                currentPage = i;

                showVideos(series);
            }
        };

        if (episodeGroupNameListOf4.size() > 0) {
            TextView page1TV = (TextView) findViewById(R.id.Page1);
            page1TV.setText(episodeGroupNameListOf4.get(0));
            page1TV.setVisibility(View.VISIBLE);
            Integer tag = start;
            // tag is unboxed for this comparison, so numbers are compared; the tab of the current
            // group is black and the others gray.
            if (tag == currentPage) {
                page1TV.setTextColor(Color.BLACK);
            } else {
                page1TV.setTextColor(Color.GRAY);
            }
            page1TV.setTag(tag);
            page1TV.setOnClickListener(pageTVListener);
        } else {
            findViewById(R.id.Page1).setVisibility(View.INVISIBLE);
        }
        if (1 < episodeGroupNameListOf4.size()) {
            // A divider is shown only when the tab after it is visible, so dividers never stand at
            // the end of the bar.
            findViewById(R.id.Page12Div).setVisibility(View.VISIBLE);
            TextView page2TV = (TextView) findViewById(R.id.Page2);
            page2TV.setText(episodeGroupNameListOf4.get(1));
            page2TV.setVisibility(View.VISIBLE);
            Integer tag = start + 1;
            if (tag == currentPage) {
                page2TV.setTextColor(Color.BLACK);
            } else {
                page2TV.setTextColor(Color.GRAY);
            }
            page2TV.setTag(tag);
            page2TV.setOnClickListener(pageTVListener);
        } else {
            findViewById(R.id.Page12Div).setVisibility(View.INVISIBLE);
            findViewById(R.id.Page2).setVisibility(View.INVISIBLE);
        }
        if (2 < episodeGroupNameListOf4.size()) {
            findViewById(R.id.Page23Div).setVisibility(View.VISIBLE);
            TextView page3TV = (TextView) findViewById(R.id.Page3);
            page3TV.setText(episodeGroupNameListOf4.get(2));
            page3TV.setVisibility(View.VISIBLE);
            Integer tag = start + 2;
            if (tag == currentPage) {
                page3TV.setTextColor(Color.BLACK);
            } else {
                page3TV.setTextColor(Color.GRAY);
            }
            page3TV.setTag(tag);
            page3TV.setOnClickListener(pageTVListener);
        } else {
            findViewById(R.id.Page23Div).setVisibility(View.INVISIBLE);
            findViewById(R.id.Page3).setVisibility(View.INVISIBLE);
        }
        if (3 < episodeGroupNameListOf4.size()) {
            findViewById(R.id.Page34Div).setVisibility(View.VISIBLE);
            TextView page4TV = (TextView) findViewById(R.id.Page4);
            page4TV.setText(episodeGroupNameListOf4.get(3));
            page4TV.setVisibility(View.VISIBLE);
            Integer tag = start + 3;
            if (tag == currentPage) {
                page4TV.setTextColor(Color.BLACK);
            } else {
                page4TV.setTextColor(Color.GRAY);
            }
            page4TV.setTag(tag);
            page4TV.setOnClickListener(pageTVListener);
        } else {
            findViewById(R.id.Page4).setVisibility(View.INVISIBLE);
            findViewById(R.id.Page34Div).setVisibility(View.INVISIBLE);
        }

        LinearLayout videoListView = (LinearLayout) findViewById(R.id.EpisodeList);
        // currentPage stays within the group list because it is only set from tab tags or from
        // arrow steps that the pageSetIndex checks allow.
        List<VideoSet> videoSets = videoGroups.get(currentPage).getRight();
        // Old rows are removed first because every tab or arrow click rebuilds the list from
        // scratch.
        videoListView.removeAllViews();
        View.OnClickListener onVideoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent(GA_PREFIX, "select");
                // R.id.Content marks an existing download task, R.id.title the selection state
                boolean isFinished = (Boolean) view.getTag(R.id.Content);
                if (isFinished) {
                    Toast.makeText(DownloadVarietyActivity.this, "离线任务已存在，请到离线管理中查看:)", Toast.LENGTH_SHORT).show();
                    return;
                }
                VideoSet videoSet = (VideoSet) view.getTag();
                List<String> videoIds = new ArrayList<String>();
                for (Video video : videoSet.videos) {
                    videoIds.add(video.getId());
                }
                boolean check = true;
                // The row's selection state is kept in its tag; the background follows it. A click
                // selects and queues the row and marks it as existing, so it is never unselected.
                boolean checked = (Boolean) view.getTag(R.id.title);
                // The row title, set when the row is built, becomes the VideoData title.
                String tips = (String) view.getTag(R.id.Tips);
                if (checked) {
                    check = false;
                } else {
                    check = true;
                }

                // The VideoData names the series and every video id of the set, so one click
                // queues all videos sharing that episode number.
                final VideoData videoData = new VideoData(series.getId(), series.getName(), videoIds.toArray(new String[videoIds.size()]));
                videoData.setTitle(tips);
                if (check) {
                    if(!videoDatas.contains(videoData))
                        videoDatas.add(videoData);
                    view.setBackgroundResource(R.drawable.channel_btn_bg_selected);
                } else {
                    if(videoDatas.contains(videoData))
                        videoDatas.remove(videoData);
                    view.setBackgroundResource(R.drawable.channel_btn_bg_normal);
                }
                view.setTag(R.id.title, check);
                if (check) {
                    if(addDownloadTaskUtils == null){
                        addDownloadTaskUtils = new AddDownloadTaskUtils();
                    }
                    addDownloadTaskUtils.addDownloadVideo(videoData);
                    // Once queued, the row counts as an existing task, so a second click only
                    // shows the toast.
                    view.setTag(R.id.Content, true);
                    Toast.makeText(DownloadVarietyActivity.this, "离线任务已经添加到后台", Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Stored task infos are read once per rebuild and reduced to their video ids for the
        // per-row check below.
        List<VideoDownloadTask.VideoDownloadTaskInfo> taskInfos = VideoDownloadUtils.resumeTaskInfo(getApplicationContext());
        List<String> taskInfosList = new ArrayList<String>();
        for (VideoDownloadTask.VideoDownloadTaskInfo info : taskInfos) {
            taskInfosList.add(info.getVideoId());
        }
        for (VideoSet videoSet : videoSets) {
            View view = inflate.inflate(R.layout.download_variety_video_item, null);
            TextView titleTextView = (TextView) view.findViewById(R.id.Title);
            String title = "";
            // The row title prefers the first video's name, then the set's publish date as
            // month-day, then the episode number.
            if (!TextUtils.isEmpty(videoSet.videos.get(0).getName())) {
                title = videoSet.videos.get(0).getName();
            } else if (videoSet.publishedTime != 0) {
                Date date = new Date(videoSet.publishedTime * 1000);
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", new Locale("CN"));
                title = sdf.format(date);
            } else {
                title = "第" + videoSet.videos.get(0).getNumber() + "";
            }
            titleTextView.setText(title);
            view.setTag(videoSet);
            // Each row starts unselected and without an existing task; the loop below may mark it
            // as existing.
            view.setTag(R.id.Content, false);
            view.setTag(R.id.title, false);
            view.setTag(R.id.Tips, title);
            HashSet<String> isCached = new HashSet<String>();
            for (Video video : videoSet.videos) {
                isCached.add(video.getId());
            }
            // A row is marked existing and drawn as selected as soon as any one of its videos has
            // a stored task.
            for (String id : taskInfosList) {
                if (isCached.contains(id)) {
                    view.setTag(R.id.Content, true);
                    view.setBackgroundResource(R.drawable.channel_btn_bg_selected);
                    break;
                }
            }
            // All rows share one listener, which reads the set and its state from the row's tags.
            view.setOnClickListener(onVideoClickListener);
            videoListView.addView(view);
        }
    }
}
