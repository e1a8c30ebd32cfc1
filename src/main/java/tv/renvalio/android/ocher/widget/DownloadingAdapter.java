/*
 * Lists video download tasks, each shown with an icon, a status line, a title and a progress bar
 * driven by the task's state code and percent. Tasks enter the list through addItem, at the front,
 * or through updateItem, which replaces an entry matched by video id or appends to the end.
 * completeItem marks a task finished and patches only its on-screen row, so setList must supply
 * the ListView before it is called. An edit flag, toggled by setEdit, swaps every row icon for a
 * delete icon.
 */
package tv.renvalio.android.ocher.widget;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.download.VideoDownloadMessage.VideoDownloadProgress;

public class DownloadingAdapter extends BaseAdapter {
    /**
     * Package-private, and also handed out by getData, so outside changes affect the rows
     * directly.
     */
    List<VideoDownloadProgress> data;
    private boolean isEdit = false;
    /**
     * Needed only by completeItem to locate the row on screen.
     */
    private ListView listView;

    public class ViewHolder {
        public ImageView icon;
        public TextView info;
        public TextView title;
        public ProgressBar progressBar;
    }

    private BaseActivity activity;

    public DownloadingAdapter(BaseActivity activity) {
        this.activity = activity;
        data = new ArrayList<VideoDownloadProgress>();
    }

    /**
     * A null task is ignored, and new tasks go to the top of the list.
     */
    public void addItem(VideoDownloadProgress info) {
        if (data != null && info != null) {
            data.add(0, info);
            notifyDataSetChanged();
        }
    }

    /**
     * Matches by video id and sets state 4, which getView and getInfoText render as finished. If
     * no entry matches, nothing changes.
     */
    public void completeItem(VideoDownloadProgress info) {
        if (data != null) {
            for (int i = 0; i < getCount(); i++) {
                if (data.get(i).getVideoId().equals(info.getVideoId())) {
                    data.get(i).setState(4);// 把完成状态传入adapter

                    int visiblePos = listView.getFirstVisiblePosition();// 获取可视界面上视图最前面view的位置
                    // Only the visible row is patched in place. Header rows come before item 0,
                    // so with one header, item 7 with first visible position 5 is child 3. A
                    // negative offset means the row is above the screen, so only the data changes
                    // and the next bind shows it.
                    int offset = i + listView.getHeaderViewsCount() - visiblePos;// 第i个的偏移量。只更新可见界面的items
                    if (offset >= 0) {
                        View view;
                        // getChildAt returns null when the offset lies past the last visible
                        // child, so the whole list is refreshed instead.
                        view = listView.getChildAt(offset);// 取得（可视的）第i个view
                        if (view == null) {
                            notifyDataSetChanged();// 刷新 保证做到view与目标数据的同步
                            return;
                        }
                        // The holder is read from the R.id.List tag key, the same key getView
                        // stores it under.
                        ViewHolder holder = (ViewHolder) view.getTag(R.id.List);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.icon.setImageResource(isEdit ? R.drawable.icon_delete : R.drawable.icon_download_play);
                        holder.info.setText("离线任务完成");
                        // Keeps the R.id.Url tag pointing at the current task, as getView does on
                        // every bind.
                        view.setTag(R.id.Url, data.get(i));
                    }
                    return;
                }
            }
            return;
        }
    }

    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public List<VideoDownloadProgress> getData() {
        return data;
    }

    /**
     * Keeps at most one decimal: 45.67 formats as "45.7", and 50.0 formats as "50".
     */
    private DecimalFormat percentFormater = new DecimalFormat("#.#");

    private String getInfoText(VideoDownloadProgress process) {
        String message = "";
        // getPercent is a fraction, so 0.4567 becomes 45.67.
        float percent = process.getPercent() * 100;
        // States 1, 2, 3, 5, 6 and 7 give a status phrase, followed by the downloaded size from
        // StorageUtils.size and the percent. States 4 and 8 give fixed text, and any other state
        // gives an empty string.
        switch (process.getState()) {
        case 2:
            message = "任务暂停, 已下载 " + StorageUtils.size(process.getTotalDownloadSize(), "未知大小") + " "
                    + percentFormater.format(percent) + "%  ";
            break;
        case 3:
            message = "正在等待, 已下载 " + StorageUtils.size(process.getTotalDownloadSize(), "未知大小") + " "
                    + percentFormater.format(percent) + "%  ";
            break;
        case 4:
            message = "离线任务完成";
            break;
        case 1:
            message = "正在离线, 已下载 " + StorageUtils.size(process.getTotalDownloadSize(), "未知大小") + " "
                    + percentFormater.format(percent) + "%  ";
            break;
        case 5:
            message = "无法连接网络, 已下载 " + StorageUtils.size(process.getTotalDownloadSize(), "未知大小") + " "
                    + percentFormater.format(percent) + "%  ";
            break;
        case 6:
            message = "存储空间不足, 已下载 " + StorageUtils.size(process.getTotalDownloadSize(), "未知大小") + " "
                    + percentFormater.format(percent) + "%  ";
            break;
        case 7:
            message = "下载失败, 正在重试, 已下载 " + StorageUtils.size(process.getTotalDownloadSize(), "未知大小") + " "
                    + percentFormater.format(percent) + "%  ";
            break;
        case 8:
            message = "未知错误，请删除任务后重新下载。";
            break;
        default:
            message = "";
            break;
        }
        return message;
    }

