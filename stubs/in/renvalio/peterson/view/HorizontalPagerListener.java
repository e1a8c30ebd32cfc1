// Stand-in for the maker's own library in.renvalio.peterson (not served by any registry):
// a small working replacement with only the members the app calls.
package in.renvalio.peterson.view;

public interface HorizontalPagerListener {

	/**
	 * Called on every setCurrentScreen, also when the screen stays the same.
	 */
	void onScreenSwitch(int screen);

	void onScrollChanged(int l, int t, int oldl, int oldt);
}
