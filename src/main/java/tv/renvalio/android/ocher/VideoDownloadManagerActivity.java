/*
 * Shows the offline-download list with a storage summary, lets the user pause, resume, delete or
 * play entries, and keeps the list in step with VideoDownloadService. Commands go to the service
 * as Intents whose integer "type" extra selects the action, usually with a "videoId". Progress
 * comes back as VideoDownloadMessage events on the EventBus and is fed into the
 * DownloadingAdapter. The isEdit flag, flipped by the edit button, decides whether a row tap
 * offers deletion or acts on the entry's state. onCreate registers for events and sends types 11
 * and 12; onDestroy unregisters and sends type 13.
 */
package tv.renvalio.android.ocher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.app.VideoPlayerActivity;
import tv.renvalio.android.data.VideoPlayInfo;
import tv.renvalio.android.data.VideoPlaySection;
import tv.renvalio.android.misc.CounterUtils;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.android.ocher.download.VideoDownloadMessage;
import tv.renvalio.android.ocher.download.VideoDownloadService;
import tv.renvalio.android.ocher.download.VideoDownloadUtils;
import tv.renvalio.android.ocher.widget.DownloadingAdapter;

public class VideoDownloadManagerActivity extends BaseActivity {

    private static final String GA_PREFIX = "video_download_manager";

    private ListView downloadList;
    DownloadingAdapter downAdapter;

    /**
     * Public and read by the row click listener: true routes taps to the delete dialog, false to
     * pause, resume or play.
     */
    public boolean isEdit = false;

    private ImageView editImageBtn;

