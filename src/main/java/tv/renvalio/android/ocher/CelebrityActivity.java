/*
 * Shows one celebrity's page: a header with cover image, name, follow button, intro and baike
 * items, above a list of the celebrity's characters. onCreate reads celebrityId from the intent
 * and finishes at once if it is empty. Otherwise it builds the header and footer views, sets up an
 * HHApiListLoader for the characters, registers both the loader and the activity with NetworkMgr,
 * and starts the show request. onApiCallFinished fills the header from the returned Celebrity and
 * only then calls listLoader.init(), so character loading waits for the celebrity data; a failed
 * or empty response shows a toast and closes the page.
 */
package tv.renvalio.android.ocher;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.CelebrityCharacterListApi;
import tv.renvalio.android.api.CelebrityFollowApi;
import tv.renvalio.android.api.CelebrityShowApi;
import tv.renvalio.android.api.CelebrityUnFollowApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Celebrity;
import tv.renvalio.android.ocher.widget.CelebrityCharacterAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

/**
 * API results arrive through onApiCallFinished; this activity stays registered with NetworkMgr
 * from onCreate until onDestroy.
 */
public class CelebrityActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {
    private static final String GA_PREFIX = "celebrity";

    private String celebrityId;
    private ImageView imageView;
    private TextView nameTextView;
    private TextView likeButton;
    private View celebrityIntroContainer;
    private TextView introTextView;
    private ListView listView;
    private Button bottomButton;
    private View introIndicator;

    private CelebrityShowApi celebrityApi;
    /**
     * Null until the show request succeeds; the follow button ignores clicks while it is null.
     */
    private Celebrity celebrity;

    private ViewGroup baikeItemContainer;

    /**
     * Drives the paged character list and fills adapter through listLoader.
     */
    private CelebrityCharacterListApi characterListApi;
    private CelebrityCharacterAdapter adapter;
    private HHApiListLoader<tv.renvalio.android.data.Character> listLoader;

