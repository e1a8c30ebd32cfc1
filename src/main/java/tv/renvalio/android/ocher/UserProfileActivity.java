/*
 * Shows one user's profile above a two-page pager of that user's lists, and keeps the header in
 * step with the list being viewed. onCreate builds the views, registers with NetworkMgr and starts
 * the UserShowApi request; onApiCallFinished fills the header from the answer, and onDestroy
 * unregisters. Each tab page reaches the tabs array through TabAdapter.getItem, or through
 * onAttachFragment when the fragment manager restores it, and gets this activity as its
 * ScrollTabHolder. The pages report their list scrolling to onScroll, which slides the header, and
 * a page coming into view is lined up through its adjustScroll.
 */
package tv.renvalio.android.ocher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import tv.renvalio.andorid.ocher.view.userprofile.CommentFragment;
import tv.renvalio.andorid.ocher.view.userprofile.UserSeriesAlbumFragment;
import tv.renvalio.android.api.PageLoadTimeReportApi;
import tv.renvalio.android.api.UserShowApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.User;
import tv.renvalio.android.misc.PageLoadTimeReportUtil;
import tv.renvalio.android.ocher.view.ScrollTabHolder;
import tv.renvalio.android.ocher.view.ScrollTabHolderFragment;

/**
 * A user's page: the profile header over two tabs, the user's topics (CommentFragment) and the
 * user's series albums (UserSeriesAlbumFragment). The tabs' names in the header select them. The
 * tabs' lists scroll under the header; the header follows the list of the page shown.
 */
