/*
 * Binds notification records to list rows, each showing an image, the content text and a formatted
 * insert time, and opens the notification's app URL on tap. Read state is a set of notification
 * ids loaded from the "Notification.ReadedIds" setting in the constructor. getView adds to that
 * set in memory as rows are shown, and updateReadedNotificationIds writes it back. setListData
 * swaps in a whole new list and advances a page counter that removeAll resets. A caller that wants
 * read state kept must call updateReadedNotificationIds after the rows have been displayed.
 */
package tv.renvalio.android.ocher.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Notification;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.misc.UnixTimestampUtils;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.widget.IHHListAdapter;

/**
 * Holds the shown list, the read-id set and the page counter that setListData and removeAll keep
 * up to date.
 */
public class NotificationAdapter extends BaseAdapter implements IHHListAdapter<Notification> {

    private final BaseActivity activity;
    private List<Notification> notificationList;
    private final String prefix;
    private Set<String> readedNotificationIds;
    private int currentPage = 0;

    public NotificationAdapter(BaseActivity activity, String ga_prefix) {
        this.activity = activity;
        this.notificationList = new ArrayList<Notification>();
        this.prefix = ga_prefix;
        // Falls back to an empty HashSet when the setting is absent or its value is not a Set, so
        // later contains and add calls always have a set to work on.
        Setting readedNotificationSetting = DataMgr.getInstance().getSetting("Notification.ReadedIds");
        if (readedNotificationSetting != null
                && readedNotificationSetting.getValue() instanceof Set) {
            this.readedNotificationIds = (Set<String>) (Set) readedNotificationSetting.getValue();
        } else {
            readedNotificationIds = new HashSet<String>();
        }
    }

    @Override
    public int getCount() {
        return notificationList.size();
    }

    // 当前页码
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the Notification; callers get the data
        // through getListData instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public List<Notification> getListData() {
        return this.notificationList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The inflater comes from the application context, and the holder caches the three
            // child views so recycled rows skip the findViewById lookups.
            LayoutInflater inflater = (LayoutInflater) this.activity.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.notification_item, null);
            holder = new ViewHolder();

            holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView);
            holder.contentTextView = (TextView) convertView.findViewById(R.id.ContentTextView);
            holder.metaTextView = (TextView) convertView.findViewById(R.id.MetaTextView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Notification notification = notificationList.get(position);
        String imageUrl = notification.getImageUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            // Rows whose notification has an empty or null image URL use this fixed drawable URI
            // instead.
            imageUrl = "drawable://2130837871";

        }
        // Cancels any pending load on this recycled ImageView first, so an image still loading for
        // an earlier notification cannot land on this row.
        ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
        ImageLoader.getInstance().displayImage(imageUrl, holder.imageView);
        holder.contentTextView.setText(notification.getContent());
        holder.metaTextView.setText(
                UnixTimestampUtils.changeTimestampToStr(notification.getInsertedTime()));
        // 标记已读
        holder.contentTextView.setSelected(readedNotificationIds.contains(notification.getId()));
        // The row's selected state is read before the id is added. A notification's first display
        // therefore renders as unread, and any later rebind renders it as read.
        readedNotificationIds.add(notification.getId());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on notifications with no app URL do nothing and are not tracked.
                if (notification != null && !TextUtils.isEmpty(notification.getAppUrl())) {
                    OcherUtils.openUrl(NotificationAdapter.this.activity, notification.getAppUrl());
                    NotificationAdapter.this.activity.trackEvent(NotificationAdapter.this.prefix,
                            "notifiction_" + position + ".click");
                }
            }
        });
        return convertView;
    }

    /**
     * Clears the list in place and resets the page counter to 0, so the next nonempty setListData
     * leaves the page at 0.
     */
    public void removeAll() {
        this.notificationList.clear();
        notifyDataSetChanged();
        currentPage = 0;
    }

    // 设置当前页码
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    public boolean setListData(List<Notification> data) {
        boolean needLoadFromStart = false;
        // The page advances only when both the current and the incoming lists are nonempty. A
        // first load into an empty adapter stays on page 0, the next nonempty load moves to 1, and
        // an empty result leaves the page as it was.
        if (this.notificationList.size() > 0 && data.size() > 0) {
            this.currentPage++;
        }
        this.notificationList = data;
        notifyDataSetChanged();
        return needLoadFromStart;
    }

    /**
     * Stores the in-memory set under the same key the constructor reads, so ids marked in getView
     * survive into the next adapter instance.
     */
    public void updateReadedNotificationIds() {
        Setting readedNotificationSetting =
                new Setting("Notification.ReadedIds", readedNotificationIds);
        DataMgr.getInstance().updateSetting(readedNotificationSetting);
    }

    private class ViewHolder {
        public TextView contentTextView;
        public ImageView imageView;
        public TextView metaTextView;
    }
}