    /**
     * Both follow fields are replaced by a new instance on every click.
     */
    private CelebrityFollowApi celebrityFollowApi;
    private CelebrityUnFollowApi celebrityUnFollowApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.celebrity);
        celebrityId = getIntent().getStringExtra("celebrityId");
        // A missing or empty id closes the page before any view or request is set up.
        if (TextUtils.isEmpty(celebrityId)) {
            finish();
        } else {
            // When hasMeizuSmartBar() holds, the back icon is hidden and no back click handler is
            // added.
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

            listView = (ListView) findViewById(R.id.List);
            // The header is added as a list header, so it scrolls together with the character
            // rows.
            View headerView = getLayoutInflater().inflate(R.layout.celebrity_header, null);
            imageView = (ImageView) headerView.findViewById(R.id.Image);
            nameTextView = (TextView) headerView.findViewById(R.id.Name);
            likeButton = (TextView) headerView.findViewById(R.id.LikeButton);
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (celebrity == null) {
                        return;
                    }
                    // The button's selected state mirrors whether the user follows. The button and
                    // count change at once, without waiting for the follow call's result.
                    if (likeButton.isSelected()) {
                        celebrityUnFollowApi = new CelebrityUnFollowApi(celebrityId);
                        NetworkMgr.getInstance().startSync(celebrityUnFollowApi);
                        likeButton.setSelected(false);
                        // Math.max keeps the shown count from going negative, e.g. a count of 0
                        // stays 0 instead of becoming -1.
                        celebrity.setFollowCount(Math.max(0, celebrity.getFollowCount() - 1));
                        likeButton.setText(getCelebrityLikeText());

                        trackEvent(GA_PREFIX, "unlike.click");
                    } else {
                        celebrityFollowApi = new CelebrityFollowApi(celebrityId);
                        NetworkMgr.getInstance().startSync(celebrityFollowApi);
                        likeButton.setSelected(true);
                        celebrity.setFollowCount(celebrity.getFollowCount() + 1);
                        likeButton.setText(getCelebrityLikeText());

                        trackEvent(GA_PREFIX, "like.click");
                    }
                }
            });
            introIndicator = headerView.findViewById(R.id.IntroIndicator);
            celebrityIntroContainer = headerView.findViewById(R.id.CelebrityIntroContainer);
            introTextView = (TextView) headerView.findViewById(R.id.CelebrityIntro);
            baikeItemContainer = (ViewGroup) headerView.findViewById(R.id.BaikeItemContiner);
            listView.addHeaderView(headerView);

            // load btn
            View buttonView = getLayoutInflater().inflate(R.layout.list_btn, null);
            buttonView.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
            bottomButton = (Button) buttonView.findViewById(R.id.Btn);
            listView.addFooterView(buttonView);

            adapter = new CelebrityCharacterAdapter(this, GA_PREFIX);
            listView.setAdapter(adapter);

            characterListApi = new CelebrityCharacterListApi(celebrityId);
            listLoader = new HHApiListLoader<tv.renvalio.android.data.Character>(adapter, listView, characterListApi);
            // The footer is shown and disabled while a page loads or after a failure, and hidden
            // once loading finishes.
            listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
                @Override
                public void onStartLoading() {
                    bottomButton.setEnabled(false);
                    bottomButton.setVisibility(View.VISIBLE);
                    bottomButton.setText("正在载入中，请稍候...");
                }

                @Override
                public void onLoadingFinished() {
                    bottomButton.setEnabled(true);
                    bottomButton.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingSucceeded() {
                }

                @Override
                public void onLoadingFailed() {
                    bottomButton.setEnabled(false);
                    bottomButton.setVisibility(View.VISIBLE);
                    // The failure text depends on connectivity: with a network the server is
                    // blamed, without one the network is.
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        bottomButton.setText("服务器开小差了，稍等一会吧...");
                    } else {
                        bottomButton.setText("您的网络好像不给力哦～");
                    }
                }
            });

            celebrityApi = new CelebrityShowApi(celebrityId);

            // Both listeners are registered before the show request starts, so its response can
            // reach this activity.
            NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
            NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
            NetworkMgr.getInstance().startSync(celebrityApi);

            trackPageView(GA_PREFIX);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Compared by reference, so only this activity's own show request is handled here.
        // Responses to the follow calls and list pages fall through with no effect.
        if (response.getApi() == celebrityApi) {
            if (!response.isSucceeded() || response.getData() == null) {
                Toast.makeText(getApplicationContext(), "您的网络好像不给力哦～", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                celebrity = (Celebrity) response.getData();

                // The placeholder is set first, so it stays visible when there is no cover URL or
                // while the image is loading.
                imageView.setImageResource(R.raw.default_image_with_logo);
                if (celebrity.getCoverImage() != null && !TextUtils.isEmpty(celebrity.getCoverImage().getSmallImageUrl())) {
                    ImageLoader.getInstance().displayImage(celebrity.getCoverImage().getSmallImageUrl(), imageView);
                }
                nameTextView.setText(celebrity.getName());
                likeButton.setText(getCelebrityLikeText());
                likeButton.setSelected(celebrity.isFollowed());
                // The indicator shows only when a baike URL exists, matching the click check
                // below.
                if (celebrity.getCelebrityBaike() != null && !TextUtils.isEmpty(celebrity.getCelebrityBaike().getUrl())) {
                    introIndicator.setVisibility(View.VISIBLE);
                }
                celebrityIntroContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked again at click time; without a URL the click is only tracked and
                        // nothing opens.
                        if (celebrity.getCelebrityBaike() != null && !TextUtils.isEmpty(celebrity.getCelebrityBaike().getUrl())) {
                            Intent intent = new Intent(
                                    getApplicationContext(),
                                    CelebrityBaikeActivity.class);
                            intent.putExtra("celebrity", celebrity);
                            startActivity(intent);

                            trackEvent(GA_PREFIX, "baike.hasbaike.click");
                        } else {
                            trackEvent(GA_PREFIX, "baike.nobaike.click");
                        }
                    }
                });
                // An empty intro hides the whole intro container. Otherwise newlines are removed,
                // so the intro shows as one paragraph.
                if (TextUtils.isEmpty(celebrity.getIntro())) {
                    celebrityIntroContainer.setVisibility(View.GONE);
                } else {
                    introTextView.setText(celebrity.getIntro().replace("\n", ""));
                }
                if (celebrity.getCelebrityBaike() != null && celebrity.getCelebrityBaike().getItems() != null
                        && celebrity.getCelebrityBaike().getItems().length > 0) {
                    String[] items = new String[0];
                    if (celebrity.getCelebrityBaike().getItems() != null) {
                        items = celebrity.getCelebrityBaike().getItems();
                    }
                    // Each child of the container must be a TextView and is filled in order. With
                    // 3 items and 4 children, the fourth is made INVISIBLE, which keeps its space.
                    // Items beyond the child count are not shown.
                    for (int index = 0; index < baikeItemContainer.getChildCount(); index++) {
                        TextView tv = (TextView) baikeItemContainer.getChildAt(index);
                        if (index < items.length) {
                            tv.setText(items[index]);
                        } else {
                            tv.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    baikeItemContainer.setVisibility(View.GONE);
                }
                // The character list starts loading only after the header data has arrived.
                listLoader.init();
            }
        }
    }

    private String getCelebrityLikeText() {
        // With a count of 12 this gives "喜欢 (12)"; with 0 it gives just "喜欢". celebrity must be
        // non-null.
        return "喜欢" + (celebrity.getFollowCount() > 0 ? (" (" + celebrity.getFollowCount() + ")") : "");
    }
}