public class UserProfileActivity extends BaseActivity implements ScrollTabHolder,
        NetworkMgr.OnApiCallFinishedListener {
    private static final String GA_PREFIX = PageLoadTimeReportApi.PAGE_USER_PROFILE;
    private static final int TAB_COUNT = 2;

    private ViewPager pager;
    private View header;
    /**
     * Indexed by pager position, 0 for topics and 1 for albums. A slot is null until its page is
     * created or restored, so every read checks for null.
     */
    private final ScrollTabHolderFragment[] tabs = new ScrollTabHolderFragment[TAB_COUNT];
    /**
     * Indexed like tabs. Its length must equal TAB_COUNT, because the click and selection loops
     * run up to TAB_COUNT.
     */
    private View[] tabNames;
    /**
     * Kept so that onApiCallFinished can tell this request's answer from other calls reported to
     * the same listener.
     */
    private UserShowApi userShowApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PageLoadTimeReportUtil.init(GA_PREFIX);
        setContentView(R.layout.user_profile);

        findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                trackEvent(GA_PREFIX, "back");
            }
        });
        header = findViewById(R.id.UserContainer);

        pager = (ViewPager) findViewById(R.id.Pager);
        pager.setAdapter(new TabAdapter(getSupportFragmentManager()));
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The page coming in lines its list up with where the header stands now.
                ScrollTabHolderFragment tab = tabs[position];
                if (tab != null) {
                    // header.getHeight() plus translationY is the part of the header still on
                    // screen. For example, a 300 px header moved up by 120 px passes 180.
                    tab.adjustScroll((int) (header.getHeight() + header.getTranslationY()));
                }
                // The event name carries the position, e.g. "tab_1.show" for the albums page.
                trackEvent(GA_PREFIX, "tab_" + position + ".show");
                selectTabName(position);
            }
        });
        // The order matters: the first view is position 0 (topics) and the second is position 1
        // (albums), matching the pager pages.
        tabNames = new View[] {findViewById(R.id.TabTopics), findViewById(R.id.TabAlbums)};
        for (int i = 0; i < TAB_COUNT; i++) {
            // Copied into a final local so that each listener keeps its own position rather than
            // the loop variable.
            final int position = i;
            tabNames[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
        }
        // onPageSelected only runs on a change of page, so the name of the page shown at start is
        // marked here.
        selectTabName(pager.getCurrentItem());

        // The user id comes from the intent extra "userId". The request object is kept so its
        // answer can be matched by identity.
        userShowApi = new UserShowApi(getIntent().getStringExtra("userId"));
        // The listener is added before the request starts, so an answer that arrives as soon as
        // startSync runs is not missed. It is removed in onDestroy.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        NetworkMgr.getInstance().startSync(userShowApi);
        PageLoadTimeReportUtil.finishTrack(GA_PREFIX, "open");
        trackPageView(GA_PREFIX);
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Only a successful answer with data to this activity's own request fills the header. Any
        // other call leaves the header as it is.
        if (response.getApi() != userShowApi || !response.isSucceeded()
                || response.getData() == null) {
            return;
        }
        // The cast relies on UserShowApi answering with a User.
        User user = (User) response.getData();
        ((TextView) findViewById(R.id.UserNicknameTextView)).setText(user.getNick());
        ((TextView) findViewById(R.id.ScoreTextView)).setText(user.getScore() + " \u79ef\u5206");
        ImageView avatar = (ImageView) findViewById(R.id.AvaterImageView);
        // With an empty or null avatar URL, the image view keeps what the layout gave it.
        if (!TextUtils.isEmpty(user.getAvatarUrl())) {
            ImageLoader.getInstance().displayImage(user.getAvatarUrl(), avatar);
        }
    }

    /**
     * Marks exactly the name at position as selected and clears all the others.
     */
    private void selectTabName(int position) {
        for (int i = 0; i < TAB_COUNT; i++) {
            tabNames[i].setSelected(i == position);
        }
    }

    /**
     * The activity holds the pages' scrolling rather than being a page itself, so it has nothing
     * to line up.
     */
    @Override
    public void adjustScroll(int headerHeight) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount, int pagePosition) {
        // Pages that are not shown can also report scrolling, for example while being lined up.
        // Only the shown page moves the header.
        if (pagePosition != pager.getCurrentItem()) {
            return;
        }
        // Row 0 of each list is a blank header as tall as the profile header; the header moves
        // up with it and stops once it has gone.
        int scrollY = header.getHeight();
        View first = view.getChildAt(0);
        if (firstVisibleItem == 0 && first != null) {
            scrollY = -first.getTop();
        }
        // The header moves up by how far row 0's top has gone above the list, capped at the
        // header's height. With a 300 px header and row 0's top at -80, it moves up 80 px. Once
        // row 0 is gone, scrollY is the full height and the header moves up 300 px.
        header.setTranslationY(-Math.min(scrollY, header.getHeight()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UserTopicListAdapter starts the topic page from this activity; its result belongs to the
        // topics tab.
        if (tabs[0] != null) {
            tabs[0].onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Tab pages restored by the fragment manager after recreation do not go through getItem.
        if (fragment instanceof CommentFragment || fragment instanceof UserSeriesAlbumFragment) {
            ScrollTabHolderFragment tab = (ScrollTabHolderFragment) fragment;
            tab.setScrollTabHolder(this);
            // The slot is chosen by class, not by position, following getItem's order:
            // CommentFragment at 0, UserSeriesAlbumFragment at 1.
            tabs[fragment instanceof CommentFragment ? 0 : 1] = tab;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, so that a late answer is not handled by a
        // destroyed activity.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }

    private class TabAdapter extends FragmentPagerAdapter {
        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 builds the topics page and every other position builds the albums page.
            // The position is passed to newInstance.
            ScrollTabHolderFragment fragment = (ScrollTabHolderFragment) (position == 0
                    ? CommentFragment.newInstance(position)
                    : UserSeriesAlbumFragment.newInstance(position));
            fragment.setScrollTabHolder(UserProfileActivity.this);
            // Recording the page here lets onPageSelected and onActivityResult reach it. Pages
            // that are restored are recorded in onAttachFragment instead.
            tabs[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Must agree with the lengths of tabs and tabNames.
            return TAB_COUNT;
        }
    }
}