    /**
     * Fills the storage line once, from onCreate: total size, bytes under the download base
     * directory, and free space, each formatted by StorageUtils.size with "0MB" as second
     * argument. It is not recomputed after deletes or finished downloads while the screen stays
     * open.
     */
    private void calcuMemory() {
        File fileDir = new File(VideoDownloadUtils.getBasePath(getApplicationContext()));
        StringBuilder sb = new StringBuilder();
        sb.append(" 总容量 ").append(StorageUtils.size(StorageUtils.getSDTotalSize(), "0MB"))
                .append("   本地视频 ").append(StorageUtils.size(StorageUtils.getDirSize(fileDir), "0MB"))
                .append("   剩余空间 ").append(StorageUtils.size(StorageUtils.getSDAvailableSize(), "0MB"));
        TextView memoryTextView = (TextView) findViewById(R.id.memory_info_text);
        memoryTextView.setText(sb.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_download_manager);
        // When OcherUtils reports the smart bar, the back icon is hidden and no back handler is
        // attached; otherwise BtnBack finishes the activity.
        if (OcherUtils.hasMeizuSmartBar()) {
            findViewById(R.id.BackIcon).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        editImageBtn = (ImageView) findViewById(R.id.play_record_edit);
        editImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the mode and pushes it into the adapter, swapping the icon
                // between the complete and edit drawables and logging a matching counter event.
                isEdit = !isEdit;
                trackEvent(GA_PREFIX, "edit");
                if (isEdit) {
                    editImageBtn.setImageResource(R.drawable.complete_btn);
                    downAdapter.setEdit(true);
                    CounterUtils.countEvent(GA_PREFIX, "edit_download_list");
                } else {
                    editImageBtn.setImageResource(R.drawable.edit_btn);
                    downAdapter.setEdit(false);
                    CounterUtils.countEvent(GA_PREFIX, "cancel_edit_download_list");
                }
            }
        });

        // The adapter is created before the list and receives the ListView after setAdapter;
        // EventBus registration comes later in onCreate, so incoming events find downAdapter
        // already set.
        downAdapter = new DownloadingAdapter(this);
        downloadList = (ListView) findViewById(R.id.List);
        downloadList.setDivider(null);
        downloadList.setAdapter(downAdapter);
        downAdapter.setList(downloadList);
        downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long rowId) {

                // The row's progress object is read from the view's R.id.Url tag; it supplies the
                // state and video id for every branch below.
                final VideoDownloadMessage.VideoDownloadProgress process =
                        (tv.renvalio.android.ocher.download.VideoDownloadMessage.VideoDownloadProgress) view.getTag(R.id.Url);
                if (isEdit) {
                    String title;
                    // State 4 entries are described as local offline files and any other state as
                    // a task, so the prompt differs but the confirm action is the same.
                    if (process.getState() != 4) title = "确定删除当前任务？";
                    else title = "确定删除本地离线文件？";

                    new AlertDialog.Builder(VideoDownloadManagerActivity.this)
                            .setTitle("温馨提示")
                            .setMessage(title)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row is removed from the adapter by position first, then
                                    // the service gets type 6 with the video id. The clicked
                                    // counter below counts dialogs shown, while confirm and cancel
                                    // are counted when a button is pressed.
                                    downAdapter.removeItem(position);
                                    Intent intent = new Intent(getApplicationContext(), VideoDownloadService.class);
                                    intent.putExtra("type", 6);
                                    intent.putExtra("videoId", process.getVideoId());
                                    startService(intent);
                                    CounterUtils.countEvent(GA_PREFIX, "downloading_item_delete_confirm");
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CounterUtils.countEvent(GA_PREFIX, "downloading_item_delete_cancel");
                                }
                            }).create().show();
                    CounterUtils.countEvent(GA_PREFIX, "downloading_item_delete_clicked");
                } else {
                    int state = process.getState();
                    // The row's view holder comes from the R.id.List tag, so the label and icon
                    // are changed in place without rebuilding the row.
                    DownloadingAdapter.ViewHolder holder =
                            (tv.renvalio.android.ocher.widget.DownloadingAdapter.ViewHolder) view.getTag(R.id.List);
                    switch (state) {
                        case 1: {
                            // State is written to the adapter's own entry at this position, not
                            // only the tag object, so the next tap takes the other branch: 1
                            // becomes 2 here and 2 becomes 1 below.
                            VideoDownloadMessage.VideoDownloadProgress curProgress =
                                    (tv.renvalio.android.ocher.download.VideoDownloadMessage.VideoDownloadProgress)
                                            downAdapter.getData().get(position);
                            curProgress.setState(2);

                            Intent intent = new Intent(getApplicationContext(), VideoDownloadService.class);
                            intent.putExtra("type", 4);
                            intent.putExtra("videoId", process.getVideoId());
                            startService(intent);
                            // The label is patched by text replacement; if it lacks the phrase it
                            // stays unchanged while the icon still switches.
                            holder.info.setText(holder.info.getText().toString().replace("正在离线", "任务暂停"));
                            holder.icon.setImageResource(R.drawable.icon_download);
                            CounterUtils.countEvent(GA_PREFIX, "downloading_item_pause");
                            break;
                        }
                        case 2: {
                            VideoDownloadMessage.VideoDownloadProgress curProgress =
                                    (tv.renvalio.android.ocher.download.VideoDownloadMessage.VideoDownloadProgress)
                                            downAdapter.getData().get(position);
                            curProgress.setState(1);

                            Intent intent = new Intent(getApplicationContext(), VideoDownloadService.class);
                            intent.putExtra("type", 5);
                            intent.putExtra("videoId", process.getVideoId());
                            startService(intent);
                            holder.icon.setImageResource(R.drawable.icon_pause);
                            holder.info.setText(holder.info.getText().toString().replace("任务暂停", "正在离线"));
                            CounterUtils.countEvent(GA_PREFIX, "downloading_item_resume");
                            break;
                        }
                        // State 4 entries are played from disk; with a null or empty file list
                        // nothing happens beyond the tracked event.
                        case 4: {
                            trackEvent(GA_PREFIX, "download_series");
                            if (process.getFilePaths() != null && process.getFilePaths().size() > 0) {
                                List<String> filePaths = process.getFilePaths();
                                String[] uriStr = new String[filePaths.size()];
                                boolean filesComplete = true;
                                // Every path is checked without stopping early, so one missing or
                                // zero-length file marks the whole set incomplete: with three
                                // parts where the second has length 0, filesComplete ends false
                                // and the re-download path runs instead of playback.
                                for (int i = 0; i < filePaths.size(); i++) {
                                    File localFile = new File(filePaths.get(i));
                                    if (!localFile.isFile() || localFile.length() == 0) filesComplete = false;
                                    Uri uriTemp = Uri.fromFile(localFile);
                                    uriStr[i] = uriTemp.toString();
                                }
                                if (filesComplete) {
                                    VideoPlayInfo info = new VideoPlayInfo();
                                    info.setVideoPageUrl(process.getVideoPageUrl());
                                    // One VideoPlaySection per file, in the list's order, each
                                    // holding the file URI built above; the player is started with
                                    // localFile set to true.
                                    VideoPlaySection section[] = new VideoPlaySection[uriStr.length];
                                    info.setSections(section);
                                    for (int i = 0; i < uriStr.length; i++) {
                                        info.getSections()[i] = new VideoPlaySection();
                                        info.getSections()[i].setVideoUrl(uriStr[i]);
                                    }
                                    Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
                                    intent.putExtra("videoPlayInfo", info);
                                    intent.putExtra("title", process.getTitle());
                                    intent.putExtra("seriesName", process.getSeriesName());
                                    intent.putExtra("localFile", true);
                                    startActivity(intent);
                                    CounterUtils.countEvent(GA_PREFIX, "play_downloaded_video");
                                } else {
                                    // An incomplete set is dropped from the adapter by object
                                    // rather than position, then three service intents follow in
                                    // order: type 6 with the video id, type 2 with the video id,
                                    // and type 2 also carrying series id, series name and title.
                                    Toast.makeText(getApplicationContext(), "视频源文件损坏或不完整，正在重新下载", Toast.LENGTH_SHORT).show();
                                    downAdapter.removeItem(process);
                                    {
                                        Intent intent = new Intent(getApplicationContext(), VideoDownloadService.class);
                                        intent.putExtra("type", 6);
                                        intent.putExtra("videoId", process.getVideoId());
                                        startService(intent);
                                    }
                                    {
                                        Intent intent = new Intent(getApplicationContext(), VideoDownloadService.class);
                                        intent.putExtra("type", 2);
                                        intent.putExtra("videoId", process.getVideoId());
                                        startService(intent);
                                    }
                                    {
                                        Intent intent = new Intent(getApplicationContext(), VideoDownloadService.class);
                                        intent.putExtra("type", 2);
                                        intent.putExtra("seriesId", process.getSeriesId());
                                        intent.putExtra("videoId", process.getVideoId());
                                        intent.putExtra("seriesName", process.getSeriesName());
                                        intent.putExtra("title", process.getTitle());
                                        startService(intent);
                                    }
                                    CounterUtils.countEvent(GA_PREFIX, "play_downloaded_video_failed");
                                }
                            }
                            break;
                        }
                        // Any other state value makes the tap do nothing.
                        default:
                            break;
                    }
                }
            }
        });
        calcuMemory();

        // Registration pairs with the unregister in onDestroy; after it the service is sent type
        // 11 and then type 12, in that order.
        EventBus.getDefault().register(this);
        /** 通知服务 */
        {
            Intent intent = new Intent(getApplicationContext(), VideoDownloadService.class);
            intent.putExtra("type", 11);
            startService(intent);
        }
        Intent intent = new Intent(getApplicationContext(), VideoDownloadService.class);
        intent.putExtra("type", 12);
        startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops event delivery to the closing screen, and type 13 is the counterpart
        // to the types sent in onCreate.
        EventBus.getDefault().unregister(this);
        {
            Intent intent = new Intent(getApplicationContext(), VideoDownloadService.class);
            intent.putExtra("type", 13);
            startService(intent);
        }
    }

    /**
     * EventBus calls this by its method name on the main thread, so the adapter can change row
     * views directly. Type 1 updates an entry's progress and type 3 marks it complete; other types
     * and events without progress are ignored.
     */
    public void onEventMainThread(VideoDownloadMessage event) {
        switch (event.getType()) {
            case 1: {
                if (null != downAdapter && null != event.getProgress()) {
                    downAdapter.updateItem(event.getProgress());
                }
                break;
            }
            case 3: {
                if (null != downAdapter && null != event.getProgress()) {
                    downAdapter.completeItem(event.getProgress());
                }
                break;
            }
        }
    }
}
