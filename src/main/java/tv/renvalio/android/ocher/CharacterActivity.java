/*
 * Shows the detail screen for one character of a series: a list header with the character's image,
 * name and description, an optional actor section, and under it a paged list of discussion topics
 * about that character. onCreate reads the "character" and "series" extras, fills the header, asks
 * NetworkMgr for up to four of the actor's roles through CelebrityCharacterListApi, and binds an
 * HHApiListLoader to a TopicListApi filtered by the character's series id and its own id. Both
 * results come back as NetworkMgr listener callbacks: onApiCallFinishedListener fills the actor's
 * series strip, while the loader fills the topic adapter and drives the footer status text. A
 * topic created on NewTopicActivity returns through onActivityResult, and the overridden finish
 * hands the possibly updated character back to the caller.
 */
package tv.renvalio.android.ocher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import tv.renvalio.android.api.CelebrityCharacterListApi;
import tv.renvalio.android.api.TopicListApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Character;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.misc.ImageUtil;
import tv.renvalio.android.ocher.widget.TopicListAdapter;
import tv.renvalio.android.widget.HHApiListLoader;

public class CharacterActivity extends BaseActivity {
    private static final String GA_PREFIX = "character";

    /**
     * Footer text view reused as the status line for topic loading: progress text, error text, or
     * hidden once loading finishes.
     */
    private TextView btnBottom;
    private TopicListAdapter topicListAdapter;
    private HHApiListLoader<Topic> topicListLoader;
    private TopicListApi topicListApi;

    /**
     * Read only by showCreateTopicActivity to describe the topic's related object.
     */
    private Series series;

    private ListView listView;
    private ImageView userAvaterImageView;

    /**
     * Its topic count is bumped in onActivityResult and the object is sent back in finish.
     */
    private Character character;
    /**
     * Stays null when the character has no celebrity; responses are matched against it by
     * identity.
     */
    private CelebrityCharacterListApi characterListApi;
    private View characterDivider;
    /**
     * Like characterDivider, assigned only when the character has a celebrity.
     */
    private View celebritySeriesContainer;

    /**
     * Inflated list header; every header view is looked up through it, including from
     * showCharacterIntro and the API listener.
     */
    private View head;

