/*
 * Shows notifications in a list whose footer button acts as a loading status line. onCreate wires
 * a NotificationAdapter and a NotificationIndexApi into an HHApiListLoader and registers that
 * loader with NetworkMgr before init starts loading. The loader's callbacks drive the footer: it
 * is shown disabled while loading or after a failure, and removed once loading finishes. onDestroy
 * unregisters the same loader.
 */
package tv.renvalio.android.ocher;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.NotificationIndexApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Notification;
import tv.renvalio.android.ocher.widget.NotificationAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class NotificationListActivity extends BaseActivity {
    private final String GA_PREFIX = "notification_list";

    private HHApiListLoader<Notification> listLoader;
    private Button btnNotificationBottom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_list);

        // With the smart bar present, the back icon is hidden and no click handler is attached.
        // Otherwise the back button closes the activity.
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

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View topicBottom = inflater.inflate(R.layout.list_btn, null);
        btnNotificationBottom = (Button) topicBottom.findViewById(R.id.Btn);
        (topicBottom.findViewById(R.id.CopyRightText)).setVisibility(View.GONE);

        final ListView notificationListView = (ListView) findViewById(R.id.NotificationListView);
        notificationListView.setDivider(null);
        notificationListView.addFooterView(topicBottom);

        final NotificationAdapter notificationAdapter = new NotificationAdapter(this, GA_PREFIX);
        notificationListView.setAdapter(notificationAdapter);

        final NotificationIndexApi listApi = new NotificationIndexApi();
        listApi.setNeedMarkAsRead(false); // don't mark messages as read

        listLoader = new HHApiListLoader<Notification>(notificationAdapter, notificationListView, listApi);
        listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                // The button is disabled in every state where it is shown, so it only reports
                // status and taps do nothing.
                btnNotificationBottom.setEnabled(false);
                btnNotificationBottom.setVisibility(View.VISIBLE);
                btnNotificationBottom.setText("正在载入中，请稍候...");
            }

            @Override
            public void onLoadingSucceeded() {}

            @Override
            public void onLoadingFailed() {
                btnNotificationBottom.setEnabled(false);
                btnNotificationBottom.setVisibility(View.VISIBLE);

                // The failure text depends on connectivity at the moment of failure: one message
                // while the network is available, another when it is not.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    btnNotificationBottom.setText("服务器开小差了，稍等一会吧...");
                } else {
                    btnNotificationBottom.setText("您的网络好像不给力哦～");
                }
            }

            @Override
            public void onLoadingFinished() {
                // Once the footer is removed, nothing here adds it back, so later status changes
                // are not shown.
                notificationListView.removeFooterView(topicBottom);
            }
        });

        // Registered before init, so the loader is already listening when its first request
        // completes.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
        listLoader.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
    }
}
