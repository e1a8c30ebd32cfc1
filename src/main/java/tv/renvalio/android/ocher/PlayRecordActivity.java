/*
 * Shows the play history list through an HHApiListLoader that fills the adapter from an API picked
 * by login state. A logged-in account with a non-empty user id gets the user-scoped API, and any
 * other case gets the device-scoped one. The loader is registered with NetworkMgr before init()
 * and load() and is removed again in onDestroy. A footer button shows the loading and error
 * states, and an edit image switches the adapter between normal and edit mode.
 */
package tv.renvalio.android.ocher;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.DeviceActivityApi;
import tv.renvalio.android.api.UserActivityApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Activity;
import tv.renvalio.android.ocher.widget.ActivitySeriesAutoFollowAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class PlayRecordActivity extends BaseActivity {

    private static final String GA_PREFIX = "history";

    private ListView listView;
    private ImageView editImage;

    private Button btnBottom;
    private HHApiListLoader<Activity> listLoader;

    /**
     * Edit-mode flag flipped by each tap on editImage; it stays in step with the image shown and
     * with the value passed to the adapter's setEdit.
     */
    private boolean isEdit = false;

    private ActivitySeriesAutoFollowAdapter activityAutoFollowAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View bottom = layoutInflater.inflate(R.layout.list_btn, null);
        setContentView(R.layout.play_record);

        activityAutoFollowAdapter = new ActivitySeriesAutoFollowAdapter(this, GA_PREFIX);

        listView = (ListView) findViewById(R.id.List);

        btnBottom = (Button) bottom.findViewById(R.id.Btn);
        bottom.findViewById(R.id.CopyRightText).setVisibility(View.GONE);

        editImage = (ImageView) findViewById(R.id.play_record_edit);

        listView.setDivider(null);
        listView.addFooterView(bottom);
        listView.setAdapter(activityAutoFollowAdapter);

        AbsListApi<Activity> listApi;
        // Being logged in is not enough on its own: an empty user id also falls back to the device
        // API, which is built with the fixed "-" argument.
        if(AccountManager.getInstance().isLogin()
                && !"".equals(AccountManager.getInstance().getUserId())) {
            listApi = new UserActivityApi(AccountManager.getInstance().getUserId(), new int[]{110500});
        } else {
            listApi = new DeviceActivityApi("-", new int[]{110600});
        }
        listLoader = new HHApiListLoader<Activity>(activityAutoFollowAdapter, listView, listApi);

        // The footer button is disabled in every callback, so it only shows status text and never
        // triggers a reload; it is hidden when loading finishes and shown again on start or
        // failure.
        listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {

            @Override
            public void onStartLoading() {
                btnBottom.setEnabled(false);
                btnBottom.setVisibility(View.VISIBLE);
                btnBottom.setText("正在载入中，请稍候...");
            }

            @Override
            public void onLoadingSucceeded() {
            }

            @Override
            public void onLoadingFinished() {
                btnBottom.setEnabled(false);
                btnBottom.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed() {
                btnBottom.setEnabled(false);
                btnBottom.setVisibility(View.VISIBLE);
                // The failure text depends on connectivity: with a network available the server is
                // blamed, otherwise the user's connection.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    btnBottom.setText("服务器开小差了，稍等一会吧...");
                } else {
                    btnBottom.setText("您的网络好像不给力哦～");
                }
            }
        });

        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tracking fires only when entering edit mode, not when leaving it.
                isEdit = !isEdit;
                if (isEdit) {
                    editImage.setImageResource(R.drawable.complete_btn);
                    activityAutoFollowAdapter.setEdit(true);
                    trackEvent("mine/" + GA_PREFIX, "edit");
                } else {
                    editImage.setImageResource(R.drawable.edit_btn);
                    activityAutoFollowAdapter.setEdit(false);
                }
            }
        });

        // When the base-class bar check is true the back icon is hidden and no back handler is
        // attached; otherwise the back button finishes the activity.
        if (hasMeizuSmartBar()) {
            findViewById(R.id.BackIcon).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // The loader is registered as a NetworkMgr listener before init() and load(), so responses
        // to its requests can reach it.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
        listLoader.init();
        listLoader.load();

        trackPageView("mine/" + GA_PREFIX);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
    }

}
