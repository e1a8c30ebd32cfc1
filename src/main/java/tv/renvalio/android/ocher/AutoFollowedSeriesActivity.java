/*
 * Shows a paged list of series activity for one user or for this device. A footer button reports
 * the loading state, and the viewer's own page gets an edit toggle. onCreate picks the owner,
 * builds the API, binds it through HHApiListLoader to the adapter and list, registers the loader
 * for finished API calls and starts the first load. onDestroy unregisters the loader.
 */
package tv.renvalio.android.ocher;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.DeviceActivityApi;
import tv.renvalio.android.api.UserActivityApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.data.Activity;
import tv.renvalio.android.ocher.widget.ActivitySeriesAutoFollowAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

/**
 * Lists the auto-followed (played) series for the user in the "userId" extra, or, when there is
 * none, for the logged-in user or this device.
 */
public class AutoFollowedSeriesActivity extends PlayRecordActivity {
    /**
     * Shared by the adapter and by the tracking keys, which become "mine/followed_series".
     */
    private final static String GA_PREFIX = "followed_series";
    private Button btnBottom;
    private ImageView editImage;

    private HHApiListLoader<Activity> listLoader;
    private ListView listView;
    private ActivitySeriesAutoFollowAdapter activityAutoFollowAdapter;
    private String userId;
    /**
     * Starts off and flips on each tap of the edit image.
     */
    private boolean isEdit = false;
    /**
     * True when the page belongs to the viewer. It enables editing and picks the first-person
     * title.
     */
    private boolean selfPage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it is added to the list as a footer, not to the layout.
        final View footer = inflater.inflate(R.layout.list_btn, null);

        setContentView(R.layout.play_record);

        userId = getIntent().getStringExtra("userId");
        // An absent user id, or one equal to the logged-in user's id, means the page is the
        // viewer's own.
        if (TextUtils.isEmpty(userId) || (AccountManager.getInstance().isLogin() && userId.equals(AccountManager.getInstance().getUserId()))) {
            selfPage = true;
        }
        TextView title = (TextView) findViewById(R.id.Title);
        title.setText(selfPage ? "我追的剧" : "TA 追的剧");
        activityAutoFollowAdapter = new ActivitySeriesAutoFollowAdapter(this, GA_PREFIX);

        listView = (ListView) findViewById(R.id.List);
        btnBottom = (Button) footer.findViewById(R.id.Btn);
        footer.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
        editImage = (ImageView) findViewById(R.id.play_record_edit);

        listView.setDivider(null);
        // On older Android versions addFooterView must come before setAdapter, so keep this order.
        listView.addFooterView(footer);
        listView.setAdapter(activityAutoFollowAdapter);

        AbsListApi<Activity> api;
        // The source is chosen in a fixed order: the given user first, else the logged-in user
        // with a non-empty id, else this device. The user API and the device API get different
        // activity codes.
        if (!TextUtils.isEmpty(userId)) {
            api = new UserActivityApi(userId , new int[]{110500});
        } else {
            if (AccountManager.getInstance().isLogin() && !"".equals(AccountManager.getInstance().getUserId())) {
                api = new UserActivityApi(AccountManager.getInstance().getUserId() , new int[]{110500});
            } else {
                api = new DeviceActivityApi("-" , new int[]{110600});
            }
        }
        listLoader = new HHApiListLoader<Activity>(activityAutoFollowAdapter, listView, api);
        // The footer button only shows status. It stays disabled in every state, shows text while
        // loading or after a failure, and is hidden once loading finishes.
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
                // When a network is available the failure is blamed on the server; otherwise it is
                // blamed on the connection.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    btnBottom.setText("服务器开小差了，稍等一会吧...");
                } else {
                    btnBottom.setText("您的网络好像不给力哦～");
                }
            }
        });

        // Only the viewer's own page gets the edit toggle. The adapter switches mode along with
        // it, and only entering edit mode is tracked.
        if (selfPage){
            editImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isEdit = !isEdit;
                    if(isEdit) {
                        editImage.setImageResource(R.drawable.complete_btn);
                        activityAutoFollowAdapter.setEdit(true);
                        trackEvent("mine/" + GA_PREFIX, "edit");
                    } else {
                        editImage.setImageResource(R.drawable.edit_btn);
                        activityAutoFollowAdapter.setEdit(false);
                    }
                }
            });
        } else {
            editImage.setVisibility(View.GONE);
        }

        // When the smart bar check returns true, the back icon is hidden and no back listener is
        // set.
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

        // The loader is registered before the first load and removed again in onDestroy, so keep
        // these two calls paired.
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
