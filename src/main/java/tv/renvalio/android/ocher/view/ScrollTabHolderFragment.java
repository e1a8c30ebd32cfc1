package tv.renvalio.android.ocher.view;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;

/**
 * Base for the tab pages under a shared scrolling header. A page reports its list's scrolling to
 * the holder set here and lines its list up when the holder calls adjustScroll.
 */
public abstract class ScrollTabHolderFragment extends Fragment implements ScrollTabHolder {

    protected ScrollTabHolder mScrollTabHolder;

    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        mScrollTabHolder = scrollTabHolder;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount, int pagePosition) {
        // nothing: a page reports its own scrolling to mScrollTabHolder
    }
}
