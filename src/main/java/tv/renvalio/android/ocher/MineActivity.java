/*
 * Shows the user's own page: an avatar on top and three pages held in a ViewPager. The pages are
 * the series-follow, download-manager and notification fragments. Tab button clicks and page
 * swipes both go through setCurrentTab, which keeps currentTab, the pager position and the
 * buttons' selected state in step. An indicator one third of the screen wide follows the scroll
 * position. The starting tab comes from the "mineActivityTab" intent extra. onResume rebuilds the
 * avatar image and its click target from AccountManager each time the activity returns.
 */
package tv.renvalio.android.ocher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.ocher.view.MineNotificationListFragment;
import tv.renvalio.android.ocher.view.MineSeriesFollowFragment;
import tv.renvalio.android.ocher.view.MineVideoDownloadManagerFragment;
import tv.renvalio.android.widget.CircleImageView;

public class MineActivity extends BaseActivity {

	public static final int TAB_SERIES = 0;
	public static final int TAB_DOWNLOAD = 1;
	public static final int TAB_NOTIFICATION = 2;
	private static final String GA_PREFIX = "mine";

	/**
	 * Because the starting tab is clamped to 0..2, it always differs from this value, so the first
	 * setCurrentTab call really selects and tracks a tab.
	 */
	private static final int TAB_INVALID = -1;
	private static final int TAB_COUNT = 3;

	private MineFragmentPageAdapter fragmentPageAdapter;
	private ViewPager pager;
	private int currentTab = TAB_INVALID;
	private CircleImageView avatarImageView;
	private ViewGroup tabButtonContainer;
	private View tabIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initLayout();
		trackPageView(GA_PREFIX);
	}

	private void initLayout() {
		setContentView(R.layout.mine);

		int selectedTab = getIntent().getIntExtra("mineActivityTab", TAB_SERIES);

		if (hasMeizuSmartBar()) {
			findViewById(R.id.BtnBack).setVisibility(View.GONE);
		} else {
			findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		avatarImageView = (CircleImageView) findViewById(R.id.AvaterImageView);
		avatarImageView.setBorderColor(getResources().getColor(
				R.color.hs_white));
		avatarImageView.setBorderWidth(getResources().getDimensionPixelSize(
				R.dimen.hs_mine_avatar_border_size));

		// Tabs
		tabButtonContainer = (ViewGroup) findViewById(R.id.TabButtonContainer);
		// Each listener captures the child's position as its tab index, so the button order in the
		// layout must match the TAB_ constants.
		for (int ix = 0; ix < tabButtonContainer.getChildCount(); ix++) {
			final int tabIndex = ix;
			tabButtonContainer.getChildAt(ix)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							setCurrentTab(tabIndex);
							trackEvent(GA_PREFIX,
									"tab_" + tabIndex + ".click");
						}
					});

		}

		// TabIndicator
		tabIndicator = findViewById(R.id.TabIndicator);
		// One third of the screen, for example 1080 px wide gives a 360 px indicator.
		tabIndicator.getLayoutParams().width = getResources()
				.getDisplayMetrics().widthPixels / TAB_COUNT;

		// Pages
		pager = (ViewPager) findViewById(R.id.Pager);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The offset is the indicator width times the page, plus the swipe pixels divided
				// by three. For example, with a 360 px indicator at page 1, swiped 540 px across a
				// 1080 px page, the margin is 360 + 180 = 540.
				setTabIndicatorOffset(tabIndicator.getLayoutParams().width
						* position + positionOffsetPixels / TAB_COUNT);
			}

			@Override
			public void onPageSelected(int position) {
				// When a tab button triggers setCurrentItem, this callback arrives with the tab
				// already stored in currentTab. The nested setCurrentTab is then a no-op, though
				// the scrollTo event is still tracked.
				setCurrentTab(position);
				trackEvent(GA_PREFIX, "tab_" + position + ".scrollTo");
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		FragmentManager fm = getSupportFragmentManager();
		fragmentPageAdapter = new MineFragmentPageAdapter(fm);
		pager.setAdapter(fragmentPageAdapter);

		// Out-of-range extras fall back to the first tab; for example, 5 or -1 become 0.
		if (selectedTab < 0 || selectedTab >= TAB_COUNT) {
			selectedTab = 0;
		}
		setCurrentTab(selectedTab);
		// Puts the indicator straight under the chosen tab. For example, tab 2 with a 360 px
		// indicator gets a 720 px left margin.
		setTabIndicatorOffset(tabIndicator.getLayoutParams().width * currentTab);
	}

	private void setCurrentTab(int tab) {
		// Rejects indices past the last page, which a tab container with more than three children
		// could produce.
		if (tab >= TAB_COUNT) {
			return;
		}
		if (currentTab != tab) {
			// currentTab is stored before setCurrentItem, so the onPageSelected call that this
			// causes finds nothing changed.
			currentTab = tab;
			pager.setCurrentItem(currentTab, true);

			for (int ix = 0; ix < tabButtonContainer.getChildCount(); ix++) {
				tabButtonContainer.getChildAt(ix).setSelected(ix == currentTab);
			}

			trackEvent(GA_PREFIX, "tab_" + currentTab + ".show");
		}
	}

	private void setTabIndicatorOffset(int offset) {
		// The cast requires the indicator's parent to be a RelativeLayout. The left margin alone
		// sets its horizontal position.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tabIndicator
				.getLayoutParams();
		lp.setMargins(offset, 0, 0, 0);
		tabIndicator.setLayoutParams(lp);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resets to the default image first, so a logged-out state or a missing URL does not keep
		// showing the previous picture.
		avatarImageView.setImageResource(R.drawable.user_default_image);
		if (AccountManager.getInstance().isLogin()) {
			String url = AccountManager.getInstance().getAvatarUrl();
			if (!TextUtils.isEmpty(url)) {
				ImageLoader.getInstance().displayImage(url, avatarImageView);
			}

			final String userId = AccountManager.getInstance().getUserId();
			// Without a user id there is no profile to open, so the avatar becomes unclickable.
			if (TextUtils.isEmpty(userId)) {
				avatarImageView.setOnClickListener(null);
			} else {
				avatarImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(getApplication(),
								UserProfileActivity.class);
						i.putExtra("userId", userId);
						startActivity(i);
					}
				});
			}

		} else {
			// When logged out, the avatar opens the login screen. Coming back runs onResume again,
			// which picks up the new login state.
			avatarImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplication(), LoginActivity.class);
					startActivity(i);
				}
			});
		}
	}

	private class MineFragmentPageAdapter extends FragmentStatePagerAdapter {
		public MineFragmentPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Only three positions exist through getCount. Any position other than 0 or 1 falls
			// through to the notification fragment.
			Fragment fragment = null;
			switch (position) {
			case TAB_SERIES:
				fragment = new MineSeriesFollowFragment();
				break;

			case TAB_DOWNLOAD:
				fragment = new MineVideoDownloadManagerFragment();
				break;

			case TAB_NOTIFICATION:
			default:
				fragment = new MineNotificationListFragment();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		}
	}
}