    public Object getItem(int position) {
        // getItem and getItemId return nothing useful, so callers read tasks through getData.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.download_list_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.list_image_icon);
            holder.info = (TextView) convertView.findViewById(R.id.list_info);
            holder.title = (TextView) convertView.findViewById(R.id.list_title);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.list_progress_bar);
            // The holder is stored under the R.id.List key because the view also carries the task
            // under R.id.Url.
            convertView.setTag(R.id.List, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.List);
        }

        VideoDownloadProgress process = (VideoDownloadProgress) data.get(position);

        // The bar is made visible on every bind, since state 4 hides it and the row may be
        // recycled.
        holder.progressBar.setVisibility(View.VISIBLE);

        // State 1 shows the pause icon and state 4 shows the play icon. The other listed states
        // show the download icon.
        switch (process.getState()) {
        case 1:
            // 正在离线时显示暂停按钮
            holder.icon.setImageResource(R.drawable.icon_pause);
            holder.info.setText(getInfoText(process));
            break;
        case 3:
            holder.icon.setImageResource(R.drawable.icon_download);
            holder.info.setText(getInfoText(process));

            break;
        case 2:
            holder.icon.setImageResource(R.drawable.icon_download);
            holder.info.setText(getInfoText(process));
            break;
        case 4:
            holder.icon.setImageResource(R.drawable.icon_download_play);
            holder.info.setText(getInfoText(process));
            holder.progressBar.setVisibility(View.GONE);
            break;
        case 5:
            holder.icon.setImageResource(R.drawable.icon_download);
            holder.info.setText(getInfoText(process));
            break;
        case 7:
            holder.icon.setImageResource(R.drawable.icon_download);
            holder.info.setText(getInfoText(process));
            break;
        case 6:
            holder.icon.setImageResource(R.drawable.icon_download);
            holder.info.setText(getInfoText(process));
            break;
        case 8:
            holder.icon.setImageResource(R.drawable.icon_download);
            holder.info.setText(getInfoText(process));
            break;
        }

        // Edit mode overrides whichever icon the state chose.
        if (isEdit == true) {
            holder.icon.setImageResource(R.drawable.icon_delete);
        }

        // The series name and a space come before the title when the series name is non-empty.
        holder.title.setText((TextUtils.isEmpty(process.getSeriesName()) ? "" : process.getSeriesName() + " ")
                + process.getTitle());
        // The bar takes a whole percent, so 0.4567 gives Math.round(45.67) = 46.
        holder.progressBar.setProgress(Math.round(process.getPercent() * 100));

        convertView.setTag(R.id.Url, process);

        return convertView;
    }

    public void removeItem(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first entry equal to the given task, and refreshes only when something was
     * removed.
     */
    public void removeItem(VideoDownloadProgress info) {
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).equals(info)) {
                    data.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
            return;
        }
    }

    /**
     * Refreshes every row so that all icons switch at once.
     */
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    /**
     * Must be called before completeItem, which reads the list view's positions and children.
     */
    public void setList(ListView listView) {
        this.listView = listView;
    }

    /**
     * 更新本地缓存
     * 
     * @param process
     */
    public void updateItem(VideoDownloadProgress process) {
        if (data != null) {
            int index = -1;
            for (int i = 0; i < data.size(); i++) {
                // Entries are matched by video id, so a new progress object for the same video
                // replaces the stored one.
                if (data.get(i).getVideoId().equals(process.getVideoId())) {
                    index = i;
                    break;
                }
            }
            if (index >= 0 && index < data.size()) {
                // 暂停或已完成的任务不被覆盖
                if (data.get(index).getState() == 2
                        || data.get(index).getState() == 4) {
                    return;
                } else {
                    data.set(index, process);
                    notifyDataSetChanged();
                }
            } else {
                // An unknown video is appended at the end, unlike addItem, which inserts at the
                // front.
                data.add(process);
                notifyDataSetChanged();
            }
        }
    }
}
