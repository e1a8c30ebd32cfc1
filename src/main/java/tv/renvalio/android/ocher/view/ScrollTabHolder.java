/*
 * Callbacks for pages inside a tabbed scrolling header: resize to the header height and report
 * list scrolling per page.
 */
package tv.renvalio.android.ocher.view;

import android.widget.AbsListView;

//对ScrollTab嵌套ListView需要的滚动接口
public interface ScrollTabHolder {

    public void adjustScroll(int headerHeight);

    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount, int pagePosition);
}