    /**
     * Receives every API result NetworkMgr reports, so it filters by identity and ignores other
     * APIs such as the topic list handled by the loader.
     */
    private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> response) {
            if (response.getApi() == characterListApi) {
                if (response.isSucceeded() && response.getData() != null) {
                    Character[] characters = (Character[]) response.getData();
                    if (characters.length > 0) {
                        trackEvent(GA_PREFIX, "celebritySeries.show");
                        // The divider appears only when the intro container is visible, which
                        // onCreate leaves visible only if the celebrity has an intro.
                        if (head.findViewById(R.id.CelebrityIntroContainer)
                                .getVisibility() == View.VISIBLE) {
                            characterDivider.setVisibility(View.VISIBLE);
                        }
                        celebritySeriesContainer.setVisibility(View.VISIBLE);
                        head.findViewById(R.id.CelebrityIntroContainer)
                                .setBackgroundResource(
                                        R.drawable.white_flat_title_button_background);
                        LinearLayout seriesItemContainer = (LinearLayout) celebritySeriesContainer
                                .findViewById(R.id.CelebritySeriesItemContainer);
                        // Walks the layout's existing slots rather than the results: slot i shows
                        // characters[i], and slots past the result count or whose character has no
                        // series become INVISIBLE so the row keeps its spacing; with four slots
                        // and two results, slots 2 and 3 are invisible.
                        for (int index = 0; index < seriesItemContainer
                                .getChildCount(); index++) {
                            View item = seriesItemContainer.getChildAt(index);
                            if (index >= characters.length
                                    || characters[index].getSeries() == null) {
                                item.setVisibility(View.INVISIBLE);
                            } else {
                                // Images are requested at 54x72 dp converted to pixels; the
                                // character's own image is preferred, falling back to the series
                                // image when the character has none or its URL is empty, and if
                                // both are empty the slot keeps the layout's image.
                                String imageUrl = characters[index].getImage() == null ? null
                                        : characters[index].getImage()
                                        .getUrl(
                                                DensityUtil
                                                        .dip2px(getApplicationContext(), 54),
                                                DensityUtil.dip2px(
                                                        getApplicationContext(),
                                                        72), true);
                                if (TextUtils.isEmpty(imageUrl)) {
                                    imageUrl = characters[index]
                                            .getSeries()
                                            .getImageUrl(
                                                    DensityUtil.dip2px(
                                                            getApplicationContext(),
                                                            54),
                                                    DensityUtil.dip2px(
                                                            getApplicationContext(),
                                                            72), true);
                                }
                                if (!TextUtils.isEmpty(imageUrl)) {
                                    ImageLoader.getInstance().displayImage(
                                            imageUrl,
                                            (ImageView) item
                                                    .findViewById(R.id.SeriesImageView));
                                }
                                // Each text is set only when non-empty, so otherwise the layout's
                                // default text stays.
                                if (!TextUtils.isEmpty(characters[index]
                                        .getSeries().getName())) {
                                    ((TextView) item
                                            .findViewById(R.id.SeriesNameTextView))
                                            .setText(characters[index]
                                                    .getSeries().getName());
                                }
                                if (!TextUtils.isEmpty(characters[index]
                                        .getName())) {
                                    ((TextView) item
                                            .findViewById(R.id.CharacterTextView))
                                            .setText("饰演 "
                                                    + characters[index]
                                                            .getName());
                                }

                                // Final copies let the click listener capture this slot's
                                // character and index; seriesIndex names the event, e.g.
                                // "celebritySeries.1.click" for the second slot.
                                final Character characterItem = characters[index];
                                final int seriesIndex = index;
                                item.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(
                                                getApplicationContext(),
                                                SeriesActivity.class);
                                        intent.putExtra("seriesId",
                                                characterItem.getSeriesId());
                                        startActivity(intent);

                                        trackEvent(GA_PREFIX,
                                                "celebritySeries." + seriesIndex
                                                        + ".click");
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.character_detail);
        character = (Character) getIntent().getSerializableExtra("character");
        series = (Series) getIntent().getSerializableExtra("series");
        // Both extras are required: character feeds the header and topic filter, series feeds the
        // new-topic extras; this exit goes through the overridden finish.
        if (character == null || series == null) {
            finish();
        } else {
            if (hasMeizuSmartBar()) {
                findViewById(R.id.BackIcon).setVisibility(View.GONE);
            } else {
                findViewById(R.id.BtnBack).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        });
            }

            userAvaterImageView = (ImageView) findViewById(R.id.userAvaterImageView);
            showUserAvater();
            // The container and the edit text inside it both open the new-topic screen instead of
            // accepting input here.
            findViewById(R.id.createTopicLinearLayout).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCreateTopicActivity();
                        }
                    });
            findViewById(R.id.createTopicEditText).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCreateTopicActivity();
                        }
                    });

            this.listView = (ListView) findViewById(R.id.List);
            this.listView.setDivider(null);

            // Topics are limited to the character's series and to this single character id.
            this.topicListApi = new TopicListApi();
            this.topicListApi.setRelatedObjectId(character.getSeriesId());
            this.topicListApi.setCharacterIds(new String[] { character.getId() });

            // Inflated without a parent and attached later with addHeaderView, so all header setup
            // below works on the detached view.
            head = getLayoutInflater().inflate(R.layout.character_header, null);
            // With no celebrity the whole actor section is hidden and characterListApi,
            // characterDivider and celebritySeriesContainer stay null.
            if (character.getCelebrity() == null) {
                head.findViewById(R.id.CelebrityContainer).setVisibility(
                        View.GONE);
            } else {
                ((TextView) head.findViewById(R.id.CelebrityName))
                        .setText("演员：" + character.getCelebrity().getName());

                if (character.getCelebrity().getCoverImage() != null
                        && !TextUtils.isEmpty(character.getCelebrity()
                                .getCoverImage().getSmallImageUrl())) {
                    ImageLoader.getInstance().displayImage(
                            character.getCelebrity().getCoverImage()
                                    .getSmallImageUrl(),
                            (ImageView) head.findViewById(R.id.CelebrityImage));
                } else {
                    head.findViewById(R.id.CelebrityImage).setVisibility(
                            View.GONE);
                }
                // Newlines are dropped so the intro shows as one paragraph; with no intro its
                // container is hidden and the series title is set to the celebrity's name followed
                // by a fixed label.
                if (!TextUtils.isEmpty((character.getCelebrity().getIntro()))) {
                    ((TextView) head.findViewById(R.id.CelebrityIntro))
                            .setText(character.getCelebrity().getIntro()
                                    .replace("\n", ""));
                } else {
                    head.findViewById(R.id.CelebrityIntroContainer)
                            .setVisibility(View.GONE);
                    ((TextView) head.findViewById(R.id.SeriesTitle))
                            .setText(character.getCelebrity().getName()
                                    + " 作品列表");
                }
                // The encyclopedia link is offered only when its URL is non-empty, the same
                // condition CelebrityBaikeActivity needs to avoid closing at once.
                if (character.getCelebrity().getCelebrityBaike() != null
                        && !TextUtils.isEmpty(character.getCelebrity()
                                .getCelebrityBaike().getUrl())) {
                    trackEvent(GA_PREFIX, "baikeIndicator.show");
                    head.findViewById(R.id.CelebrityIntroContainer)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(
                                            getApplicationContext(),
                                            CelebrityBaikeActivity.class);
                                    intent.putExtra("celebrity",
                                            character.getCelebrity());
                                    startActivity(intent);

                                    trackEvent(GA_PREFIX, "baike.click");
                                }
                            });
                } else {
                    head.findViewById(R.id.BaikeIndicatorText).setVisibility(
                            View.GONE);
                    head.findViewById(R.id.BaikeIndicatorIcon).setVisibility(
                            View.GONE);
                }
                head.findViewById(R.id.CelebritySeriesContainer)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        getApplicationContext(),
                                        CelebrityActivity.class);
                                intent.putExtra("celebrityId",
                                        character.getCelebrityId());
                                startActivity(intent);

                                trackEvent(GA_PREFIX, "showAllSeries.click");
                            }
                        });

                characterDivider = head.findViewById(R.id.Divider);
                celebritySeriesContainer = head
                        .findViewById(R.id.CelebritySeriesContainer);

                // At most four roles are requested, and the result is handled by
                // onApiCallFinishedListener.
                characterListApi = new CelebrityCharacterListApi(
                        character.getCelebrityId());
                characterListApi.setLimit(4);
                NetworkMgr.getInstance().startSync(characterListApi);
            }

            // Must run after head is inflated, since it fills and measures header views.
            showCharacterIntro();

            // Header and footer are added before setAdapter, which older Android list views
            // require for addHeaderView and addFooterView.
            this.listView.addHeaderView(head);
            View bottom = getLayoutInflater().inflate(
                    R.layout.series_copy_right_tips, null);
            bottom.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
            // The footer's LoadingIndicator view serves as btnBottom, the status text driven by
            // the loader callbacks below.
            btnBottom = (TextView) bottom.findViewById(R.id.LoadingIndicator);
            this.listView.addFooterView(bottom);
            topicListAdapter = new TopicListAdapter(this, GA_PREFIX);
            listView.setAdapter(topicListAdapter);

            topicListLoader = new HHApiListLoader<Topic>(topicListAdapter,
                    listView, topicListApi);
            topicListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
                @Override
                public void onLoadingFailed() {
                    btnBottom.setEnabled(false);
                    btnBottom.setVisibility(View.VISIBLE);
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        btnBottom.setText("服务器开小差了，稍等一会吧...");
                    } else {
                        btnBottom.setText("您的网络好像不给力哦～");
                    }
                }

                @Override
                public void onLoadingFinished() {
                    btnBottom.setEnabled(true);
                    btnBottom.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingSucceeded() {
                    // The topic title and divider in the header are revealed once the adapter has
                    // any topic; nothing here hides them again.
                    if (topicListAdapter.getCount() > 0) {
                        head.findViewById(R.id.TopicTitle).setVisibility(
                                View.VISIBLE);
                        head.findViewById(R.id.TopicDivider).setVisibility(
                                View.VISIBLE);
                    }
                    // topic.show is tracked only for the first page and only when it holds topics.
                    if (topicListAdapter.getCurrentPage() == 0
                            && topicListAdapter.getCount() > 0) {
                        trackEvent(GA_PREFIX, "topic.show");
                    }
                }

                @Override
                public void onStartLoading() {
                    btnBottom.setEnabled(false);
                    btnBottom.setVisibility(View.VISIBLE);
                    btnBottom.setText("正在载入中，请稍候...");
                }
            });

            // The loader is registered with NetworkMgr before init() starts it, and the strip
            // listener is registered right after.
            NetworkMgr.getInstance().addOnApiCallFinishedListener(
                    topicListLoader);
            topicListLoader.init();
            NetworkMgr.getInstance().addOnApiCallFinishedListener(
                    onApiCallFinishedListener);
            trackPageView(GA_PREFIX);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // NetworkMgr is a shared singleton, so both listeners are removed here to stop callbacks
        // to this destroyed activity; the adapter's own listener is removed too.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(
                topicListLoader);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(
                onApiCallFinishedListener);
        if (topicListAdapter != null) {
            topicListAdapter.removeOnApiCallFinishedListener();
        }
    }

    private void showCreateTopicActivity() {
        Intent intent = new Intent(getApplicationContext(),
                NewTopicActivity.class);
        intent.putExtra("related_object_name", series.getName());
        intent.putExtra("related_object_id", series.getId());
        intent.putExtra("related_object_type", "series");
        intent.putExtra("character_id", character.getId());
        // Request code 102 is the one onActivityResult treats as a new topic.
        startActivityForResult(intent, 102);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // The event name ends in ".login" or ".unlogin" depending on whether a user is signed in.
        trackEvent(GA_PREFIX,
                "topic.create.click"
                        + (AccountManager.getInstance().isLogin() ? ".login"
                                : ".unlogin"));
    }

    private void showUserAvater() {
        // The default user image is shown for an empty URL and while the avatar loads.
        DisplayImageOptions options = ImageUtil.ROOT_OPTIONS
                .showImageForEmptyUri(R.drawable.user_default_image)
                .showStubImage(R.drawable.user_default_image)
                .displayer(new FadeInBitmapDisplayer(500))
                .displayer(new RoundedBitmapDisplayer(5)).build();
        ImageUtil.loadRoundBitmap(AccountManager.getInstance().getAvatarUrl(),
                userAvaterImageView, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (requestCode == 102
                    && resultCode == Activity.RESULT_OK) {
                Topic topic = (Topic) data.getSerializableExtra("topic");
                if (topic != null) {
                    topicListAdapter.addData(topic);
                }
                // The count is raised even if the "topic" extra is missing.
                character.setTopicCount(character.getTopicCount() + 1);
            } else if (data != null && requestCode == 101
                    && resultCode == Activity.RESULT_OK) {
                Topic updatedTopic = (Topic) data
                        .getSerializableExtra("topic");
                if (updatedTopic != null) {
                    topicListAdapter.updateTopicCommentCount(updatedTopic);
                }
            }
        }
    }

    /**
     * Fits as much of the description as possible into the 140 dp block beside the character
     * image, estimating row capacity from the screen width and text size; any overflow is cut with
     * a marker and revealed below on tap.
     */
    private void showCharacterIntro() {
        if (character.getImage() != null
                && !TextUtils.isEmpty(character.getImage().getUrl())) {
            ImageLoader.getInstance().displayImage(
                    character.getImage().getUrl(
                            DensityUtil.dip2px(getApplicationContext(), 120),
                            DensityUtil.dip2px(getApplicationContext(), 150)),
                    (ImageView) head.findViewById(R.id.CharacterImage));
        } else {
            head.findViewById(R.id.CharacterImage).setVisibility(View.GONE);
        }

        ((TextView) head.findViewById(R.id.CharacterName)).setText(character
                .getName());
        if (character.getCelebrity() != null) {
            ((TextView) head.findViewById(R.id.CelebrityNameTop))
                    .setText(" " + character.getCelebrity().getName() + " 饰演");
        }

        final TextView characterIntro = (TextView) head
                .findViewById(R.id.CharacterIntro);
        final TextView characterIntroTop = (TextView) head
                .findViewById(R.id.CharacterIntroTop);
        final TextView characterIntroBottom = (TextView) head
                .findViewById(R.id.CharacterIntroBottom);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Width left for text is the screen width minus 145 dp; columnCount assumes each character
        // is about one text size wide, e.g. 720 px width at density 2 gives 720 - 290 = 430, and a
        // 28 px text size gives 15 columns.
        float rowWidth = displaymetrics.widthPixels
                - DensityUtil.dip2px(getApplicationContext(), 145);
        int columnCount = (int) (rowWidth / characterIntroTop.getTextSize());
        // At density 2 the block is 280 px; the name takes its line height plus 10 dp.
        int totalHeight = DensityUtil.dip2px(getApplicationContext(), 140);
        int characterNameHeight = ((TextView) head
                .findViewById(R.id.CharacterName)).getLineHeight()
                + DensityUtil.dip2px(getApplicationContext(), 10);
        int baseIntroHeight = characterIntroTop.getLineHeight();
        int characterIntroHeight = 0;
        if (!TextUtils.isEmpty(character.getIntro())) {
            characterIntro.setText(character.getIntro());
            // The intro needs ceil(length / columnCount) lines plus 10 dp: 40 characters at 15
            // columns and 36 px lines give 3 × 36 + 20 = 128 px.
            characterIntroHeight = characterIntro.getLineHeight()
                    * ((int) Math.ceil((double) character.getIntro().length()
                            / columnCount))
                    + DensityUtil.dip2px(getApplicationContext(), 10);
        } else {
            characterIntro.setVisibility(View.GONE);
        }
        // Rows left for the description: with 280 px, a 60 px name, a 128 px intro and 36 px
        // lines, (280 - 60 - 128) / 36 = 2.55, floored to 2.
        int rowCount = (int) Math.floor(((double) totalHeight
                - characterNameHeight - characterIntroHeight)
                / baseIntroHeight);

        // Count how many characters of the description fit into the rows left
        // beside the character image.
        int count = 0;
        final String description = character.getDescription()
                .replace("\r", "");
        String[] subStrings = description.split("\n");
        // Each paragraph counts one extra character for its newline; a paragraph that fits adds
        // length + 1 and uses ceil((length + 1) / columnCount) rows, and the first one that does
        // not fit adds exactly the remaining capacity and stops. With 2 rows of 15, a 9-character
        // paragraph gives count 10 and leaves 1 row; a following 30-character one needs 31 > 15,
        // so count becomes 25.
        for (String subString : subStrings) {
            if (subString.length() + 1 > rowCount * columnCount) {
                count += rowCount * columnCount;
                break;
            } else {
                count += subString.length() + 1;
                rowCount -= (int) Math.ceil((double) (subString.length() + 1)
                        / columnCount);
            }
        }

        // count drops below zero when rowCount is negative, so it is clamped before being used as
        // a substring index.
        final int introIndex = Math.max(count, 0);
        // With an empty description the top text is hidden and the intro's margins are reset so no
        // gap remains.
        if (TextUtils.isEmpty(description)) {
            head.findViewById(R.id.CharacterIntroTop).setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) head
                    .findViewById(R.id.CharacterIntro).getLayoutParams())
                    .setMargins(0, 0, 0, 0);
        } else if (count < description.length()) {
            trackEvent(GA_PREFIX, "expandCharacterDes.shrink");
            // Five characters are dropped before the ellipsis to leave room for the red marker,
            // and newlines become <br /> because Html.fromHtml does not keep plain newlines.
            characterIntroTop
                    .setText(Html.fromHtml(description
                            .substring(0, Math.max(introIndex - 5, 0)).replace("\n",
                                    "<br />\n")
                            + "..."
                            + "<font color='#BF1313'>[全部]</font>"));
            head.findViewById(R.id.CharacterContainer).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On tap the text is split at introIndex as plain text, so the marker
                            // disappears; the top part stays beside the image and the rest fills
                            // the bottom view.
                            characterIntroTop.setText(description.substring(0,
                                    introIndex));
                            characterIntroBottom.setText(description
                                    .substring(introIndex));
                            characterIntroBottom.setVisibility(View.VISIBLE);
                            trackEvent(GA_PREFIX, "expandCharacterDes.click");
                        }
                    });
        } else {
            // The whole description fits, so it is shown unchanged and no expand handler is
            // attached.
            trackEvent(GA_PREFIX, "expandCharacterDes.notshrink");
            characterIntroTop.setText(description);
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("character", character);
        setResult(Activity.RESULT_OK, intent);

        super.finish();
    }
}
